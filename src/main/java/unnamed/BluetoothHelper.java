/*
 * Builds the program catalogue from six parallel resource arrays and serves it to the screens
 * through the single INSTANCE. init must run before getPrograms or getProgramById is used; until
 * then both see an empty list.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import de.selvilor.mystone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the program catalogue, loaded from the app's resources. Program ids start at 1 and
 * follow the order of the arrays.
 */
public final class BluetoothHelper {
    public static final BluetoothHelper INSTANCE = new BluetoothHelper();
    /**
     * getPrograms returns this list itself, not a copy.
     */
    public final List<DeviceProgram> programs = new ArrayList<>();

    public static BluetoothHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Resources resources = context.getResources();
        String[] names = resources.getStringArray(R.array.program_names);
        String[] titles = resources.getStringArray(R.array.program_titles);
        String[] subtitles = resources.getStringArray(R.array.program_subtitles);
        String[] infos = resources.getStringArray(R.array.program_infos);
        int[] runtimes = resources.getIntArray(R.array.program_runtimes);
        TypedArray pictures = resources.obtainTypedArray(R.array.program_pictures);
        // Clearing first means that a repeated init reloads the list instead of appending
        // duplicates.
        programs.clear();
        // program_names sets the count, so every other array needs at least as many entries; a
        // missing picture gives resource id 0.
        for (int i = 0; i < names.length; i++) {
            programs.add(new DeviceProgram(i + 1, names[i], titles[i], subtitles[i], infos[i],
                    pictures.getResourceId(i, 0), runtimes[i]));
        }
        // The TypedArray is recycled only after all resource ids have been read.
        pictures.recycle();
        Logger.d("loaded %1$s programs", programs.size());
    }

    public List<DeviceProgram> getPrograms() {
        return programs;
    }

    /**
     * Returns null for an id that is not in the catalogue.
     */
    public DeviceProgram getProgramById(int id) {
        for (DeviceProgram program : programs) {
            if (program.getId() == id) {
                return program;
            }
        }
        return null;
    }
}
