/*
 * Shows notifications in a RecyclerView with an empty-state view and pull-to-refresh. onCreateView
 * sets up the views and starts LoadNotificationsTask, which creates the adapter once. Each swipe
 * starts RefreshTask, which replaces the notifications field and passes the new list to the
 * existing adapter through setNotifications. Both tasks fill the field with a new empty list in
 * doInBackground, so the empty view ends up visible after each run.
 */
package bullseye.otpy.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bullseye.otpy.R;
import bullseye.otpy.adapters.NotificationAdapter;
import bullseye.otpy.log.Logger;
import bullseye.otpy.model.Notification;

import java.util.ArrayList;

public class NotificationsFragment extends Fragment {
    private View view = null;
    private Context context;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private NotificationAdapter adapter;
    private ArrayList<Notification> notifications;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shown whenever the list has no items and hidden otherwise, after both the first load and
     * each refresh.
     */
    private View emptyView;

    public NotificationsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.frag_notifications, container, false);

        context = getActivity();

        recyclerView = view.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        emptyView = view.findViewById(R.id.empty_view);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // A swipe starts a new RefreshTask, which relies on the adapter that LoadNotificationsTask
        // creates in its onPostExecute.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new RefreshTask().execute();
            }

        });

        // Started from onCreateView, so it runs once per view creation rather than on every resume
        // as in the other fragments.
        new LoadNotificationsTask().execute();


        return view;
    }


    private class LoadNotificationsTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Fetching Data");
            progressDialog.setMessage("fetching ...");
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // The field is replaced with a new list instead of being cleared, so the adapter built
            // afterwards receives this new instance.
            notifications = new ArrayList<>();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // The adapter is created only here; RefreshTask later updates it and does not build a
            // new one.
            adapter = new NotificationAdapter(notifications, context);
            recyclerView.setAdapter(adapter);
            // Zero items makes the empty view visible; three items, for example, hides it.
            emptyView.setVisibility(notifications.size() < 1 ? View.VISIBLE : View.GONE);
        }
    }

    private class RefreshTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Refreshing Data");
            progressDialog.setMessage("loading ...");
            progressDialog.show();


        }

        @Override
        protected Void doInBackground(Void... params) {

            // Loads a new list as LoadNotificationsTask does; the adapter's list is swapped on the UI
            // thread.
            notifications = new ArrayList<>();
            // Logs the size of the list that the adapter will receive.
            Logger.log("list", "" + notifications.size());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The isShowing check avoids dismissing a dialog that is already closed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            emptyView.setVisibility(notifications.size() < 1 ? View.VISIBLE : View.GONE);
            if (notifications != null) {
                // Hands the new list to the existing adapter, so the RecyclerView keeps its
                // adapter across refreshes.
                adapter.setNotifications(notifications);
            }
            // Stops the swipe indicator; without this call it would keep spinning after the
            // refresh ends.
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }
}
