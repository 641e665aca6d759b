/*
 * Builds the home screen shown after login: a toolbar, a pager of three fragments with a tab strip
 * kept in step with it, and an options menu that opens other screens or logs out. onCreate also
 * starts UpdateUserService each time the activity is created. Logout goes through a BottomDialog:
 * only its positive button clears the app data, opens the authentication screen and finishes this
 * activity.
 */
package bullseye.otpy;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import bullseye.otpy._application.APP;
import bullseye.otpy.acivities.AboutActivity;
import bullseye.otpy.acivities.AuthenticationActivity;
import bullseye.otpy.acivities.FeedbackActivity;
import bullseye.otpy.acivities.SettingsActivity;
import bullseye.otpy.admin.Database_panel;
import bullseye.otpy.bottomdialog.BottomDialog;
import bullseye.otpy.fire_db.UpdateUserService;
import bullseye.otpy.fragments.AvailableProjectsFragment;
import bullseye.otpy.fragments.JobsFragment;
import bullseye.otpy.fragments.NotificationsFragment;

/**
 * Home after login: tabs for jobs, respondents and notifications, and a menu for the other
 * screens and logout. Sends the user's details to the database once it starts.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must be the support action bar before onCreateOptionsMenu can place the
        // menu_home items on it.
        setSupportActionBar(toolbar);

        // pages and titles are parallel arrays: index 0 is jobs, 1 is respondents
        // (AvailableProjectsFragment) and 2 is notifications. A new tab must go into both arrays
        // at the same index, or getPageTitle reads past the end of titles.
        final Fragment[] pages = {new JobsFragment(), new AvailableProjectsFragment(), new NotificationsFragment()};
        final int[] titles = {R.string.tab_jobs, R.string.tab_respondents, R.string.tab_notifications};
        ViewPager viewPager = findViewById(R.id.viewpager);
        // The adapter returns the instances created above for each position, and getCount is taken
        // from pages, so the pages array alone sets how many tabs exist.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        TabLayout tabs = findViewById(R.id.tabs);
        // setupWithViewPager makes one tab per adapter page, labelled by getPageTitle, and links
        // tab taps to page swipes in both directions.
        tabs.setupWithViewPager(viewPager);

        // This runs on every onCreate, a recreation after rotation included, so the service can be
        // asked to start again while it is already running.
        startService(new Intent(this, UpdateUserService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id returns true to mark the item as consumed; any other id falls through to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_database:
                startActivity(new Intent(this, Database_panel.class));
                return true;
            case R.id.action_logout:
                // Nothing is cleared here; only the positive listener calls logout, and the
                // negative button simply dismisses the dialog.
                new BottomDialog(this)
                        .setTitle(getString(R.string.logout))
                        .setContent(getString(R.string.logout_content))
                        .setPositiveText(getString(R.string.logout))
                        .setNegativeText(getString(R.string.cancel))
                        .setPositiveListener(dialog -> logout())
                        .show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        APP.getInstance().clearAppData();
        startActivity(new Intent(this, AuthenticationActivity.class));
        // finish takes Home off the back stack, so Back from the authentication screen does not
        // return to a logged-out home.
        finish();
    }
}
