/*
 * Serializable value object holding a time, priority, title, message and category, with
 * placeholder text and zeros set by the no-argument constructor. Notifications order by time: the
 * natural order and BY_TIME_ASC sort ascending, and BY_TIME_DESC sorts descending by swapping its
 * arguments.
 */
package bullseye.otpy.model;

import java.io.Serializable;
import java.util.Comparator;

public class Notification implements Serializable, Comparable {

    public static final Comparator<Notification> BY_TIME_ASC = new Comparator<Notification>() {

        @Override
        public int compare(Notification lhs, Notification rhs) {

            return Long.valueOf(lhs.getTime()).compareTo(rhs.getTime());
        }
    };

    public static final Comparator<Notification> BY_TIME_DESC = new Comparator<Notification>() {

        @Override
        public int compare(Notification lhs, Notification rhs) {

            // With times 5 and 9, compare(5, 9) evaluates 9.compareTo(5), which is positive, so 5
            // sorts after 9 and the newest time comes first.
            return Long.valueOf(rhs.getTime()).compareTo(lhs.getTime());
        }
    };


    private long time;
    private int priority;
    private String title;
    private String message;
    private String category;


    public Notification(){


        this.time = 0L;
        this.priority = 0;
        this.title = "no_title";
        this.message = "no_message";
        this.category = "default";
    }

    public int compareByTime(Notification otherNotification){


        Long otherTime = otherNotification.getTime();

        // Boxed Long comparison returns negative, zero or positive, so equal times compare as 0.
        return Long.valueOf(time).compareTo(otherTime);

    }

    public long getTime(){

        return this.time;
    }

    public void setPriority(int priority){

        this.priority = priority;
    }

    public int getPriority(){

        return this.priority;
    }

    public String getTitle(){

        return this.title;
    }

    @Override
    public int compareTo(Object another) {

        // The argument is cast without a check, so passing anything other than a Notification
        // throws ClassCastException.
        Notification anotherNotification = (Notification) another;

        return compareByTime(anotherNotification);
    }

    public String getMessage() {
        return message;
    }
}
