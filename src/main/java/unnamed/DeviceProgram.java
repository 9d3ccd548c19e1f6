/*
 * Immutable catalogue entry that BluetoothHelper.init creates with ids from 1. The id is stored as
 * a long but narrowed where it is used: to int when an activity result is looked up, and to a byte
 * in device frames, while the runtime is sent as a short.
 */
package unnamed;

/**
 * One treatment program of the catalogue. The running time is in seconds.
 */
public class DeviceProgram {
    public final long id;
    public final String name;
    public final String title;
    public final String subtitle;
    public final String info;
    public final int picture;
    public final int runtime;

    public DeviceProgram(long id, String name, String title, String subtitle, String info, int picture, int runtime) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.subtitle = subtitle;
        this.info = info;
        this.picture = picture;
        this.runtime = runtime;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getInfo() {
        return info;
    }

    public int getRuntime() {
        return runtime;
    }
}
