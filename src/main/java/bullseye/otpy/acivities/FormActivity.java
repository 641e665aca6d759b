/*
 * Collects a survey respondent's details, requests an OTP for their phone, checks the code read
 * back and saves a local record. onCreate reads the project, venue and channel extras and wires
 * the views; onResume starts LocationTask, which waits for a GPS fix and loads the country list.
 * The request button runs requestOtp, whose checks lead to RequestOtpTask; it makes the OTP on the
 * device, posts the details and hands the reply to handleOtpResponse. Verify compares the typed
 * code with serverOtp, then UploadTask saves. phone, requestId, serverOtp and the coordinates are
 * shared fields, so a request must precede resend or verify.
 */
package bullseye.otpy.acivities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import bullseye.otpy.R;
import bullseye.otpy._application.APP;
import bullseye.otpy.model.Project;
import bullseye.otpy.model.Respondent;
import bullseye.otpy.model.Venue;
import bullseye.otpy.country.CountryCode;
import bullseye.otpy.country.CountryCodes;
import bullseye.otpy.location.GpsTracker;
import bullseye.otpy.log.Logger;
import bullseye.otpy.net.HttpRequest;
import bullseye.otpy.net.NetworkStatus;
import bullseye.otpy.date.DeviceInfo;
import bullseye.otpy.otp.OtpGenerator;
import bullseye.otpy.db.LocalStore;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives a three-step screen: the request container stays visible, while the verify and confirm
 * containers are revealed in turn as each step succeeds. The activity itself is the click listener
 * for every button, and all clicks go through onClick.
 */
public class FormActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Private preferences that hold USER_ID and LAST_SMS, which are read, and LAST_NUMBER, which
     * is written.
     */
    private SharedPreferences prefs;
    private Context context;
    /**
     * Text built by handleOtpResponse on a background thread and shown later by the UI runnable it
     * posts.
     */
    String statusMessage;
    private TextView otpStatusText;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText phoneCodeEdit;
    private EditText otpEdit;
    private EditText idNoEdit;
    private Button idsButton;
    private Button requestButton;
    private Button resendButton;
    private TextView refNumberText;
    /**
     * Sixty-second countdown started after a successful request or resend, and cancelled in
     * onDestroy.
     */
    CountDownTimer resendTimer;
    private String respondentName;
    /**
     * JSON sent with the request and saved as the record's other data by UploadTask; stays null
     * when the request ran offline.
     */
    private String requestJson;
    /**
     * Request time in milliseconds, as text; also used as the reference number, the respondent id
     * and, parsed back to a long, the start time.
     */
    private String requestId;
    private String smsMessage;
    private String refNo;
    /**
     * OTP generated on the device from the job id and the full phone number. verifyOtp compares
     * the typed code with it, so a resend that regenerates it replaces the code that will pass.
     */
    private String serverOtp;
    private String enteredOtp;
    /**
     * Zero until LocationTask stores a fix; RequestOtpTask refuses to run while it is zero or
     * less.
     */
    private double latitude;
    private double longitude;
    private GpsTracker gps;
    private String channel;
    private String dob;
    private String gender;
    private View requestContainer;
    private View verifyContainer;
    private View confirmContainer;
    private Project project;
    private Venue venue;
    /**
     * Set by RequestOtpTask from its network check; UploadTask marks the record UPLOADED only when
     * it is true.
     */
    private boolean online;
    /**
     * Full width and a fixed height of 150 dp in pixels, applied to a finished step's container.
     */
    private LinearLayout.LayoutParams fullWidthParams;
    private View doneRequest;
    private View doneVerify;
    /**
     * Reset to false in onResume and set after each back press.
     */
    private boolean backPressed;
    /**
     * Date-of-birth parts as two-digit text, with the year as four digits, plus the SEC/LSM
     * choice; requestOtp needs all four before it builds dob.
     */
    private String sec;
    private String day;
    private String month;
    private String year;
    private Button dayButton;
    private Button monthButton;
    private Button yearButton;
    private Button secButton;
    private String idProofType;
    private String idProofNo;
    /**
     * Holds the raw ten-digit number when it is entered; RequestOtpTask then prefixes the dial
     * code, so later steps and onResume match against the full number.
     */
    private String phone;
    private ArrayList<String> countryList = new ArrayList<>();
    /**
     * Filled by LocationTask from CountryCodes. Its keys are the display names, which are also
     * listed, sorted, in countryNames.
     */
    private HashMap<String, CountryCode> countryMap = new HashMap<>();
    private String[] countryNames;
    private CountryCode selectedCountry;


    /**
     * Looks up the views and registers this activity as the click listener for the buttons and the
     * two done markers. It also adds length watchers to the name, OTP and phone fields and sets
     * the default dial code.
     */
    private void bindViews() {
        ((RadioGroup) findViewById(R.id.gender)).setOnCheckedChangeListener((radioGroup, i) -> onGenderChanged(radioGroup, i));
        refNumberText = findViewById(R.id.tv_ref_number);
        TextView aboutText = findViewById(R.id.about_respondent);
        otpStatusText = findViewById(R.id.otp_status);
        requestContainer = findViewById(R.id.request_container);
        verifyContainer = findViewById(R.id.verify_container);
        confirmContainer = findViewById(R.id.confirm_container);
        doneRequest = findViewById(R.id.done_request);
        doneVerify = findViewById(R.id.done_verify);

        requestButton = findViewById(R.id.btn_request);
        resendButton = findViewById(R.id.btn_resend);
        Button verifyButton = findViewById(R.id.btn_verify);
         Button doneButton = findViewById(R.id.btn_done);
        dayButton = findViewById(R.id.btn_day);
        monthButton = findViewById(R.id.btn_month);
        yearButton = findViewById(R.id.btn_year);
        secButton = findViewById(R.id.btn_sec);
        idsButton = findViewById(R.id.btn_IDS);
        requestButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        dayButton.setOnClickListener(this);
        monthButton.setOnClickListener(this);
        yearButton.setOnClickListener(this);
        secButton.setOnClickListener(this);
        idsButton.setOnClickListener(this);
        doneRequest.setOnClickListener(this);
        doneVerify.setOnClickListener(this);

        nameEdit = findViewById(R.id.edit_respondent_name);
        nameEdit.addTextChangedListener(new TextWatcher() {
            // Limit that this watcher enforces after each edit.
            int maxLength = 20;


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // At exactly 20 characters the field is disabled and re-enabled; it ends editable
                // either way.
                if (s.length() == maxLength) {
                    nameEdit.setEnabled(false);
                    nameEdit.setEnabled(true);
                }

                // cut the name back to the maximum length
                if (s.length() > maxLength) {
                    // A paste of 25 characters is cut to its first 20, and the cursor is moved to
                    // the end. The setText call fires this watcher again with length 20, which
                    // takes the branch above.
                    Toast.makeText(context, "Can not be more than 20 characters.", Toast.LENGTH_SHORT).show();
                    nameEdit.setText(s.toString().substring(0, maxLength));
                    nameEdit.setSelection(maxLength);
                    nameEdit.setEnabled(false);
                    nameEdit.setEnabled(true);
                }
            }
        });
        phoneCodeEdit = findViewById(R.id.edit_phone_code);
        phoneEdit = findViewById(R.id.edit_phone);
        otpEdit = findViewById(R.id.edit_otp);
        idNoEdit = findViewById(R.id.edit_id_no);
        otpEdit.addTextChangedListener(new TextWatcher() {
            // Six matches the length verifyOtp demands; this watcher toggles the field at that
            // length but does not trim longer input.
            int maxLength = 6;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == maxLength){
                    otpEdit.setEnabled(false);
                    otpEdit.setEnabled(true);
                }
            }


        });
        phoneEdit.addTextChangedListener(new TextWatcher() {
            // Ten matches the length isValidPhone accepts.
            int maxLength = 10;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == maxLength){
                    phoneEdit.setEnabled(false);
                    phoneEdit.setEnabled(true);
                }

                // Longer input, such as a pasted twelve-digit number, is cut to its first ten
                // digits with the cursor placed at the end.
                if (s.length() > maxLength) {
                    Toast.makeText(context, "Can not be more than " + maxLength + " digits.", Toast.LENGTH_SHORT).show();
                    phoneEdit.setText(s.toString().substring(0, maxLength));
                    phoneEdit.setSelection(maxLength);
                    phoneEdit.setEnabled(false);
                    phoneEdit.setEnabled(true);
                }
            }
        });


        // The dial code field cannot take focus or typing. It starts as +91 with the digits 91 in
        // its tag, and the tag, not the shown text, is what RequestOtpTask puts in front of the
        // phone number.
        phoneCodeEdit.setOnClickListener(null);
        phoneCodeEdit.setFocusable(false);
        phoneCodeEdit.setText("+91");
        phoneCodeEdit.setTag("91");
    }

    /**
     * Positive button of the GPS dialog: opens the system location settings and leaves this screen
     * open underneath.
     */
    private void openLocationSettings(DialogInterface dialog, int which) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void onLocationClick(View view) {
        checkLocation();
    }

    /**
     * Returns early if the layout has no toolbar. Otherwise it shows the project name as the
     * title, gives the back arrow a handler that finishes the activity and lets the location icon
     * rerun checkLocation. It reads project, so onCreate calls it after reading the extras.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        toolbar.setNavigationIcon(R.drawable.ic_back_white);
        toolbar.setNavigationOnClickListener(v -> onNavBack(v));

        TextView surveyTitle = toolbar.findViewById(R.id.survey_title);
        surveyTitle.setText(project.getName());
        ImageView locationIcon = toolbar.findViewById(R.id.ic_location);
        locationIcon.setOnClickListener(v -> onLocationClick(v));
    }

    private void onNavBack(View view) {
        finish();
    }

    /**
     * Looks up the tapped name in countryMap, shows the country with its dial code and stores the
     * dial code in the tag that RequestOtpTask reads. Any exception, such as one from a name
     * missing from the map, is logged, and the dialog is cancelled in every case.
     */
    private void onCountrySelected(ListView listView, String title, Dialog dialog, AdapterView<?> parent, View view, int position, long id) {
        try {
            String selected = "" + listView.getItemAtPosition(position);
            selectedCountry = countryMap.get(selected);
            phoneCodeEdit.setText(selectedCountry.getName() + " (" + selectedCountry.getDialCode() + ")");
            phoneCodeEdit.setTag(selectedCountry.getDialCode());
            Logger.log("Selected country : ", "" + selectedCountry);

        } catch (Exception e) {
            Logger.log("Excptn", title + " : " + e.getMessage());
        }
        dialog.cancel();
    }

    private void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Passes only when the name field is also filled, the number has exactly ten characters and it
     * matches the platform's phone pattern. An empty phone or name returns false before the length
     * is checked.
     */
    private boolean isValidPhone(CharSequence phone) {
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(nameEdit.getText())) {
            return false;
        } else {
            if (phone.length() != 10) {
                return false;
            } else {
                return Patterns.PHONE.matcher(phone).matches();
            }
        }
    }

    /**
     * Pads single-digit picks with a zero, so 5 becomes 05. It stores the value in day, month or
     * year according to the tapped button's id and shows it on that button. Items must be numeric
     * text, because parseInt throws otherwise.
     */
    private void onDateSelected(String[] items, Button button, DialogInterface dInterface, int which) {
        int number = Integer.parseInt(items[which]);
        String value = (number < 10 ? "0" : "") + number;
        Logger.log("selected", " " + value);
        switch (button.getId()) {
            case R.id.btn_day:
                day = value;
                break;
            case R.id.btn_month:
                month = value;
                break;
            case R.id.btn_year:
                year = value;
                break;
        }
        button.setText(value);
    }

    private void onGenderChanged(RadioGroup group, int checkedId) {
        // Any checked id other than the male button counts as female.
        gender = checkedId == R.id.male ? "male" : "female";
    }

    private void hide(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Leaves only the request container showing; called once, from onCreate.
     */
    private void hideAllContainers() {
        hide(doneRequest);
        hide(doneVerify);
        hide(verifyContainer);
        hide(confirmContainer);
    }

    /**
     * Marks the request step done, resizes its container to fullWidthParams and reveals the verify
     * step.
     */
    private void showRequestDone() {
        show(doneRequest);
        requestContainer.setLayoutParams(fullWidthParams);
        show(verifyContainer);
    }

    /**
     * Marks both steps done, resizes the verify container, hides the resend button and reveals the
     * confirm step.
     */
    private void showVerifyDone() {
        show(doneRequest);
        show(doneVerify);
        verifyContainer.setLayoutParams(fullWidthParams);
        hide(resendButton);
        show(confirmContainer);
    }

    /**
     * Runs its checks in order: network, then all fields, then the phone, then the name, and
     * starts RequestOtpTask only when all of them pass. For example, year 1990, month 05 and day
     * 07 give dob 1990/05/07, but if sec is unset, dob stays null and the all-fields message is
     * shown.
     */
    private void requestOtp() {
        boolean hasNetwork = new NetworkStatus(context).isOnline();
        if (!hasNetwork) {
            APP.showToastOnMainThread("You are not connected tp internet !");
            return;
        }
        if (year != null && month != null && day != null && sec != null) {
            dob = year + "/" + month + "/" + day;
        } else {
            dob = null;
        }

        if (dob == null || gender == null || nameEdit.length() <= 0 || phoneEdit.length() <= 0) {
            Toast.makeText(context, "Please select all fields." , Toast.LENGTH_SHORT).show();
        }
        else{
        // isValidPhone also rejects an empty name, but that case has already been reported by the
        // all-fields check.
        if (!isValidPhone(phoneEdit.getText())) {
            showMessage("Please enter a valid phone number.", Toast.LENGTH_SHORT);
        } else {
            phone = phoneEdit.getText().toString();
            respondentName = nameEdit.getText().toString();
            // Only letters and whitespace pass, so a name holding a digit or a hyphen is rejected
            // here.
            if (isAlphaName(respondentName)) {
                new RequestOtpTask().execute();
            } else {
                showMessage("Please enter a valid respondent Name.", Toast.LENGTH_SHORT);
            }
        }
        }
    }

    /**
     * Checks the typed code against serverOtp on the device, with no network call. The typed code
     * is copied to enteredOtp only after it matches, and UploadTask then saves it.
     */
    private void verifyOtp() {
        if ((otpEdit.length() != 6) || !otpEdit.getText().toString().equals(serverOtp)) {
            showMessage("OTP is not valid.", Toast.LENGTH_SHORT);
            return;
        }
        enteredOtp = otpEdit.getText().toString();
        new UploadTask().execute();
    }

    /**
     * Used when the server reports the number as already registered. The status is shown and
     * UploadTask saves the record at once, without any OTP being entered, so enteredOtp may still
     * be null.
     */
    private void showRegisteredStatus() {
        otpStatusText.setText(statusMessage);
        new UploadTask().execute();
    }

    /**
     * The reference number is the requestId that handleOtpResponse copied into refNo.
     */
    private void showOtpSentStatus() {
        otpStatusText.setText(statusMessage);
        refNumberText.setText("Reference no. " + refNo);
    }

    /**
     * Returns null when the prefix has fewer than two characters. A null serverOtp never equals
     * the typed text, so verification then fails every time.
     */
    public String generateOtp(String prefix, String dial) {
        if (prefix.length() < 2) {
            return null;
        }
        return new OtpGenerator().generate(prefix, dial);
    }

    @Override
    public void onClick(View view) {
        // The name field is disabled and then re-enabled before each click is handled, and it ends
        // enabled.
        nameEdit.setEnabled(false);
        nameEdit.setEnabled(true);
        int id = view.getId();
        switch (id) {
            case R.id.btn_request:
                requestOtp();
                break;
            case R.id.btn_resend:
                new ResendOtpTask().execute();
                break;
            case R.id.btn_verify:
                verifyOtp();
                break;
            case R.id.btn_done:
                finish();
                break;
            // The day list needs year and month first; without both, the click does nothing. Its
            // length comes from the calendar: year 2000 and month 02 build GregorianCalendar(2000,
            // 1, 1), because its months count from zero, and offer 29 days.
            case R.id.btn_day:
                if (year != null) {
                if (month != null) {
                    int yearNumber = Integer.parseInt(year);
                    int monthNumber = Integer.parseInt(month);
                    GregorianCalendar calendar = new GregorianCalendar(yearNumber, monthNumber - 1, 1);
                    int totalDaysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

                     String[] days = new String[totalDaysInMonth];
                  for(int k=1;k<=totalDaysInMonth;k++){
                      days[k-1] = ""+k;
                  }

                    showDatePicker("Select Day", (Button) view, days);
                    break;
                }
                }
                break;

            case R.id.btn_month:

                // Offers 1 to 12, which onDateSelected stores as 01 to 12.
                String[] months = new String[12];
                for(int k=1;k<=12;k++){
                    months[k-1] = ""+k;
                }

                showDatePicker("Select month", (Button) view, months);
                break;
            case R.id.btn_year:

                // Ninety years counting down from 2007: k = 0 gives 2007, and k = 89 gives 1918.
                String[] years = new String[90];
                for (int k = 0; k < 90; k++) {
                    years[k] = "" + (2007 - k);

                }
                showDatePicker("Select year", (Button) view, years);
                break;
            case R.id.btn_sec:
                // The choices are shown as they stand, and the tapped one is stored in sec by
                // onSecSelected.
                String[] secList =new String[] {"a", "a1", "a2", "a3", "b", "b1", "b2", "c", "c1", "c2", "d","d1",
                        "LSM 1", "LSM 2","LSM 3","LSM 4","LSM 5","LSM 6","LSM 7","LSM 8","LSM 9","LSM 10",
                        "LSM 11","LSM 12","LSM 13","LSM 14","LSM 15","LSM 16+" };

                showSecDialog(secList);
                break;

            case R.id.btn_IDS:
                // The chosen type is stored in idProofType, and choosing one also enables the ID
                // number field.
                String[] idsList =new String[] {"Aadhaar Card","Driving Licence","PAN Card","Passport","Voter ID Card" };

                showIdTypeDialog("Choose your ID proof.", idsList);
                break;
            case R.id.edit_phone_code:
                showCountryDialog("Choose your country", countryNames);
                break;
        }
    }

    /**
     * Creates a new tracker on each call, that is, on every onResume and every tap on the
     * toolbar's location icon. If GPS is off or no provider is available, it offers the settings
     * dialog; otherwise LocationTask waits for a fix. Exceptions from the tracker are only logged.
     */
    private void checkLocation() {
        gps = new GpsTracker(context);

        try {
            if (!gps.isGpsEnabled() || !gps.isProviderAvailable()) {
                showGpsDialog();
            } else {

                new LocationTask().execute();
            }
        } catch (Exception e) {
            Logger.log(">>GPS>> ", e.toString());
        }
    }

    /**
     * Builds the fixed-height params first, reads the project, venue and channel extras under the
     * keys project, v and c, then sets up the toolbar and the views. Removing LAST_SMS here stops
     * onResume from replaying a reply stored before this screen opened.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        context = this;
        float density = getResources().getDisplayMetrics().density;
        // Converts 150 dp to pixels with rounding: a density of 2.0 gives 300.5, which is cut to
        // 300.
        int height = (int) (150 * density + 0.5f);
        fullWidthParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        prefs = getSharedPreferences("bullseye.verifythis", Context.MODE_PRIVATE);


        Bundle b = getIntent().getExtras();
        if (b == null) {
            Logger.log("Exiting", "Bundle null hai ");
            finish();
        } else {
            project = b.getParcelable("project");
            venue = b.getParcelable("v");
            channel = b.getString("c");
        }

        prefs.edit().remove("LAST_SMS").apply();
        setupToolbar();
        bindViews();
        hideAllContainers();
    }

    @Override
    public void onBackPressed() {
        // The platform's back handling runs first; backPressed is cleared again in onResume.
        super.onBackPressed();
        if (backPressed) {
            finish();
        }
        backPressed = true;
    }

    /**
     * Clears the back flag, then looks for a saved reply under LAST_SMS that contains the current
     * phone and feeds it to handleOtpResponse, logging any parse failure. phone is null until a
     * request has been made, so nothing is replayed before that. It ends by running checkLocation
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        backPressed = false;
        verifyContainer.requestFocus();
        String lastSms = prefs.getString("LAST_SMS", null);
        Logger.log("onResume lst sms", "" + lastSms);
        if (phone != null && lastSms != null && lastSms.contains(phone)) {
            try {
                handleOtpResponse(new JSONObject(lastSms));
            } catch (Exception e) {
                Logger.log("onResume lst sms", "" + e.getMessage());
            }
        }
        checkLocation();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Cancels the countdown so its ticks stop touching the resend button once the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }

    /**
     * Runs on RequestOtpTask's background thread, so it only sets fields and posts the view change
     * with runOnUiThread. The last field picks the branch. Any value other than null, the text
     * null or 0 is shown as the date of an earlier registration and is followed by an immediate
     * save; otherwise an OTP-sent message is shown. getString throws JSONException when last or
     * iFlag is missing, and the caller catches that as a failed request.
     */
    private void handleOtpResponse(JSONObject jsonResult) throws JSONException {

        refNo = requestId;
        statusMessage = jsonResult.getString("last");
        // fails when the response has no flag
        jsonResult.getString("iFlag");
        Runnable runnable;
        if (statusMessage != null && !statusMessage.equals("null") && !statusMessage.equals("0")) {
            statusMessage = phone + " not eligible \nregistered on " + statusMessage;
            runnable = () -> showRegisteredStatus();
        } else {
            statusMessage = "OTP sent to " + phone;
            runnable = () -> showOtpSentStatus();
        }
        runOnUiThread(runnable);
    }

    /**
     * Shows the given names in a plain list dialog; a tap goes to onCountrySelected, which closes
     * it.
     */
    public void showCountryDialog(String title, String[] items) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.popup_list_dialog);
        dialog.setTitle(title);
        ListView listView = dialog.findViewById(R.id.input_list);
        dialog.show();
        ArrayAdapter<?> adapter = new ArrayAdapter<Object>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1, items);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onCountrySelected(listView, title, dialog, parent, view, position, id));
    }

    /**
     * Matches only the letters A to Z, in either case, and whitespace: "ab cd" passes, but "ab1"
     * fails. The star also lets an empty string pass, but requestOtp has already rejected an empty
     * name.
     */
    public boolean isAlphaName(String s) {
        String pattern = "^[A-Za-z\\s]*$";

        return Pattern.compile(pattern).matcher(s).matches();
    }

    /**
     * Same list dialog as the country picker, with taps going to onIdTypeSelected.
     */
    public void showIdTypeDialog(String title, String[] items) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.popup_list_dialog);
        dialog.setTitle(title);
        ListView listView = dialog.findViewById(R.id.input_list);
        dialog.show();
        ArrayAdapter<?> adapter = new ArrayAdapter<Object>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> onIdTypeSelected(listView, title, dialog, parent, view, position, id));
    }

    /**
     * Stores the chosen type, shows it on the button and enables the ID number field. Errors are
     * logged, and the dialog is cancelled in every case.
     */
    private void onIdTypeSelected(ListView listView, String title, Dialog dialog, AdapterView<?> parent, View view, int position, long id) {
        try {
            idProofType = (String) listView.getItemAtPosition(position);
            idsButton.setText(idProofType);
            idNoEdit.setEnabled(true);
            Logger.log("Selected id type : ", "" + idProofType);

        } catch (Exception e) {
            Logger.log("Excptn", title + " : " + e.getMessage());
        }
        dialog.cancel();
    }

    /**
     * Stores the tapped choice in sec, which requestOtp needs before it builds dob, and which
     * RequestOtpTask sends.
     */
    private void onSecSelected(String[] secList, DialogInterface dInterface, int which) {

            sec = secList[which];
            Logger.log("selected sec_lsm", " " + sec);

            secButton.setText(sec);
        }


    public void showSecDialog(String[] secList) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Select SEC/LSM");

        alertDialog.setItems(secList, (dInterface, which) -> onSecSelected(secList, dInterface, which));
        alertDialog.create().show();
    }

    /**
     * The button is passed on to onDateSelected, which uses its id to decide which date part the
     * choice fills.
     */
    private void showDatePicker(String title, Button button, String[] items) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("" + title);

        alertDialog.setItems(items, (dInterface, which) -> onDateSelected(items, button, dInterface, which));
        alertDialog.create().show();
    }


    private void showMessage(String message, int duration) {
        APP.showToastOnMainThread(message);
    }

    /**
     * Settings opens the location settings through openLocationSettings; Cancel closes the dialog
     * and finishes the activity.
     */
    public void showGpsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("GPS settings");
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        alertDialog.setPositiveButton("Settings", (dInterface, which) -> openLocationSettings(dInterface, which));
        alertDialog.setNegativeButton("Cancel", (dInterface, which) -> cancelAndFinish(dInterface, which));
        alertDialog.show();
    }

    private void cancelAndFinish(DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }

    /**
     * Sends the OTP request. onPreExecute fixes the full phone number and the request id on the UI
     * thread, doInBackground makes the code and posts the details, and onPostExecute moves the
     * form to the verify step when success is set.
     */
    private class RequestOtpTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private boolean success;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Request OTP");
            progressDialog.setMessage("wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Prefixes the dial code from the tag and strips separators: tag 91 with 9876543210
            // gives 919876543210. From here on, phone holds the full number.
            phone = PhoneNumberUtils.stripSeparators(phoneCodeEdit.getTag().toString() + phone);
            idProofNo = idNoEdit.getText() == null ? "" : idNoEdit.getText().toString();
            smsMessage = "";
            prefs.edit().putString("LAST_NUMBER", phone).apply();
            requestId = "" + System.currentTimeMillis();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Latitude stays zero until LocationTask has stored a fix. Any value of zero or less
            // stops the request here, and a toast is posted to the UI thread.
            if (latitude <= 0) {
                success = false;
                runOnUiThread(() -> showGpsNotCaptured());
                return null;
            }
            // The code is generated before the network check, so serverOtp is set even when the
            // device is offline and nothing is sent.
            serverOtp = generateOtp(project.getJobId(), phone);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("p", project.getJobId());
                jsonObject.put("n", respondentName);
                jsonObject.put("ph", phone);
                jsonObject.put("o", serverOtp);
                jsonObject.put("rid", requestId);

                // Only an online device sends anything. Offline, success stays false and the form
                // stays on the request step.
                boolean hasNetwork = new NetworkStatus(context).isOnline();
                if (hasNetwork) {
                    online = true;
                    // USER_ID falls back to 1 when unset. An ID proof type that was never chosen
                    // is sent as the text null, because concatenating a null reference with a
                    // string gives that text.
                    jsonObject.put("u", prefs.getString("USER_ID", "1"));
                    jsonObject.put("age", dob);
                    jsonObject.put("c", channel);
                    jsonObject.put("gender", gender);
                    jsonObject.put("receivedon", DeviceInfo.formatDateTime(System.currentTimeMillis()));
                    jsonObject.put("online", online);
                    jsonObject.put("latitude", latitude);
                    jsonObject.put("longitude", longitude);
                    jsonObject.put("v", venue.getId());
                    jsonObject.put("id_proof_type", "" + idProofType);
                    jsonObject.put("id_proof_no", "" + idProofNo);
                    jsonObject.put("sec", sec);
                    requestJson = jsonObject.toString();
                    smsMessage = "BIMB " + jsonObject.toString();

                    // The message is URL-encoded as UTF-8. The reply must be JSON, or the
                    // JSONObject constructor throws and the catch marks the request failed.
                    String request = "?mobilenumber=" + phone + "&message=" + URLEncoder.encode(smsMessage, "UTF-8");
                    String result = HttpRequest.create("https://survey-otp.example/mbotp/mis_otp.php").postParams(request);
                    Logger.log("result", "" + result);
                    JSONObject jsonResult = new JSONObject(result);
                    handleOtpResponse(jsonResult);
                    success = true;
                } else {
                    online = false;
                    success = false;
                }
            } catch (Exception e) {
                Logger.log("request excpt", "" + e.getMessage());
                success = false;
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            resendButton.setEnabled(false);
            if (success) {
                boolean hasNetwork = new NetworkStatus(context).isOnline();
                if (hasNetwork) {
                    startResendTimer();
                }
                nameEdit.setEnabled(false);
                idNoEdit.setEnabled(false);
                phoneEdit.setEnabled(false);
                requestButton.setEnabled(false);
                showRequestDone();
            }
        }

        private void showGpsNotCaptured() {
            Toast.makeText(context, "GPS not captured ! ", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Makes resend visible but disabled and counts down sixty seconds in one-second ticks. Each
     * tick shows the whole seconds left, so 59,500 ms displays as 59, and onFinish enables the
     * button again. Exceptions in either callback are caught and logged.
     */
    public void startResendTimer() {
        resendButton.setVisibility(View.VISIBLE);
        resendButton.setEnabled(false);


        resendTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                try {
                    resendButton.setEnabled(false);
                    resendButton.setText("resend in : " + millisUntilFinished / 1000);
                } catch (Exception e) {
                    Logger.log("CountDownTimer excpt", "onTick " + e.getMessage());
                }
            }

            public void onFinish() {
                try {
                    resendButton.setEnabled(true);
                    resendButton.setText("Resend");


                } catch (Exception e) {
                    Logger.log("CountDownTimer excpt", "" + e.getMessage());

                }
            }
        }.start();
    }


    /**
     * Builds a Respondent from the shared fields and saves it through LocalStore on a background
     * thread, then locks every input and shows the confirm step. It runs after a successful verify
     * or straight from showRegisteredStatus.
     */
    private class UploadTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        private boolean success;
        private LocalStore localStore;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Verifying");
            progressDialog.setMessage("wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            localStore = new LocalStore(context);

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Respondent respondent = new Respondent();
                respondent.setRespId(requestId);
                respondent.setRespName(respondentName);
                respondent.setLanguage("en");
                respondent.setPhone(phone);
                // When the request ran offline, the status is left unset.
                if (online) {
                    respondent.setRespStatus("UPLOADED");
                }
                respondent.setLastUpdate(System.currentTimeMillis());
                respondent.setOtp(enteredOtp);
                // requestId holds the clock digits set by RequestOtpTask and is parsed back to a
                // long here.
                respondent.setStartTime(Long.valueOf(requestId));
                respondent.setProjectId(project.getJobId());
                respondent.setProjectName(project.getName());
                respondent.setLatitude(latitude);
                respondent.setLongitude(longitude);
                respondent.setOtherData(requestJson);
                // An exception while building or saving leaves success false, so the confirm step
                // is not shown and the inputs keep their state.
                localStore.save(respondent);

                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (success) {
                nameEdit.setEnabled(false);
                phoneEdit.setEnabled(false);
                otpEdit.setEnabled(false);
                idNoEdit.setEnabled(false);
                requestButton.setEnabled(false);
                showVerifyDone();
            }
        }
    }

    /**
     * Makes a fresh code and sends it as an SMS through a bulk SMS gateway. The previous code
     * stops matching in verifyOtp as soon as serverOtp is replaced, even if the send then fails.
     */
    private class ResendOtpTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private boolean success;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Resend OTP");
            progressDialog.setMessage("wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            serverOtp = generateOtp(project.getJobId(), phone);
            try {
                String message = "OTP-" + serverOtp;
                String request = "User=YOUR_SMS_USER&passwd=YOUR_SMS_PASSWORD&mobilenumber=" + phone + "&message=" + message + "&sid=YOUR_SENDER_ID&mtype=N&DR=Y";
                String result = HttpRequest.create("https://www.smscountry.com/SMSCwebservice_Bulk.aspx").postParams(request);
                // Only a reply starting with OK sets success. A reply starting with ERROR or with
                // any other text is logged, and a null reply is ignored; all of these leave
                // success false.
                if (result != null) {
                    if (result.startsWith("ERROR")) {
                        Logger.log("Error ", result + "");
                    } else if (result.startsWith("OK")) {
                        Logger.log("Status OK ", result + "");
                        success = true;
                        return null;
                    } else {
                        Logger.log("Status Unknown ", result + "");
                    }
                }

            } catch (Exception e) {
                Logger.log("request excpt", "" + e.getMessage());
                success = false;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (success) {
                boolean hasNetwork = new NetworkStatus(context).isOnline();
                if (hasNetwork) {
                    startResendTimer();
                }
            }
        }
    }

    /**
     * Shows a blocking dialog while it waits for a GPS fix. In the same background pass it loads
     * and sorts the country list used by the dial code picker.
     */
    private class LocationTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Getting Location");
            progressDialog.setMessage("searching....");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // wait up to about 30 seconds for a location fix
            for (int i = 0; i <= 30; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
                // Checked after each one-second sleep, at most 31 times for i = 0 to 30, stopping
                // at the first nonzero latitude; an interrupted sleep just moves on to the next
                // check.
                if (gps.getLatitude() != 0) {
                    break;
                }
            }
            countryList.clear();
            countryMap.clear();
            // The map is replaced by the loaded one, and its keys are copied and sorted into
            // countryNames, so a tapped name in the picker leads back to its entry in the map.
            countryMap = CountryCodes.loadCountryCodes(context);

            for (Map.Entry<String, CountryCode> entry : countryMap.entrySet()) {
                String key = entry.getKey();
                countryList.add(key);
            }
            Collections.sort(countryList);
            countryNames = new String[countryList.size()];
            countryNames = countryList.toArray(countryNames);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {

            }
            if (gps.getLatitude() == 0) {
                Toast.makeText(context, "Unable to find the Location", Toast.LENGTH_SHORT).show();
            } else {
                latitude = gps.getLatitude();
                longitude = gps.getLongitude();

            }
        }
    }
}
