/*
 * Parses text lines from one sensor connection into a per-slot CellSettings object and turns hex
 * samples into measurements. handleMessage accepts only messages whose what is 3. Under the slot's
 * lock it drops the message unless a queued line can be polled, then reads the message text. Lines
 * starting with "@" fill settings fields by their four-character prefix. A "<" or ">" after "*",
 * or any "@!" line, runs convert, which finishes the conversions, saves the settings and marks the
 * slot connected. Other lines are decoded as 16-bit hex samples and passed to the slot fragment's
 * mode manager, or summed while taring.
 */
package eu.pelnerix.slcmlib.communication;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.pelnerix.slcmlib.R;
import eu.pelnerix.slcmlib.activities.MainActivityCommon;
import eu.pelnerix.slcmlib.settings.CellSettings;
import eu.pelnerix.slcmlib.utils.ApplicationConstants;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Message handler for one cell slot _tag. It parses lines from ConnectedThread into _tmpSettings,
 * the _cellSettList entry taken at construction, and feeds measurements to the slot's fragment.
 * Weak references let the activity and context be collected while messages are pending.
 */
public class CellHandler extends Handler {
    /**
     * When the activity has been collected, handleMessage returns without reading the message or
     * polling the queue.
     */
    private final WeakReference<MainActivityCommon> mActivity;
    /**
     * Nothing in this class reads or writes this queue; passQueue only hands it out.
     */
    private Queue<String> pendingQueue = new LinkedList<String>();
    /**
     * Read only in handleMessage, and only used for the slot 0 local broadcast of raw samples.
     */
    private WeakReference<Context> mContext;
    /**
     * False at construction, so the first "<" or ">" line runs convert even without a preceding
     * "*".
     */
    private boolean isParametersFinished_f = false;
    /**
     * The slot index used for every per-slot static list here, including _cellSettList,
     * _queueList, _fragList, _ctList, _turnOffList, _isConList and _tareOkList, and for the lock
     * from getO.
     */
    private int _tag;
    /**
     * Holds the same object reference as _cellSettList at _tag, so field writes here are seen
     * through that list for as long as the entry is not replaced.
     */
    private CellSettings _tmpSettings;
    /**
     * The tag must be a valid index into _cellSettList, or the get call in the constructor throws.
     */
    public CellHandler(MainActivityCommon activity, Context context, int tag)
    {
        mActivity = new WeakReference<MainActivityCommon> (activity);
        mContext  = new WeakReference<Context>(context);
        _tag = tag;
        _tmpSettings = MainActivityCommon._cellSettList.get(_tag);
    }

    /**
     * Address, name and frame colour are filled in only when nothing is stored for pAddr. The
     * settings are saved in every case.
     */
    public void ReadSettings (String pAddr, String pName) {
        // When ReadStored reports stored settings for this address, the loaded values are kept and
        // only the save below runs.
        if (!_tmpSettings.ReadStored (pAddr)) {

            _tmpSettings.address = pAddr;
            _tmpSettings.name = pName;

            // The colour comes from the text between the first "[" and the first "]"; for example,
            // "Cell [RD]" gives red. An unknown code or missing brackets gives black.
            if (pName.contains("[") && pName.contains("]")) {
                int color_str_st = pName.indexOf("[");
                int color_str_en = pName.indexOf("]");
                // "[]" yields an empty code, which falls through to the default black.
                switch (pName.substring(color_str_st + 1, color_str_en)) {
                    case "BK":
                        _tmpSettings.frame_color = Color.BLACK;
                        break;
                    case "BE":
                        _tmpSettings.frame_color = Color.BLUE;
                        break;
                    case "GY":
                        _tmpSettings.frame_color = Color.GRAY;
                        break;
                    case "GN":
                        _tmpSettings.frame_color = Color.GREEN;
                        break;
                    case "LY":
                        _tmpSettings.frame_color = Color.LTGRAY;
                        break;
                    case "RD":
                        _tmpSettings.frame_color = Color.RED;
                        break;
                    case "YW":
                        _tmpSettings.frame_color = Color.YELLOW;
                        break;
                    default:
                        _tmpSettings.frame_color = Color.BLACK;
                        break;
                }
            } else {
                _tmpSettings.frame_color = Color.BLACK;
            }
        }

        // Saves under _tmpSettings.address, which is pAddr when nothing was stored, and otherwise
        // whatever address the loaded settings hold.
        _tmpSettings.SaveSettings (_tmpSettings.address);
    }

    /**
     * Set only by "@<Y:" lines on slots other than 0, and read by convert to decide whether to
     * drop the connection. It starts false.
     */
    private boolean cell_type_mismatch;
    /**
     * During tare, iAvg is the running sum of samples and later their average, and avgCnt counts
     * the samples summed so far.
     */
    private int iAvg, avgCnt;
    @Override
    public synchronized void handleMessage (Message msg)
    {
        // Stays null unless a line is polled from this slot's queue, and null makes the whole
        // message a no-op.
        String item = null;
        MainActivityCommon activity = mActivity.get();
        Context context = mContext.get();
        if (activity != null)
        {
            // Messages with any other what value are ignored, including a poll of the queue.
            if (msg.what == 3)
            {
                try {
                    // Every handler or caller that locks the same per-slot object from getO is
                    // serialised with this parsing.
                    synchronized (MainActivityCommon.getO(_tag)) {

                        // A non-String obj throws ClassCastException here, which the outer catch
                        // logs.
                        String str = (String) msg.obj;
                        try {
                            // Each message consumes one queued line, and an empty queue means the
                            // message is ignored. The text actually parsed is msg.obj, not the
                            // polled item.
                            item = MainActivityCommon._queueList.get(_tag).poll();
                        } catch (Exception e) {
                            // A failing poll is only logged, and item then stays null, so the line
                            // is skipped.
                            Log.d("mHandler", e.toString ());
                        }
                        if (item != null) {

                            if (str.startsWith("@"))
                            {
                                {
                                    // Parameter lines carry a four-character tag followed by the
                                    // value; for example, "@<M:500" gives value "500". Lines of
                                    // four characters or fewer are ignored. A value that fails to
                                    // parse throws to the outer catch, which logs it and skips the
                                    // rest of the line.
                                    if (4 < str.length ())
                                    {
                                        // Everything after the tag, for example "@|B:87" gives
                                        // "87".
                                        String value = str.substring (4);
                                        if (str.startsWith("@|H:"))
                                        {
                                            _tmpSettings.chanel = value.toString();
                                        } else
                                        if (str.startsWith("@|B:"))
                                        {
                                            // The parsed integer is passed straight to the
                                            // fragment's battery display. A non-numeric value
                                            // throws before the display is touched.
                                            int curLev = Integer.parseInt(value);
                                            MainActivityCommon._fragList.get(_tag).ShowBatStatus_frag(curLev);
                                        } else
                                        if (str.startsWith("@|O:"))
                                        {
                                            int v = Integer.parseInt(value);
                                            // Only the value 1 sets the turn-off flag. Other
                                            // values leave it unchanged.
                                            if (v == 1)
                                                MainActivityCommon._turnOffList.set(_tag, true);
                                        } else
                                        if (str.startsWith("@|R:"))
                                        {
                                            // A decimal value such as "12.5" fails integer parsing
                                            // and leaves maxRate unchanged.
                                            _tmpSettings.maxRate = Integer.parseInt(value);
                                        }
                                        else
                                        if (str.startsWith("@|X:"))
                                        {
                                            if (value.startsWith ("1"))
                                            {
                                                int liVal = Integer.parseInt(value.substring(1));
                                                _tmpSettings.firmware = "9." + ((liVal >> 24)) + "." +
                                                        ((liVal >> 8) & 0x0ff) + "." +
                                                        (liVal & 0x0ff);
                                            }
                                            else
                                            if (value.startsWith ("2"))
                                            {
                                                // Stored verbatim without the leading "2". Values
                                                // starting with any other digit are ignored.
                                                _tmpSettings.laird_version = value.substring (1);
                                            }
                                        }
                                        else
                                        if (str.startsWith("@|F:")) {
                                            // Codes 1 to 7 double the rate from 6.25 up to 400.
                                            // Any other code keeps the previous dispRate. The
                                            // value is then copied to the main settings and echoed
                                            // back to the sensor unchanged.
                                            switch (Integer.parseInt(value)) {
                                                case 1:
                                                    _tmpSettings.dispRate = 6.25f;
                                                    break;
                                                case 2:
                                                    _tmpSettings.dispRate = 12.5f;
                                                    break;
                                                case 3:
                                                    _tmpSettings.dispRate = 25f;
                                                    break;
                                                case 4:
                                                    _tmpSettings.dispRate = 50f;
                                                    break;
                                                case 5:
                                                    _tmpSettings.dispRate = 100f;
                                                    break;
                                                case 6:
                                                    _tmpSettings.dispRate = 200f;
                                                    break;
                                                case 7:
                                                    _tmpSettings.dispRate = 400f;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // The main settings take the tmp rate even when the
                                            // code was unknown and dispRate kept its earlier
                                            // value.
                                            MainActivityCommon.Instance._mainSettings.dispRate = _tmpSettings.dispRate;
                                            // Sends the original value text, not the decoded rate,
                                            // back on this slot's connection.
                                            MainActivityCommon._ctList.get(_tag).sensorMessage("@|F:" + value);
                                        }
                                        else
                                        if (str.startsWith("@<Y:"))
                                        {
                                            // Slot 0 sets and saves the cell type for the whole
                                            // app. Other slots only compare against it, and a
                                            // mismatch makes convert drop that connection.
                                            if (_tag == 0){
                                                // Slot 0 never sets cell_type_mismatch, so convert
                                                // never cancels it for a type difference.
                                                _tmpSettings.cellType = value;
                                                if (MainActivityCommon.Instance._mainSettings != null) {
                                                    MainActivityCommon.Instance._mainSettings.cellType = value;
                                                    // The main settings are saved only when they exist,
                                                    // but the activity's own cellType field is updated
                                                    // either way.
                                                    MainActivityCommon.Instance.saveMainSettings(MainActivityCommon.Instance._mainSettings);
                                                }
                                                MainActivityCommon.Instance.cellType = value;
                                            }else
                                                if (value.equals(MainActivityCommon.Instance._mainSettings.cellType)) {
                                                    // On a match the slot adopts the type and clears any
                                                    // earlier mismatch, so a later matching line can
                                                    // undo a mismatch.
                                                    _tmpSettings.cellType = value;
                                                    cell_type_mismatch = false;
                                                } else
                                                    cell_type_mismatch = true;
                                        }
                                        else
                                        if (str.startsWith("@<U:"))
                                        {
                                            // Every slot's unit line overwrites the shared main
                                            // display unit, so the last slot to report wins.
                                            _tmpSettings.natUnit = value;
                                            // A unit reading also resets the check unit and the
                                            // main display unit to the native unit.
                                            _tmpSettings.chkUnit = _tmpSettings.natUnit;
                                            MainActivityCommon.Instance._mainSettings.dispUnit = _tmpSettings.natUnit;
                                        } else
                                        if (str.startsWith("@<M:"))
                                        {
                                            // One reading sets the native, displayed and check
                                            // range alike before convertRange runs.
                                            Float fVal = Float.parseFloat (value);
                                            // The same parsed value goes into all three range
                                            // fields, so convertRange starts from identical
                                            // native, displayed and check ranges.
                                            _tmpSettings.natRange = fVal;
                                            _tmpSettings.dispRange = fVal;
                                            _tmpSettings.checkRange = fVal;
                                            _tmpSettings.convertRange ();
                                            // Assigned after convertRange, so dispScale keeps the
                                            // unconverted reading whatever convertRange does to
                                            // the ranges.
                                            _tmpSettings.dispScale = fVal;
                                        } else
                                        if (str.startsWith("@<I:"))
                                        {
                                            // A non-integer direction throws and leaves the
                                            // previous direction in place.
                                            _tmpSettings.direction = Integer.parseInt(value);
                                        } else
                                        if (str.startsWith("@<0:"))
                                        {
                                            // The "@<0:" to "@<4:" raw counts are parsed as longs,
                                            // so values beyond the int range are accepted but a
                                            // decimal point throws.
                                            _tmpSettings.rawZero = Long.parseLong (value);
                                        } else
                                        if (str.startsWith("@<1:"))
                                        {
                                            _tmpSettings.rawFull = Long.parseLong (value);
                                        } else
                                        if (str.startsWith("@<2:"))
                                        {
                                            _tmpSettings.rawNZero = Long.parseLong (value);
                                        } else
                                        if (str.startsWith("@<3:"))
                                        {
                                            _tmpSettings.rawNFull = Long.parseLong (value);
                                        } else
                                        if (str.startsWith("@<4:"))
                                        {
                                            _tmpSettings.raw0mv1 = Long.parseLong(value);
                                        } else
                                        if (str.startsWith("@<5:"))
                                        {
                                            // "@<5:" and "@<6:" are parsed as floats, unlike the
                                            // raw long counts above.
                                            _tmpSettings.maxmv1 = Float.parseFloat(value);
                                        } else
                                        if (str.startsWith("@<6:"))
                                        {
                                            _tmpSettings.grad1 = Float.parseFloat(value);
                                        } else
                                        if (str.startsWith("@<E:"))
                                        {
                                            // The tare zero is only stored here. Nothing in this
                                            // class reads it back.
                                            _tmpSettings.tareZero = Float.parseFloat(value);
                                        } else
                                        if (str.startsWith("@<C:"))
                                        {
                                            // The calibration unit also becomes the check unit,
                                            // and both conversions are rerun with it.
                                            _tmpSettings.calUnit  = value;
                                            _tmpSettings.chkUnit = value;
                                            // convertCalib runs before convertCheck, the same
                                            // order convert uses.
                                            _tmpSettings.convertCalib ();
                                            _tmpSettings.convertCheck ();
                                        } else
                                        if (str.startsWith("@<N:"))
                                        {
                                            // Like the other "@<" float fields, this is only
                                            // stored and is picked up later through _tmpSettings.
                                            _tmpSettings.calNominal = Float.parseFloat(value);
                                        } else
                                        if (str.startsWith("@<L:"))
                                        {
                                            _tmpSettings.holdZ1 = Float.parseFloat(value);
                                        } else
                                        if (str.startsWith("@<V:"))
                                        {
                                            // Only "64" and "128" change volt1. Other values leave
                                            // it as it is.
                                            if (value.equals("64"))
                                                _tmpSettings.volt1 = MainActivityCommon.volt;
                                            else if (value.equals("128"))
                                                _tmpSettings.volt1 = MainActivityCommon.volt * 2;
                                        } else
                                        if (str.startsWith("@|D:"))
                                        {
                                            // The date is kept as raw text with no parsing or
                                            // validation.
                                            _tmpSettings.calDate = value;
                                        } else
                                        if (str.startsWith("@|S:"))
                                        {
                                            // Parsed as an integer. A value with a decimal point
                                            // throws and leaves offTime as it was.
                                            _tmpSettings.offTime = Integer.parseInt(value);
                                        }
                                    }
                                }
                            } else if (str.startsWith("*")) {
                                // "*" rearms the flag so that the next "<" or ">" line runs
                                // convert exactly once. "@!" runs it every time.
                                isParametersFinished_f = false;
                            } else if (str.startsWith("<") || str.startsWith(">"))
                            {
                                // After one run the flag blocks convert for every later "<" or ">"
                                // until a "*" line clears it again.
                                if (!isParametersFinished_f)
                                {
                                    isParametersFinished_f = true;
                                    // Runs before the measurement branch below, so this same line
                                    // is also tried as a sample after the slot is marked
                                    // connected.
                                    convert(activity);
                                }
                            } else if (str.startsWith("@!"))
                            {
                                // Unlike "<" and ">", this does not touch the flag, so repeated
                                // "@!" lines convert and resave every time.
                                convert(activity);
                            }

                            // Every line not starting with "@", including "*", "<" and ">", is
                            // tried as a measurement. Lines whose tail is not hex fail to parse
                            // and are dropped silently.
                            if (!str.startsWith("@"))
                            {
                                // measurement value: hex after the first character
                                try {
                                    // The hex after the first character is truncated to 16 bits;
                                    // for example, "<FFFE" gives 65534, stored as -2.
                                    short shortVal = (short) Long.parseLong(str.substring(1), 16);
                                    // Reads the settings through the fragment, which may be a
                                    // different object from _tmpSettings. A null result skips
                                    // processing but not the tare counting.
                                    CellSettings CurrentSettings = MainActivityCommon._fragList.get(_tag).getCellSettings();
                                    // While taring a slot that is not yet tared, 24 samples are
                                    // summed. The 25th only triggers the average and is itself
                                    // dropped.
                                    if (MainActivityCommon.tare_f && !MainActivityCommon._tareOkList.get(_tag)) {
                                        // For example, 24 samples of 100 sum to 2400, and the 25th
                                        // sample divides that by 24 to give 100.
                                        if (avgCnt < 24) {
                                            iAvg += shortVal;
                                            avgCnt++;
                                        } else {
                                            // Integer division truncates toward zero, for example
                                            // a sum of 50 over 24 gives 2.
                                            iAvg /= avgCnt;
                                            // The counter is reset before the rawFull check, so a
                                            // new round of 24 starts even when the average is not
                                            // processed.
                                            avgCnt = 0;
                                            // processData runs only once rawFull is nonzero.
                                            if (CurrentSettings != null && 0 != CurrentSettings.rawFull.longValue ()) {
                                                // The averaged value is passed as an int, unlike the
                                                // single short samples passed in the normal path.
                                                MainActivityCommon._fragList.get(_tag).getModeManager().processData(iAvg);
                                                iAvg = 0;
                                            }
                                        }
                                    } else {
                                        // Other slots skip the broadcast and only process the
                                        // sample.
                                        if (_tag == 0) {
                                            // Slot 0 also broadcasts every raw sample locally
                                            // under action "31", with extra "raw" as a short.
                                            Intent intent = new Intent(ApplicationConstants.MESSAGE_1);
                                            // Receivers registered for
                                            // ApplicationConstants.MESSAGE_1 on the same context's
                                            // LocalBroadcastManager get the raw sample before
                                            // calibration.
                                            intent.putExtra("raw", shortVal);
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                        }
                                        // Samples that arrive before rawFull is known, or while it
                                        // is zero, are dropped without being queued.
                                        if (CurrentSettings != null && 0 != CurrentSettings.rawFull.longValue ())
                                            MainActivityCommon._fragList.get(_tag).getModeManager().processData(shortVal);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("mHandler", e.toString ());
                }
            }
        }
    }

    /**
     * The conversions and setFloats run before anything is saved, so the stored settings hold the
     * converted values.
     */
    private void convert(MainActivityCommon activity) {
        _tmpSettings.convertRange ();
        _tmpSettings.convertCalib ();
        _tmpSettings.convertCheck ();
        _tmpSettings.setFloats();
        // Saves the list entry under its own address, which is the object _tmpSettings refers to
        // unless the entry has been replaced.
        MainActivityCommon._cellSettList.get(_tag).SaveSettings(MainActivityCommon._cellSettList.get(_tag).address);
        MainActivityCommon.Instance._mainSettings.SaveSettings();
        // All three saves happen before the type check, so a mismatching slot still has its
        // settings and last address stored before it is cancelled.
        MainActivityCommon.Instance.saveLastAddress(_tag);
        // Slot 0 is never cancelled here, because only other slots can set cell_type_mismatch.
        if (_tag != 0 && cell_type_mismatch)
        {
            MainActivityCommon.Instance.cancelConnection(_tag);
            // The message resource is formatted with the slot's device name, and the early return
            // keeps the slot from being marked connected.
            Toast.makeText(MainActivityCommon.Instance, String.format(MainActivityCommon.Instance.getResources ().getString(R.string.msg_cell_type_missmatch), _tmpSettings.name), Toast.LENGTH_LONG).show();
            return;
        }
        // "@T:" is sent to the sensor before the slot is flagged as connected.
        MainActivityCommon._ctList.get(_tag).sensorMessage("@T:");
        MainActivityCommon._isConList.set(_tag, true);
        // The fragment's state is set through the passed activity, while the overall state update
        // goes through the static Instance.
        activity.getFragList ().get(_tag).setConnectionState(ConnectionState.CONNECTED);
        MainActivityCommon.Instance.updateConnectionState(_tag);
    }

    /**
     * Gives ConnectedThread this handler's own queue, which it clears on start. Received lines are
     * queued in _queueList instead.
     */
    Queue<String> passQueue () { return pendingQueue;}
}
