/*
 * Shows one load-cell slot as a fragment with a name, a connection-state icon and tap and
 * long-press actions. The slot index `_tag` picks this cell's entries in the shared lists held by
 * `MainActivityCommon` and `MainActivity`. A tap on a disconnected cell reconnects to the stored
 * address through `MainActivityCommon.Instance`. A long press opens a dialog whose buttons depend
 * on the current `connectionState`. `ShowConnectionState_frag` redraws the icon from that same
 * state on the UI thread.
 */
package eu.pelnerix.pauger;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.pelnerix.slcmlib.activities.CellFragment;
import eu.pelnerix.slcmlib.activities.ConnectActivity;
import eu.pelnerix.slcmlib.activities.MainActivityCommon;
import eu.pelnerix.slcmlib.communication.ConnectionState;
import eu.pelnerix.slcmlib.settings.CellSettings;

public class CellFragmentPauger extends CellFragment {

    /**
     * Icon that shows the connection state; it is null until `initView` runs.
     */
    private ImageView connStateView;

    protected CellFragmentPauger(int tag, CellSettings cellSettings) {
        super(tag, cellSettings);
    }

    /** Used when Android recreates the fragment. */
    public CellFragmentPauger() {
    }

    /**
     * Builds the fragment and hands it to `initFragment` with its tag before returning it.
     */
    public static CellFragmentPauger newInstance(int tag, CellSettings cellSettings) {
        CellFragmentPauger fragment = new CellFragmentPauger(tag, cellSettings);
        initFragment(tag, fragment);
        return fragment;
    }

    /**
     * Handles the dialog shown while not connected: the positive button picks a device and the
     * negative button clears stored settings.
     */
    private DialogInterface.OnClickListener dialogClickListenerConnClear = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:                      // DEVICE SELECT
                    // With Bluetooth off, only the enable request is started, so the user must
                    // long-press again to reach device selection.
                    if (((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
                        Intent intent = new Intent(getActivity(), ConnectActivity.class);
                        // The request code comes from this slot's entry in `_btSppList`, so the
                        // result can be matched to this cell.
                        getActivity().startActivityForResult(intent, MainActivityCommon._btSppList.get(_tag));
                    } else {
                        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        getActivity().startActivityForResult(intent, 1);
                    }
                        break;

                case DialogInterface.BUTTON_NEGATIVE:                      // CLEAR SETTINGS
                    cellSettings.ClearSettings(cellSettings.address, MainActivity._fileSetupList.get(_tag));
                    // Uses `set` rather than `remove` so the list keeps its length and later slots
                    // keep their indices.
                    MainActivity._lastAddrList.set(_tag, null);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // `view` must be assigned before `initView`, which looks up its children.
        view = inflateLayout(inflater, container, R.layout.fragment_pauger);
        // Inflate the layout for this fragment
        initView();
        return view;
    }


    @Override
    protected void initView() {         // called from onCreateView()
        tv_frag = view.findViewById(R.id.tv_frag);
        connStateView = view.findViewById(R.id.conn_state);
        tv_frag_name = view.findViewById(R.id.tv_frag_name);
        // An empty name leaves the layout's default text in place.
        if (cellSettings.name.length() > 0) tv_frag_name.setText(cellSettings.name);

         view.setOnLongClickListener(new View.OnLongClickListener() {                            // option selection MAIN
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Returning true consumes the long press, so the click listener does not fire as
                // well; while connecting, no dialog is shown.
                if (connectionState == ConnectionState.INTERSTATE) {
                    return true;
                }
                else if (connectionState == ConnectionState.CONNECTED) {
                    // Only the last slot in `_fragList` gets "Delete cell"; with seven fragments,
                    // only tag 6 does.
                    if((MainActivityCommon._fragList.size()-1) == _tag) {
                        builder.setMessage("Handle SmartLoadCell")
                                .setPositiveButton("Turn off", dialogClickListenerOff)
                                .setNegativeButton("Disconnect", dialogClickListenerOff)
                                .setNeutralButton("Delete cell", dialogClickListenerOff).show();
                    } else {
                        builder.setMessage("Handle SmartLoadCell")
                                .setPositiveButton("Turn off", dialogClickListenerOff)
                                .setNegativeButton("Disconnect", dialogClickListenerOff).show();
                    }
                } else {
                    builder.setMessage("Handle SmartLoadCell")
                            .setPositiveButton("Select device", dialogClickListenerConnClear)
                            .setNegativeButton("Clear cell settings", dialogClickListenerConnClear).show();
                }
                return true;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing while connecting or connected; it acts only when disconnected
                // and an address is stored.
                if (connectionState == ConnectionState.INTERSTATE) {
                    return;
                } else if (connectionState == ConnectionState.DISCONNECTED &&
                        cellSettings.address != null &&
                        cellSettings.address.length() > 0) {                       // reconnect to the stored device
                    BluetoothDevice remoteDevice = ((BluetoothManager) getContext()
                            .getSystemService(Context.BLUETOOTH_SERVICE))
                            .getAdapter()
                            .getRemoteDevice(cellSettings.address);

                    MainActivityCommon.Instance.goConnected(remoteDevice,_tag,1);
                }
            }
        });
    }


    @Override
    public void ShowConnectionState_frag() {
        // `getActivity()` is null when the fragment is not attached, so the icon update is
        // skipped.
        if(getActivity() == null) { return; }
        // Posts the update to the UI thread because views may only be changed there;
        // `connectionState` is read when the runnable runs, not when this method is called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectionState == ConnectionState.INTERSTATE) {
                    connStateView.setImageResource(R.drawable.connecting);
                } else if (connectionState == ConnectionState.CONNECTED) {
                    connStateView.setImageResource(R.drawable.connected);
                } else {
                    connStateView.setImageResource(R.drawable.disconnected);
                }
            }
        });
    }

}
