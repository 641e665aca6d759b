/*
 * Tests of the login screen, AuthenticationActivity. A good login stores the user in shared
 * preferences, creates the local tables and moves to home. The tests also cover the admin prefill,
 * the login button held back by permissions, input checks made before any request, and a refusal
 * from the server. login() clears preferences first, so each attempt starts like a fresh device,
 * then types and taps as a user would.
 */
package bullseye.otpy;

import android.graphics.Color;
import android.widget.TextView;

import bullseye.otpy.acivities.AuthenticationActivity;
import bullseye.otpy.admin.DatabaseHelper;
import bullseye.otpy.date.DeviceInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppHost {

    private AuthenticationActivity login(String user, String password) {
        // Cleared before the activity is built, because the activity reads these preferences on
        // create, as the admin prefill test shows.
        prefs.edit().clear().apply();
        AuthenticationActivity login = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        type(login, R.id.user_id, user);
        type(login, R.id.password, password);
        tap(login, R.id.login);
        return login;
    }

    @Test
    public void knownUserIsSavedAndReachesHome() {
        AuthenticationActivity login = login("surveyor@example.com", "field123");

        assertEquals("1.0-cd1", text(login.findViewById(android.R.id.content), R.id.app_ver));
        assertEquals("7", prefs.getString("USER_ID", null));
        assertEquals("surveyor@example.com", prefs.getString("USER_NAME", null));
        assertEquals(1, prefs.getInt("USER_TYPE", 0));
        // Formatted the same way as the app's own date, so the test holds on whatever day it runs.
        assertEquals(DeviceInfo.formatDate(System.currentTimeMillis()), prefs.getString("LAST_LOGIN", null));
        // A successful login also creates the respondents table in otpy.db.
        assertTrue(DatabaseHelper.getInstance(app, "otpy.db").getTableNames().contains("respondents"));
        assertEquals(HomeActivity.class.getName(), next(login).getComponent().getClassName());
        // Login finishes itself, so Back from home does not return to it.
        assertTrue(login.isFinishing());
    }

    @Test
    public void adminDeviceIsPrefilledFromItsOwnSettingsOnly() {
        // IS_ADMIN and ADMIN_USER together fill the user field. The password is never prefilled.
        prefs.edit().putBoolean("IS_ADMIN", true).putString("ADMIN_USER", "lead@example.com").apply();
        AuthenticationActivity login = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        assertEquals("lead@example.com", text(login, R.id.user_id));
        assertEquals("", text(login, R.id.password));
    }

    @Test
    public void loginStaysDisabledUntilThePermissionsAreGranted() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        AuthenticationActivity login = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        assertFalse(login.findViewById(R.id.login).isEnabled());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Request code 99 with three results of 0, which is PackageManager.PERMISSION_GRANTED. The
        // button turns on only after this callback, not from the grant alone.
        login.onRequestPermissionsResult(99, PERMISSIONS, new int[]{0, 0, 0});
        assertTrue(login.findViewById(R.id.login).isEnabled());
    }

    @Test
    public void shortOrNonEmailInputIsRefusedBeforeAnyRequest() {
        // Each pair breaks one rule. The first two fail on the user field ("a@b" has an @,
        // "surveyor" has none), and the third fails on the password.
        String[][] inputs = {{"a@b", "field123"}, {"surveyor", "field123"}, {"surveyor@example.com", "short"}};
        for (String[] input : inputs) {
            ShadowToast.reset();
            AuthenticationActivity login = login(input[0], input[1]);
            assertEquals("Enter valid details", toast());
            // No activity may start, which shows the input was stopped before login went further.
            assertNull(next(login));
        }
    }

    @Test
    public void serverRefusalShowsItsErrorInRed() {
        AuthenticationActivity login = login("surveyor@example.com", "wrong-password");

        TextView status = login.findViewById(R.id.status);
        // The status line shows the server's message and turns red. A separate toast also appears.
        assertEquals("Wrong username or password", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertEquals("Invalid User", toast());
        assertNull(next(login));
        // A refused login stores no user.
        assertNull(prefs.getString("USER_ID", null));
    }
}
