package eu.pelnerix.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Host stand-in: Robolectric's Bluetooth device, except that each RFCOMM socket is a new one
 * (Robolectric's own shares one socket among all devices) whose streams the LoadCell stand-in
 * at the device's address serves. Registered in robolectric.properties.
 */
@Implements(BluetoothDevice.class)
public class CellDeviceShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        LoadCell cell = LoadCell.at(device.getAddress());
        if (cell != null)
            cell.serve(socket);
        return socket;
    }
}
