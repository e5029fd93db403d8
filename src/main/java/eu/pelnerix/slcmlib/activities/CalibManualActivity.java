/*
 * Lets the user set a sensor's calibration by hand: four calibration points shown as voltages,
 * plus the nominal calibration load and its unit. The back button converts the points to raw
 * counts and sends them to the sensor as "@<" messages. onCreate turns the first CellSettings
 * entry's stored raw counts into the static pMax, pZero, nMax and nZero using (raw − raw0mv1) ×
 * grad1. Editor activities started with request codes 4 and 14 overwrite those fields or
 * calNominal, and showMainSettings redraws the screen after each change. Live readings arrive as
 * local broadcasts while the screen is resumed, and settings are saved in onStop once bNeedSave is
 * set.
 */
package eu.pelnerix.slcmlib.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.pelnerix.slcmlib.R;
import eu.pelnerix.slcmlib.settings.CellSettings;
import eu.pelnerix.slcmlib.utils.ApplicationConstants;
import eu.pelnerix.slcmlib.utils.Utils;

import java.text.NumberFormat;
import java.util.Locale;

public class CalibManualActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private Spinner _spinner53;
    /**
     * Static, so the four points outlive this instance; onCreate reloads them from the settings
     * every time, and onActivityResult and the back button read and write them.
     */
    private static Float pMax = 0.0F;
    private static Float pZero = 0.0F;
    private static Float nMax = 0.0F;
    private static Float nZero = 0.0F;
    /**
     * Starts empty, so the first enabled spinner selection of any unit counts as a change.
     */
    private String  _lastUnit = "";
    private BroadcastReceiver rawReceiver;
    private static CellSettings _mainSettings;
    /**
     * True shows natRange with natUnit in textViewCV01; false shows dispRange with dispUnit.
     * Tapping textViewCT01 toggles it.
     */
    private boolean bRangeNative = true;
    /**
     * Set by every edit tap and by the back button; onStop saves only while it is true, then
     * clears it.
     */
    private boolean bNeedSave = false;
    /**
     * Swallows the one selection callback that follows a programmatic setAdapter or setSelection,
     * so only a user's choice sends a unit to the sensor.
     */
    private boolean bSpinEnabled = false;
    /**
     * Locale.US fixes the decimal point as '.' and groups thousands with ','. The default instance
     * keeps at most three fraction digits, so 0.12345 shows as "0.123".
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calib_manual);
        // Cleared before the adapter is attached, so the callback that setAdapter causes only
        // re-enables the spinner.
        bSpinEnabled = false;
        // Spinner element
        this._spinner53 = this.findViewById(R.id.spinnerCV03);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.force_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this._spinner53.setAdapter(adapter);
        // Spinner click listener
        _spinner53.setOnItemSelectedListener(this);
        // The list must hold at least one entry, or get(0) throws before any field is set.
        _mainSettings = MainActivityCommon._cellSettList.get(0);
        // With rawFull 1200, raw0mv1 200 and grad1 0.001, pMax becomes (1200 − 200) × 0.001 = 1.0.
        pMax = (_mainSettings.rawFull - _mainSettings.raw0mv1) * _mainSettings.grad1;
        pZero = (_mainSettings.rawZero - _mainSettings.raw0mv1) * _mainSettings.grad1;
        // The negative-side points use the same offset and gradient as the positive side.
        nMax = (_mainSettings.rawNFull - _mainSettings.raw0mv1) * _mainSettings.grad1;
        nZero= (_mainSettings.rawNZero - _mainSettings.raw0mv1) * _mainSettings.grad1;
    }
    @Override
    protected void onResume()
    {
        super.onResume();

        // Reset again because showMainSettings below reattaches the adapter and moves the
        // selection.
        bSpinEnabled = false;
        TextView textViewCT01 = this.findViewById(R.id.textViewCT01);
        TextView textViewCV05 = this.findViewById(R.id.textViewCV05);

        TextView textViewCMV1 = this.findViewById(R.id.textViewCMV1);
        TextView textViewCMV2 = this.findViewById(R.id.textViewCMV2);
        TextView textViewCMV3 = this.findViewById(R.id.textViewCMV3);
        TextView textViewCMV4 = this.findViewById(R.id.textViewCMV4);

        Button buttonBack = this.findViewById(R.id.buttonCStart);

        // Run before the listeners are set and before showMainSettings draws, so what is shown
        // reflects whatever these conversions update.
        if (_mainSettings != null) {
            _mainSettings.convertCheck();
            _mainSettings.convertCalib();
        }

        textViewCT01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView textViewCV01 = findViewById(R.id.textViewCV01);
                // Only textViewCV01 is redrawn; the rest of the screen is left as it is.
                bRangeNative = !bRangeNative;
                        if (_mainSettings != null) {
                            if (bRangeNative) {
                                textViewCV01.setText(formatter.format(_mainSettings.natRange) + " " + _mainSettings.natUnit);
                            } else {
                                textViewCV01.setText(formatter.format(_mainSettings.dispRange) + " " + _mainSettings.dispUnit);
                            }
                        }
            }
        });

        textViewCV05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_mainSettings != null) {
                    // Set before the editor opens, so onStop saves the settings even when the
                    // editor is cancelled.
                    bNeedSave = true;
                    Intent intent = new Intent(CalibManualActivity.this, itemcActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.calib_load));
                    // The editor gets the nominal in display scale, calNominal × calConv;
                    // onActivityResult divides by calConv to reverse this.
                    intent.putExtra("itemValue",_mainSettings.calNominal*_mainSettings.calConv);
                    intent.putExtra("itemUnit", _mainSettings.calUnit);
                    CalibManualActivity.this.startActivityForResult(intent, 4);
                }
            }
        });

        textViewCMV1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_mainSettings != null) {
                    bNeedSave = true;
                    // All four point editors share request code 14; onActivityResult tells them
                    // apart by the returned itemName.
                    Intent intent = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.stored_rawFull));
                    intent.putExtra("itemValue", pMax);
                    intent.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    CalibManualActivity.this.startActivityForResult(intent, 14);
                }
            }
        });

        textViewCMV2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_mainSettings != null) {
                    bNeedSave = true;
                    Intent intent = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.stored_rawZero));
                    intent.putExtra("itemValue", pZero);
                    intent.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    CalibManualActivity.this.startActivityForResult(intent, 14);
                }
            }
        });

        textViewCMV3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_mainSettings != null) {
                    bNeedSave = true;
                    Intent intent = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.stored_rawNFull));
                    intent.putExtra("itemValue", nMax);
                    intent.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    CalibManualActivity.this.startActivityForResult(intent, 14);
                }
            }
        });

        textViewCMV4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_mainSettings != null) {
                    bNeedSave = true;
                    Intent intent = new Intent(CalibManualActivity.this, itemfActivity.class);
                    intent.putExtra("itemName", getResources().getString(R.string.stored_rawNZero));
                    intent.putExtra("itemValue", nZero);
                    intent.putExtra("itemUnit", getResources().getString(R.string.calib_voltage_unit));
                    CalibManualActivity.this.startActivityForResult(intent, 14);
                }
            }
        });

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bNeedSave = true;
                _mainSettings.calDate = Utils.date();
                // The calibration date is sent to the sensor before any of the point messages.
                MainActivityCommon._ctList.get(0).sensorMessage("@|D:" + _mainSettings.calDate);
                // With direction 1 only the positive points are used; the negative side is
                // mirrored from them, and the negative fields stay greyed out in showMainSettings.
                if (_mainSettings.direction == 1) {
                    // This inverts the onCreate scaling: 1.0 / 0.001 + 200 gives 1200, rounded to
                    // the nearest count.
                    _mainSettings.rawFull  = (long) Math.round(pMax  / _mainSettings.grad1 + _mainSettings.raw0mv1);
                    _mainSettings.rawZero  = (long) Math.round(pZero / _mainSettings.grad1 + _mainSettings.raw0mv1);
                    // The negative full point mirrors pMax around pZero. With pZero 0.2, pMax 1.0,
                    // grad1 0.001 and raw0mv1 200, this is 0.2 − 0.8 = −0.6 V, giving −600 + 200 =
                    // −400 counts. rawNZero then equals rawZero, which is 400.
                    _mainSettings.rawNFull = (long) Math.round((pZero - (pMax - pZero)) / _mainSettings.grad1 + _mainSettings.raw0mv1);
                    _mainSettings.rawNZero = (long) Math.round(pZero / _mainSettings.grad1 + _mainSettings.raw0mv1);
                    // Mirrors rawFull around rawNZero: 400 − (1200 − 400) = −400. This value, not
                    // rawNFull, is sent as point 3, and it can differ from rawNFull only through
                    // rounding.
                    long dMaxP = _mainSettings.rawNZero - (_mainSettings.rawFull - _mainSettings.rawNZero);

                    // The points go out in a fixed order: 0 is zero, 1 is full, 2 is negative zero
                    // and 3 is negative full. The unit and the nominal follow.
                    MainActivityCommon._ctList.get(0).sensorMessage("@<0:" + _mainSettings.rawZero);
                    MainActivityCommon._ctList.get(0).sensorMessage("@<1:" + _mainSettings.rawFull);
                    MainActivityCommon._ctList.get(0).sensorMessage("@<2:" + _mainSettings.rawNZero);
                    MainActivityCommon._ctList.get(0).sensorMessage("@<3:" + dMaxP);
                    MainActivityCommon._ctList.get(0).sensorMessage("@<C:" + _mainSettings.calUnit);
                    MainActivityCommon._ctList.get(0).sensorMessage("@<N:" + _mainSettings.calNominal);
                } else {
                    _mainSettings.rawFull  = (long) Math.round(pMax  / _mainSettings.grad1 + _mainSettings.raw0mv1);
                    _mainSettings.rawZero  = (long) Math.round(pZero / _mainSettings.grad1 + _mainSettings.raw0mv1);
                    _mainSettings.rawNFull = (long) Math.round(nMax  / _mainSettings.grad1 + _mainSettings.raw0mv1);
                    _mainSettings.rawNZero = (long) Math.round(nZero / _mainSettings.grad1 + _mainSettings.raw0mv1);

                    MainActivityCommon._ctList.get(0).sensorMessage("@<0:" + _mainSettings.rawZero);
                    MainActivityCommon._ctList.get(0).sensorMessage("@<1:" + _mainSettings.rawFull);
                    MainActivityCommon._ctList.get(0).sensorMessage("@<2:" + _mainSettings.rawNZero);
                    MainActivityCommon._ctList.get(0).sensorMessage("@<3:" + _mainSettings.rawNFull);
                    MainActivityCommon._ctList.get(0).sensorMessage("@<C:" + _mainSettings.calUnit);
                    MainActivityCommon._ctList.get(0).sensorMessage("@<N:" + _mainSettings.calNominal);
                }
                // finish leads to onStop, where the updated raw counts are saved because bNeedSave
                // was set above.
                Intent intent = new Intent();
                CalibManualActivity.this.setResult(RESULT_OK, intent);
                CalibManualActivity.this.finish();
            }
        });

        if (_mainSettings != null)
            showMainSettings();

        // setup measured value display
        rawReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The reading is a short extra widened to int; a broadcast without "raw" shows 0.
                int iVal = intent.getShortExtra("raw", (short) 0);
                showMeasuredValue(iVal);
            }
        };

        // Registered on every resume and paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(rawReceiver, new IntentFilter(ApplicationConstants.MESSAGE_1));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, so the menu stays empty.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registered again in onResume, so no reading is handled twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rawReceiver);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (bNeedSave) {
            // The settings are written for the address held in the settings themselves.
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        finish();
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,long id)
    {
        // On selecting a spinner item
        String item = "";
        // While disabled, the first callback is consumed only to re-enable, so the selection made
        // by code is never sent.
        if (bSpinEnabled) {
            if (parent.equals(_spinner53) ) {
                item = parent.getItemAtPosition(pos).toString();
                // Picking the unit already in use does nothing.
                if (!item.equals(_lastUnit)) {
                    _lastUnit = item;
                    if (_mainSettings != null) {
                        // The new unit is sent first; the nominal is sent only after convertCalib,
                        // so it carries the value that convertCalib leaves. chkUnit follows the
                        // calibration unit.
                        MainActivityCommon._ctList.get(0).sensorMessage("@<C:" + item);
                        _mainSettings.calUnit = item;
                        _mainSettings.chkUnit = item;
                        _mainSettings.convertCalib();
                        MainActivityCommon._ctList.get(0).sensorMessage("@<N:" + _mainSettings.calNominal);
                        showMainSettings();
                    }
                    // Focus moves off the spinner to the back button.
                    Button buttonBack = this.findViewById(R.id.buttonCStart);
                    buttonBack.requestFocus();
                }
            }
        } else {
            bSpinEnabled = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A missing result, a missing extra or an unparsable number throws, and the exception is
        // dropped, leaving the settings unchanged.
        if (requestCode == 4 && (RESULT_OK == resultCode)) {
            try {
                String itemName = data.getStringExtra("itemName");
                String itemValue = data.getStringExtra("itemValue");
                if (itemName.equals(getResources().getString(R.string.calib_load))) {
                    Float nominal = Float.parseFloat(itemValue);
                    // With calConv 2, an entered 10 is stored as calNominal 5 and shown again as
                    // 10.
                    _mainSettings.calNominal = nominal/_mainSettings.calConv;
                    MainActivityCommon._ctList.get(0).sensorMessage("@<N:"+_mainSettings.calNominal);
                }
                showMainSettings();
            } catch (Exception e) {
                dummyCatch();
            }
        }
        // Edited points are kept in volts, in memory only; the back button converts them to raw
        // counts and sends them.
        if (requestCode == 14 && (RESULT_OK == resultCode)) {
            try {
                String itemName = data.getStringExtra("itemName");
                String itemValue = data.getStringExtra("itemValue");
                if (_mainSettings != null) {
                    if (itemName.equals(getResources().getString(R.string.stored_rawFull))) {
                        pMax = Float.parseFloat(itemValue);
                    } else if (itemName.equals(getResources().getString(R.string.stored_rawZero))) {
                        pZero = Float.parseFloat(itemValue);
                    } else if (itemName.equals(getResources().getString(R.string.stored_rawNFull))) {
                        nMax = Float.parseFloat(itemValue);
                    } else if (itemName.equals(getResources().getString(R.string.stored_rawNZero))) {
                        nZero = Float.parseFloat(itemValue);
                    }
                    // Redraws even when itemName matches none of the four names and nothing was
                    // stored.
                    showMainSettings();
                }
            } catch (Exception e) {
                dummyCatch();
            }
        }
    }

    private void showMainSettings() {
        // Disabled before setAdapter and setSelection below, so the callback they cause re-enables
        // the spinner instead of sending a unit.
        bSpinEnabled = false;
        if (_mainSettings == null)
            return;
        TextView textViewCV01 = this.findViewById(R.id.textViewCV01);
        if (bRangeNative) {
            textViewCV01.setText(formatter.format(_mainSettings.natRange) + " " + _mainSettings.natUnit);
        } else {
            textViewCV01.setText(formatter.format(_mainSettings.dispRange) + " " + _mainSettings.dispUnit);
        }
        TextView textViewCMV1 = this.findViewById(R.id.textViewCMV1);
        textViewCMV1.setText(formatter.format(pMax));
        TextView textViewCMV2 = this.findViewById(R.id.textViewCMV2);
        textViewCMV2.setText(formatter.format(pZero));
        // In direction 1 the negative fields are disabled and greyed, and their text is not
        // refreshed.
        if (_mainSettings.direction == 1) {
            TextView textViewCMV3 = this.findViewById(R.id.textViewCMV3);
            textViewCMV3.setEnabled(false);
            textViewCMV3.setBackgroundColor(Color.GRAY);
            TextView textViewCMV4 = this.findViewById(R.id.textViewCMV4);
            textViewCMV4.setEnabled(false);
            textViewCMV4.setBackgroundColor(Color.GRAY);
        } else {
            TextView textViewCMV3 = this.findViewById(R.id.textViewCMV3);
            textViewCMV3.setText(formatter.format(nMax));
            textViewCMV3.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_blue_light));
            TextView textViewCMV4 = this.findViewById(R.id.textViewCMV4);
            textViewCMV4.setText(formatter.format(nZero));
            textViewCMV4.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_blue_light));
        }

        // Spinner element
        ArrayAdapter<CharSequence> dataAdapter = null;
        Spinner sp = this.findViewById(R.id.spinnerCV03);
        // Any other cellType leaves the spinner's current adapter and selection untouched.
        switch (_mainSettings.cellType) {
            case "F" :
                dataAdapter = ArrayAdapter.createFromResource(CalibManualActivity.this, R.array.force_array, android.R.layout.simple_spinner_item);
                break;
            case "M":
                dataAdapter = ArrayAdapter.createFromResource(CalibManualActivity.this, R.array.torque_array, android.R.layout.simple_spinner_item);
                break;
            case "P":
                dataAdapter = ArrayAdapter.createFromResource(CalibManualActivity.this, R.array.pressure_array, android.R.layout.simple_spinner_item);
                break;
        }

        if (dataAdapter != null) {
            // Drop down layout style - list view with radio button
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // attaching data adapter to spinner
            sp.setAdapter(dataAdapter);
            // calUnit is looked up among the array entries by equality, so it must match an entry
            // exactly to be preselected.
            int spinnerPosition = dataAdapter.getPosition(_mainSettings.calUnit);
            //set the default according to value
            sp.setSelection(spinnerPosition);
        }
        TextView textViewCV05 = this.findViewById(R.id.textViewCV05);
        // The nominal is shown in display scale, the inverse of the division in onActivityResult.
        Float nominal = _mainSettings.calNominal*_mainSettings.calConv;
        textViewCV05.setText(formatter.format(nominal));
    }

    private void showMeasuredValue(final int iVal)
    {
        // runOnUiThread runs the update at once when called on the main thread and posts it there
        // otherwise, since views may only be touched on that thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textViewCV08 = findViewById(R.id.textViewCV08);
                textViewCV08.setText(getString(R.string.intFormat, iVal));
            }
        });
    }

    /**
     * Empty: exceptions passed here from onActivityResult are ignored.
     */
    void dummyCatch()
    {
    }
}
