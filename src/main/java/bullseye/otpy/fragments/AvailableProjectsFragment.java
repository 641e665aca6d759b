/*
 * Lists locally stored respondents in a vertical RecyclerView. onCreateView sets up the list and
 * its layout manager. Every onResume starts FetchRespondentsTask, which shows a progress dialog,
 * reads the respondents from LocalStore off the UI thread, and then installs a new ProjectAdapter.
 * As a result, returning to the fragment reloads the list each time.
 */
package bullseye.otpy.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bullseye.otpy.R;
import bullseye.otpy.adapters.ProjectAdapter;
import bullseye.otpy.log.Logger;
import bullseye.otpy.model.Respondent;
import bullseye.otpy.db.LocalStore;

import java.util.ArrayList;

public class AvailableProjectsFragment extends Fragment {
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private View rootView;
    private Context context;
    private ArrayList<Respondent> respondents;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_available_projects, container, false);
        context = getActivity();

        recyclerView = rootView.findViewById(R.id.recycler_view_available);
        // Tells the RecyclerView that adapter changes do not alter its own size, which lets it
        // skip re-measuring.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        FloatingActionButton fab = rootView.findViewById(R.id.fab_reload);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so recyclerView and context are already set when the
        // task finishes.
        new FetchRespondentsTask().execute();
    }

    private class FetchRespondentsTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        LocalStore localStore;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Fetching Data");
            progressDialog.setMessage("fetching ...");
            progressDialog.show();

            // Created on the UI thread before the background step, which is the only place it is
            // used.
            localStore = new LocalStore(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set to an empty list first: if getRespondents throws, the adapter is built over this
            // empty list.
            respondents = new ArrayList<>();
            try {
                respondents = localStore.getRespondents();
            } catch (Exception e) {
                Logger.log("Exce Refresh_data", " " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The null check guards the dismiss even though onPreExecute always creates the
            // dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A new adapter replaces the previous one on each resume instead of updating it.
            adapter = new ProjectAdapter(respondents, context);
            recyclerView.setAdapter(adapter);
        }
    }


}
