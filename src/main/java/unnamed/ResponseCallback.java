/*
 * Handler interface that receives a whole frame, its connection and a sink for the results.
 */
package unnamed;

/**
 * Handles one decrypted frame from the device.
 */
public interface ResponseCallback {
    void dispatch(byte[] data, DeviceConnection context, EventSink eventSink);
}
