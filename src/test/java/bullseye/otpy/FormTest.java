/*
 * Tests the respondent form end to end against the BackEnd. A filled form requests a code, which
 * the server texts to the number with 91 in front; resend is unlocked after a countdown; and the
 * texted code registers the respondent in LocalStore. The tests also check the toasts for missing
 * fields, a short phone number, a name with a digit and a wrong code. Other cases: a number
 * already asked for gets no second SMS, GPS turned off brings up a settings dialog, and country
 * codes load from the asset.
 */
package bullseye.otpy;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import bullseye.otpy.acivities.FormActivity;
import bullseye.otpy.country.CountryCodes;
import bullseye.otpy.date.DeviceInfo;
import bullseye.otpy.db.LocalStore;
import bullseye.otpy.model.Respondent;
import bullseye.otpy.model.Venue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FormTest extends AppHost {

    /**
     * The ten-digit number typed on the form, with 91 in front, as the app sends and stores it.
     */
    private static final String PHONE = "919876543210";

    private FormActivity form(boolean gpsOn) throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // gpsOn sets whether the GPS provider is enabled before the activity starts, which decides
        // whether the settings dialog appears.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.07);
        fix.setLongitude(72.87);
        fix.setTime(System.currentTimeMillis());
        // A last-known GPS location at 19.07, 72.87, so with GPS enabled the form's tracker starts
        // with these coordinates; the first test expects latitude 19.07 to be saved with the
        // respondent.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Venue venue = new Venue.VenueBuilder().withId("71").withName("Andheri Hall").withZone("North")
                .withCentreId("7").withAddress("Andheri West").withJobId("105111127").build();
        // The extras "project", "v" and "c" carry project 0 of the data file, the venue above and
        // centre id 7.
        Intent intent = new Intent(app, FormActivity.class)
                .putExtra("project", project(0)).putExtra("v", venue).putExtra("c", "7");
        return open(FormActivity.class, intent);
    }

    /** Name, gender, date of birth, SEC and phone, as the respondent gives them. */
    private static void fill(FormActivity form, String name, String phone) {
        type(form, R.id.edit_respondent_name, name);
        tap(form, R.id.female);
        // Each picker opens a list dialog and item 0 is picked, so every choice is the first
        // option.
        for (int picker : new int[]{R.id.btn_year, R.id.btn_month, R.id.btn_day, R.id.btn_sec}) {
            tap(form, picker);
            pick(0);
        }
        type(form, R.id.edit_phone, phone);
    }

    /** The code in the last SMS the stand-in sent. */
    private String lastCode() {
        // Throws when no SMS has been sent yet.
        String sms = backEnd.sms.get(backEnd.sms.size() - 1);
        // The code is the last six characters of the SMS: the "10" prefix plus four digits.
        return sms.substring(sms.length() - 6);
    }

    @Test
    public void requestResendAndVerifyRegisterTheRespondent() throws Exception {
        FormActivity form = form(true);
        View screen = form.findViewById(android.R.id.content);
        assertEquals("Retail Study", text(screen, R.id.survey_title));
        fill(form, "Asha Rao", "9876543210");
        tap(form, R.id.btn_request);

        assertEquals("OTP sent to " + PHONE, text(screen, R.id.otp_status));
        // After the phone number come OTP and 10, the first two characters of project 0's job id
        // 105111127.
        assertTrue(backEnd.sms.get(0).startsWith(PHONE + ": OTP 10"));
        String reference = text(screen, R.id.tv_ref_number);
        assertEquals(View.VISIBLE, form.findViewById(R.id.verify_container).getVisibility());

        assertFalse(form.findViewById(R.id.btn_resend).isEnabled());
        // Moving the main looper clock on by 61 seconds runs the resend countdown to its end,
        // which relabels the button and enables it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Resend", text(screen, R.id.btn_resend));
        tap(form, R.id.btn_resend);
        assertEquals(2, backEnd.sms.size());

        // The code from the second SMS is typed, and the test expects that code, not the first
        // one, to be saved.
        type(form, R.id.edit_otp, lastCode());
        tap(form, R.id.btn_verify);
        Respondent respondent = new LocalStore(app).getRespondents().get(0);
        assertEquals("Asha Rao", respondent.getRespName());
        assertEquals(PHONE, respondent.getPhone());
        // The reference shown when the code was requested must equal the id the respondent is
        // stored under.
        assertEquals("Reference no. " + respondent.getRespId(), reference);
        assertEquals(lastCode(), respondent.getOtp());
        assertEquals("105111127", respondent.getProjectId());
        assertEquals(19.07, respondent.getLatitude(), 0);
        assertEquals(View.VISIBLE, form.findViewById(R.id.confirm_container).getVisibility());
        tap(form, R.id.btn_done);
        assertTrue(form.isFinishing());
    }

    @Test
    public void fieldsAndCodeAreChecked() throws Exception {
        FormActivity form = form(true);
        tap(form, R.id.btn_request);
        // With nothing filled in, the missing-fields check comes first.
        assertEquals("Please select all fields.", toast());
        fill(form, "Asha Rao", "98765");
        tap(form, R.id.btn_request);
        assertEquals("Please enter a valid phone number.", toast());
        // "Asha 2" contains a digit, and the name check rejects it only after the phone number
        // passes; none of these three requests sends an SMS.
        fill(form, "Asha 2", "9876543210");
        tap(form, R.id.btn_request);
        assertEquals("Please enter a valid respondent Name.", toast());
        assertTrue(backEnd.sms.isEmpty());

        fill(form, "Asha Rao", "9876543210");
        tap(form, R.id.btn_request);
        // A wrong code must leave LocalStore with no respondent at all.
        type(form, R.id.edit_otp, "000000");
        tap(form, R.id.btn_verify);
        assertEquals("OTP is not valid.", toast());
        assertTrue(new LocalStore(app).getRespondents().isEmpty());
    }

    @Test
    public void numberAlreadyAskedForIsNotEligible() throws Exception {
        FormActivity first = form(true);
        fill(first, "Asha Rao", "9876543210");
        tap(first, R.id.btn_request);

        // A second form in the same test uses the same number, which the server has already seen
        // from the first request.
        FormActivity second = form(true);
        fill(second, "Ravi Rao", "9876543210");
        tap(second, R.id.btn_request);
        // The status shows the date the number was first asked for, here today as yyyy-MM-dd.
        assertEquals(PHONE + " not eligible \nregistered on " + DeviceInfo.formatDate(System.currentTimeMillis()),
                text(second.findViewById(android.R.id.content), R.id.otp_status));
        assertEquals(1, backEnd.sms.size());
    }

    @Test
    public void gpsOffOffersTheSettings() throws Exception {
        form(false);
        // Only the dialog's message text is checked; its buttons are never tapped.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("GPS is not enabled. Do you want to go to settings menu?", message.getText().toString());
    }

    @Test
    public void countryCodesComeFromTheAsset() {
        // CountryCodes maps display names such as "India (+91)" to entries that hold the dial
        // code.
        assertEquals("+91", CountryCodes.loadCountryCodes(app).get("India (+91)").getDialCode());
    }
}
