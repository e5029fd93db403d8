package eu.pelnerix.slcmlib.communication;

/**
 * Name and address of one Bluetooth device, as ConnectActivity lists it.
 */
public class BTDevice {
    private final String name;
    private final String address;

    public BTDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
