/*
 * Shows an about screen with a toolbar whose back arrow closes the activity. A text block joins
 * the installed version name with device details from DeviceInfo.
 */
package bullseye.otpy.acivities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import bullseye.otpy.R;
import bullseye.otpy.date.DeviceInfo;

public class AboutActivity extends AppCompatActivity {

    Toolbar toolbar;

    /**
     * Installs the layout's toolbar as the action bar with its title hidden and the up arrow
     * shown. Tapping the navigation icon finishes the activity.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        toolbar.setNavigationIcon(R.drawable.ic_back_white);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupToolbar();
        // The device details are gathered first but only shown together with the version, inside
        // the try block.
        String info = DeviceInfo.getSystemInfo();
        TextView infoView = findViewById(R.id.info);
        // If the package lookup fails, the info text is never set, so the device details do not
        // appear either.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            infoView.setText("Version " + version + "\n\n" + info);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
