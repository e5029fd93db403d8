/*
 * Turns one cell's raw integer readings into calibrated display values. Each reading passes
 * through an optional tare, calibration, peak tracking, averaging for display and, depending on
 * the state, storage in ModeData. start() resets the counters and arms the state machine;
 * processData() is then called once per reading. Tare progress and the run flag are shared with
 * other cells through static lists and flags in MainActivityCommon.
 */
package eu.pelnerix.slcmlib.modemanager;

import eu.pelnerix.slcmlib.activities.CellFragment;
import eu.pelnerix.slcmlib.activities.MainActivityCommon;
import eu.pelnerix.slcmlib.communication.ConnectionState;
import eu.pelnerix.slcmlib.settings.CellSettings;
import eu.pelnerix.slcmlib.utils.Utils;

import java.text.DecimalFormat;

public class ModeManager {
    public ModeData modeData;

    public states mState = states.state_null;

    public ModeManager Instance = this;

    public Float DispDivN;

    private long DataLimit;

    float fMax1 = 0;
    private float peakAbs = 0;
    private float peakOffset = 0;
    long DataCnt;
    private DecimalFormat df;
    private ManagerdisplayFormat displayFormat;
    private CellFragment _frag;
    private CellSettings _cs;
    private float fValN;
    private float dispSum;
    private int DispCntN;
    private int _tag;

    public enum states {
        state_null,
        state_ready1,
        state_peak1,
        state_finished1,
        state_ready2,
        state_peak2,
        state_finished2
    }

    /**
     * DataLimit is the number of samples to store, e.g. 10 s at 50 per second gives 500; a result
     * of 0 means no limit in saveItem. DispDivN is the number of readings averaged per screen
     * update, e.g. a dispRate of 50 gives 10.
     */
    public ModeManager(float timeLimit,  float dataRate, CellSettings cs, int tag){
        _tag = tag;
        modeData = new ModeData();
        DataLimit = (long) (timeLimit * dataRate);
        DataCnt = 0;
        fMax1 = 0;
        peakAbs = 0;
        _frag = MainActivityCommon._fragList.get(_tag);
        _cs = cs;
        df= new DecimalFormat("###0.000");
        df.setDecimalFormatSymbols(MainActivityCommon.Instance.sym);
        displayFormat = new ManagerdisplayFormat(10f,10f,"asd");
        DispCntN = 0;
        DispDivN = _cs.dispRate / 5.0f;
    }

    public void start() {
        DataCnt = 0;
        fMax1 = 0;
        peakAbs = 0;
        mState = states.state_ready1;
        MainActivityCommon.Instance.run_f = true;
    }

    /**
     * Uses the tare-shifted calibration points: raw readings between A and NA, in either order,
     * give 0. Above A the output is linear, reaching C times dispConv at B, e.g. A=1000, B=11000,
     * C=100, dispConv 1 and iVal 6000 give 5000 / 100 = 50. Below, the output reaches -C at NB,
     * before dispConv is applied.
     */
    private void calculateValue(int iVal) {
        float fValA = _cs.fValA + _cs.tareZero;
        float fValB =_cs.fValB + _cs.tareZero;
        float fValNA = _cs.fValNA + _cs.tareZero;
        float fValNB = _cs.fValNB + _cs.tareZero;
        float fValC = _cs.fValC;

        _cs.convertRange();
        if (_cs.dispUnit.equals("mV/V") && _cs.maxmv1 == 0) {
            fValN = (iVal - _cs.tareZero) / _cs.volt1;
        } else if (0 != fValB) {
            if (iVal <= fValA && iVal >= fValNA) {
                fValN = 0;
            } else if (iVal >= fValA && iVal <= fValNA) {
                fValN = 0;
            } else if (iVal > fValA) {
                if (_cs.dispUnit.equals("mV/V")) {
                    fValN = (iVal - _cs.raw0mv1) * _cs.grad1;
                } else {
                    fValN = (iVal - fValA) / ((fValB - fValA) / fValC) * _cs.dispConv;
                }
            } else {
                if (_cs.dispUnit.equals("mV/V")) {
                    fValN = (iVal - _cs.raw0mv1) * _cs.grad1;
                } else {
                    fValN = (fValNA - iVal) / ((fValNA - fValNB) / -fValC) * _cs.dispConv;
                }
            }
        } else {
            fValN = 0;
        }
    }
    /**
     * Keeps the signed reading with the largest magnitude, e.g. -30 after 20 replaces it because
     * 30 > 20, and mirrors that reading into modeData.
     */
    private void calculateMax1() {
        float val = Math.abs(fValN);

        if (peakAbs < val) {
            fMax1 = fValN;
            peakAbs = val;
            modeData.max1 = fMax1;
        }

    }

    /**
     * Sums readings until DispDivN have been collected, then shows their mean and starts over;
     * with DispDivN at 1 or below, every reading is shown.
     */
    public void displayDataN() {
        DispCntN++;
        dispSum += fValN;
        if (DispDivN <= DispCntN) {
            float fDispN = dispSum / DispCntN;

            DispCntN = 0;
            dispSum = 0;

            if (!MainActivityCommon.reset_f) {
                _frag.ShowMeasuredValue_frag(fDispN, fMax1 );
            } else {
                _frag.ShowMeasuredValue_frag(fDispN, fMax1 );
                MainActivityCommon.reset_f = false;
            }
        }
    }

    /**
     * Stores each reading when DataLimit is 0, and otherwise stops once DataLimit samples are
     * stored.
     */
    private void saveItem() {
        if (DataLimit == 0) {
            DataCnt++;
            modeData.Add(fValN, DataCnt);
        } else if (DataCnt < DataLimit) {
            DataCnt++;
            modeData.Add(fValN, DataCnt);
        }
    }

    public void processData(int iVal) {

        // Tare runs first so that calculateValue already uses the new tareZero for this same
        // reading.
        if (MainActivityCommon.tare_f && !MainActivityCommon._tareOkList.get(_tag)) {
            tare(iVal);
        }
        calculateValue(iVal);
        calculateMax1();
        displayDataN();

        // Every state passes through the steps above; ready1 moves to peak1 on the first reading,
        // and only cell 0 acts on finished1, clearing run_f before save so that the save happens
        // once.
        switch (mState) {
            case state_ready1:
                mState = states.state_peak1;
                calculateMax1();
                saveItem();
                break;
            case state_peak1:
                calculateMax1();
                saveItem();
                break;
            case state_finished1:
                if (_tag == 0) {
                    if (MainActivityCommon.Instance._mainSettings.autoSave && MainActivityCommon.Instance.run_f && modeData.MeasuredData.size() != 0) {
                        MainActivityCommon.Instance.run_f = false;
                        MainActivityCommon.Instance.save();
                    }
                    MainActivityCommon.Instance.run_f = false;
                }
        }
    }

    /**
     * Chooses tareZero so that the current reading becomes zero: in raw mV/V mode it is subtracted
     * directly, and otherwise it moves the midpoint of A and NA onto iVal, which lands the reading
     * in the zero dead band.
     */
    void tare(int iVal){//todo MANAGE MORE THAN 1 CELL AT THE SAME TIME
        float tare1;
        if (_cs.dispUnit.equals("mV/V") && _cs.maxmv1 == 0) {
            tare1 = ( iVal);
        } else {
            tare1 = (iVal) - ((_cs.fValA + _cs.fValNA) / 2);
        }
        _cs.tareZero = tare1;
        _cs.SaveSettings(_cs.address);
        MainActivityCommon._tareOkList.set(_tag, true);
        // disconnected cells count as tared
        for(int i=0;i<7;i++){
            if(MainActivityCommon._fragList.get(i).getConnectionState() == ConnectionState.DISCONNECTED)
                MainActivityCommon._tareOkList.set(i,true);
        }
        if(Utils.areAllTrue(MainActivityCommon._tareOkList)){
            MainActivityCommon.tare_f = false;
            Utils.setAll(MainActivityCommon._tareOkList,false);
        }

        MainActivityCommon._ctList.get(_tag).sensorMessage("@<E:"+_cs.tareZero);
    }
}
