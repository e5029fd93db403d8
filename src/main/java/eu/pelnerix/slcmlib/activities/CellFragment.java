/*
 * Shows one load cell's live reading, battery level and connection state as a fragment, and offers
 * dialogs to reconnect, turn off, disconnect or delete the cell. Each instance is bound to a slot
 * index `_tag` that indexes the shared static lists in MainActivityCommon: fragments, settings,
 * connections, turn-off flags and request codes. A fragment is created through newInstance, or
 * rebuilt by Android and restored in onCreate from its tag argument. onCreateView then inflates
 * the layout and initView wires the listeners. Other code pushes data in through the Show*
 * methods, which post to the UI thread. displayFormat must run before measured values are shown,
 * since it builds the formatter they use.
 */
package eu.pelnerix.slcmlib.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import eu.pelnerix.slcmlib.R;
import eu.pelnerix.slcmlib.communication.ConnectionState;
import eu.pelnerix.slcmlib.modemanager.ModeManager;
import eu.pelnerix.slcmlib.settings.CellSettings;
import eu.pelnerix.slcmlib.utils.Utils;

import java.text.DecimalFormat;

/**
 * A cell is addressed everywhere by its slot index, so `_tag` must stay equal to this fragment's
 * position in MainActivityCommon._fragList for the dialogs and lookups below to hit the right
 * cell.
 */
public class CellFragment extends Fragment {

    //
    // Declare
    //
    protected static Bundle args;
    /**
     * Static, so it holds the tag of whichever fragment initFragment handled last, not this
     * instance's tag.
     */
    protected static int lastTag;
    protected int _tag;
    protected View view;
    protected ModeManager modeManager;
    /**
     * Drives both the click handling and the connection icon; onCreate resets it to DISCONNECTED
     * when the fragment is restored.
     */
    protected ConnectionState connectionState;
    protected CellSettings cellSettings;
    protected Button btn_act_peak;
    protected TextView tv_frag;
    protected TextView tv_frag_unit;
    protected TextView tv_frag_name;
    /**
     * Set only in displayFormat; ShowMeasuredValue_frag formats every value with it.
     */
    protected DecimalFormat df;
    /**
     * When true, ShowMeasuredValue_frag shows the max argument instead of the current value.
     */
    protected Boolean peakMode = false;
    ImageView led;

    /**
     * Shared by all dialog buttons; which buttons exist depends on the state checks in the
     * long-click handler. Turn off sends "@|O" through this slot's connection and then starts
     * timer1Runnable to watch for the result.
     */
    protected DialogInterface.OnClickListener dialogClickListenerOff = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    //Turn off
                    MainActivityCommon._ctList.get(_tag).sensorMessage("@|O");
                    // The first check runs after timer0Interval, not at once, giving the cell time
                    // to answer the first command.
                    timerHandler1.postDelayed(timer1Runnable, MainActivityCommon.timer0Interval);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //Disconnect
                    MainActivityCommon.Instance.cancelConnection(_tag);
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    //Delete
                    MainActivityCommon.Instance.deleteFragment(_tag);
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that built the fragment.
     */
    Handler timerHandler1 = new Handler();
    /**
     * Polls this slot's entry in _turnOffList every timer0Interval. While it is false the command
     * is resent and the check rescheduled, so the loop only ends once something sets that flag to
     * true.
     */
    Runnable timer1Runnable = new Runnable() {
        @Override
        public void run() {
            boolean _isOff = MainActivityCommon._turnOffList.get(_tag);
            if (_isOff == false) {//resend turn off command
                MainActivityCommon._ctList.get(_tag).sensorMessage("@|O");
                timerHandler1.postDelayed(this, MainActivityCommon.timer0Interval);
            } else {//disconnect
                MainActivityCommon.Instance.cancelConnection(_tag);
                // Clearing the flag keeps the next turn-off cycle from seeing a stale true and
                // disconnecting on its first check.
                MainActivityCommon._turnOffList.set(_tag, false);//reset values
            }
        }
    };

    /**
     * A non-null cSettings here is what tells onCreate that no restore is needed.
     */
    protected CellFragment(int tag, CellSettings cSettings) {
        _tag = tag;
        cellSettings = cSettings;
    }

    /**
     * Used when Android recreates the fragment, e.g. after a rotation; onCreate then takes the
     * slot back from the tag argument.
     */
    public CellFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null cellSettings means the no-argument constructor was used. The slot is read back
        // from the tag argument, and the fragment re-registers itself in _fragList and gets a
        // fresh mode manager.
        if (cellSettings == null) {
            _tag = getArguments().getInt("tag");
            cellSettings = MainActivityCommon._cellSettList.get(_tag);
            initFragment(_tag, this);
            MainActivityCommon.Instance.initializeModeMan(_tag);
            connectionState = ConnectionState.DISCONNECTED;
        }
    }

    /**
     * Registers the fragment in its slot and attaches the tag argument before returning, so a
     * later recreation can find the slot again.
     */
    public static CellFragment newInstance(int tag, CellSettings cSettings) {
        CellFragment fa = new CellFragment(tag, cSettings);
        initFragment(tag, fa);

        return fa;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        view = inflateLayout(inflater, container, R.layout.fragment_cell);
        initView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //
    // Show measured values
    //
    public void ShowMeasuredValue_frag(final float value, final float max) {
        // Posting to the UI thread lets callers report values from other threads. getActivity() is
        // null while detached; return rather than post.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Peak mode bypasses the dead band below, so the max is shown even when it is
                // small.
                if (peakMode) {
                    tv_frag.setText(df.format(max));
                } else {
                    // Values inside a dead band show as zero; the band is natRange × dispConv ×
                    // holdZ1 / 100. Example: natRange 1000, dispConv 1, holdZ1 0.5 gives 5, so 3.2
                    // shows as 0 and -7 shows as -7.
                    if (Math.abs(value) > cellSettings.natRange * cellSettings.dispConv * (cellSettings.holdZ1 / 100f)) {
                        tv_frag.setText(df.format(value));
                    } else {
                        tv_frag.setText(df.format(0));
                    }
                }
            }
        });
    }

    //
    // Show device name in textview
    //
    void ShowDeviceName_frag(final String deviceName) {
        // Only the name view is checked here; unlike the other Show methods, getActivity() is not.
        if (tv_frag_name != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    tv_frag_name.setText(deviceName);
                }
            });
        }
    }

    //
    // Show battery symbol
    //
    public void ShowBatStatus_frag(final int battery) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ImageView iv = view.findViewById(R.id.imageViewBat);

                // night_f picks the white icon set. Both branches use the same bands: above 2623
                // full, 2500–2623 charged, 2375–2499 half, 2250–2374 low, 2249 or less empty. For
                // example, 2500 shows charged.
                if (MainActivityCommon.Instance.night_f) {
                    if (battery > 2623)
                        iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.full_bat_w, null));
                    else if (battery <= 2623 && battery > 2499)
                        iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.charged_bat_w, null));
                    else if (battery <= 2499 && battery > 2374)
                        iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.half_bat_w, null));
                    else if (battery <= 2374 && battery > 2249)
                        iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.low_bat_w, null));
                    else if (battery <= 2249)
                        iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.empty_bat_w, null));
                } else {
                    if (battery > 2623)
                        iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.full_bat, null));
                    else if (battery <= 2623 && battery > 2499)
                        iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.charged_bat, null));
                    else if (battery <= 2499 && battery > 2374)
                        iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.half_bat, null));
                    else if (battery <= 2374 && battery > 2249)
                        iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.low_bat, null));
                    else if (battery <= 2249)
                        iv.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.empty_bat, null));
                }
            }
        });
    }

    //
    // Show connectin state symbol
    //
    public void ShowConnectionState_frag() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // INTERSTATE and CONNECTED have their own icons; any other state, null included,
                // shows the disconnected icon above the unit text.
                if (connectionState == ConnectionState.INTERSTATE)
                    tv_frag_unit.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.connecting, 0, 0);
                else if (connectionState == ConnectionState.CONNECTED)
                    tv_frag_unit.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.connected, 0, 0);
                else
                    tv_frag_unit.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.disconnected, 0, 0);
            }
        });
    }

    public void changeDrawableColor(int drawableId, int newColor) {
        Drawable myDrawable = ResourcesCompat.getDrawable(getResources(), drawableId, null);
        // Each drawable is mutated first so the color change does not spread to other users of
        // the same resource. Only the gradient case is applied to the view, as this fragment's
        // background with a 3 px stroke.
        if (myDrawable instanceof ShapeDrawable) {
            ((ShapeDrawable)myDrawable.mutate()).getPaint().setColor(newColor);
        } else if (myDrawable instanceof GradientDrawable) {
            ((GradientDrawable)myDrawable.mutate()).setStroke(3, newColor);
            // Needs the inflated view, so this must not run before onCreateView.
            LinearLayout frag_lay = view.findViewById(R.id.layout_fragment);
            frag_lay.setBackground(myDrawable);
        } else if (myDrawable instanceof ColorDrawable) {
            ((ColorDrawable)myDrawable.mutate()).setColor(newColor);
        }
    }


    //
    // Change view for day/night mode
    //
    public void changeCellNightmode(Boolean isChecked) {
        // tv_frag is used without a null check, so this needs initView to have run. The frame
        // color is swapped only when it is the opposite default; a custom color is kept, and this
        // method does not apply it to the view.
        if (isChecked) {
            tv_frag.setTextColor(Color.WHITE);
            if (tv_frag_name != null) tv_frag_name.setTextColor(Color.WHITE);
            if (tv_frag_unit != null) tv_frag_unit.setTextColor(Color.WHITE);
            if (btn_act_peak != null) btn_act_peak.setTextColor(Color.WHITE);
            if (cellSettings.frame_color == Color.BLACK)
                cellSettings.frame_color = Color.WHITE;

        } else {
            tv_frag.setTextColor(Color.BLACK);
            if (tv_frag_name != null) tv_frag_name.setTextColor(Color.BLACK);
            if (tv_frag_unit != null) tv_frag_unit.setTextColor(Color.BLACK);
            if (btn_act_peak != null) btn_act_peak.setTextColor(Color.BLACK);
            if (cellSettings.frame_color == Color.WHITE)
                cellSettings.frame_color = Color.BLACK;
        }
    }


    //
    // Initialize fragment
    //
    protected static void initFragment(int tag, CellFragment fa) {
        //Save fragment
        try {
            // set replaces an existing slot. For a tag past the end the exception path appends
            // instead, which lands at index tag only when tag equals the current list size, e.g.
            // size 2 and tag 2.
            MainActivityCommon._fragList.set(tag, fa);
        } catch (IndexOutOfBoundsException e) {
            MainActivityCommon._fragList.add(fa);
        }

        //Pass the tag to the fragment as argument
        args = new Bundle();
        // The argument bundle survives fragment recreation, which is how onCreate recovers the
        // slot.
        args.putInt("tag", tag);
        fa.setArguments(args);
        // Both lastTag and args are static, so they hold only the most recently initialized
        // fragment's tag.
        lastTag = args.getInt("tag");
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself;
     * subclasses can override this to inflate differently.
     */
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container, int resource) {
        return inflater.inflate(resource, container, false);
    }


    //
    // Initialize view
    //
    protected void initView() {
        tv_frag = view.findViewById(R.id.tv_frag);
        tv_frag_unit = view.findViewById(R.id.tv_frag_unit);
        tv_frag_name = view.findViewById(R.id.tv_frag_name);
        btn_act_peak = view.findViewById(R.id.btn_act_peak);

        try {
            // A null or empty stored name falls back to the default cell name string.
            if ((cellSettings.name != null) && !(cellSettings.name.equals("")))
                tv_frag_name.setText(cellSettings.name);
            else tv_frag_name.setText(getString(R.string.cellname));
        } catch (IndexOutOfBoundsException e) {
            tv_frag_name.setText(getString(R.string.cellname));
        }

        // Sets the icon from the current state as soon as the views exist.
        ShowConnectionState_frag();


        //
        // Long click: cell options dialog
        //
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // While connecting, the long click is consumed without showing any dialog.
                if (connectionState == ConnectionState.INTERSTATE)
                    return true;
                else if (connectionState == ConnectionState.CONNECTED) {
                    // Delete is offered only for the last slot (index size − 1), so deleting never
                    // leaves a gap that would shift the slot indexes of later cells.
                    if (MainActivityCommon._fragList.size() - 1 == _tag) { //last fragment can be deleted
                        builder.setMessage("Handle SmartLoadCell").setPositiveButton("Turn off", dialogClickListenerOff)
                                .setNegativeButton("Disconnect", dialogClickListenerOff)
                                .setNeutralButton("Delete cell", dialogClickListenerOff)
                                .show();
                    } else {
                        builder.setMessage("Handle SmartLoadCell").setPositiveButton("Turn off", dialogClickListenerOff)
                                .setNegativeButton("Disconnect", dialogClickListenerOff)
                                .show();
                    }
                } else {
                    if (MainActivityCommon._fragList.size() - 1 == _tag) { //last fragment can be deleted
                        builder.setMessage("Handle SmartLoadCell").setNeutralButton("Delete cell", dialogClickListenerOff)
                                .show();
                    } else {
                        // Not connected and not last: the dialog only has a dismiss button with no
                        // listener.
                        builder.setMessage("Handle SmartLoadCell").setNeutralButton("Nothing to do", null)
                                .show();
                    }
                }

                // Returning true consumes the long press, so the plain click handler does not also
                // fire.
                return true;
            }
        });

        //
        // Click lister to fragment layout
        //
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (connectionState == ConnectionState.INTERSTATE)
                    return;

                // Reconnect needs the cell to be disconnected and to have a stored, non-empty
                // Bluetooth address; a click while connected does nothing.
                if ((connectionState == ConnectionState.DISCONNECTED) && (cellSettings.address != null) && (cellSettings.address.length() > 0)) {

                    //reconnect
                    final BluetoothManager btMgr = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                    final BluetoothAdapter btAdp = btMgr.getAdapter();
                    final BluetoothDevice device = btAdp.getRemoteDevice(cellSettings.address);
                    MainActivityCommon.Instance.goConnected(device, _tag, 1);
                }

            }
        });

        //
        // Click listener on cell name: select a device to connect
        //
        tv_frag_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If Bluetooth is off, the user is asked to enable it with request code 1.
                // Otherwise ConnectActivity is opened with this slot's _btSppList entry as the
                // request code.
                final BluetoothManager btMgr = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                final BluetoothAdapter btAdp = btMgr.getAdapter();
                if (!btAdp.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    getActivity().startActivityForResult(enableBtIntent, 1);
                } else {
                    Intent intent = new Intent(getActivity(), ConnectActivity.class);
                    getActivity().startActivityForResult(intent, MainActivityCommon._btSppList.get(_tag));
                }
            }
        });

        //
        // Listener for peak button mode
        //
        btn_act_peak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between live and peak display and switches the button label to match.
                if (peakMode) {
                    peakMode = false;
                    btn_act_peak.setText(getString(R.string.textview_act));
                } else {
                    peakMode = true;
                    btn_act_peak.setText(getString(R.string.textview_peak));
                }
            }
        });
    }


    public void displayFormat(Context ctx) {
        // The range is converted first so that both the saved settings and the formatter use the
        // converted values; the settings are saved under the cell's address.
        cellSettings.convertRange();
        cellSettings.SaveSettings(cellSettings.address);//save the changes
        df = Utils.displayFormat(cellSettings.natRange, cellSettings.dispConv, MainActivityCommon.Instance._mainSettings.dispUnit, ctx);
    }

    /**
     * Changes only the flag; the peak button's label is not updated.
     */
    public void setPeakMode(boolean peak) {
        peakMode = peak;
    }

    public ModeManager getModeManager() {
        return modeManager;
    }

    public void setModeManager(ModeManager modeManager) {
        this.modeManager = modeManager;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Does not refresh the icon; ShowConnectionState_frag must be called afterwards to show the
     * new state.
     */
    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public CellSettings getCellSettings() {
        return cellSettings;
    }

    public void setCellSettings(CellSettings cellSettings) {
        this.cellSettings = cellSettings;
    }
}
