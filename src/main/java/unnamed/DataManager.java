/*
 * Keeps the app's private preferences on the single INSTANCE; preferences stays null until init is
 * called with a Context.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the app's shared preferences.
 */
public final class DataManager {
    public static final DataManager INSTANCE = new DataManager();
    public SharedPreferences preferences;

    public static DataManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        preferences = context.getSharedPreferences("mystone", Context.MODE_PRIVATE);
    }
}
