/*
 * Shows the locally saved projects and lets the user look up a job by ID on the server. onResume
 * runs FetchJobsTask to fill the list from LocalStore. The search button or the keyboard Done
 * action checks the ID and starts SearchJobTask. That task posts the ID with the stored user ID,
 * parses the returned project and its venues, saves both locally, and opens StatusActivity with
 * the project. The tasks write the fields jobId and projects, which are read later on the UI
 * thread, and prefs must be loaded in onCreateView before any search.
 */
package bullseye.otpy.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bullseye.otpy.R;
import bullseye.otpy.acivities.StatusActivity;
import bullseye.otpy.adapters.SurveyAdapter;
import bullseye.otpy.date.DeviceInfo;
import bullseye.otpy.log.Logger;
import bullseye.otpy.model.Project;
import bullseye.otpy.model.Venue;
import bullseye.otpy.net.HttpRequest;
import bullseye.otpy.net.NetworkStatus;
import bullseye.otpy.db.LocalStore;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobsFragment extends Fragment {
    private View rootView;
    private Context context;
    private EditText jobIdInput;
    private RecyclerView recyclerView;
    private ArrayList<Project> projects;
    private String jobId;
    private SharedPreferences prefs;

    /**
     * Handles only the Done action and returns true to consume it, so the keyboard's default
     * handling does not also run. Other actions return false and keep their default behaviour.
     */
    private boolean handleEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // The input is toggled before validation, so this also happens when the ID is
            // rejected.
            refreshJobIdInput();
            // An ID made only of spaces, such as "  ", trims to "" and is rejected the same way as
            // an empty one.
            if (jobIdInput.getText().length() < 1 || jobIdInput.getText().toString().trim().equals("")) {
                Toast.makeText(context, "Invalid JOB ID", Toast.LENGTH_SHORT).show();
                return true;
            }
            new SearchJobTask().execute();
            return true;
        }
        return false;
    }

    /**
     * Disables and at once re-enables the input; this runs after a Done action and after each list
     * load.
     */
    private void refreshJobIdInput() {
        jobIdInput.setEnabled(false);
        jobIdInput.setEnabled(true);
    }

    /**
     * Applies the same check as the Done action, but without toggling the input.
     */
    private void onSearchClicked(View view) {
        if (jobIdInput.getText().length() < 1 || jobIdInput.getText().toString().trim().equals("")) {
            Toast.makeText(context, "Invalid JOB ID", Toast.LENGTH_SHORT).show();
            return;
        }
        new SearchJobTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_jobs, container, false);
        context = getActivity();
        prefs = context.getSharedPreferences("bullseye.verifythis", Context.MODE_PRIVATE);

        jobIdInput = rootView.findViewById(R.id.edit_job_id);
        jobIdInput.setOnEditorActionListener(this::handleEditorAction);
        AppCompatImageView searchButton = rootView.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this::onSearchClicked);
        recyclerView = rootView.findViewById(R.id.recycler_view_available);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // When the stored IS_ADMIN flag is true, the input starts filled with a fixed job ID.
        if (prefs.getBoolean("IS_ADMIN", false)) {
            jobIdInput.setText("105111127");
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the saved projects each time the fragment resumes, so a project saved by a
        // search shows up on return.
        new FetchJobsTask().execute();
    }

    private class FetchJobsTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        LocalStore localStore;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Fetching Data");
            progressDialog.setMessage("fetching ...");
            progressDialog.show();

            localStore = new LocalStore(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If getProjects throws, projects stays this empty list and the adapter shows nothing.
            projects = new ArrayList<>();
            try {
                projects = localStore.getProjects();
            } catch (Exception e) {
                Logger.log("Exce Refresh_data", " " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            SurveyAdapter adapter = new SurveyAdapter(projects, context);
            recyclerView.setAdapter(adapter);
            // Runs after each load, once the new adapter is in place.
            refreshJobIdInput();
        }
    }

    private class SearchJobTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        Project project;
        LocalStore localStore;
        boolean success;
        /**
         * Set when the offline or expired message was already posted, so onPostExecute does not
         * add the generic "No project found" toast on top of it.
         */
        boolean messageShown;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Searching job");
            progressDialog.setMessage("wait ...");
            progressDialog.show();


            localStore = new LocalStore(context);
            // The ID is read from the view on the UI thread; doInBackground uses only the jobId
            // field.
            jobId = jobIdInput.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            NetworkStatus connection = new NetworkStatus(context);
            // doInBackground runs off the UI thread, so the toast is posted through runOnUiThread.
            // The result flags record why the search stopped.
            if (!connection.isOnline()) {
                ((Activity) context).runOnUiThread(this::showNoInternetMessage);
                messageShown = true;
                success = false;
                return null;
            }
            try {
                // Builds a form-encoded body. The job ID is URL-encoded, so "a b" becomes "a+b",
                // while the user ID is sent as stored and is empty if missing.
                String request = "job_id=" + URLEncoder.encode(jobId, "UTF-8") + "&u_id=" + prefs.getString("USER_ID", "");
                Logger.log("request", "" + request);
                String result = HttpRequest.create("https://survey-api.example/mbotp/public/index.php/project/api").postParams(request);
                Logger.log("response", " res " + result);
                // A null or blank response counts as a failure without its own message, so the
                // generic toast appears.
                if (result == null || result.trim().equals("")) {
                    success = false;
                    return null;
                }
                JSONObject object = new JSONObject(result);
                project = Project.fromJson(object);

                // Only a return value of -1 from compareToToday stops the search; any other value
                // continues to venue parsing.
                if (project == null) {
                    success = false;
                } else if (DeviceInfo.compareToToday(project.getEndDate()) == -1) {
                    //current date is greater than end date so project has expired
                    ((Activity) context).runOnUiThread(this::showExpiredMessage);
                    messageShown = true;

                    success = false;
                    return null;
                } else {
                    //on request success
                    ArrayList<Venue> venues = new ArrayList<>();
                    // Every venue in every centre's "venues" array is flattened into one list, and
                    // each venue is stamped with the project's job ID. A missing key throws
                    // JSONException before anything is saved.
                    JSONArray centers = object.getJSONArray("centers");
                    int length = centers.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject center = centers.getJSONObject(i);
                        JSONArray venuesArray = center.getJSONArray("venues");
                        int venueCount = venuesArray.length();
                        for (int j = 0; j < venueCount; j++) {
                            JSONObject venue = venuesArray.getJSONObject(j);
                            venues.add(new Venue.VenueBuilder().withId(venue.getString("id"))
                                    .withName(venue.getString("name"))
                                    .withZone(venue.getString("zone"))
                                    .withCentreId(venue.getString("centre_id"))
                                    .withAddress(venue.getString("address"))
                                    .withJobId(project.getJobId())
                                    .build());
                        }
                    }

                    // The project is saved before its venues, and both saves run only after every
                    // venue has parsed.
                    localStore.saveProject(project);
                    localStore.saveVenues(venues);

                    success = true;
                }
            } catch (Exception e) {
                // Any exception, whether from parsing or saving, ends in failure with no message
                // of its own, so the generic toast appears.
                Logger.log("Exce Refresh_data", " " + e.getMessage());
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // success false covers offline, expired and parse-failure cases; the first two have
            // shown their own message already.
            if (project == null || !success) {
                if (!messageShown)
                    Toast.makeText(context, "No project found !", Toast.LENGTH_SHORT).show();
            } else {
                // The project travels as a Parcelable under the key "project", which
                // StatusActivity must read back under that same key.
                Intent intent = new Intent(context, StatusActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("project", project);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        }

        /**
         * Called only through runOnUiThread from doInBackground.
         */
        private void showExpiredMessage() {
            Toast.makeText(context, "This project has been expired !", Toast.LENGTH_SHORT).show();
        }

        private void showNoInternetMessage() {
            Toast.makeText(context, "No internet connection !", Toast.LENGTH_SHORT).show();
        }
    }

}
