/*
 * Lets the user pick a Bluetooth device and returns its address and name to the calling activity.
 * The layout, title and placeholder texts can come from intent extras, with English defaults.
 * Bonded devices are listed at once, discovery starts, and the receiver appends unbonded devices
 * as they are found, replacing the placeholder shown when none were bonded. A click returns
 * RESULT_OK with "result" and "name" extras. The receiver registered in onCreate is unregistered
 * and discovery is cancelled in onDestroy.
 */
package eu.pelnerix.slcmlib.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import eu.pelnerix.slcmlib.R;
import eu.pelnerix.slcmlib.communication.BTDevice;
import eu.pelnerix.slcmlib.communication.BTDeviceAdapter;

import java.util.ArrayList;
import java.util.Set;

public class ConnectActivity extends Activity {
    private BTDeviceAdapter pairedList = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // A caller-supplied "layout_list" layout must still contain a ListView with id listView1,
        // which is looked up below.
        setContentView(getIntent().getIntExtra("layout_list", R.layout.activity_connect));

        String tmpTitle = getIntent().getStringExtra("bluetooth_devices");
        setTitle(tmpTitle == null ? "Bluetooth Devices" : tmpTitle);

        // Cancelled is the default result, so leaving without a choice reports RESULT_CANCELED to
        // the caller.
        setResult(Activity.RESULT_CANCELED);

        getIntent().getIntExtra("layout_text", R.layout.item_paired);
        ArrayList<BTDevice> mData = new ArrayList<>();
        pairedList = new BTDeviceAdapter(this, mData);

        ListView pairedListView = findViewById(R.id.listView1);
        pairedListView.setAdapter(pairedList);
        pairedListView.setOnItemClickListener(mDeviceClickListener);


        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        this.registerReceiver(mReceiver1, filter);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery runs in the background. Bonded devices are listed right away below, and
        // unbonded ones are appended as ACTION_FOUND broadcasts arrive.
        mBluetoothAdapter.startDiscovery();

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();             // Get a set of currently paired devices
        if (pairedDevices.size() > 0) {                                                        // If there are paired devices, add each one to the ArrayAdapter
            for (BluetoothDevice device : pairedDevices) {
                pairedList.add(new BTDevice(device.getName(), device.getAddress()));
            }
        } else {
            String tNoDevices = getIntent().getStringExtra("no_devices_found");
            // With no bonded devices, a placeholder entry with an empty address is shown. Its text
            // comes from "no_devices_found" or the English default, and the receiver removes it
            // when the first new device is found.
            pairedList.add(new BTDevice(tNoDevices == null ? "No devices found" : tNoDevices, ""));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // Unregistering is wrapped so that any exception here is only logged and onDestroy still
        // reaches finish.
        try {
            this.unregisterReceiver(mReceiver1);
        } catch (Exception e) {
            Log.d("ConnectActivity", "onDestroy: " + e.getMessage());
        }

        finish();
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            // Discovery is stopped on any click, even on the placeholder.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }

            String tNoDevices = getIntent().getStringExtra("no_devices_found");
            String noDevice = tNoDevices == null ? "No devices found" : tNoDevices;

            BTDevice item = (BTDevice) av.getItemAtPosition(position);
            // Any entry whose name equals the placeholder text is ignored, and the screen stays
            // open.
            if(noDevice.equals(item.getName())) return;

            String s = item.getName() + "\n" + item.getAddress();
            // An entry named exactly "Empty" returns RESULT_OK with empty "result" and "name"
            // extras instead of an address.
            if (s.startsWith("Empty\n")) {
                Intent intent = new Intent();
                intent.putExtra("result", "");
                intent.putExtra("name", "");
                ConnectActivity.this.setResult(Activity.RESULT_OK, intent);
                ConnectActivity.this.finish();
                return;
            }

            Intent intent = new Intent();
            intent.putExtra("result", item.getAddress());
            // A device without a name returns an empty name, while "result" carries its address.
            intent.putExtra("name", item.getName() == null ? "" : item.getName());
            ConnectActivity.this.setResult(Activity.RESULT_OK, intent);
            ConnectActivity.this.finish();
        }
    };

    private final BroadcastReceiver mReceiver1 = new BroadcastReceiver() {                     // The BroadcastReceiver that listens for discovered devices and changes the title when discovery is finished
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {

                    String tNoDevices = getIntent().getStringExtra("no_devices_found");
                    String noDevice = tNoDevices == null ? "No devices found" : tNoDevices;

                    // Only the first entry is checked, because the placeholder is added only to an
                    // otherwise empty list. A device at position 0 with a null name makes equals
                    // throw, which is caught and logged.
                    try {
                        BTDevice item = pairedList.getItem(0);
                        if(item != null)
                            if(item.getName().equals(noDevice))
                                pairedList.remove(item);
                    } catch (NullPointerException e) {
                        Log.d("ConnectActivity", "equals error: " + e.getMessage());
                    }

                    // Each found unbonded device is appended, and its name may be null.
                    pairedList.add(new BTDevice(device.getName(), device.getAddress()));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pairedList.notifyDataSetChanged();                                  // Уведомляем об изменении данных адаптера
                        }
                    });

                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {         // When discovery is finished, change the Activity title

                String tSelectDevice = getIntent().getStringExtra("select_device");
                String selectDevice = tSelectDevice == null ? "Select a device to connect" : tSelectDevice;

                // Once discovery finishes, the title changes from the caller's list title to the
                // "select_device" text.
                setTitle(selectDevice);
            }
        }
    };
}
