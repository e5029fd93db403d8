/*
 * Runs a two-direction load-cell calibration. A local broadcast receiver averages raw readings
 * into four points: load in one direction, zero, load in the other direction, and zero again. The
 * OK button moves a four-step mode counter through those readings. On the last OK, the points go
 * to the first sensor channel, into the first cell's settings and into the activity result. onStop
 * then persists the settings. The static fields are shared by every instance, and mode is reset
 * only in onCreate, so a resume continues at the current step.
 */
package eu.pelnerix.slcmlib.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.pelnerix.slcmlib.R;
import eu.pelnerix.slcmlib.settings.CellSettings;
import eu.pelnerix.slcmlib.utils.ApplicationConstants;
import eu.pelnerix.slcmlib.utils.Utils;

import java.text.DecimalFormat;

public class Calibration1dirActivity extends Activity {

    //region "Declarations & variables"
    private static CellSettings _mainSettings;
    /**
     * Averaged raw reading taken under load while mode is 0. Being static, it keeps the value from
     * a previous instance until a new average overwrites it.
     */
    private static int pMax;
    private static int pZero;
    /**
     * Step counter: 0 while the load point is read and 1 while the zero point is read. After
     * onCreate, only OK changes it.
     */
    static int mode; //0-pmax, 1-pzero
    /**
     * Running sum and sample count of the current averaging window. Both are reset on each resume,
     * on each accepted OK and after each completed average.
     */
    private static int iAvg ,avgCnt;
    private boolean bNeedSave = false;
    private BroadcastReceiver calibReceiver;
    /** Set when an average for the current step is stored; OK waits for it. */
    private boolean bPointReady = false;
    //endregion

    //region "Life cicle"
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration1dir);
        setTitle(R.string.title_activity_calib1);

        // Only the first entry of the shared settings list is calibrated and saved.
        _mainSettings = MainActivityCommon._cellSettList.get(0);
        mode = 0;
    }

    protected void onResume()
    {
        super.onResume();

        // A resume opens a fresh window, so samples received before the pause are not mixed into
        // the next average.
        iAvg = 0;
        avgCnt = 0;
        if (_mainSettings != null)
        {
            _mainSettings.convertCheck();
            _mainSettings.convertCalib();
            switch (_mainSettings.dispUnit)
            {
                case "N":
                    new DecimalFormat("###0.00").setDecimalFormatSymbols(MainActivityCommon.Instance.sym);
                    break;
                default:
                    new DecimalFormat("###0.000").setDecimalFormatSymbols(MainActivityCommon.Instance.sym);
                    break;
            }
        }
        final TextView tvInst = findViewById(R.id.textViewInst);
        final TextView tvCalUnit = findViewById(R.id.tVCU09);
        Button buOk = findViewById(R.id.buttonOk);
        // The prompt follows mode, so a resume during the zero step still asks for the load to be
        // removed.
        tvInst.setText(mode == 0 ? R.string.pmaxLoad : R.string.removeLoad);
        tvCalUnit.setText(_mainSettings.calUnit);

        buOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK counts only once this step's average is stored, and it restarts the averaging
                // window, so the zero point holds no samples taken under load.
                if (!bPointReady)
                    return;
                bPointReady = false;
                iAvg = 0;
                avgCnt = 0;
                switch (mode){
                    case 0: // Pmax readout done
                        tvInst.setText(R.string.removeLoad);
                        mode++;
                        break;
                    case 1: // Pzero readout done
                        bNeedSave = true;
                        // Seven messages go to the first sensor channel in this order: zero, load
                        // point, zero again, mirrored point, unit, nominal and date.
                        MainActivityCommon._ctList.get(0).sensorMessage("@<0:"  + String.valueOf(pZero));
                        MainActivityCommon._ctList.get(0).sensorMessage("@<1:"  + String.valueOf(pMax));
                        MainActivityCommon._ctList.get(0).sensorMessage("@<2:"  + String.valueOf(pZero));
                        // The opposite-direction full point mirrors the load point around zero,
                        // e.g. pMax 12000 and pZero 2000 give 2000 - 10000 = -8000.
                        MainActivityCommon._ctList.get(0).sensorMessage("@<3:"  + String.valueOf(pZero - (pMax - pZero)));
                        MainActivityCommon._ctList.get(0).sensorMessage("@<C:"  + _mainSettings.calUnit);
                        MainActivityCommon._ctList.get(0).sensorMessage("@<N:"  + _mainSettings.calNominal);
                        MainActivityCommon._ctList.get(0).sensorMessage("@|D:"  + Utils.date());
                        // The four raw points are stored widened to long; they reach storage in
                        // onStop because bNeedSave was set above.
                        _mainSettings.rawFull = (long) pMax;
                        _mainSettings.rawZero = (long) pZero;
                        _mainSettings.rawNFull = (long) (pZero - (pMax - pZero));
                        _mainSettings.rawNZero = (long) pZero;
                        // The caller gets the same four points as int extras named pMax, pZero,
                        // nMax and nZero.
                        Intent intent = new Intent();
                        Bundle b = new Bundle();
                        b.putInt("pMax", pMax);
                        b.putInt("pZero", pZero);
                        b.putInt("nMax",  pZero - (pMax - pZero));
                        b.putInt("nZero", pZero);
                        intent.putExtras(b);
                        setResult(RESULT_OK, intent);
                        Toast.makeText(getApplicationContext(), "Calibration finished!", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
            }
        });

        calibReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A reading without the raw extra counts as 0 and is summed like any other sample.
                int iRaw = intent.getShortExtra("raw", (short)0);
                // Readings 1 to 24 are summed, and the 25th only closes the window, so it is
                // displayed but not averaged. A sum of 24 shorts stays well inside int range.
                if (avgCnt < 24) { // depth of averaging
                    iAvg += iRaw;
                    avgCnt ++;
                } else {
                    // Integer division truncates, e.g. a sum of 48010 over 24 samples gives 2000.
                    iAvg = iAvg / avgCnt;
                    avgCnt = 0;
                    // Without settings the average is dropped and bPointReady stays false, so OK
                    // never advances.
                    if (_mainSettings != null)
                    {
                        switch (mode){
                            case 0: // Pmax readout done
                                pMax = iAvg;
                                break;
                            case 1: // Pzero readout done
                                pZero = iAvg;
                                break;
                        }

                        showMeasuredValue(iRaw);
                        showCalibPoints(pMax, pZero);
                        // Unlocks OK; until it is pressed, each later window overwrites the same
                        // point with a fresher average.
                        bPointReady = true;
                    }
                    iAvg = 0;
                    avgCnt = 0;
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(calibReceiver, new IntentFilter(ApplicationConstants.MESSAGE_1));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registered again in onResume, so no reading is handled twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(calibReceiver);
    }

    public void onStop() {
        super.onStop();
        // Saves only after a completed calibration; clearing the flag keeps a later stop from
        // saving again.
        if (bNeedSave){
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }
    //endregion

    //region "UI"

    private void showMeasuredValue( final int iVal) {
        // Called from the broadcast receiver, so the view update is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                ((TextView)findViewById(R.id.tVCV08)).setText(getString(R.string.intFormat, iVal));
            }
        });
    }

    private void showCalibPoints( final int PMax, final int PZero) {
        runOnUiThread(new Runnable() {
            public void run() {
                TextView 	tvPMax = findViewById(R.id.tVPMax),
                tvPZero = findViewById(R.id.tVPZero);

                tvPMax.setText(getString(R.string.intFormat, PMax));
                tvPZero.setText(getString(R.string.intFormat, PZero));
            }
        });
    }
    //endregion
}
