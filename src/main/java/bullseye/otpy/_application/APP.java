/*
 * Holds process-wide helpers for the Android application. onCreate stores the running instance and
 * its context in static fields, which getInstance, getAppContext and the toast helpers read, so
 * these work only after the framework has created the application. Toasts are posted to the main
 * looper, so any thread can request one. clearAppData wipes the app's private data directory
 * except its lib folder, calling deleteRecursively for each entry.
 */
package bullseye.otpy._application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import bullseye.otpy.log.Logger;

import java.io.File;

public class APP extends Application {

    private static APP instance;
    private static Context appContext;
    private SharedPreferences prefs;

    public static Context getAppContext() {
        return APP.appContext;
    }

    public static void showToastOnMainThread(final String message) {
        // Posting to the main looper lets background threads request a toast, which has to be
        // shown on the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> showToast(message));
    }

    private static void showToast(String msg) {
        // Appending an empty string turns a null message into the text "null" instead of failing.
        Toast.makeText(appContext, msg + "", Toast.LENGTH_SHORT).show();
    }


    /**
     * Deletes depth-first, because a directory must be empty before it can be deleted. Children go
     * before their directory, and the first child that fails stops the walk with false. A plain
     * file skips the loop and is deleted directly.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public static APP getInstance() {
        return instance;
    }

    public void clearAppData() {
        File cache = getCacheDir();
        // The cache directory's parent is the app's private data directory, so every sibling of
        // cache is a target.
        File appDir = new File(cache.getParent());

        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                // Every entry except lib is deleted, and a failure in one entry does not stop the
                // others.
                if (!s.equals("lib")) {
                    deleteRecursively(new File(appDir, s));
                    Logger.log("TAG", "**************** File /data/data/com.connect_lite/" + s + " DELETED *******************");
                }
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any static accessor is used; until then instance and appContext are
        // null.
        instance = this;
        appContext = this;
        prefs = getSharedPreferences("bullseye.verifythis", MODE_PRIVATE);
    }
}
