/*
 * onCreateView binds the form, fills the year and month popups and attaches listeners, some of
 * them separate classes that write back into the package-private fields gender, yearPopup,
 * monthPopup and defaultYearPosition. On submit, validateInput checks the fields in order.
 * submitUserInfo then shows progress dialog 522, may send a one-time metrics profile, and posts
 * the form as a "manual" profile. The Facebook path posts the login response as a "facebook"
 * profile through the same call. The result comes back through onMetaDataSent or onMetaDataFailed,
 * which dismiss dialog 522; success also stores the profile, may register a Branch identity,
 * tracks the referral and moves the activity to the share page.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.BaseFreewayApplicationLib;
import com.meltario.freeway.android.BranchManager;
import com.meltario.freeway.android.ConfigParams;
import com.meltario.freeway.android.DialogManager;
import com.meltario.freeway.android.FacebookHandler;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.MetaDataManager;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.events.ErrorReporter;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.FreewayTypes;
import com.meltario.freeway.android.ui.FriendInvitationActivity;
import com.meltario.freeway.android.R;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signup form in the referral flow. It fills a profile from manual input or from a Facebook login,
 * and both paths end in metaDataManager.setMetaDataWithProfile. It must be hosted by
 * FriendInvitationActivity, since several handlers cast getActivity() to it.
 */
public class UserInfoFragment extends ConfiguredFragment implements FacebookHandler.FacebookListener, MetaDataManager.MetaDataListener {

    /**
     * Used as the log tag for the Branch registration message in registerBranchEvent.
     */
    static final String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "FriendInviteUserInfo");
    ListPopupWindow yearPopup;
    ListPopupWindow monthPopup;
    /**
     * Label text of the checked radio button, written by GenderChangeListener; it stays null until
     * a button is checked, which validateInput requires before submitUserInfo reads it.
     */
    String gender;
    /**
     * Package-private so GenderChangeListener can read its label; submitUserInfo also compares
     * gender against this label to map it to "M" or "F".
     */
    RadioButton maleRadio;
    /**
     * Created in onCreateView and possibly null; every use in this class checks it first.
     */
    public DialogManager dialogHelper;
    /**
     * The chosen year and month exist only as the text of yearText and monthText, which
     * validateInput, submitUserInfo and parseBirthday read back.
     */
    TextView yearText;
    TextView monthText;
    private MetaDataManager metaDataManager;
    private TextView nameText;
    private TextView emailText;
    private TextView genderText;
    private TextView birthdayText;
    private TextView orText;
    private RelativeLayout facebookView;
    private TextView offerRewardText;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private RadioGroup genderGroup;
    private RadioButton femaleRadio;
    private RelativeLayout yearContainer;
    private RelativeLayout monthContainer;
    private Button submitButton;
    private ImageButton backButton;
    private ScrollView scrollView;
    /**
     * Index of "1975" in the year adapter, set by setupYearDropdown; it stays -1 if that year is
     * outside the generated range. YearDropdownClickListener selects it when the popup opens.
     */
    int defaultYearPosition = -1;
    /**
     * Shared by the submit button, Facebook row, back text and back button, dispatching on view
     * id. A Facebook login reports back through onSuccess or onCancel, because onCreate registered
     * this fragment as the FacebookHandler listener.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            // submitUserInfo runs only when validateInput passes; a failed check has already shown
            // its own error dialog.
            if (viewId == R.id.submit_btn) {
                if (validateInput()) {
                    submitUserInfo();
                }
            } else if (viewId == R.id.facebook_view_rl) {
                FacebookHandler.getInstance().login(getActivity());
            } else if (viewId == R.id.back_btn || viewId == R.id.offer_reward_txt) {
                ((FriendInvitationActivity) getActivity()).onBackPressed();
            }
        }
    };

    /**
     * Only the scroll view is handled. If hideKeyboard returns true the touch is consumed, so
     * the scroll view itself does not receive it.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (view.getId() == R.id.user_info_scrollview) {
                return ((FriendInvitationActivity) getActivity()).hideKeyboard();
            }
            return false;
        }
    };

    /**
     * Copies the picked year string into yearText, the only record of the choice, and closes the
     * popup.
     */
    private AdapterView.OnItemClickListener yearItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
            String time = (String) parent.getItemAtPosition(position);
            yearText.setText(time);
            yearPopup.dismiss();
        }
    };

    /**
     * Same as the year listener, but for monthText; the stored value is the locale's full month
     * name.
     */
    private AdapterView.OnItemClickListener monthItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
            String time = (String) parent.getItemAtPosition(position);
            monthText.setText(time);
            monthPopup.dismiss();
        }
    };

    /**
     * Registers this fragment with the shared FacebookHandler and the injected metaDataManager.
     * onDestroy clears both, so callbacks stop after that.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Listeners are registered in onCreate rather than onCreateView, so they survive view
        // recreation and stay set until onDestroy clears them.
        super.onCreate(savedInstanceState);
        FacebookHandler.getInstance().setListener(this);
        metaDataManager = Injector.get(MetaDataManager.class);
        metaDataManager.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_info, container, false);
        // A fresh dialog helper is made for each new view, tied to the current activity.
        dialogHelper = BaseFreewayApplicationLib.getInstance().createDialog(getActivity());

        // bindViews must run first: everything below, including the popup anchors set in the
        // dropdown setup, uses the fields it fills.
        bindViews(view);
        submitButton.setOnClickListener(clickListener);
        facebookView.setOnClickListener(clickListener);
        offerRewardText.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // Lets a touch on the scroll area close the keyboard; the touchListener above decides
        // whether the touch is consumed.
        scrollView.setOnTouchListener(touchListener);

        // offerRewardText is reused as a text back link, matching its handling in clickListener.
        offerRewardText.setText(AppUtils.getStringResource(R.string.back));

        // Both popups must exist before the container listeners can show them and before onStop
        // dismisses them.
        setupYearDropdown();
        setupMonthDropdown();

        yearContainer.setOnClickListener(new YearDropdownClickListener(this));
        monthContainer.setOnClickListener(new MonthDropdownClickListener(this));

        // GenderChangeListener writes the gender field that submitUserInfo sends.
        genderGroup.setOnCheckedChangeListener(new GenderChangeListener(this));

        applyTypefaces();

        return view;
    }

    private void bindViews(View view) {
        nameText = (TextView) view.findViewById(R.id.name);
        emailText = (TextView) view.findViewById(R.id.email_address);
        genderText = (TextView) view.findViewById(R.id.gender);
        birthdayText = (TextView) view.findViewById(R.id.birthday);
        yearText = (TextView) view.findViewById(R.id.birthday_year_tv);
        monthText = (TextView) view.findViewById(R.id.birthday_month_tv);
        orText = (TextView) view.findViewById(R.id.or);
        facebookView = (RelativeLayout) view.findViewById(R.id.facebook_view_rl);
        yearContainer = (RelativeLayout) view.findViewById(R.id.birthday_year_container);
        monthContainer = (RelativeLayout) view.findViewById(R.id.birthday_month_container);
        offerRewardText = (TextView) view.findViewById(R.id.offer_reward_txt);
        firstNameEdit = (EditText) view.findViewById(R.id.edit_txt_name);
        lastNameEdit = (EditText) view.findViewById(R.id.edit_txt_lastname);
        emailEdit = (EditText) view.findViewById(R.id.edit_txt_emailaddress);
        genderGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        maleRadio = (RadioButton) view.findViewById(R.id.male_radio_button);
        femaleRadio = (RadioButton) view.findViewById(R.id.female_radio_button);
        submitButton = (Button) view.findViewById(R.id.submit_btn);
        scrollView = (ScrollView) view.findViewById(R.id.user_info_scrollview);
        backButton = (ImageButton) view.findViewById(R.id.back_btn);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any open popup when the fragment stops. This relies on onCreateView having
        // created both popups.
        yearPopup.dismiss();
        monthPopup.dismiss();
    }

    /**
     * Sends the manually entered user details as a signup request.
     */
    final void submitUserInfo() {
        // The progress dialog uses id 522, the same id onMetaDataSent and onMetaDataFailed dismiss
        // and the error dialogs reuse.
        if (dialogHelper != null) {
            dialogHelper.showProgressDialog(AppUtils.getStringResource(R.string.dialog_header_please_wait),
                    AppUtils.getStringResource(R.string.dialog_header_please_wait), 522);
        }


        // Joins the year text and the month name with a dash, e.g. year "1990" and month "March"
        // give "1990-March".
        String birthday =  yearText.getText().toString() + "-" + monthText.getText().toString();

        JSONObject data = new JSONObject();
        JSONObject postParams = new JSONObject();

        // A JSONException is only printed; data may then be partly filled and is still posted
        // below.
        try {
            postParams.put("firstName", firstNameEdit.getText().toString().trim());
            postParams.put("lastName", lastNameEdit.getText().toString().trim());
            postParams.put("emailAddress", emailEdit.getText().toString().trim());
            postParams.put("gender", gender);
            postParams.put("birthday", birthday);

            data.put("userDetail", postParams);
            data.put("type", RegistrationType.manual.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The metrics profile is sent only when the config enables it and the static
        // AppSettings.enabled flag is still false. Setting that flag afterwards makes later
        // submits skip this block while the flag stays true.
        boolean isCleverTapEnabled = AppUtils.isClevertapEnabledConfig(Injector.get(ConfigParams.class));
        if (isCleverTapEnabled && !AppSettings.enabled) {

            // May be null when the month or year text cannot be parsed; DOB is then sent as null.
            Date birthdayDate = parseBirthday();
            MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);

            Map<String, Object> customData = new HashMap<>();

            customData.put("Name", firstNameEdit.getText().toString().trim() + " " + lastNameEdit.getText().toString().trim());
            customData.put("Email", emailEdit.getText().toString().trim());
            // Any gender text that does not match the male label, ignoring case, is sent as "F".
            customData.put("Gender", gender.equalsIgnoreCase(maleRadio.getText().toString()) ? "M" : "F");
            customData.put("DOB", birthdayDate);
            customData.put("Identity", settings.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true));


            // Phone is added only when a formatted number exists; Name, Email and the other keys
            // are always present.
            String phoneNo = AppUtils.getFormattedPhoneNumber(settings);
            if (!TextUtils.isEmpty(phoneNo)) {
                customData.put("Phone", phoneNo);
            }

            customData.put("DeviceInfo", AppUtils.getDeviceInfoSummary());

            if (metricsTracker != null) {
                metricsTracker.sendCustomData(customData);
            }

            AppSettings.enabled = true;
        }

        // Offer checking is turned off before the profile is posted; the outcome arrives through
        // onMetaDataSent or onMetaDataFailed.
        metaDataManager.setCheckOffers(false);
        metaDataManager.setMetaDataWithProfile(null, data);
    }

    /**
     * Parses the month name with pattern "MMMM" in the default locale, matching the names
     * setupMonthDropdown took from default-locale DateFormatSymbols. Fields the pattern lacks take
     * epoch defaults, and then the year is replaced. For example, "March" and "1990" give 1 March
     * 1990 at midnight local time. Returns null if the month does not parse or the year is not an
     * integer.
     */
    private Date parseBirthday() {

        Date date = null;
        try {
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
            Date monthDate = monthFormat.parse(monthText.getText().toString());
            Calendar calender = Calendar.getInstance();
            calender.setTime(monthDate);
            calender.set(Calendar.YEAR, Integer.parseInt(yearText.getText().toString()));
            date = calender.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, showing one error dialog
     * and reporting one error. Last name is not checked. Returns true only when every check
     * passes.
     */
    final boolean validateInput() {

        Boolean isValid = false;
        ErrorReporter reporter = ErrorReporter.getInstance();

        if (TextUtils.isEmpty(firstNameEdit.getText().toString().trim())) {
            showDialog(AppUtils.getStringResource(R.string.dialog_heading_error), AppUtils.getStringResource(R.string.please_enter_first_name), 522);
            reporter.reportError(R.string.please_enter_first_name, R.string.error_cause_signup_empty_first_name);
        } else if (TextUtils.isEmpty(emailEdit.getText().toString().trim())) {
            showDialog(AppUtils.getStringResource(R.string.dialog_heading_error), AppUtils.getStringResource(R.string.please_enter_email_id), 522);
            reporter.reportError(R.string.please_enter_email_id, R.string.error_cause_signup_empty_email);
        } else if (!AppUtils.isValidEmail(emailEdit.getText().toString().trim())) {
            showDialog(AppUtils.getStringResource(R.string.dialog_heading_error), AppUtils.getStringResource(R.string.please_enter_valid_email_id), 522);
            reporter.reportError(R.string.please_enter_valid_email_id, R.string.error_cause_signup_invalid_email, emailEdit.getText().toString());
        } else if (!maleRadio.isChecked() && !femaleRadio.isChecked()) {
            showDialog(AppUtils.getStringResource(R.string.dialog_heading_error), AppUtils.getStringResource(R.string.please_select_gender), 522);
            reporter.reportError(R.string.please_select_gender, R.string.error_cause_signup_invalid_gender);
        } else if (TextUtils.isEmpty(yearText.getText().toString()) || yearText.getText().toString().contains(AppUtils.getStringResource(R.string.year))) {
            showDialog(AppUtils.getStringResource(R.string.dialog_heading_error), AppUtils.getStringResource(R.string.please_select_year), 522);
            reporter.reportError(R.string.please_select_year, R.string.error_cause_signup_invalid_birth_year);
        } else if (TextUtils.isEmpty(monthText.getText().toString()) || monthText.getText().toString().contains(AppUtils.getStringResource(R.string.month))) {
            showDialog(AppUtils.getStringResource(R.string.dialog_heading_error), AppUtils.getStringResource(R.string.please_select_month), 522);
            reporter.reportError(R.string.please_select_month, R.string.error_cause_signup_invalid_birth_month);
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Lists years from currentYear-100 to currentYear-13 inclusive, in ascending order, which is
     * 88 entries. The first entry is currentYear-100, so "1975" sits at index
     * 1975-(currentYear-100) whenever it is in range.
     */
    private void setupYearDropdown() {
        List<String> yearList = new ArrayList<String>();

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int startRange = currentYear - 100;
        int endRange = currentYear - 13;
        for (int i = startRange; i <= endRange; i++) {
            yearList.add(Integer.toString(i));
        }

        yearPopup = new ListPopupWindow(getActivity());
        int width = (int) getResources().getDimension(R.dimen.birthday_year_dropdown_width);
        yearPopup.setWidth(width);
        // Anchored to yearText, so the popup opens below the year field; monthPopup is anchored to
        // monthText the same way.
        yearPopup.setAnchorView(yearText);
        yearPopup.setOnItemClickListener(yearItemListener);

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(getActivity(), R.layout.birthday_year_month, yearList);
        yearAdapter.setDropDownViewResource(R.layout.birthday_year_month);
        yearPopup.setAdapter(yearAdapter);

        // Year selected when the dropdown opens
        defaultYearPosition = yearAdapter.getPosition("1975");
    }

    private void setupMonthDropdown() {
        // Generate the list of month names
        List<String> monthList = new ArrayList<String>();
        final DateFormatSymbols symbols = new DateFormatSymbols();
        final String[] monthNames = symbols.getMonths();
        // DateFormatSymbols.getMonths returns 13 entries for the Gregorian calendar, the last one
        // empty, so the empty check leaves the 12 month names.
        for (int i = 0; i < monthNames.length; i++) {
            final String month = monthNames[i];
            if (!TextUtils.isEmpty(month)) {
                monthList.add(month);
            }
        }

        monthPopup = new ListPopupWindow(getActivity());
        // Reuses the year dropdown width dimension for the month popup.
        int width = (int) getResources().getDimension(R.dimen.birthday_year_dropdown_width);
        monthPopup.setWidth(width);
        monthPopup.setAnchorView(monthText);
        monthPopup.setOnItemClickListener(monthItemListener);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.birthday_year_month, monthList);
        adapter.setDropDownViewResource(R.layout.birthday_year_month);
        monthPopup.setAdapter(adapter);
    }

    private void applyTypefaces() {
        nameText.setTypeface(Fonts.fontCondensed);
        emailText.setTypeface(Fonts.fontCondensed);
        genderText.setTypeface(Fonts.fontCondensed);
        birthdayText.setTypeface(Fonts.fontCondensed);
        orText.setTypeface(Fonts.fontMedium);
        submitButton.setTypeface(Fonts.fontCondensed);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listeners set in onCreate, so neither manager calls back into this
        // destroyed fragment.
        metaDataManager.clearListener();
        FacebookHandler.getInstance().clearListener();
    }

    /**
     * Dismisses progress dialog 522 and stores the raw response as the user profile. It sends the
     * Branch registration only if it has not been recorded as sent, tracks the referral, and then
     * shows the share page. The cast requires the host to be FriendInvitationActivity.
     */
    @Override
    public void onMetaDataSent(String response) {

        if (dialogHelper != null) {
            dialogHelper.dismissDialog(522);
        }

        settings.putString(PreferenceStore.PreferenceKey.USER_PROFILE, response, true);

        if (!settings.getBoolean(PreferenceStore.PreferenceKey.BRANCH_REGISTER_EVENT_SENT, true)) {
            registerBranchEvent();
        }
        trackReferral(response);
        ((FriendInvitationActivity) getActivity()).showStep(FreewayTypes.ReferralPage.ALL_SET_SHARE_PAGE, false);
    }

    private void registerBranchEvent() {

        // The Branch step is skipped entirely when no BranchManager is injected.
        final BranchManager branchManager = Injector.get(BranchManager.class);
        if (branchManager != null) {

            branchManager.loginWithIdentity(settings.getString(PreferenceStore.PreferenceKey.APP_USER_ID, true), new BranchManager.IdentityCallback() {
                @Override
                public void onIdentityResult(boolean success) {

                    // The sent flag is written only after a successful login outside a parallel
                    // space, so a failed attempt leaves it false and a later onMetaDataSent tries
                    // again.
                    if (success) {

                        if (!AppUtils.isRunningInParallelSpace()) {
                            settings.putBoolean(PreferenceStore.PreferenceKey.BRANCH_REGISTER_EVENT_SENT, true, true);
                            // Event name is the fixed prefix plus the stored country name in upper
                            // case, e.g. country "brazil" gives "FREEWAY_REGISRATION_BRAZIL".
                            String branchEvent = "FREEWAY_REGISRATION_" + CaseFormatter.format(settings.getString(PreferenceStore.PreferenceKey.COUNTRY_NAME, true), CaseFormatter.CaseMode.UPPER_CASE);
                            FileLogger.logInfo(TAG, "sending register event to branch: " + branchEvent);
                            branchManager.setIdentity(branchEvent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Adds the response's "type" value as the "via" property when it is present and non-empty. A
     * response that is not JSON only prints the exception, and the event is still tracked with
     * empty properties.
     */
    private void trackReferral(String response) {
        MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
        Map<String, Object> param = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject != null && !TextUtils.isEmpty(jsonObject.optString("type"))) {
                param.put(MetricsTracker.EventParam.via.toString(), jsonObject.optString("type"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        metricsTracker.trackEventWithProperties(MetricsTracker.EventType.REGISTER_REFERAL_PROGRAM, param);
    }

    /**
     * Dismisses the progress dialog, then shows the retry error with the same id 522.
     */
    @Override
    public void onMetaDataFailed() {

        if (dialogHelper != null) {
            dialogHelper.dismissDialog(522);
        }
        showDialog(AppUtils.getStringResource(R.string.dialog_heading_error), AppUtils.getStringResource(R.string.retry), 522);

    }

    /**
     * A cancelled Facebook login does nothing; the form stays open for manual entry or another
     * attempt.
     */
    @Override
    public void onCancel() {

    }

    /**
     * used to show the dialog
     */
    private void showDialog(String header, String msg, int id) {
        // When dialogHelper is null, no dialog is shown and the message is dropped.
        if (dialogHelper != null) {
            dialogHelper.showOkDialog(header, msg, id);
        }
    }

    /**
     * Sends the Facebook profile JSON to metrics, then wraps it under "userDetail" with type
     * "facebook". It posts through the same metaDataManager call as the manual path. No progress
     * dialog is shown here, although onMetaDataSent still dismisses id 522.
     */
    @Override
    public void onSuccess(JSONObject response) {

        MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);
        metricsTracker.sendJsonData(response);

        try {
            JSONObject data = new JSONObject();
            data.put("userDetail", response);
            data.put("type", RegistrationType.facebook.toString());
            metaDataManager.setCheckOffers(false);
            metaDataManager.setMetaDataWithProfile(null, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Constant names are lower case because their toString() is sent as the "type" value in the
     * posted profile.
     */
    private enum RegistrationType {
        facebook,
        manual
    }

}
