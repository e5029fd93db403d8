package eu.pelnerix.slcmlib.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import eu.pelnerix.slcmlib.activities.MainActivityCommon;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens an RFCOMM connection for cell slot _tag. On success it hands the socket to a new
 * ConnectedThread stored in the same slot of _ctList.
 */
public class ConnectThread extends Thread {
    private final CellHandler mHandler;
    private int _tag;
    private final BluetoothAdapter mAdapter;
    private final int mStp;
    private BluetoothSocket mSocket;
    public ConnectThread(BluetoothDevice device, BluetoothAdapter pAdapter, UUID myUUID, CellHandler pHandler, int tag, int stp) {
        super();

        BluetoothSocket tmp = null;

        mAdapter = pAdapter;
        mHandler = pHandler;
        mStp = stp;
        _tag = tag;

        // Get a BluetoothSocket for a connection with the
        // given BluetoothDevice
        try {
            // Paired devices get an authenticated socket and unpaired ones an insecure one. If
            // creation throws, mSocket stays null and run() reports the slot disconnected.
            if (pAdapter.getBondedDevices().contains(device))
                tmp = device.createRfcommSocketToServiceRecord(myUUID);
            else
                tmp = device.createInsecureRfcommSocketToServiceRecord(myUUID);
        } catch (IOException e) {
            Log.d("ConnectThread", "ctor: " + e.getMessage());
        }
        mSocket = tmp;
    }
    public void run() {
        // Discovery is stopped first because a running scan slows the blocking connect.
        mAdapter.cancelDiscovery();

        try {
            // Connect the device through the socket. This will block
            // until it succeeds or throws an exception
            if (mSocket == null)
                throw new IOException("no socket");
            mSocket.connect();

        } catch (IOException connectException) {
            // Unable to connect; close the socket and get out
            try {
                if (mSocket != null)
                    mSocket.close();
            } catch (IOException closeException) {
                Log.d("ConnectThread", "run: " + closeException.getMessage());
            }
            // On failure, slot _tag is marked disconnected in both the list and its fragment, then
            // the UI is refreshed.
            MainActivityCommon._isConList.set(_tag, false);
            MainActivityCommon._fragList.get(_tag).setConnectionState(ConnectionState.DISCONNECTED);
            MainActivityCommon.Instance.updateConnectionState(_tag);
            return;
        }

        // Do work to manage the connection (in a separate thread)
        try {
            // Replaces the thread at _tag. If that index does not exist yet the thread is
            // appended, which lands at _tag only when the list size equals _tag.
            MainActivityCommon._ctList.set(_tag, new ConnectedThread(mSocket, mHandler, _tag, mStp));
        } catch (IndexOutOfBoundsException e)
        {
            MainActivityCommon._ctList.add(new ConnectedThread(mSocket, mHandler, _tag, mStp));
        }
        MainActivityCommon._ctList.get(_tag).start();
    }

    public void cancel() {
        try {
            mSocket.close();
        } catch (IOException e) {
            Log.d("ConnectThread", "cancel: " + e.getMessage());
        }
    }
}
