/*
 * Background service that, for each intent, reads the stored user details from shared preferences,
 * builds a UserBean with the app version, current time and device information, and writes it under
 * the "users" node. The child it writes to is named by the stored user name. onHandleIntent must
 * set prefs and usersReference before updateUser runs, because updateUser reads both fields.
 */
package bullseye.otpy.fire_db;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import bullseye.otpy.date.DeviceInfo;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/*
Writes the current user's details to the user's node under "users" in Firebase
 * */

public class UpdateUserService extends IntentService {
    private SharedPreferences prefs;
    private String userName;
    private FirebaseDatabase database;
    private DatabaseReference usersReference;

    public UpdateUserService() {
        super("UpdateUserService");
    }

    private void updateUser() {
        String systemInfo = DeviceInfo.getSystemInfo();
        try {
            // Any key missing from preferences becomes an empty string rather than null.
            String userId = prefs.getString("USER_ID", "");
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            // This is the time of this update, formatted by DeviceInfo.
            String installedDate = DeviceInfo.formatDateTime(System.currentTimeMillis());
            UserBean userBean = new UserBean.UserBeanBuilder()
                    .withUserId(userId)
                    .withName(prefs.getString("USER_NAME", ""))
                    .withAppVersion(version + " -code:" + versionCode)
                    .withInstalledDate(installedDate)
                    .withDeviceInfo(systemInfo)
                    .withEmail(prefs.getString("device_email", ""))
                    .withPushId(prefs.getString("PUSH_TOKEN", ""))
                    .build();
            // setValue replaces everything stored under this child with the bean's properties.
            usersReference.child(userName).setValue(userBean);
        } catch (Exception e) {
            // Any failure, such as the package lookup throwing, skips the database write and only
            // prints the stack trace.
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This is the same preferences file JobsFragment reads the user ID from.
        prefs = getSharedPreferences("bullseye.verifythis", Context.MODE_PRIVATE);
        userName = prefs.getString("USER_NAME", "");

        database = FirebaseDatabase.getInstance();
        usersReference = database.getReference("users");

        updateUser();
    }
}
