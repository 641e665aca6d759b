/*
 * Runs the app by hand rather than asserting anything, and prints what a user would see.
 * AsyncTasks are made to run inline before the activity is built, so background work started by
 * login ends before the main looper is idled. The screen is dumped by the recursive print method.
 * After a login, the toast, the status text and the first explicit activity start are printed.
 */
package bullseye.otpy;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import bullseye.otpy.acivities.AuthenticationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as Android starts it from the manifest's launcher (APP,
 * then AuthenticationActivity), grants the permissions it asks for and prints the login screen.
 * With -Dotpy.user and -Dotpy.password it logs in against the server that -Dotpy.server names.
 * Run: mvn -q test -Dtest=Start -Dotpy.server=http://127.0.0.1:8089
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // Runnable::run executes each AsyncTask on the calling thread instead of a pool, so its
        // result is ready by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AuthenticationActivity login = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(login.getApplication()).grantPermissions(permissions);
        // The app is called back as if the user granted all three permissions. 0 is
        // PackageManager.PERMISSION_GRANTED.
        login.onRequestPermissionsResult(99, permissions, new int[]{0, 0, 0});
        System.out.println("== login screen");
        print(login.getWindow().getDecorView(), "");
        String user = System.getProperty("otpy.user");
        // The login runs only when otpy.user is set. A missing password becomes an empty string.
        if (user != null) {
            ((EditText) login.findViewById(R.id.user_id)).setText(user);
            ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("otpy.password", ""));
            login.findViewById(R.id.login).performClick();
            // idle() runs the work posted to the main thread, such as handling the login reply,
            // before anything is read back.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== after login");
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            print(login.findViewById(R.id.status), "");
            Intent next = shadowOf(login).getNextStartedActivity();
            // Started intents without a component are skipped, so only an explicit activity start
            // counts as the next screen.
            while (next != null && next.getComponent() == null) {
                next = shadowOf(login).getNextStartedActivity();
            }
            System.out.println("next screen: " + (next == null ? "none, still login" : next.getComponent().getShortClassName()));
        }
    }

    /**
     * Recursive dump, indented two spaces per level. A view that is not VISIBLE is skipped along
     * with its whole subtree. A TextView, which includes EditText and Button, prints its text and
     * any hint. Any other non-group view with an ID prints its resource name and whether it is
     * disabled. A ViewGroup prints nothing for itself, only its children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + text.getText() + "\""
                    + (text.getHint() == null ? "" : " hint \"" + text.getHint() + "\""));
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()) + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
