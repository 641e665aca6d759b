/*
 * Shows respondents as animated cards in a RecyclerView, each with the project and respondent
 * name, the respondent id and the formatted start time. The delete icon first removes the
 * respondent from LocalStore on a new background thread. Only when that succeeds is the row
 * removed from the list on the UI thread, which requires the context to be an Activity. Tapping a
 * row records it as selectedRespondent, and the list, context and selection are static and shared
 * across instances.
 */
package bullseye.otpy.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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
import bullseye.otpy.date.DeviceInfo;
import bullseye.otpy.db.LocalStore;
import bullseye.otpy.log.Logger;
import bullseye.otpy.model.Respondent;

import java.util.ArrayList;

public class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.ProjectViewHolder> {

    private static ArrayList<Respondent> respondents;
    private static Context context;
    private static Respondent selectedRespondent;
    private SharedPreferences prefs;

    public ProjectAdapter(ArrayList<Respondent> respondentList, Context c) {
        respondents = respondentList;
        context = c;
        prefs = context.getSharedPreferences("bullseye.verifythis", Context.MODE_PRIVATE);
    }

    /**
     * The database delete runs off the UI thread; if it returns false, the list and the screen are
     * left untouched.
     */
    private void deleteRespondentAsync(final Respondent respondent) {
        new Thread(new Runnable() {
            public void run() {
                // Opens a new LocalStore for each delete, using the stored context.
                boolean deleted = new LocalStore(context).deleteRespondent(respondent.getRespId());
                Logger.log("Delete", " " + deleted);
                if (!deleted)
                    return;
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // Looks the row up again, since the list may have changed while the
                        // delete ran.
                        int current = respondents.indexOf(respondent);
                        if (current != -1)
                            ProjectAdapter.this.removeItem(current);
                    }
                });
            }
        }).start();
    }

    /**
     * Scales the card from nothing to full size around its centre over 500 ms. It is called on
     * every bind, so recycled cards grow in again as they scroll into view.
     */
    private void animateView(View view) {
        ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);

        view.startAnimation(anim);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return respondents == null ? 0 : respondents.size();
    }

    public ProjectViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_avail_project, parent, false);

        return new ProjectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProjectViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(ProjectViewHolder holder, int position) {
        selectedRespondent = respondents.get(position);
        // For example, project "Alpha" and respondent "Ann" give the title "Alpha :: Ann".
        holder.titleView.setText(selectedRespondent.getProjectName() + " :: " + selectedRespondent.getRespName());
        String time = DeviceInfo.formatDateTime(selectedRespondent.getStartTime());
        holder.infoView.setText("resp id : " + selectedRespondent.getRespId() + "\nTime : " + time);
        animateView(holder.container);
    }

    @Override
    public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void removeItem(int position) {
        respondents.remove(position);
        // Notifies only this position, so the remaining rows shift with a removal animation
        // instead of a full redraw. The index must still be valid, which the indexOf check in
        // deleteRespondentAsync ensures.
        notifyItemRemoved(position);
    }

    public class ProjectViewHolder extends RecyclerView.ViewHolder {

        ImageView logoView;
        TextView titleView;
        TextView infoView;
        LinearLayout container;
        ImageView deleteIcon;

        public ProjectViewHolder(View itemView) {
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
                    // A row tap only records the tapped respondent and does nothing else.
                    selectedRespondent = respondents.get(getAdapterPosition());
                }
            });
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row that is being removed has no position.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    selectedRespondent = respondents.get(getAdapterPosition());
                    // Passes the tapped respondent, which the UI removal looks up again.
                    deleteRespondentAsync(selectedRespondent);
                }
            });
        }
    }
}
