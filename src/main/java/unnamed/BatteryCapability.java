package unnamed;

/**
 * Marks an event sink that shows the battery level.
 */
public interface BatteryCapability {
}
