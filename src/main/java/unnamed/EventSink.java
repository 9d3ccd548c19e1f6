/*
 * TreatmentActivity sets itself as a connection's sink on connect and drops values from other
 * connections.
 */
package unnamed;

/**
 * Receives the device values that are not bus events; the builder holds connection and value.
 */
public interface EventSink {
    void publish(EventType type, DeviceConnection.Builder builder);
}
