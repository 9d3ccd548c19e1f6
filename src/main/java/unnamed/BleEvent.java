/*
 * The scan and connection outcomes that TreatmentActivity.onStatus handles, one case per constant.
 */
package unnamed;

/**
 * Status messages to the activity handler; the message's what is the ordinal.
 */
public enum BleEvent {
    GOT_DEVICE,
    BLUETOOTH_BLE_NOT_SUPPORTED,
    BLUETOOTH_NOT_SUPPORTED,
    BLUETOOTH_DISABLED,
    CONNECTION_FAILURE,
    UNKNOWN_DEVICE,
    CONNECTED,
    DISCONNECTED
}
