/*
 * Binds a list of notifications to cards in a RecyclerView. Each card shows the title, message and
 * formatted time, plus a green status marker while the notification's priority is not 2. Tapping a
 * card marks it, and the delete icon removes it from the list; both end with a full refresh. The
 * list, context and last-bound item are static, so constructing another adapter replaces them for
 * every instance.
 */
package bullseye.otpy.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bullseye.otpy.R;
import bullseye.otpy.date.DeviceInfo;
import bullseye.otpy.model.Notification;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    /**
     * Shared with the view holders, which read and change it directly in their click handlers.
     */
    private static ArrayList<Notification> notifications;
    private static Context context;
    /**
     * Holds whichever notification was bound last and is overwritten on every bind.
     */
    private static Notification selectedNotification;

    public NotificationAdapter(ArrayList<Notification> notificationList, Context c) {
        notifications = notificationList;
        context = c;
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }


    public NotificationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_notification, parent, false);

        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(NotificationViewHolder holder, int position) {
        selectedNotification = notifications.get(position);
        // Concatenating with an empty string shows "null" for a missing title or message rather
        // than failing.
        holder.titleView.setText("" + selectedNotification.getTitle());
        holder.messageView.setText("" + selectedNotification.getMessage());
        String time = DeviceInfo.formatDateTime(selectedNotification.getTime());
        holder.timeView.setText(time);
        // status 2 is set once the card has been opened
        if (selectedNotification.getPriority() != 2) {
            // Visibility is set in both branches because holders are recycled; otherwise a card
            // reused from an opened notification would keep its hidden marker.
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusIcon.setBackgroundColor(Color.GREEN);
        } else {
            holder.statusIcon.setVisibility(View.GONE);
        }
        // Every card gets the same bundled drawable through Picasso, whatever the notification.
        Picasso.get().load(R.drawable.ic_notifications_active_grey).into(holder.logoView);
    }

    /**
     * Replaces the list by reference and redraws every row, so later changes to the passed list
     * appear after the next refresh.
     */
    public void setNotifications(ArrayList<Notification> notificationList) {
        notifications = notificationList;
        notifyDataSetChanged();
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        ImageView logoView;
        ImageView deleteIcon;
        Button statusIcon;

        TextView titleView;
        TextView messageView;
        TextView timeView;

        LinearLayout cardView;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            messageView = itemView.findViewById(R.id.tv_message);
            timeView = itemView.findViewById(R.id.tv_time);
            logoView = itemView.findViewById(R.id.logo);

            deleteIcon = itemView.findViewById(R.id.delete_icon);
            statusIcon = itemView.findViewById(R.id.status_icon);
            cardView = itemView.findViewById(R.id.noty_card);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a card sets priority 2, which hides its status marker on the next
                    // bind. A row has no position until the list is laid out again.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    Notification notification = notifications.get(getAdapterPosition());
                    notification.setPriority(2);
                    // The same object is written back at the same index, so the list order does
                    // not change.
                    notifications.set(getAdapterPosition(), notification);
                    // Redraws every row, which rebinds this card without its marker.
                    notifyDataSetChanged();
                }
            });
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    Notification notification = notifications.get(getAdapterPosition());
                    // Removes the element by object rather than by index, then redraws all rows so
                    // the later rows shift up.
                    notifications.remove(notification);
                    notifyDataSetChanged();
                }
            });

        }
    }
}
