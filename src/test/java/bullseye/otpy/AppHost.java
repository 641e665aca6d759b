/*
 * A base class for Robolectric tests that drive the app's screens. Before each test it makes
 * AsyncTasks run on the calling thread, starts a BackEnd from the data file and points HttpRequest
 * at it through the otpy.server property. It also grants permissions and stores a logged-in user
 * in the bullseye.verifythis preferences. After each test it stops the server and clears the
 * property, so later tests reach no leftover server. Subclasses use the helpers to open
 * activities, type, tap, pick from dialogs and read text, and each tap runs the main looper
 * afterwards.
 */
package bullseye.otpy;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import bullseye.otpy.db.LocalStore;
import bullseye.otpy.model.Project;
import bullseye.otpy.net.HttpRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stub.BackEnd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app in Robolectric with the stand-in back end on a free loopback port (through otpy.server),
 * the permissions granted and AsyncTasks run in line; helpers to type, tap and read as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    /**
     * Storage and both location permissions, so permission checks on the form pass without a
     * prompt.
     */
    protected static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    protected static final String DATA = "stubs/backend/data.json";

    protected BackEnd backEnd;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startHost() throws Exception {
        // With the executor set to Runnable::run, the background part of an AsyncTask finishes
        // inside the call that starts it; results posted back to the main thread still need
        // idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        backEnd = new BackEnd(new File(DATA), 0);
        // Must be set before any HttpRequest.create call, because create reads the property at
        // that moment.
        System.setProperty(HttpRequest.SERVER, backEnd.url());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        prefs = app.getSharedPreferences("bullseye.verifythis", Context.MODE_PRIVATE);
        // A user id of 7 and an email name give the screens the same state they have after a real
        // login.
        prefs.edit().putString("USER_ID", "7").putString("USER_NAME", "surveyor@example.com").apply();
    }

    @After
    public void stopHost() {
        backEnd.stop();
        System.clearProperty(HttpRequest.SERVER);
    }

    /** Project i of the stand-in's data file, as the server sends it. */
    protected static JSONObject projectJson(int i) throws Exception {
        // Reads the data file again on each call; i counts from 0 in its projects array.
        return new JSONObject(new String(Files.readAllBytes(new File(DATA).toPath()), "UTF-8"))
                .getJSONArray("projects").getJSONObject(i);
    }

    protected static Project project(int i) throws Exception {
        return Project.fromJson(projectJson(i));
    }

    /** The app's store, set up as login leaves it, with projects i of the data file saved. */
    protected LocalStore storeWith(int... projects) throws Exception {
        LocalStore store = new LocalStore(app);
        // initialize runs before any save because saveProject needs the projects table to exist.
        store.initialize();
        for (int i : projects) {
            store.saveProject(project(i));
        }
        return store;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, running the main looper between checks.
        // The final assert makes a timeout fail the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The cast requires a TextView or a subclass such as EditText at that id; an id absent from
     * the tree causes a NullPointerException.
     */
    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void tap(View root, int id) {
        root.findViewById(id).performClick();
        // Idling after the click lets the handlers posted by the click run before the test checks
        // anything.
        idle();
    }

    protected static void tap(Activity activity, int id) {
        tap(activity.getWindow().getDecorView(), id);
    }

    protected static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String toast() {
        // Idles first so that a toast posted by work still queued on the main looper is shown
        // before the text is read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks item i of the list dialog on top. */
    protected static void pick(int i) {
        // Expects the latest dialog to be an AlertDialog with a list, like the form's pickers; any
        // other dialog causes a ClassCastException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getListView().performItemClick(null, i, i);
        idle();
    }

    /** The next activity that from started, skipping the permission request. */
    protected static Intent next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // An intent with no component is implicit; the loop drops those until it reaches an
        // explicit one, or returns null when none is left.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible before
        // returning it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The view of Home's tab that holds a fragment of that type. */
    protected static View tab(HomeActivity home, Class<? extends Fragment> type) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                // Returns the first match, or null when that fragment has no view yet.
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab for " + type);
    }

    /** Lays out a list so that its rows exist, and returns row i. */
    protected static View row(RecyclerView list, int i) {
        // A 1080x1920 exact size lays out the first rows. A position outside the laid-out rows
        // makes findViewHolderForAdapterPosition return null, and the next line then throws
        // NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }
}
