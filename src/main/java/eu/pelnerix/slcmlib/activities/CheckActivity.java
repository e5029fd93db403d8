/*
 * Shows one cell's settings and its live raw reading with a derived voltage, and puts the
 * calibration screens behind a code prompt. Readings arrive as local broadcasts carrying a short
 * "raw" extra, and the receiver passes each one to showMeasuredValue, which updates the views on
 * the UI thread. The settings object is the first entry of MainActivityCommon's shared list, and
 * the tare and calibration buttons act on it. Tare only marks the settings as changed; the pending
 * save is written when the calibration prompt opens, on back press or in onStop. The code typed
 * into the prompt comes back through onActivityResult with request code 5 and decides which
 * calibration or factory screen starts.
 */
package eu.pelnerix.slcmlib.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.pelnerix.slcmlib.R;
import eu.pelnerix.slcmlib.settings.CellSettings;
import eu.pelnerix.slcmlib.utils.ApplicationConstants;
import eu.pelnerix.slcmlib.utils.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CheckActivity extends AppCompatActivity {
    /**
     * Static, so every CheckActivity instance shares it. It is set in onCreate from the first
     * entry of MainActivityCommon._cellSettList, and most handlers check it for null before using
     * it.
     */
    private static CellSettings _mainSettings;
    /**
     * Formats voltages with four decimals using the symbols from MainActivityCommon.Instance.sym.
     * It is built only in onResume when settings exist, so it stays null until then.
     */
    private DecimalFormat dfV;

    /**
     * True shows natRange with natUnit in textViewHV01, and false shows checkRange with chkUnit.
     * Tapping textViewHT01 flips it, and a new activity instance starts again at true.
     */
    private boolean bRangeNative = true;
    /**
     * Set by the tare button and cleared after each save. While it is true, back press saves
     * instead of leaving.
     */
    private boolean bNeedSave = false;
    private BroadcastReceiver mMessageReceiver;

    /**
     * Locale.US keeps a dot as the decimal separator and a comma for grouping whatever the device
     * locale is, so 1500.5 shows as 1,500.5.
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check);
        _mainSettings = MainActivityCommon._cellSettList.get(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(_mainSettings != null) {
            // Both conversions run on every resume, before the range text and readings are shown
            // from the same object.
            _mainSettings.convertCheck();
            _mainSettings.convertCalib();
            dfV = new DecimalFormat("###0.0000");
            dfV.setDecimalFormatSymbols(MainActivityCommon.Instance.sym);
        }

        TextView text01 = findViewById(R.id.textViewHT01);
        Button bTare = findViewById(R.id.buttonHTare);
        Button bCalib = findViewById(R.id.buttonHCalib);

        text01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = findViewById(R.id.textViewHV01);

                // Each tap flips the mode and repaints textViewHV01 straight away, using the same
                // two branches as showMainSettings.
                bRangeNative = !bRangeNative;
                if(_mainSettings != null) {
                    if (bRangeNative)
                        textView.setText(formatter.format(_mainSettings.natRange) + " " + _mainSettings.natUnit);
                    else
                        textView.setText(formatter.format(_mainSettings.checkRange) + " " + _mainSettings.chkUnit);
                }
            }
        });

        bTare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_mainSettings != null) {
                    // Tare does not write anything yet. It raises the shared tare_f flag and
                    // leaves the save for the calibration prompt, back press or onStop.
                    bNeedSave = true;
                    MainActivityCommon.tare_f = true;
                }
            }
        });

        bCalib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_mainSettings != null) {
                    // Pending tare changes are saved to the settings address before the code
                    // prompt opens.
                    if(bNeedSave) {
                        _mainSettings.SaveSettings(_mainSettings.address);
                        bNeedSave = false;
                    }

                    Intent i = new Intent(CheckActivity.this, itemsActivity.class);
                    // Asks itemsActivity for an entry labelled with the calib_password string and
                    // an empty starting value. The reply comes back under request code 5.
                    i.putExtra("itemName", getResources().getString(R.string.calib_password));
                    i.putExtra("itemValue", "");
                    startActivityForResult(i, 5);
                }
            }
        });

        IntentFilter filter = new IntentFilter(ApplicationConstants.MESSAGE_1);
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The reading is carried as a short, so it ranges from -32768 to 32767. A
                // broadcast without "raw" shows as 0.
                final int iVal = intent.getShortExtra("raw", (short)0);
                showMeasuredValue(iVal);
            }
        };
        // With the unregister in onPause, MESSAGE_1 readings are received only while the screen is
        // in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);


        // The views are filled and laid out only when settings exist; otherwise the layout keeps
        // its defaults.
        if(_mainSettings != null) {
            showMainSettings();
            layoutInit();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registered again in onResume, so no reading is handled twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        if(bNeedSave) {
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onBackPressed() {
        // With unsaved changes, the first back press only saves and the screen stays open. The
        // next press, with nothing pending, leaves.
        if(bNeedSave) {
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 5, the code prompt, is handled, and only when it returns RESULT_OK.
        switch (requestCode) {
            case 5:
                if(Activity.RESULT_OK == resultCode){
                    String iName = data.getStringExtra("itemName");
                    String iValue = data.getStringExtra("itemValue");

                    // The label is checked so that only the reply to the code prompt is acted on.
                    // The entered value then chooses the screen, and any unknown value shows the
                    // wrong-PIN toast.
                    if(iName.equals(getResources().getString(R.string.calib_password))) {
                        switch(iValue) {
                            case "84326501": //mV calib
                                // Millivolt calibration is refused while maxmv1 is zero, which is
                                // the same condition under which showMeasuredValue uses the plain
                                // volt1 divisor.
                                if(_mainSettings.maxmv1.floatValue() == 0.0f) {
                                    Toast.makeText(this, getResources().getString(R.string.msg_no_mv_cal), Toast.LENGTH_LONG).show();
                                    Utils.showCustomToast(MainActivityCommon.Instance, R.string.msg_no_mv_cal);
                                }
                                else {
                                    Intent i1 = new Intent(CheckActivity.this, CalibManualActivity.class);
                                    startActivity(i1);
                                }
                                break;
                            case "10562348": //Real number calib
                                Intent i2 = new Intent(CheckActivity.this, CalibActivity.class);
                                startActivity(i2);
                                break;
                            case "10293856": //factory settings
                                Intent i3 = new Intent(CheckActivity.this, FactoryActivity.class);
                                startActivity(i3);
                                break ;
                            default:
                                Utils.showCustomToast(MainActivityCommon.Instance, R.string.msg_wrong_pin);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this activity adds no menu items.
        return true;
    }

    private void showMainSettings() {
        if (_mainSettings != null) {
            if (bRangeNative) {
                TextView textView = findViewById(R.id.textViewHV01);
                textView.setText(formatter.format(_mainSettings.natRange) + " " + _mainSettings.natUnit);
            } else {
                TextView textView = findViewById(R.id.textViewHV01);
                textView.setText(formatter.format(_mainSettings.checkRange) + " " + _mainSettings.chkUnit);
            }
        }
    }

    private void showMeasuredValue(final int iVal) {
        // runOnUiThread runs the update at once when already on the UI thread; otherwise it posts
        // the update there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textViewHV03 = findViewById(R.id.textViewHV03);
                TextView textViewHV05 = findViewById(R.id.textViewHV05);

                textViewHV03.setText(getString(R.string.intFormat, iVal));

                // With maxmv1 zero, the raw value is divided by volt1: 1000 / 250 gives 4.0000.
                // Otherwise raw0mv1 is subtracted and the difference is scaled by grad1: (1200 -
                // 200) * 0.005 gives 5.0000. A zero volt1 gives Infinity, or NaN for a zero
                // reading, rather than an exception.
                if (_mainSettings.maxmv1.floatValue() == 0.0f) {                                          //ADCvalue / voltcal = voltage
                    textViewHV05.setText(dfV.format(iVal / _mainSettings.volt1.floatValue()));
                } else {                                                                             //(ADCvalue - raw0mv) * gradcal = voltage
                    textViewHV05.setText(dfV.format((iVal - _mainSettings.raw0mv1.longValue()) * _mainSettings.grad1.floatValue()));
                }
            }
        });
    }

    private void layoutInit() {
        TextView textViewHV03 = findViewById(R.id.textViewHV03);
        TextView textViewHV203 = findViewById(R.id.textViewHV203);
        TextView textViewHU01 = findViewById(R.id.textViewHU01);
        TextView textViewHV01 = findViewById(R.id.textViewHV01);
        TextView textViewHT04 = findViewById(R.id.textViewHT04);
        TextView textViewHV04 = findViewById(R.id.textViewHV04);
        TextView textViewHU04 = findViewById(R.id.textViewHU04);

        // Channel "2" splits each value row evenly with its unit column and shows the channel II
        // row. Any other value gives the values the full width, collapses the unit columns to
        // weight zero and hides that row.
        if(_mainSettings.chanel.equals("2")) {
            // One params object with weight 0.5 is shared by all four views, so each value and
            // unit pair splits its row in half. The constructor's 1.0f is overwritten.
            LinearLayout.LayoutParams p01 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            p01.weight = 0.5f;
            textViewHV01.setLayoutParams(p01);              //значение фиксир. диапазона
            textViewHU01.setLayoutParams(p01);              //(Нм, кг и т.п.)
            textViewHV01.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            textViewHV03.setLayoutParams(p01);
            textViewHV203.setLayoutParams(p01);
            textViewHV03.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            textViewHT04.setVisibility(View.VISIBLE);       //CHANNEL 2 (ch II)
            textViewHV04.setVisibility(View.VISIBLE);
            textViewHU04.setVisibility(View.VISIBLE);
        }
        else {
            LinearLayout.LayoutParams p11 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            LinearLayout.LayoutParams p12 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
            textViewHV01.setLayoutParams(p11);              //значение фиксир. диапазона
            textViewHU01.setLayoutParams(p12);              //(Нм, кг и т.п.)
            textViewHV01.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            textViewHV03.setLayoutParams(p11);
            textViewHV203.setLayoutParams(p12);
            textViewHV03.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            // INVISIBLE rather than GONE, so the hidden channel II row still takes its space in
            // the layout.
            textViewHT04.setVisibility(View.INVISIBLE);
            textViewHV04.setVisibility(View.INVISIBLE);
            textViewHU04.setVisibility(View.INVISIBLE);

            // The unit texts are emptied as well as given zero width.
            textViewHU01.setText("");
            textViewHV203.setText("");
        }
    }

}
