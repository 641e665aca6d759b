/*
 * Keeps projects, venues and respondents in SQLite tables, mapping each model field to a column
 * and back again. Writes insert or replace by each table's primary key (job_id, id, resp_id), so
 * saving an object whose id is already stored overwrites the whole row. Each public method opens
 * the database through the helper and closes it in a finally block, so no connection is held
 * between calls. deleteProject with an outside database is the exception: it neither opens nor
 * closes anything. initialize creates any missing table on a file that already exists.
 */
package bullseye.otpy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bullseye.otpy.model.Project;
import bullseye.otpy.model.Respondent;
import bullseye.otpy.model.Venue;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite store in otpy.db, the file the admin database panel opens: saved projects,
 * their venues and the registered respondents. Each save inserts or replaces by id. Every call
 * opens the database and closes it again.
 */
public class LocalStore extends SQLiteOpenHelper {

    /**
     * Public so that other code can open the same file by this name.
     */
    public static final String DB_NAME = "otpy.db";

    /**
     * Table names shared by createTables and every query, so each table is named in one place
     * only.
     */
    private static final String PROJECTS = "projects";
    private static final String VENUES = "venues";
    private static final String RESPONDENTS = "respondents";

    public LocalStore(Context context) {
        // Version 1 with no cursor factory. SQLiteOpenHelper calls onCreate for a new file and
        // onUpgrade only when this number rises above the version stored in the file.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates the tables that are not there yet; called at login, since the admin panel may have
     * created the file first.
     */
    public void initialize() {
        try {
            // Every statement uses IF NOT EXISTS, so running this at every login leaves existing
            // tables and their rows untouched.
            createTables(getWritableDatabase());
        } finally {
            // Closing in finally releases the connection even when a CREATE statement throws.
            close();
        }
    }

    /**
     * These column names are the keys that the save and get methods use. A rename must be made in
     * all three places, because getColumnIndexOrThrow throws IllegalArgumentException for a column
     * the table lacks.
     */
    private static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PROJECTS + " (job_id TEXT PRIMARY KEY, name TEXT,"
                + " category TEXT, centers TEXT, project_code TEXT, status INTEGER, office_location TEXT,"
                + " brand TEXT, start_date TEXT, end_date TEXT, region TEXT, subcategory TEXT, zones TEXT,"
                + " pme_name TEXT, latitude REAL, longitude REAL, total INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + VENUES + " (id TEXT PRIMARY KEY, name TEXT, zone TEXT,"
                + " centre_id TEXT, address TEXT, job_id TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + RESPONDENTS + " (resp_id TEXT PRIMARY KEY,"
                + " project_id TEXT, project_name TEXT, resp_name TEXT, resp_status TEXT, language TEXT,"
                + " phone TEXT, otp TEXT, start_time INTEGER, last_update INTEGER, latitude REAL,"
                + " longitude REAL, other_data TEXT)");
    }

    /**
     * CONFLICT_REPLACE removes the row that has the same primary key and inserts the new one. Any
     * column missing from values therefore becomes NULL instead of keeping its old value.
     */
    private void replace(String table, ContentValues values) {
        try {
            getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            close();
        }
    }

    public void saveProject(Project project) {
        ContentValues values = new ContentValues();
        values.put("job_id", project.getJobId());
        values.put("name", project.getName());
        values.put("category", project.getCategory());
        values.put("centers", project.getCenters());
        values.put("project_code", project.getProjectCode());
        values.put("status", project.getStatus());
        values.put("office_location", project.getOfficeLocation());
        values.put("brand", project.getBrand());
        values.put("start_date", project.getStartDate());
        values.put("end_date", project.getEndDate());
        values.put("region", project.getRegion());
        values.put("subcategory", project.getSubcategory());
        values.put("zones", project.getZones());
        values.put("pme_name", project.getPmeName());
        values.put("latitude", project.getLatitude());
        values.put("longitude", project.getLongitude());
        values.put("total", project.getTotal());
        replace(PROJECTS, values);
    }

    public ArrayList<Project> getProjects() {
        ArrayList<Project> projects = new ArrayList<>();
        // With every argument null, the query reads all columns of all rows, in no guaranteed
        // order.
        Cursor c = getReadableDatabase().query(PROJECTS, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                Project project = new Project();
                project.setJobId(text(c, "job_id"));
                project.setName(text(c, "name"));
                project.setCategory(text(c, "category"));
                project.setCenters(text(c, "centers"));
                project.setProjectCode(text(c, "project_code"));
                project.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
                project.setOfficeLocation(text(c, "office_location"));
                project.setBrand(text(c, "brand"));
                project.setStartDate(text(c, "start_date"));
                project.setEndDate(text(c, "end_date"));
                project.setRegion(text(c, "region"));
                project.setSubcategory(text(c, "subcategory"));
                project.setZones(text(c, "zones"));
                project.setPmeName(text(c, "pme_name"));
                project.setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")));
                project.setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")));
                project.setTotal(c.getInt(c.getColumnIndexOrThrow("total")));
                projects.add(project);
            }
        } finally {
            // The cursor is closed before the helper, and both closes sit in finally, so an
            // exception from a column lookup still releases them.
            c.close();
            close();
        }
        return projects;
    }

    /**
     * Deletes the project through db when one is given, else through this store's own database.
     */
    public boolean deleteProject(String jobId, SQLiteDatabase db) {
        // An outside database is used as it is: the delete joins any transaction the caller has
        // open, and closing that connection stays the caller's job.
        if (db != null) {
            // Returns true when at least one row was removed; a jobId that is not stored gives
            // false.
            return db.delete(PROJECTS, "job_id = ?", new String[]{jobId}) > 0;
        }
        try {
            return getWritableDatabase().delete(PROJECTS, "job_id = ?", new String[]{jobId}) > 0;
        } finally {
            close();
        }
    }

    public void saveVenues(List<Venue> venues) {
        SQLiteDatabase db = getWritableDatabase();
        // The whole list is written in one transaction. If an insert throws, endTransaction runs
        // without setTransactionSuccessful and rolls back every venue written so far.
        db.beginTransaction();
        try {
            // An empty list commits an empty transaction and changes nothing.
            for (Venue venue : venues) {
                ContentValues values = new ContentValues();
                values.put("id", venue.getId());
                values.put("name", venue.getName());
                values.put("zone", venue.getZone());
                values.put("centre_id", venue.getCentreId());
                values.put("address", venue.getAddress());
                values.put("job_id", venue.getJobId());
                db.insertWithOnConflict(VENUES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            close();
        }
    }

    public ArrayList<Venue> getVenues(String centreId, String zone) {
        ArrayList<Venue> venues = new ArrayList<>();
        // Both centre_id and zone must match exactly. SQL '=' never matches NULL, so a venue
        // stored with a NULL centre_id or zone is never returned.
        Cursor c = getReadableDatabase().query(VENUES, null, "centre_id = ? AND zone = ?",
                new String[]{centreId, zone}, null, null, null);
        try {
            while (c.moveToNext()) {
                // For example, after saving a venue with centre 7 and zone North, getVenues("7",
                // "North") returns it and getVenues("7", "South") returns an empty list.
                venues.add(new Venue.VenueBuilder()
                        .withId(text(c, "id"))
                        .withName(text(c, "name"))
                        .withZone(text(c, "zone"))
                        .withCentreId(text(c, "centre_id"))
                        .withAddress(text(c, "address"))
                        .withJobId(text(c, "job_id"))
                        .build());
            }
        } finally {
            c.close();
            close();
        }
        return venues;
    }

    /**
     * Keyed by resp_id: saving the same respondent again, for example after its status changes,
     * overwrites its row.
     */
    public void save(Respondent respondent) {
        ContentValues values = new ContentValues();
        values.put("resp_id", respondent.getRespId());
        values.put("project_id", respondent.getProjectId());
        values.put("project_name", respondent.getProjectName());
        values.put("resp_name", respondent.getRespName());
        values.put("resp_status", respondent.getRespStatus());
        values.put("language", respondent.getLanguage());
        values.put("phone", respondent.getPhone());
        values.put("otp", respondent.getOtp());
        values.put("start_time", respondent.getStartTime());
        values.put("last_update", respondent.getLastUpdate());
        values.put("latitude", respondent.getLatitude());
        values.put("longitude", respondent.getLongitude());
        values.put("other_data", respondent.getOtherData());
        replace(RESPONDENTS, values);
    }

    public ArrayList<Respondent> getRespondents() {
        ArrayList<Respondent> respondents = new ArrayList<>();
        Cursor c = getReadableDatabase().query(RESPONDENTS, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                Respondent respondent = new Respondent();
                respondent.setRespId(text(c, "resp_id"));
                respondent.setProjectId(text(c, "project_id"));
                respondent.setProjectName(text(c, "project_name"));
                respondent.setRespName(text(c, "resp_name"));
                respondent.setRespStatus(text(c, "resp_status"));
                respondent.setLanguage(text(c, "language"));
                respondent.setPhone(text(c, "phone"));
                respondent.setOtp(text(c, "otp"));
                // start_time and last_update are read back as long, matching the INTEGER columns
                // they were written to.
                respondent.setStartTime(c.getLong(c.getColumnIndexOrThrow("start_time")));
                respondent.setLastUpdate(c.getLong(c.getColumnIndexOrThrow("last_update")));
                respondent.setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")));
                respondent.setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")));
                respondent.setOtherData(text(c, "other_data"));
                respondents.add(respondent);
            }
        } finally {
            c.close();
            close();
        }
        return respondents;
    }

    public boolean deleteRespondent(String respId) {
        try {
            // As with deleteProject, this is true only when a row with that resp_id existed.
            return getWritableDatabase().delete(RESPONDENTS, "resp_id = ?", new String[]{respId}) > 0;
        } finally {
            close();
        }
    }

    /**
     * Throws IllegalArgumentException when the cursor has no such column.
     */
    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }
}
