// Stand-in for the Firebase Realtime Database (no Firebase package is served here): the whole
// database is one JSON tree kept in one file, named by the system property otpy.firebase
// (default: otpy-firebase.json in the temp directory).
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FirebaseDatabase {

    public static final String FILE = "otpy.firebase";

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /**
     * Always returns here; Firebase throws when no default app is initialized.
     */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    static File file() {
        return new File(System.getProperty(FILE, new File(System.getProperty("java.io.tmpdir"), "otpy-firebase.json").getPath()));
    }

    synchronized JSONObject read() throws IOException, JSONException {
        File file = file();
        return file.exists() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }

    synchronized void write(JSONObject root) throws IOException, JSONException {
        Files.write(file().toPath(), root.toString(2).getBytes(StandardCharsets.UTF_8));
    }
}
