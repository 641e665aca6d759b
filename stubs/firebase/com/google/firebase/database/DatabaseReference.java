// Stand-in for Firebase Realtime Database's reference (no Firebase package is served here): a path
// in the JSON tree of FirebaseDatabase; setValue stores the value there, an object by its public
// getters and fields.
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path = new ArrayList<>();

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                this.path.add(key);
            }
        }
    }

    /**
     * Any key is accepted here, unlike Firebase, whose child throws on keys containing '.', '#',
     * '$', '[' or ']'.
     */
    public DatabaseReference child(String path) {
        return new DatabaseReference(database, String.join("/", this.path) + "/" + path);
    }

    /**
     * The file is written before this returns and nothing is returned, unlike Firebase, whose
     * setValue is asynchronous and returns a Task<Void>.
     */
    public void setValue(Object value) {
        synchronized (database) {
            try {
                JSONObject root = database.read();
                JSONObject node = root;
                for (int i = 0; i < path.size() - 1; i++) {
                    JSONObject next = node.optJSONObject(path.get(i));
                    if (next == null) {
                        next = new JSONObject();
                        node.put(path.get(i), next);
                    }
                    node = next;
                }
                Object json = toJson(value);
                if (path.isEmpty()) {
                    root = json instanceof JSONObject ? (JSONObject) json : new JSONObject();
                } else {
                    node.put(path.get(path.size() - 1), json);
                }
                database.write(root);
            } catch (Exception e) {
                throw new IllegalStateException("cannot write " + FirebaseDatabase.file(), e);
            }
        }
    }

    /** An object is stored as Firebase maps it: by its public getters and public fields. */
    private static Object toJson(Object value) throws Exception {
        // Maps and lists fall through to the getter scan here, unlike Firebase, which stores them
        // as child nodes.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        JSONObject object = new JSONObject();
        int properties = 0;
        for (Method getter : value.getClass().getMethods()) {
            String name = getter.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix > 0 && name.length() > prefix && getter.getParameterCount() == 0
                    && !Modifier.isStatic(getter.getModifiers()) && getter.getDeclaringClass() != Object.class) {
                String property = Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
                properties++;
                object.putOpt(property, toJson(getter.invoke(value)));
            }
        }
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                properties++;
                object.putOpt(field.getName(), toJson(field.get(value)));
            }
        }
        if (properties == 0) {
            throw new IllegalArgumentException("No properties to serialize found on class " + value.getClass().getName());
        }
        return object;
    }
}
