/*
 * Lets a user find a project by job ID, then choose a center, a zone within that center and a
 * venue within that zone, and open the form screen with those choices. A project can arrive in the
 * launching intent. Otherwise a search posts the job ID and stored user ID to a remote API,
 * rebuilds the project and its venues from the JSON reply, and saves both in the local store.
 * Center names come from the project's centers JSON, zone names from its zones JSON keyed by the
 * chosen center's ID, and venue names from the local store, queried by center and zone in a
 * background task. Each choice resets the ones below it, so the dialogs are meant to be used in
 * the order center, zone, venue.
 */
package bullseye.otpy.acivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bullseye.otpy.R;
import bullseye.otpy.model.Project;
import bullseye.otpy.model.Venue;
import bullseye.otpy.db.LocalStore;
import bullseye.otpy.log.Logger;
import bullseye.otpy.net.HttpRequest;
import bullseye.otpy.net.NetworkStatus;
import bullseye.otpy.date.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusActivity extends AppCompatActivity {

    private Context context;
    /**
     * Set on the UI thread in the search task's onPreExecute from the input field, then read in
     * doInBackground to build the request.
     */
    String jobId;
    private Project project;
    private EditText jobIdInput;
    private TextView infoText;

    /**
     * These arrays are the dialog items. Empty arrays rather than null let a dialog open with no
     * items before anything is loaded.
     */
    String[] centerNames = new String[0];
    String[] zoneNames = new String[0];
    String[] venueNames = new String[0];

    /**
     * The search appends parsed venues here before saving them, and the venue load task replaces
     * the whole list with the local store's result.
     */
    ArrayList<Venue> venueList = new ArrayList<>();

    private Button centersButton;
    private Button zoneButton;
    private Button venueButton;

    /**
     * Holds the center's ID taken from centerIdMap, not its display name. Null means no center is
     * chosen, which blocks the zone dialog and proceeding to the form.
     */
    private String selectedCenterId;
    private String selectedZone;
    private Venue selectedVenue;

    /**
     * Maps each center display name to its ID. venueMap maps each "name [jobId]" display key to
     * its Venue.
     */
    private HashMap<String, String> centerIdMap = new HashMap<>();
    private HashMap<String,Venue> venueMap =  new HashMap<>();

    private SharedPreferences prefs;

    private Toolbar toolbar;

    /**
     * Expects a JSON object whose keys are center names and whose values are IDs. For example,
     * {"North":"7"} maps North to 7 and returns ["North"]. The map is cleared first so names from
     * an earlier project do not linger. On any parse error the error is logged and an empty array
     * is returned.
     */
    private String[] parseCenters(String json) {
        centerIdMap.clear();
        String[] names = new String[0];
        try {
            JSONObject jObj = new JSONObject(json);
            Iterator<String> keys = jObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                centerIdMap.put(key,jObj.getString(key));
            }

            // Names come from the same key set that filled the map, so every returned name
            // resolves to an ID. For an empty object names() gives null, the exception is caught,
            // and the empty array is returned.
            names = new String[jObj.names().length()];
            for (int i = 0; i < jObj.names().length(); i++) {
                names[i] = jObj.names().getString(i);
            }

        } catch (Exception e) {
            Logger.log("getCenters", "getCenters excpt = " + e.getMessage());
        }
        return names;
    }

    /**
     * Zones are stored under a key built from the chosen center ID: ID 7 reads the array "zone_7".
     * The field is reset to empty first, so a missing key or bad JSON leaves the zone dialog with
     * no items. The returned array is the same field.
     */
    private String[] parseZones(String json) {
        zoneNames = new String[0];
        try {
            JSONObject jObj = new JSONObject(json);
            JSONArray array = jObj.getJSONArray("zone_"+selectedCenterId);
            int len = array.length();
            zoneNames = new String[len];
            for (int i = 0; i < len; i++) {
                zoneNames[i] = array.getString(i);
            }
        } catch (Exception e) {
            Logger.log("getZone", "getZone excpt = " + e.getMessage());
        }
        return zoneNames;
    }

    /**
     * Returns early when the layout has no toolbar. Otherwise the back arrow finishes this
     * activity, and the title shows the project name, or "Search" when there is no project.
     */
    private void setupToolbar(){
        toolbar = findViewById(R.id.toolbar);
        if(toolbar==null) return;

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // Cannot be null here, because setSupportActionBar has just installed the toolbar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        toolbar.setNavigationIcon(R.drawable.ic_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = toolbar.findViewById(R.id.survey_title);
        title.setText((null==project)?"Search":project.getName());

        ImageView locationIcon = toolbar.findViewById(R.id.ic_location);
        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Binds every view field used elsewhere. It must run before infoText, jobIdInput or the
     * dropdown buttons are touched, as onCreate does.
     */
    private void setupListeners() {
        FloatingActionButton searchButton = findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects empty or whitespace-only input, so "  " trims to "" and shows the toast.
                // A new task is created for each search because an AsyncTask instance can run only
                // once.
                if (jobIdInput.getText().length()<1 || jobIdInput.getText().toString().trim().equals(""))
                    Toast.makeText(context, "Invalid JOB ID", Toast.LENGTH_SHORT).show();
                else new ProjectSearchTask().execute();
            }
        });

        Button proceedButton = findViewById(R.id.proceed);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedToForm();
            }
        });

        centersButton = findViewById(R.id.btn_drop_centers);
        centersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCenterDialog();
            }
        });

        venueButton = findViewById(R.id.btn_drop_venue);
        venueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVenueDialog();
            }
        });

        zoneButton = findViewById(R.id.btn_drop_zone);
        zoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zone list is looked up by center ID, so no zone can be listed until a center
                // is chosen.
                if (selectedCenterId==null){
                    Toast.makeText(context, "Please Select center!" , Toast.LENGTH_SHORT).show();
                } else
                    showZoneDialog();
            }
        });
        infoText = findViewById(R.id.info);

        jobIdInput = findViewById(R.id.edit_job_id);
        jobIdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Disabling and then re-enabling the field leaves it enabled. This toggle runs
                    // before the Done action starts a search.
                    resetJobIdField();
                    if (jobIdInput.getText().length()<1 || jobIdInput.getText().toString().trim().equals(""))
                        Toast.makeText(context, "Invalid JOB ID", Toast.LENGTH_SHORT).show();
                    else new ProjectSearchTask().execute();
                    // Returning true consumes the Done action. Any other action returns false and
                    // keeps its default handling.
                    return true;
                }
                return false;
            }
        });
    }

    private void resetJobIdField() {
        jobIdInput.setEnabled(false);
        jobIdInput.setEnabled(true);
    }

    /**
     * Resets every list, map, button label, tag and selection to the empty state. It touches
     * views, so it must run on the UI thread.
     */
    private void clearSelections() {
        venueList.clear();
        venueMap.clear();
        centerNames = new String[]{};
        zoneNames = new String[]{};
        venueNames = new String[]{};

        centersButton.setText("-- Centers --");
        centersButton.setTag(null);
        selectedCenterId = null;

        zoneButton.setText("-- Zone --");
        zoneButton.setTag(null);
        selectedZone = null;

        venueButton.setText("-- Venue --");
        venueButton.setTag(null);
        selectedVenue = null;

        infoText.setText("No Project selected !");
    }

    /**
     * Requires both a venue and a center. A venue can only be picked after a zone has loaded the
     * venue list, so the zone is not checked separately.
     */
    private void proceedToForm(){
        if (null == selectedVenue || null == selectedCenterId)
            Toast.makeText(context, "Please select Venue/Center !" , Toast.LENGTH_SHORT).show();
        else {
            Intent intent = new Intent(context, FormActivity.class);
            Bundle bundle = new Bundle();

            // The keys "c", "v" and "project" are what the form screen receives.
            bundle.putString("c", selectedCenterId);
            bundle.putParcelable("v", selectedVenue);
            bundle.putParcelable("project",project);
            intent.putExtras(bundle);

            context.startActivity(intent);
        }
    }

    /**
     * Choosing a center resolves its ID through centerIdMap and rebuilds the zone list for that
     * ID. It then clears the zone and venue choices, since those belonged to the previous center.
     * Errors, such as a missing project, are logged rather than thrown.
     */
    public void showCenterDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select Center!");
        builder.setItems(centerNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String centerName = centerNames[which];
                    Logger.log("Selected : " + which, "" + centerName);
                    centersButton.setText(centerName);
                    centersButton.setTag(centerName);
                    selectedCenterId = centerIdMap.get(centerName);
                    parseZones(project.getZones());
                    // the zone and venue picked for another center no longer apply
                    zoneButton.setText("-- Zone --");
                    selectedZone = null;
                    venueButton.setText("-- Venue --");
                    venueButton.setTag(null);
                    selectedVenue = null;
                    venueNames = new String[]{};

                } catch (Exception e) {
                    Logger.log("Excptn", "show_centers() + " + e.getMessage());
                }
            }
        });
        AlertDialog dialog = builder.create();
        // The list view exists once the dialog is created, so the divider style can be set before
        // show().
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(Color.DKGRAY));
        listView.setDividerHeight(2);
        listView.setFooterDividersEnabled(false);
        dialog.show();
    }

    /**
     * Choosing a zone starts a venue load for the current center and zone. The venue names are
     * only ready after that task finishes.
     */
    public void showZoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select Zone!");
        builder.setItems(zoneNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    selectedZone = zoneNames[which];
                    Logger.log("Selected : " + which, "" + selectedZone);
                    zoneButton.setText(selectedZone);
                    // The task captures the center and zone now, so later changes to the fields do
                    // not affect this load.
                    new VenueLoadTask(selectedCenterId, selectedZone).execute();
                } catch (Exception e) {
                    Logger.log("Excptn", "show_zone() + " + e.getMessage());
                }
            }
        });
        AlertDialog dialog = builder.create();
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(Color.DKGRAY));
        listView.setDividerHeight(2);
        listView.setFooterDividersEnabled(false);
        dialog.show();
    }

    /**
     * The chosen display name is looked up in venueMap. For example, "Hall A [J12]" yields that
     * Venue object, or null if the key is absent.
     */
    public void showVenueDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select Venue!");
        builder.setItems(venueNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String venueName = venueNames[which];
                    Logger.log("Selected : " + which, "" + venueName);
                    venueButton.setText(venueName);
                    venueButton.setTag(venueName);
                    selectedVenue = venueMap.get(venueName);

                } catch (Exception e) {
                    Logger.log("Excptn", "show_venue() + " + e.getMessage());
                }
            }
        });
        AlertDialog dialog = builder.create();
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(Color.DKGRAY));
        listView.setDividerHeight(2);
        listView.setFooterDividersEnabled(false);
        dialog.show();
    }

    /**
     * The context must be set before the preferences and the tasks use it. A missing bundle calls
     * finish(), but onCreate still sets up the views with a null project, which shows the empty
     * search screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        context = this;

        prefs = context.getSharedPreferences("bullseye.verifythis", Context.MODE_PRIVATE);

        Bundle bundle = getIntent().getExtras();
        if (null==bundle) {
            Logger.log("Exiting", "Bundle null hai ");
            finish();
        } else {
            project = bundle.getParcelable("project");
        }

        setupToolbar();
        setupListeners();

        // A project passed in is shown directly. Its centers are parsed without any network call.
        if (null!= project) {
            infoText.setText(project.toString());
            jobIdInput.setText(project.getJobId());
            centerNames = parseCenters(project.getCenters());
        }
    }

    /**
     * Loads the venues for one center and zone from the local store. onPreExecute shows a progress
     * dialog and opens the store on the UI thread. doInBackground rebuilds venueList, venueNames
     * and venueMap. onPostExecute dismisses the dialog.
     */
    private class VenueLoadTask extends AsyncTask<Void, Void, Void> {

        LocalStore localStore;
        String centerId,zone;

        ProgressDialog progressDialog;

        VenueLoadTask(String centerId, String zone){
            this.centerId = centerId;
            this.zone = zone;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                venueMap.clear();
                // If this throws, venueNames keeps its earlier contents, and venueMap has already
                // been cleared.
                venueList = localStore.getVenues(centerId,zone);
                int len = venueList.size();
                venueNames = new String[len];
                for (int i = 0; i < len; i++) {
                    Venue v = venueList.get(i);
                    // The key joins the name and the job ID: name "Hall A" with job "J12" gives
                    // "Hall A [J12]". Two venues with the same key both appear in the list, but
                    // the map keeps only the last one.
                    String key = v.getName() + " ["+v.getJobId()+"]";
                    venueMap.put(key,v);
                    venueNames[i] = key;
                }
            } catch (Exception e) {
                Logger.log("Exce Venues", " " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading Venue");
            progressDialog.setMessage("wait ...");
            progressDialog.show();

            localStore = new LocalStore(context);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null) progressDialog.dismiss();
        }
    }

    /**
     * Searches for a project by job ID. The success flag and the messageShown flag decide the
     * final toast: messageShown suppresses "No project found" when a more specific message was
     * already shown.
     */
    private class ProjectSearchTask extends AsyncTask<Void, Void, Void> {

        LocalStore localStore;
        ProgressDialog progressDialog;
        String errorMessage;
        boolean success = false;
        boolean messageShown;

        @Override
        protected Void doInBackground(Void... params) {

            // Toasts are posted to the UI thread because doInBackground runs on a worker thread.
            if (!new NetworkStatus(context).isOnline()) {
                StatusActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, "No internet connection !", Toast.LENGTH_SHORT).show();
                    }
                });
                messageShown = true;
                success = false;
                return null;
            }
            try {
                // Clears the previous project and selections. It is posted to the UI thread
                // because clearSelections updates views.
                StatusActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        project = null;
                        clearSelections();
                    }
                });

                // The user ID comes from the private preferences and defaults to an empty string.
                // The request is sent as a form-style body of job_id and u_id pairs.
                String userId = prefs.getString("USER_ID", "");
                String request = "job_id="+jobId+"&u_id="+userId;
                Logger.log("request",""+request);
                String result = HttpRequest.create("https://api.example/mbotp/public/index.php/project/api").postParams(request);

                Logger.log("response", " res " + result);

                JSONObject jsonObject = new JSONObject(result);
                // The error text is only logged in onPostExecute and is never shown to the user.
                if (jsonObject.has("error")){
                    errorMessage = jsonObject.getString("error");
                }
                else errorMessage = "";

                // A null result ends the search as unsuccessful, which leads to the "No project
                // found" toast.
                project = Project.fromJson(jsonObject);

                if (project==null){
                    success = false;
                    return null;
                }
                else if (DeviceInfo.compareToToday(project.getEndDate())==-1) {
                    StatusActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "This project has been expired !", Toast.LENGTH_SHORT).show();
                        }
                    });
                    messageShown = true;
                    success = false;
                    return null;
                }

                // Each entry of "centers" must carry id, name and a venues array. A missing key
                // throws a JSONException, which fails the whole search through the catch below.
                JSONArray centers = jsonObject.getJSONArray("centers");
                int len = centers.length();
                for (int i = 0; i < len; i++) {
                    JSONObject center = centers.getJSONObject(i);
                    center.getString("id");
                    center.getString("name");

                    JSONArray venues = center.getJSONArray("venues");
                    int venueCount = venues.length();
                    for (int j = 0; j < venueCount; j++) {
                        JSONObject venueJson = venues.getJSONObject(j);
                        // Each venue takes its job ID from the project rather than from the venue
                        // JSON. This job ID later appears in the venue display key.
                        Venue venue = new Venue.VenueBuilder()
                                .withId(venueJson.getString("id"))
                                .withName(venueJson.getString("name"))
                                .withZone(venueJson.getString("zone"))
                                .withCentreId(venueJson.getString("centre_id"))
                                .withAddress(venueJson.getString("address"))
                                .withJobId(project.getJobId())
                                .build();
                        venueList.add(venue);
                    }
                }

                // Center names come from the project's own centers JSON, not from the "centers"
                // array parsed above.
                centerNames = parseCenters(project.getCenters());

                // Saving the project and its venues lets VenueLoadTask query them later by center
                // and zone.
                localStore.saveProject(project);
                localStore.saveVenues(venueList);
                success = true;

            } catch (Exception e) {
                Logger.log("Exce Refresh_data", " " + e.getMessage());
                success = false;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Searching job");
            progressDialog.setMessage("wait ...");
            progressDialog.show();

            localStore = new LocalStore(context);
            // The input is read here, on the UI thread, before doInBackground builds the request.
            jobId = jobIdInput.getText().toString();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null) progressDialog.dismiss();

            Logger.log("Exce error", "" + errorMessage);

            // Both a project and success are needed. A project that failed the expiry check is
            // non-null but has success set to false.
            if (null != project && success) {
                infoText.setText(project.toString());
            } else if (!messageShown)
                Toast.makeText(context, "No project found !", Toast.LENGTH_SHORT).show();
        }
    }
}
