/*
 * Shows projects as animated cards in a RecyclerView, each with the name, job id, centers and
 * category. Tapping a card opens StatusActivity with the project as a Parcelable extra under
 * "project". The delete icon removes the project from LocalStore on a background thread, then
 * drops the row on the UI thread once the delete reports success. The list, context and selection
 * are static and shared across instances.
 */
package bullseye.otpy.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bullseye.otpy.R;
import bullseye.otpy.acivities.StatusActivity;
import bullseye.otpy.db.LocalStore;
import bullseye.otpy.log.Logger;
import bullseye.otpy.model.Project;

import java.util.ArrayList;

public class SurveyAdapter extends RecyclerView.Adapter<SurveyAdapter.SurveyViewHolder> {

    private static ArrayList<Project> surveys;
    private static Context context;
    private static Project selectedSurvey;
    private SharedPreferences prefs;

    public SurveyAdapter(ArrayList<Project> surveyList, Context c) {
        surveys = surveyList;
        context = c;
        prefs = context.getSharedPreferences("bullseye.verifythis", Context.MODE_PRIVATE);
    }

    /**
     * The database delete runs off the UI thread; if it returns false, the list and the screen
     * stay as they are.
     */
    private void deleteSurveyAsync(final Project survey) {
        new Thread(new Runnable() {
            public void run() {
                // Deletes by job id, passing null as the second argument.
                boolean deleted = new LocalStore(context).deleteProject(survey.getJobId(), null);
                Logger.log("Delete", " " + deleted);
                if (!deleted)
                    return;
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // Looks the row up again, since the list may have changed while the
                        // delete ran.
                        int current = surveys.indexOf(survey);
                        if (current != -1)
                            SurveyAdapter.this.removeItem(current);
                    }
                });
            }
        }).start();
    }

    /**
     * Scales the card from nothing to full size around its centre over 500 ms. It runs on every
     * bind, so recycled cards animate again when they reappear.
     */
    private void animateView(View view) {
        ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);

        view.startAnimation(anim);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, giving zero rows instead of an exception.
        return surveys == null ? 0 : surveys.size();
    }

    public SurveyViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_avail_project, parent, false);

        return new SurveyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SurveyViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(SurveyViewHolder holder, int position) {
        selectedSurvey = surveys.get(position);
        holder.titleView.setText(selectedSurvey.getName());
        // For example, job id 12, centers North and category Phone produce three lines: "project
        // id : 12", "Center : North" and "Type : Phone".
        holder.infoView.setText("project id : " + selectedSurvey.getJobId()
                + "\nCenter : " + selectedSurvey.getCenters()
                + "\nType : " + selectedSurvey.getCategory());
        animateView(holder.container);
    }

    @Override
    public SurveyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void removeItem(int position) {
        surveys.remove(position);
        // Notifies only the removed position, so the other rows keep their views and shift into
        // place.
        notifyItemRemoved(position);
    }

    public class SurveyViewHolder extends RecyclerView.ViewHolder {

        ImageView logoView;
        TextView titleView;
        TextView infoView;
        LinearLayout container;
        ImageView deleteIcon;

        public SurveyViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            titleView = itemView.findViewById(R.id.textview_survey_info);
            infoView = itemView.findViewById(R.id.text_language);
            logoView = itemView.findViewById(R.id.survey_logo);
            deleteIcon = itemView.findViewById(R.id.ic_delete);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    // The tapped project is looked up by adapter position at click time, not taken
                    // from the last bind, which can be another row.
                    selectedSurvey = surveys.get(getAdapterPosition());
                    Intent intent = new Intent(context, StatusActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("project", selectedSurvey);
                    intent.putExtras(bundle);
                    // Starts the screen from the adapter's stored context, with the project in the
                    // "project" extra for StatusActivity to read.
                    context.startActivity(intent);
                }
            });
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row that is being removed has no position.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    selectedSurvey = surveys.get(getAdapterPosition());
                    // Starts the two-step delete; the row stays visible until the database reports
                    // success.
                    deleteSurveyAsync(selectedSurvey);
                }
            });
        }
    }
}
