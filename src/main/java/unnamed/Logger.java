/*
 * Sends each log message to every planted Tree under one fixed tag; with no trees planted, nothing
 * is formatted or sent. The list is copy-on-write, so a tree can be planted while another thread
 * is logging.
 */
package unnamed;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static logging front. Every message goes to each planted tree; arguments, when given, are
 * formatted into the message with String.format.
 */
public final class Logger {
    public static final String TAG = "myStone";
    public static final List<Tree> trees = new CopyOnWriteArrayList<>();

    public abstract static class Tree {
        public abstract void log(int priority, String tag, String message, Throwable t);
    }

    public static void plant(Tree tree) {
        trees.add(tree);
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    public static void debug(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    public static void info(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    public static void error(Throwable t, String message, Object... args) {
        log(Log.ERROR, t, message, args);
    }

    public static void log(int priority, Throwable t, String message, Object... args) {
        if (trees.isEmpty()) {
            return;
        }
        // Formatting runs only when arguments are given, so a message with a literal percent sign
        // is logged unchanged when it has no arguments; with arguments, a mismatch makes
        // String.format throw.
        String text = args != null && args.length > 0 ? String.format(message, args) : message;
        for (Tree tree : trees) {
            tree.log(priority, TAG, text, t);
        }
    }
}
