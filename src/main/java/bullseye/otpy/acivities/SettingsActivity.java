/*
 * Displays the settings layout; the activity adds no behaviour of its own beyond inflating it.
 */
package bullseye.otpy.acivities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import bullseye.otpy.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
