/*
 * Logs a user in against a remote verification endpoint. The login button stays disabled until the
 * storage and location permissions are all granted, which is rechecked on creation, after the
 * permission dialog and on every resume. A tap validates the fields, then LoginTask shows a
 * progress dialog and posts the credentials and app version in the background. On success it
 * stores the returned user id and login time in shared preferences and opens HomeActivity;
 * otherwise it shows an "Invalid User" toast, and server errors go to the status line.
 */
package bullseye.otpy.acivities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.PatternsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bullseye.otpy.HomeActivity;
import bullseye.otpy.R;
import bullseye.otpy._application.APP;
import bullseye.otpy.date.DeviceInfo;
import bullseye.otpy.db.LocalStore;
import bullseye.otpy.log.Logger;
import bullseye.otpy.model.User;
import bullseye.otpy.net.HttpRequest;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class AuthenticationActivity extends AppCompatActivity {

    private Context context;
    private String[] permissionArray;
    private ArrayList<String> requiredPermissions;
    private ArrayList<String> grantedPermissions;
    private ArrayList<String> deniedPermissions;
    int permissionCount;
    /**
     * Request code passed to requestPermissions; the result callback does not check it and
     * rechecks every permission instead.
     */
    private final int permissionRequestCode = 99;

    /**
     * Filled by validateInput and read by LoginTask on its background thread, so validation must
     * run before the task starts.
     */
    private String username = "";
    private String password = "";
    private EditText userIdField;
    private EditText passwordField;
    private TextView statusView;
    private AppCompatImageView loginButton;
    private TextView versionView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private void onLoginClicked(View view) {
        if (validateInput()) {
            // A new task is created per tap, because an AsyncTask instance can run only once.
            new LoginTask().execute();
        } else {
            showMessage("Enter valid details", Toast.LENGTH_SHORT);
        }
    }


    private void showMessage(String s, int duration) {
        APP.showToastOnMainThread(s);
    }

    private void setLoginEnabled(boolean enabled) {
        loginButton.setEnabled(enabled);
    }

    /**
     * Returning true for an Enter key-down consumes it in the password field, so Enter does not
     * reach the field. Every other key passes through.
     */
    private static boolean isEnterKey(View view, int keyCode, KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_ENTER;
    }

    /**
     * statusView may only be touched on the UI thread, so LoginTask calls these wrappers from
     * doInBackground.
     */
    private void showErrorAsync(final String error) {
        runOnUiThread(() -> showError(error));
    }

    private void showInfoAsync(final String info) {
        runOnUiThread(() -> showInfo(info));
    }

    private void showInfo(String info) {
        statusView.setTextColor(Color.GRAY);
        statusView.setText(info + "");
    }

    private void showError(String error) {
        statusView.setTextColor(Color.RED);
        statusView.setText(error + "");
    }

    /**
     * Rebuilds both lists from scratch on each call, so repeated checks never add duplicates.
     * Login is enabled only when none of the required permissions is denied, and the result tells
     * onCreate whether to ask for them.
     */
    private boolean checkPermissions() {

        deniedPermissions.clear();
        grantedPermissions.clear();
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            } else {
                grantedPermissions.add(permission);
            }
        }

        boolean enabled = (deniedPermissions.size() == 0);
        setLoginEnabled(enabled);

        return enabled;
    }

    /**
     * Reads prefs, so onCreate must set prefs before calling this.
     */
    private void initViews() {
        statusView = findViewById(R.id.status);
        versionView = findViewById(R.id.app_ver);
        userIdField = findViewById(R.id.user_id);
        passwordField = findViewById(R.id.password);
        passwordField.setOnKeyListener((v, keyCode, event) -> isEnterKey(v, keyCode, event));
        loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(view -> onLoginClicked(view));
        // admin devices get the login fields prefilled from their own settings
        boolean isAdmin = prefs.getBoolean("IS_ADMIN", false);
        if (isAdmin) {
            userIdField.setText(prefs.getString("ADMIN_USER", ""));
            passwordField.setText(prefs.getString("ADMIN_PASSWORD", ""));
        }
        String version;
        int versionCode = 1;
        // Any failure in the package lookup leaves the version label unset and is ignored.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
            // For example, version name 1.2 with version code 5 shows as "1.2-cd5".
            version += "-cd" + versionCode;
            //putting version number in text view
            versionView.setText(version);
        } catch (Exception e) {
        }
    }


    private boolean validateInput() {
        // The length checks run first, so a user id under 4 characters or a password under 6 is
        // rejected before any text is read. For example, "a@b" (3 characters) fails here before
        // the email pattern is tried.
        if (userIdField.length() < 4 || passwordField.length() < 6) {
            return false;
        }
        username = userIdField.getText().toString();
        password = passwordField.getText().toString();

        // Both fields are copied before the email check, so username and password change even when
        // validation then fails.
        return isValidEmail(username);
    }

    public boolean isValidEmail(String target) {
        return PatternsCompat.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        context = this;
        prefs = getSharedPreferences("bullseye.verifythis", MODE_PRIVATE);
        // initViews must come before checkPermissions, because checkPermissions enables or
        // disables loginButton, which initViews looks up.
        initViews();
        requiredPermissions = new ArrayList<>();
        grantedPermissions = new ArrayList<>();
        deniedPermissions = new ArrayList<>();
        requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        permissionCount = requiredPermissions.size();
        if (!checkPermissions()) {
            // The array is sized to the list, so toArray fills it in place.
            permissionArray = new String[permissionCount];
            permissionArray = requiredPermissions.toArray(permissionArray);
            ActivityCompat.requestPermissions(this, permissionArray, permissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        // The grant results are ignored; checkPermissions reads the current state directly.
        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up permissions changed in system settings while the activity was in the
        // background.
        checkPermissions();
    }

    /**
     * Runs the network login off the UI thread. onPreExecute and onPostExecute run on the UI
     * thread with doInBackground between them, and loginSucceeded carries the outcome from the
     * background step to onPostExecute.
     */
    private class LoginTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        LocalStore localStore;
        boolean loginSucceeded = false;


        @Override
        protected Void doInBackground(Void... params) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String versionName = packageInfo.versionName;
                int versionCode = packageInfo.versionCode;

                String body = "username=" + URLEncoder.encode(username, "UTF-8")
                        + "&password=" + URLEncoder.encode(password, "UTF-8")
                        + "&version_code=" + versionCode + "&version=" + versionName;
                Logger.log("request", "username=" + username + "&version_code=" + versionCode + "&version=" + versionName);
                String response = HttpRequest.create("https://otp-server.example/otp/public/vendor/verification").postParams(body);
                Logger.log("bufferString", "" + response);

                JSONObject parent = new JSONObject(response);
                // A missing auth field counts as failure, the same as any value other than "1".
                String auth = parent.has("auth") ? parent.getString("auth") : "";

                if (auth.equals("1")) {
                    // Clears any earlier error from the status line.
                    showInfoAsync("");
                    User user = new User();
                    user.setUsername(username);

                    // u_id is optional in the response and becomes null when absent.
                    String userId = parent.has("u_id") ? parent.getString("u_id") : null;

                    user.setPassword(Base64.encodeToString(password.getBytes(), Base64.DEFAULT));

                    String time = DeviceInfo.formatDate(System.currentTimeMillis());
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("USER_ID", userId);
                    prefsEditor.putString("USER_NAME", username);
                    prefsEditor.putInt("USER_TYPE", 1);
                    prefsEditor.putString("LAST_LOGIN", time);
                    prefsEditor.apply();
                    loginSucceeded = true;
                    // Runs on the background thread, using the LocalStore that onPreExecute
                    // created.
                    localStore.initialize();

                } else {
                    // If the response has neither auth "1" nor an error field, getString throws
                    // and the catch below logs it, so loginSucceeded stays false.
                    String info = parent.getString("error");
                    showErrorAsync(info + "");
                }


            } catch (Exception e) {
                // Any network, JSON or storage failure is only logged here; onPostExecute then
                // decides from loginSucceeded alone.
                Logger.log("Login excpt", "" + e.getMessage());
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed on both outcomes before choosing where to go.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (!loginSucceeded) {
                Toast.makeText(context, "Invalid User", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent next = new Intent(context, HomeActivity.class);
            startActivity(next);
            // Finishing removes the login screen from the back stack, so pressing back in
            // HomeActivity does not return here.
            AuthenticationActivity.this.finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Log In");
            progressDialog.setMessage("please wait...");
            progressDialog.show();
            // Built here on the UI thread with the activity context, before doInBackground uses
            // it.
            localStore = new LocalStore(context);
        }
    }
}
