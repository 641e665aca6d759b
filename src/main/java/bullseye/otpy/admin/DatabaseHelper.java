/*
 * Opens an SQLite file whose name is held in a static field and runs raw queries for an admin
 * viewer: it lists the names in sqlite_master and selects every row of one table. getInstance must
 * come first, because it sets the static dbName that the constructor then passes to
 * SQLiteOpenHelper. onCreate and onUpgrade are empty, so no schema is created here and the helper
 * only reads tables that already exist in the file.
 */
package bullseye.otpy.admin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import bullseye.otpy.log.Logger;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper{

    public static String dbName =  "otpy.db";

    static Context context = null;

    private DatabaseHelper(Context context){
        super(context, dbName, null,1);
    }

    private static DatabaseHelper instance = null;

    /**
     * Every call closes the previous instance and builds a new one, so a caller can switch to
     * another file. Assigning dbName before the constructor runs is what points the new helper at
     * the chosen file.
     */
    public static synchronized DatabaseHelper getInstance(Context context, String dbName){

            DatabaseHelper.context = context;
            DatabaseHelper.dbName = dbName;
            if (instance != null)
                instance.close();
            instance = new DatabaseHelper(DatabaseHelper.context);

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns an open cursor over every column and row of the named table, and the caller must
     * close it. If rawQuery throws, for example because the table does not exist, the error is
     * logged and null is returned.
     */
    public Cursor queryTable(String tableName){

        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM " + tableName;

        Cursor result = null;

        try{

            result = db.rawQuery(query, null);
        }catch(Exception e){
            Logger.log("DBHandlere Error",""+e.getMessage());
        }

        return result;
    }

    public ArrayList<String> getTableNames(){

        ArrayList<String> tableNames = new ArrayList<String>();
        // Grouping by name lists each table name once. The loop below copies column 0 of each row
        // into the list, and the cursor is closed in the finally block on both success and
        // failure.
        String query = "SELECT name FROM sqlite_master where type = 'table' group by(name);";
        SQLiteDatabase db = getWritableDatabase();
        Cursor result = null;
        try{
            result = db.rawQuery(query, null);
            if (result != null && result.moveToFirst()) {

                do{

                    tableNames.add(result.getString(0));
                }while(result.moveToNext());
            }
        }catch(Exception e){
            Logger.log("getDatabaseTables",e.getMessage()+"");
        }finally{
            if (result != null)
                result.close();
        }

        // Returns an empty list on error or when no tables exist.
        return tableNames;
    }


}
