/*
 * Robolectric tests of the home screen. Each test builds HomeActivity through its full lifecycle
 * and then checks what the user would see. The tests cover the three tabs and the service started
 * at launch, the options menu entries and the screens they lead to, the About, Feedback and
 * Settings contents, and logout with both its cancel and confirm paths. Robolectric queues started
 * activities instead of launching them, so a test that needs the target screen reads the queued
 * intent and opens that screen itself.
 */
package bullseye.otpy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import bullseye.otpy.acivities.AboutActivity;
import bullseye.otpy.acivities.AuthenticationActivity;
import bullseye.otpy.acivities.FeedbackActivity;
import bullseye.otpy.acivities.SettingsActivity;
import bullseye.otpy.admin.Database_panel;
import bullseye.otpy.db.LocalStore;
import bullseye.otpy.fire_db.UpdateUserService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppHost {

    private HomeActivity home() {
        // setup() runs create, start, post-create, resume and visible, so the tabs, options menu
        // and fragments exist before any assertion touches them.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void homeShowsTheThreeTabsAndStartsTheUserSync() {
        HomeActivity home = home();

        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Jobs", tabs.getTabAt(0).getText());
        assertEquals("Respondents", tabs.getTabAt(1).getText());
        assertEquals("Notifications", tabs.getTabAt(2).getText());
        // getNextStartedService takes the first queued service intent, so this checks that
        // UpdateUserService is the first service home starts.
        assertEquals(UpdateUserService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        HomeActivity home = home();
        // items and screens are parallel arrays: menu entry i must open screens[i]. A new entry
        // needs both arrays extended at the same index.
        int[] items = {R.id.action_about, R.id.action_feedback, R.id.action_settings, R.id.action_database};
        Class<?>[] screens = {AboutActivity.class, FeedbackActivity.class, SettingsActivity.class, Database_panel.class};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem returns true only when the activity reports that it handled the item.
            assertTrue(shadowOf(home).clickMenuItem(items[i]));
            Intent intent = next(home);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The screen is opened from the exact intent the menu sent, so any extras it needs are
            // present. isFinishing false means it did not close itself on start.
            Activity screen = open(screens[i].asSubclass(Activity.class), intent);
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void aboutShowsTheVersionAndTheDevice() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String info = text(about.findViewById(android.R.id.content), R.id.info);
        // Only the prefix and suffix are checked, because the manufacturer and model between them
        // come from the emulated device.
        assertTrue(info, info.startsWith("Version 1.0\n\nManufacturer : "));
        assertTrue(info, info.endsWith("API level : 35"));
    }

    @Test
    public void feedbackAndSettingsShowTheirLayouts() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Feedback", ((TextView) shadowOf(feedback).getContentView()).getText().toString());
        assertEquals("Settings", ((TextView) shadowOf(settings).getContentView()).getText().toString());
    }

    @Test
    public void logoutAsksThenClearsTheDataAndReturnsToLogin() {
        // The store is initialized before home is built, so the later check that otpy.db survives
        // a cancelled logout has a file to find.
        new LocalStore(app).initialize();
        // The parent of the cache directory is the app's data directory, which holds both
        // databases and shared_prefs.
        File dataDir = app.getCacheDir().getParentFile();
        HomeActivity home = home();

        shadowOf(home).clickMenuItem(R.id.action_logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Logout", text(dialog.getWindow().getDecorView(), R.id.bottomDialog_title));
        assertEquals(View.GONE, dialog.findViewById(R.id.bottomDialog_icon).getVisibility());
        // Cancel must close the dialog and leave home open and the database file in place.
        tap(dialog.getWindow().getDecorView(), R.id.bottomDialog_cancel);
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
        assertTrue(new File(dataDir, "databases/otpy.db").exists());

        // Each logout shows a new dialog, and getLatestDialog returns this second one.
        shadowOf(home).clickMenuItem(R.id.action_logout);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.bottomDialog_ok);
        // Confirming removes the whole databases and shared_prefs directories, not just their
        // rows. It then starts login and finishes home, so Back cannot return to home.
        assertFalse(new File(dataDir, "databases").exists());
        assertFalse(new File(dataDir, "shared_prefs").exists());
        assertEquals(AuthenticationActivity.class.getName(), next(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
