/*
 * Runs a four-point load-cell calibration. A local broadcast receiver averages raw readings into
 * one of four points, chosen by a static mode counter. The points are: load in the positive
 * direction, zero, load in the negative direction, and zero again. OK accepts the stored point,
 * clears the averaging window and moves to the next prompt. After the fourth point, the values go
 * to the first sensor channel and into the first cell's settings, along with a derived tare offset
 * and the calibration date, and the result returns to the caller. The settings are saved in
 * onStop. The static state is shared by all instances, and only onCreate resets mode.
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

public class CalibrationActivity extends Activity {

    //region "Declarations & variables"
    private static CellSettings _mainSettings;
    /**
     * Averaged raw points for positive load, positive-side zero, negative load and negative-side
     * zero. Being static, they outlive a single instance until overwritten.
     */
    private static int pMax, pZero, nMax, nZero;
    /**
     * Only OK advances mode, one step per accepted point, and the last step finishes the activity
     * instead of advancing.
     */
    static int mode; //0-pmax, 1-pzero, 2-nmax, 3-nzero
    /**
     * Sum and count of the running 24-sample window, shared by the receiver and the OK handler.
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
        setContentView(R.layout.activity_calibration);
        setTitle(R.string.title_activity_calib1);

        // Only the first cell in the shared settings list is calibrated.
        _mainSettings = MainActivityCommon._cellSettList.get(0);

        mode = 0;
    }

    protected void onResume()
    {
        super.onResume();

        // Each resume starts a fresh window, so readings from before a pause do not enter the next
        // average.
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
        // Picks the prompt from mode, so a resume lands on the instruction for the current step:
        // steps 1 and 3 both ask for the load to be removed.
        tvInst.setText(mode == 0 ? R.string.pmaxLoad : mode == 2 ? R.string.nmaxLoad : R.string.removeLoad);
        tvCalUnit.setText(_mainSettings.calUnit);

        buOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK counts only once this step's average is stored, and it restarts the averaging
                // window, so the next point holds no samples from the previous step.
                if (!bPointReady)
                    return;
                // Clearing readiness forces a full new window for the next step before OK is
                // accepted again.
                bPointReady = false;
                iAvg = 0;
                avgCnt = 0;
                switch (mode){
                    case 0: // Pmax readout done
                        tvInst.setText(R.string.removeLoad);
                        mode++;
                        break;

                    case 1: // Pzero readout done
                        tvInst.setText(R.string.nmaxLoad);
                        mode++;
                        break;

                    case 2: // Nmax readout done
                        tvInst.setText(R.string.removeLoad);
                        mode++;
                        break;

                    case 3: // Nzero readout done
                        bNeedSave = true;
                        // Messages go to the first sensor channel in this order: positive zero,
                        // positive load, negative zero, negative load, then unit, nominal and
                        // date.
                        MainActivityCommon._ctList.get(0).sensorMessage("@<0:"  + String.valueOf(pZero));
                        MainActivityCommon._ctList.get(0).sensorMessage("@<1:"  + String.valueOf(pMax));
                        MainActivityCommon._ctList.get(0).sensorMessage("@<2:"  + String.valueOf(nZero));
                        MainActivityCommon._ctList.get(0).sensorMessage("@<3:"  + String.valueOf(nMax));
                        MainActivityCommon._ctList.get(0).sensorMessage("@<C:"  + _mainSettings.calUnit);
                        MainActivityCommon._ctList.get(0).sensorMessage("@<N:"  + _mainSettings.calNominal);
                        MainActivityCommon._ctList.get(0).sensorMessage("@|D:"  + Utils.date());
                        // The raw points are stored widened to long; they are written out in
                        // onStop because bNeedSave is set.
                        _mainSettings.rawFull = (long) pMax;
                        _mainSettings.rawZero = (long) pZero;
                        _mainSettings.rawNFull = (long) nMax;
                        _mainSettings.rawNZero = (long) nZero;
                        // The tare offset is half the gap between the two zero readings: pZero
                        // 2010 and nZero 1990 give 2010 - 2000 = 10. Float arithmetic keeps the
                        // half when the gap is odd.
                        _mainSettings.tareZero = pZero - ((float)pZero + (float)nZero)/2;
                        _mainSettings.calDate = Utils.date();

                        // The caller receives the four points as int extras under the same names
                        // as the fields.
                        Intent intent = new Intent();
                        Bundle b = new Bundle();
                        b.putInt("pMax", pMax);
                        b.putInt("pZero", pZero);
                        b.putInt("nMax", nMax);
                        b.putInt("nZero", nZero);
                        intent.putExtras(b);
                        setResult(RESULT_OK, intent);
                        Toast.makeText(getApplicationContext(), "Calibration finished!", Toast.LENGTH_SHORT).show();
                        // finish leads to onStop, where the pending flag triggers the settings
                        // save.
                        finish();
                        break;
                }
            }
        });

        calibReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the raw extra contributes 0 to the sum.
                int iRaw = intent.getShortExtra("raw", (short)0);
                // The first 24 readings fill the window. The 25th triggers the average without
                // being added, and is shown as the current value.
                if (avgCnt < 24) { // depth of averaging
                    iAvg += iRaw;
                    avgCnt ++;
                } else {
                    // Truncating integer division: a sum of -192010 over 24 samples gives -8000.
                    iAvg = iAvg / avgCnt;
                    avgCnt = 0;
                    // With no settings the average is thrown away and OK stays locked.
                    if (_mainSettings != null)
                    {
                        // The average lands in the point for the current step; repeated windows
                        // before OK keep replacing it.
                        switch (mode){
                            case 0: // Pmax readout done
                                pMax = iAvg;
                                break;

                            case 1: // Pzero readout done
                                pZero = iAvg;
                                break;

                            case 2: // Nmax readout done
                                nMax = iAvg;
                                break;

                            case 3: // Nzero readout done
                                nZero = iAvg;
                                break;
                        }

                        showMeasuredValue(iRaw);
                        showCalibPoints(pMax, pZero, nMax, nZero);
                        // Readiness enables OK for the current step only; the OK handler clears it
                        // again.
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
        // A stop without a finished calibration saves nothing; clearing the flag prevents a
        // repeated save.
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
        // The receiver calls this, so the text change is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                ((TextView)findViewById(R.id.tVCV08)).setText(getString(R.string.intFormat, iVal));
            }
        });
    }

    private void showCalibPoints( final int PMax, final int PZero, final int NMax, final int NZero) {
        // All four points are shown together, including those not yet measured in this run, which
        // still hold their static values.
        runOnUiThread(new Runnable() {
            public void run() {
                TextView 	tvPMax = findViewById(R.id.tVPMax),
                tvPZero = findViewById(R.id.tVPZero),
                tvNMax = findViewById(R.id.tVNMax),
                tvNZero = findViewById(R.id.tVNZero);

                tvPMax.setText(getString(R.string.intFormat, PMax));
                tvPZero.setText(getString(R.string.intFormat, PZero));
                tvNMax.setText(getString(R.string.intFormat, NMax));
                tvNZero.setText(getString(R.string.intFormat, NZero));
            }
        });
    }
    //endregion
}
