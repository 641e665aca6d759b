package bullseye.otpy.date;

import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device description and the date formats the app shows and the server sends (yyyy-MM-dd).
 */
public class DeviceInfo {

    private static final String DATE = "yyyy-MM-dd";

    public static String getSystemInfo() {
        return "Manufacturer : " + Build.MANUFACTURER
                + "\nModel : " + Build.MODEL
                + "\nAndroid : " + Build.VERSION.RELEASE
                + "\nAPI level : " + Build.VERSION.SDK_INT;
    }

    public static String formatDate(long millis) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps the
        // digits ASCII.
        return new SimpleDateFormat(DATE, Locale.US).format(new Date(millis));
    }

    public static String formatDateTime(long millis) {
        return new SimpleDateFormat(DATE + " HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /**
     * Compares a yyyy-MM-dd date with today: -1 before today, 0 today, 1 after. A date in another
     * form throws IllegalArgumentException.
     */
    public static int compareToToday(String date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.US);
        // Strict parsing: a month 13 or day 32 throws instead of rolling over.
        format.setLenient(false);
        try {
            // Both sides parse to midnight of their day, so the time of day never counts.
            String today = formatDate(System.currentTimeMillis());
            return Integer.signum(format.parse(date).compareTo(format.parse(today)));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a " + DATE + " date: " + date, e);
        }
    }
}
