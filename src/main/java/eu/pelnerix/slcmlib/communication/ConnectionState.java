package eu.pelnerix.slcmlib.communication;

/**
 * Connection status of a cell slot, set by ConnectThread and CellHandler.
 */
public enum ConnectionState {
    CONNECTED,
    DISCONNECTED,
    INTERSTATE,
}
