/*
 * Lets a user pick a database and a table, then draws every row of that table as a grid of
 * TextViews. Selecting an item in the database spinner (Spinner also reports the initial
 * selection) replaces currentDb with a fresh DatabaseHelper and fills the table spinner with its
 * table names. The show button starts a LoadTableTask, which queries off the UI thread and passes
 * the cursor to showCursor on the UI thread. showCursor builds the grid and closes the cursor.
 * Clicking a data row flips its highlight through a "0"/"1" string tag.
 */
package bullseye.otpy.admin;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import bullseye.otpy.R;
import bullseye.otpy.log.Logger;

import java.util.ArrayList;

public class Database_panel extends AppCompatActivity implements View.OnClickListener{

    private Spinner tableSpinner, dbSpinner;
    private Button showButton;
    private TableLayout tableLayout;
    private volatile TextView countText;

    /**
     * Stays null until the database spinner reports a selection, and both loadTableSpinner and
     * LoadTableTask dereference it.
     */
    private DatabaseHelper currentDb = null;


    /**
     * Clears the grid, adds a yellow header row of column names, then adds one gray row per cursor
     * row, and writes the row count. The cursor is closed in every case. A null cursor throws at
     * getColumnCount before removeAllViews, and the catch swallows it, so the previous grid stays
     * on screen and the count stays blank. An empty result clears the grid and shows no header and
     * no count.
     */
    private void showCursor(Cursor resultSet) {

        TableRow.LayoutParams textColumnParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // One LayoutParams object with 2-pixel margins on every side is shared by all header and
        // data cells.
        textColumnParams.setMargins(2, 2, 2, 2);

        int columnCount = 0;

        try {
            columnCount = resultSet.getColumnCount();

            tableLayout.removeAllViews();

            String[] columnNames;

            // first row are column names
            if (resultSet != null && resultSet.moveToFirst()) {

                columnNames = resultSet.getColumnNames();
                int length = columnNames.length;
                TableRow headerRow = new TableRow(this);
                TableRow.LayoutParams headerParams = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                headerRow.setLayoutParams(headerParams);



                for (int i = 0; i < length; i++) {
                    TextView tv = new TextView(this);
                    tv.setLayoutParams(textColumnParams);
                    tv.setGravity(Gravity.CENTER);
                    tv.setBackgroundColor(Color.YELLOW);
                    tv.setPadding(0,5,0,5);
                    tv.setText(columnNames[i]);
                    headerRow.addView(tv);

                }

                tableLayout.addView(headerRow);


                TableRow.LayoutParams params = new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT);

                do {

                    TableRow row = new TableRow(this);
                    row.setLayoutParams(params);

                    // columnCount comes from getColumnCount, which matches the header length, so
                    // each data row lines up under the header cells.
                    for (int i = 0; i < columnCount; i++) {

                        TextView tv = new TextView(this);
                        tv.setLayoutParams(textColumnParams);
                        tv.setGravity(Gravity.CENTER);
                        tv.setBackgroundColor(Color.GRAY);
                        tv.setPadding(5, 5, 5, 5);
                        tv.setText(resultSet.getString(i));


                        row.addView(tv);

                    }


                    tableLayout.addView(row);
                    // Data rows start untagged-as-"0", meaning not highlighted, and only they get
                    // this listener. The header row has neither a tag nor a listener.
                    row.setTag("0");
                    row.setOnClickListener(this);

                } while (resultSet.moveToNext());


                // getCount is the total number of rows in the result, so a table with 3 rows shows
                // "Total count : 3".
                countText.setText("Total count : "+resultSet.getCount());
            }
        } catch (Exception e) {
            Logger.log("getDatabase Excp", "" + e.getMessage());
        } finally {
            if (resultSet != null && !resultSet.isClosed()) {

                try {
                    resultSet.close();
                } catch (Exception ignored) {
                }
            }
        }
    }



    /**
     * The database list holds only "otpy.db". Every selection replaces currentDb with a new helper
     * for the chosen name and reloads the table names.
     */
    private void setupDbSpinner(){

        ArrayList<String> dbNames = new ArrayList<>();


        dbNames.add("otpy.db");
        ArrayAdapter<String> dbSpinnerAdapter = new ArrayAdapter<String>(Database_panel.this,
                android.R.layout.simple_spinner_item, dbNames);
        dbSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dbSpinner.setAdapter(dbSpinnerAdapter);
        dbSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                 currentDb = DatabaseHelper.getInstance(Database_panel.this, dbSpinner.getSelectedItem().toString());

                 loadTableSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Runs the sqlite_master query on the UI thread. If that query fails, getTableNames returns an
     * empty list, so the table spinner ends up with no selectable item.
     */
    private void loadTableSpinner(){

        ArrayList<String> tableNames = currentDb.getTableNames();

        ArrayAdapter<String> tableAdapter = new ArrayAdapter<String>(Database_panel.this,
                android.R.layout.simple_spinner_item, tableNames);
        tableAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tableSpinner.setAdapter(tableAdapter);
    }


    // toggles the highlight of a clicked table row
    @Override
    public void onClick(View v) {

        Object tagObj = v.getTag();
        // Views without a tag are ignored, so only rows tagged by showCursor toggle.
        if(tagObj == null) return;

        String tag = tagObj.toString();

        // "0" turns the row red and marks it "1"; any other tag makes the row transparent and
        // resets it to "0".
        if(tag.equals("0")){
            v.setBackgroundColor(Color.RED);
            v.setTag("1");
        }else{
            v.setBackgroundColor(Color.TRANSPARENT);
            v.setTag("0");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database_panel);

        tableSpinner = findViewById(R.id.tables);
        dbSpinner = findViewById(R.id.dbs);
        showButton = findViewById(R.id.show);
        tableLayout = findViewById(R.id.tableLayout);
        countText = findViewById(R.id.text_count);


        // Setting the adapter here is what triggers the first onItemSelected, which creates
        // currentDb and fills the table spinner.
        setupDbSpinner();

        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The count is cleared before each load, so it stays blank if the load draws
                // nothing.
                countText.setText("");

                // The table spinner has no selected item when no tables were found.
                if (tableSpinner.getSelectedItem() == null)
                    return;
                // Each click creates a new task, because an AsyncTask instance can be executed
                // only once.
                new LoadTableTask(tableSpinner.getSelectedItem().toString()).execute();
            }
        });

    }


    /**
     * Runs in three phases. onPreExecute shows a progress dialog on the UI thread, doInBackground
     * runs the query on a worker thread, and onPostExecute renders the cursor and dismisses the
     * dialog on the UI thread. The cursor field carries the result from the second phase to the
     * third.
     */
    private class LoadTableTask extends AsyncTask<Void, Void, Void> {

        private String tableName;
        private ProgressDialog progressDialog = null;
        private Cursor cursor;

        public LoadTableTask(String tableName){

            this.tableName = tableName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(Database_panel.this);
            progressDialog.setTitle("Loading Table : "+tableName);
            progressDialog.setMessage("wait...");
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Reads the shared currentDb from the worker thread. A null cursor from a failed query
            // is passed on and handled by showCursor's catch.
            cursor = currentDb.queryTable(tableName);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            showCursor(cursor);

            // The dialog is dismissed only after showCursor returns, so it stays visible while the
            // grid is being built.
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }

        }
    }

}
