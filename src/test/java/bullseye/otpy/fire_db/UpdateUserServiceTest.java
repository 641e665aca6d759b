/*
 * Runs UpdateUserService once, with FirebaseDatabase pointed at a local JSON file through a system
 * property. The test then reads the file back and checks the user record stored under users, keyed
 * by the user's name, including the user ID, app version and device info.
 */
package bullseye.otpy.fire_db;

import android.content.Intent;

import bullseye.otpy.AppHost;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UpdateUserServiceTest extends AppHost {

    @Test
    public void serviceWritesTheUserUnderUsersAndTheirName() throws Exception {
        File file = File.createTempFile("firebase", ".json");
        // The temporary file is deleted straight away, which leaves a unique path that does not
        // exist yet, so the file the test reads must have been written by the service.
        file.delete();
        System.setProperty(FirebaseDatabase.FILE, file.getPath());
        try {
            // onHandleIntent is called directly on the created service, so the work runs on the
            // test thread and ends before the file is read.
            Robolectric.buildService(UpdateUserService.class).create().get().onHandleIntent(new Intent());

            JSONObject user = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"))
                    .getJSONObject("users").getJSONObject("surveyor@example.com");
            assertEquals("7", user.getString("userId"));
            assertEquals("surveyor@example.com", user.getString("name"));
            assertEquals("1.0 -code:1", user.getString("appVersion"));
            // The device info carries the same API level text that About shows.
            assertTrue(user.getString("deviceInfo").contains("API level : 35"));
        } finally {
            // The property and the file are cleared even when an assertion fails, so later tests
            // do not write to this path.
            System.clearProperty(FirebaseDatabase.FILE);
            file.delete();
        }
    }
}
