/*
 * Builds a settings screen from a preference XML resource and keeps each entry's summary text in
 * step with its value. onCreatePreferences inflates the tree and calls setSetting, which reads
 * permission grants and stored values to write the first summaries and attach one change listener
 * per preference. Each listener rebuilds its summary from the new value and returns true so the
 * framework saves it. The repeat-notice checkbox enables or disables the three loop-time fields.
 * Picking an audio stream plays a test tone, held in a field until the next test or until the view
 * is destroyed. On each resume the fragment checks Google Play services before starting AirTrack.
 */
package toolbox.m.notification.airtime;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.PermissionChecker;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import jp.co.cyberagent.airtrack.AirTrack;

/**
 * Hosted as a PreferenceFragmentCompat. The attaching context must implement
 * OnFragmentInteractionListener and must also be an Activity, because onResume casts it.
 */
public class NotificationAirtimeFragmentActivity extends PreferenceFragmentCompat {
    /**
     * TAG (クラス名)
     */
    private static final String TAG = NotificationAirtimeFragmentActivity.class.getSimpleName();
    /**
     * アプリのパーミッション表示エリア
     */
    private Preference app_permissions;
    /**
     * アプリのパーミッション文字列エリア
     */
    private String summary = "";
    /**
     * Set in onAttach and again in onCreatePreferences. It is used for permission checks, the
     * package name and the Play services check.
     */
    private Context _context;
    private final int REQUEST_PERMISSION = 1000;
    // 試し音（次の試し音か画面終了時に解放する）
    private ToneGenerator toneGenerator = null;

    /**
     * onAttach runs before this method, so the context and the shared helper are already set when
     * setSetting reads them.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before setSetting, because every findPreference call there looks up a key in
        // the tree this call inflates. Without it those lookups would return null.
        setPreferencesFromResource(R.xml.fragment_setting, rootKey);
        _context = this.getContext();
        //==== setting ====
        setSetting();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Runs before onCreatePreferences, so NotificationAirtimeCommon gets the context before
     * setSetting and onTestAlarm call its getters.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        NotificationAirtimeCommon.setContext(context);
        _context = context;
        // Attaching to a host that does not implement the listener throws a RuntimeException, so
        // the fragment can't be added there.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " n must implement OnFragmentInteractionListener");
        }
    }
    /**
     * Runs on every resume, including a return from system settings or from the Play services
     * dialog, so availability is checked again each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int errorCode = availability.isGooglePlayServicesAvailable(_context);
        // AirTrack starts only on SUCCESS. A resolvable error shows the system dialog with request
        // code 0. An unresolvable error does nothing.
        if (errorCode == ConnectionResult.SUCCESS) {
            AirTrack.start(_context);
        } else if (availability.isUserResolvableError(errorCode)) {
            // This cast requires the attached context to be an Activity. Any other context type
            // would throw ClassCastException here.
            availability.showErrorDialogFragment((Activity)_context , errorCode, 0);
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Frees the generator's audio resources together with the view. Setting the field to null
        // lets onTestAlarm see that there is nothing left to release.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to a host it has left.
        mListener = null;
    }

    /**
     * The contract a host must meet; onAttach enforces it.
     */
    interface OnFragmentInteractionListener {
        void OnFragmentInteraction();
    }
    private OnFragmentInteractionListener mListener;
    /**
     * セッティング値の初期設定
     */
    private void setSetting(){
        // Set when either permission is missing, so the guidance text is appended once even if
        // both are denied.
        boolean	bMsgflg = false;
        summary = getText(R.string.phone).toString();
        // Each permission adds its label followed by the permit or not_permit text. For example,
        // calls granted and contacts denied gives the phone label with permit, a space, the
        // contact label with not_permit, then a newline and permit_message.
        if ( PermissionChecker.checkSelfPermission(_context, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED) {
            summary = summary + getText(R.string.permit).toString();
        } else {
            summary = summary + getText(R.string.not_permit).toString();
            bMsgflg = true;
        }
        summary = summary + " "+ getText(R.string.contact).toString();
        if ( PermissionChecker.checkSelfPermission(_context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            summary = summary + getText(R.string.permit).toString();
        } else {
            summary = summary + getText(R.string.not_permit).toString();
            bMsgflg = true;
        }

        if ( bMsgflg == true ){
            summary = summary + "\n" + getText(R.string.permit_message).toString();
        }
        // Kept in a field so the click listener can rewrite this same summary after opening system
        // settings.
        app_permissions = findPreference(getText(R.string.app_permissions_key));
        app_permissions.setOnPreferenceClickListener(onPreferenceClickListener_app_permissions);
        app_permissions.setSummary(summary);
        //======== Repeat Notice ==========
        {
            EditTextPreference first = (EditTextPreference) findPreference(getText(R.string.first_key));
            EditTextPreference second = (EditTextPreference) findPreference(getText(R.string.second_key));
            EditTextPreference third = (EditTextPreference) findPreference(getText(R.string.third_key));
            // The starting enabled state comes from the shared repeat flag. When it is set, the
            // first, second and third fields are disabled, the same rule the checkbox listener
            // applies on each change.
            if (NotificationAirtimeCommon.isRepeatNoticeFlg()) {
                first.setEnabled(false);
                second.setEnabled(false);
                third.setEnabled(false);
            }else{
                first.setEnabled(true);
                second.setEnabled(true);
                third.setEnabled(true);
            }
        }

        CheckBoxPreference pCheckBox = (CheckBoxPreference) findPreference(getText(R.string.repeat_notice_key));
        // onPreferenceChange runs before the checkbox stores its new state, so the listener must
        // use the value passed in rather than the stored one.
        pCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                EditTextPreference first = (EditTextPreference) findPreference(getText(R.string.first_key));
                EditTextPreference second = (EditTextPreference) findPreference(getText(R.string.second_key));
                EditTextPreference third = (EditTextPreference) findPreference(getText(R.string.third_key));
                // The checkbox delivers a Boolean, and the if test unboxes it.
                Boolean checked = (Boolean) o;
                if (checked) {
                    first.setEnabled(false);
                    second.setEnabled(false);
                    third.setEnabled(false);
                }else{
                    first.setEnabled(true);
                    second.setEnabled(true);
                    third.setEnabled(true);
                }
                // Returning true lets the framework save the new checked state. Returning false
                // would leave the box unchanged.
                return true;
            }
        });

        //—– Hang up timer ——-
        final CharSequence hangup = getText(R.string.hang_up_timer_key);
        // The six timer fields below share one summary layout: set_minute text, two spaces, input
        // text, then the number and an on or off label taken from the hang_up strings.
        EditTextPreference etpH = (EditTextPreference) findPreference(hangup);
        etpH.setOnPreferenceChangeListener(editTextPreference_hangup_OnPCL);
        // The summary comes from the stored text. For example, a stored 5 is above zero and shows
        // hang_up_on, while 0 or a negative number shows hang_up_off.
        int input = NotificationAirtimeCommon.toInt( etpH.getText());
        if ( input > 0 ){
            // The resource texts are joined into the format string itself, so a percent sign in
            // any of them would be read as a format specifier.
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_on));
        }else{
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_off));
        }
        etpH.setSummary(summary);

        //—– repeat timer ——-
        final CharSequence repeat = getText(R.string.notification_time_key);
        EditTextPreference etpR = (EditTextPreference) findPreference(repeat);
        // Same layout as the hang-up timer, driven by its own listener so later edits refresh only
        // this entry.
        etpR.setOnPreferenceChangeListener(editTextPreference_repeat_OnPCL);
        input = NotificationAirtimeCommon.toInt( etpR.getText());
        if ( input > 0 ){
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_on));
        }else{
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_off));
        }
        etpR.setSummary(summary);

        //—–■0ループ———————————————
        final	CharSequence calling = getText(R.string.calling_key);
        EditTextPreference etp0 = (EditTextPreference) findPreference(calling);
        // The calling field gets its own listener, but its summary starts with the same set_minute
        // text as the others.
        etp0.setOnPreferenceChangeListener( editTextPreference_calling_OnPCL);
        input = NotificationAirtimeCommon.toInt(etp0.getText());
        if ( input > 0 ){
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_on));
        }else{
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_off));
        }
        etp0.setSummary(summary);
        //—–■1ループ———————————————
        final	CharSequence charFirst = getText(R.string.first_key);
        EditTextPreference etp1 = (EditTextPreference) findPreference(charFirst);
        // The first, second and third fields are also the ones the repeat-notice checkbox enables
        // and disables.
        etp1.setOnPreferenceChangeListener( editTextPreference_first_OnPCL);
        input = NotificationAirtimeCommon.toInt( etp1.getText());
        if ( input > 0 ){
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_on));
        }else{
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_off));
        }
        etp1.setSummary(summary);
        //—–■2ループ———————————————
        final	CharSequence charSecond = getText(R.string.second_key);
        EditTextPreference etp2 = (EditTextPreference) findPreference(charSecond);
        etp2.setOnPreferenceChangeListener( editTextPreference_second_OnPCL);
        input = NotificationAirtimeCommon.toInt( etp2.getText());
        if ( input > 0 ){
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_on));
        }else{
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_off));
        }
        etp2.setSummary(summary);
        //—–■3ループ———————————————
        final	CharSequence charThird = getText(R.string.third_key);
        EditTextPreference etp3 = (EditTextPreference) findPreference(charThird);
        etp3.setOnPreferenceChangeListener( editTextPreference_third_OnPCL);
        input = NotificationAirtimeCommon.toInt( etp3.getText());
        if ( input > 0 ){
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_on));
        }else{
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_off));
        }
        etp3.setSummary(summary);
        final CharSequence notification = getText(R.string.selection_notification_key);
        ListPreference pref1 = (ListPreference) findPreference(notification);
        pref1.setOnPreferenceChangeListener( listPreference_notification_OnPCL );
        // A list summary shows the label of the stored choice from getEntry, not the raw stored
        // value.
        summary = String.format(" %s", pref1.getEntry());
        pref1.setSummary(summary);
        final CharSequence vibrate_timer = getText(R.string.vibrate_timer_key);
        ListPreference pref = (ListPreference) findPreference(vibrate_timer);
        pref.setOnPreferenceChangeListener(listPreference_vibrate_timer_OnPCL);
        // At startup the vibrate-timer summary shows the entry label after its description. Its
        // change listener shows the raw new value instead.
        summary = String.format(getText(R.string.vibrate_time_description)+" %s", pref.getEntry());
        pref.setSummary(summary);
        final CharSequence vibrate_number = getText(R.string.vibrate_number_key);
        ListPreference pref2 = (ListPreference) findPreference(vibrate_number);
        pref2.setOnPreferenceChangeListener( listPreference_vibrate_number_OnPCL );
        summary = String.format(getText(R.string.vibrate_number_description)+" %s", pref2.getEntry());
        pref2.setSummary(summary);
        final CharSequence notification_type = getText(R.string.type_key);
        ListPreference pref3 = (ListPreference) findPreference(notification_type);
        pref3.setOnPreferenceChangeListener(listPreference_type_OnPCL);
        summary = String.format(" %s", pref3.getEntry());
        pref3.setSummary(summary);
        final CharSequence notification_stream = getText(R.string.stream_key);
        ListPreference pref4 = (ListPreference) findPreference(notification_stream);
        // The stream list's listener also plays a test tone, so this wiring decides when the user
        // hears one.
        pref4.setOnPreferenceChangeListener( listPreference_stream_OnPCL );
        summary = String.format(" %s", pref4.getEntry());
        pref4.setSummary(summary);
    }
    //—– Hang up timer ——-
    private Preference.OnPreferenceChangeListener editTextPreference_hangup_OnPCL = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return editTextPreference_hangup_OnPCL(preference, NotificationAirtimeCommon.toInt(newValue.toString()));
        }
    };
    /**
     * Rebuilds the hang-up summary from the new value. For example, 3 gives the on label and 0
     * gives the off label. Returning true lets EditTextPreference store the typed text.
     */
    private boolean editTextPreference_hangup_OnPCL(Preference preference, Object newValue) {
        int input = NotificationAirtimeCommon.toInt(newValue.toString());
        String summary ;
        summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input );
        if ( input > 0 ){
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_on));
        }else{
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_off));
        }
        // The summary is written before the framework stores the value. Both happen only because
        // this returns true.
        preference.setSummary(summary);
        return true;
    }
    //—– repeat timer ——-
    private Preference.OnPreferenceChangeListener editTextPreference_repeat_OnPCL = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return editTextPreference_repeat_OnPCL(preference, NotificationAirtimeCommon.toInt(newValue.toString()));
        }
    };
    /**
     * Handles the notification-time field with the same on/off rule as the hang-up timer: any
     * value above zero shows hang_up_on.
     */
    private boolean editTextPreference_repeat_OnPCL(Preference preference, Object newValue) {
        int input = NotificationAirtimeCommon.toInt(newValue.toString());
        String summary ;
        summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input );
        if ( input > 0 ){
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_on));
        }else{
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_off));
        }
        // Only the summary changes here. The framework saves the text after true is returned.
        preference.setSummary(summary);
        return true;
    }
    //—– Calling 0 ——-
    private Preference.OnPreferenceChangeListener editTextPreference_calling_OnPCL = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return editTextPreference_calling_OnPCL(preference, NotificationAirtimeCommon.toInt(newValue.toString()));
        }
    };
    /**
     * For the calling field, the summary it ends with uses set_minute and the shared on/off label
     * in both branches.
     */
    private boolean editTextPreference_calling_OnPCL(Preference preference, Object newValue) {
        int input = NotificationAirtimeCommon.toInt(newValue.toString());
        String summary ;
        summary = String.format( getText(R.string.calling_time_description) + "  "+ getText(R.string.input)+" %s", input );
        if ( input > 0 ){
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_on));
        }else{
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_off));
        }
        preference.setSummary(summary);
        return true;
    }
    //—– 1ループ ——-
    private Preference.OnPreferenceChangeListener editTextPreference_first_OnPCL = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return editTextPreference_first_OnPCL(preference, NotificationAirtimeCommon.toInt(newValue.toString()));
        }
    };
    /**
     * Handler for the first loop field. Its summary follows the same positive-means-on rule, so
     * typing -1 shows the off label.
     */
    private boolean editTextPreference_first_OnPCL(Preference preference, Object newValue) {
        int input = NotificationAirtimeCommon.toInt(newValue.toString());
        String summary ;
        summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input );
        if ( input > 0 ){
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_on));
        }else{
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_off));
        }
        preference.setSummary(summary);
        return true;
    }
    //—– 2ループ ——-
    private Preference.OnPreferenceChangeListener editTextPreference_second_OnPCL = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return editTextPreference_second_OnPCL(preference, NotificationAirtimeCommon.toInt(newValue.toString()));
        }
    };
    /**
     * Handler for the second loop field. It returns true even when the text converts to zero, so
     * zero is saved too.
     */
    private boolean editTextPreference_second_OnPCL(Preference preference, Object newValue) {
        int input = NotificationAirtimeCommon.toInt(newValue.toString());
        String summary ;
        summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input );
        if ( input > 0 ){
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_on));
        }else{
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_off));
        }
        preference.setSummary(summary);
        return true;
    }
    //—– 3ループ ——-
    private Preference.OnPreferenceChangeListener editTextPreference_third_OnPCL = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return editTextPreference_third_OnPCL(preference, NotificationAirtimeCommon.toInt(newValue.toString()));
        }
    };
    /**
     * Handler for the third loop field. Like the other timer handlers it accepts every input and
     * only reformats the summary.
     */
    private boolean editTextPreference_third_OnPCL(Preference preference, Object newValue) {
        int input = NotificationAirtimeCommon.toInt(newValue.toString());
        String summary ;
        summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input );
        if ( input > 0 ){
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_on));
        }else{
            summary = String.format( getText(R.string.set_minute) + "  "+ getText(R.string.input)+" %s", input + " "+ getText(R.string.hang_up_off));
        }
        preference.setSummary(summary);
        return true;
    }
    private Preference.OnPreferenceChangeListener listPreference_notification_OnPCL = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return listPreference_notification_OnPCL(preference, newValue);
        }
    };
    /**
     * Calls setValue before getEntry so the summary shows the label of the new choice. The
     * framework then stores the same value again after true is returned.
     */
    private boolean listPreference_notification_OnPCL(Preference preference, Object newValue) {
        String summary;
        String input = newValue.toString();
        ListPreference listpref = (ListPreference) preference;
        listpref.setValue(input);
        summary = String.format(" %s", listpref.getEntry());
        preference.setSummary(summary);
        return true;
    }
    private Preference.OnPreferenceChangeListener listPreference_vibrate_timer_OnPCL = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return listPreference_vibrate_timer_OnPCL(preference, newValue);
        }
    };
    /**
     * The new value is not applied before the summary is built, so the raw list value is shown
     * rather than its entry label.
     */
    private boolean listPreference_vibrate_timer_OnPCL(Preference preference, Object newValue) {
        String summary;
        String input = newValue.toString();
        summary = String.format(getText(R.string.vibrate_time_description)+" %s", input);
        preference.setSummary(summary);
        return true;
    }
    private Preference.OnPreferenceChangeListener listPreference_vibrate_number_OnPCL = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return listPreference_vibrate_number_OnPCL(preference, newValue);
        }
    };
    /**
     * The raw new value goes into the summary after the vibrate-number description, the same way
     * the vibrate-timer handler does it.
     */
    private boolean listPreference_vibrate_number_OnPCL(Preference preference, Object newValue) {
        String summary;
        String input = newValue.toString();
        summary = String.format(getText(R.string.vibrate_number_description)+" %s", input);
        preference.setSummary(summary);
        return true;
    }
    private Preference.OnPreferenceChangeListener listPreference_type_OnPCL = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return listPreference_type_OnPCL( preference, newValue);
        }
    };
    /**
     * Like the notification list, it applies the value first so getEntry returns the label of the
     * new type.
     */
    private boolean listPreference_type_OnPCL(Preference preference, Object newValue){
        String summary;
        String input = newValue.toString();
        ListPreference listpref = (ListPreference) preference;
        listpref.setValue(input);
        summary = String.format(" %s", listpref.getEntry());
        preference.setSummary(summary);
        return true;
    }
    private Preference.OnPreferenceChangeListener listPreference_stream_OnPCL = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return listPreference_stream_OnPCL( preference, newValue);
        }
    };
    /**
     * Applies the new stream, refreshes the summary, then plays a test tone. The tone's stream
     * comes from NotificationAirtimeCommon.getStream, not from newValue.
     */
    private boolean listPreference_stream_OnPCL(Preference preference, Object newValue){
        String summary;
        String input = newValue.toString();
        ListPreference listpref = (ListPreference) preference;
        listpref.setValue(input);
        summary = String.format(" %s", listpref.getEntry());
        preference.setSummary(summary);
        onTestAlarm();
        return true;
    }
    /**
     * ON-ｔｅｓｔＡｌａｒｍ
     */
    private void onTestAlarm(){
        // Releases any earlier tone first so no more than one generator is held, and repeated
        // tests don't pile up audio resources.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        // Volume comes from the shared helper. ToneGenerator takes a volume from 0 to
        // ToneGenerator.MAX_VOLUME.
        int iBeepVolume = NotificationAirtimeCommon.getBeepVolume();
        try {
            // Maps the stream name to an AudioManager stream. A name other than these four creates
            // no generator, and no tone plays.
            if (NotificationAirtimeCommon.getStream().equals("default")) {
                toneGenerator = new ToneGenerator(AudioManager.USE_DEFAULT_STREAM_TYPE, iBeepVolume);
            } else if (NotificationAirtimeCommon.getStream().equals("system")) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, iBeepVolume);
            } else if (NotificationAirtimeCommon.getStream().equals("voice")) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, iBeepVolume);
            } else if (NotificationAirtimeCommon.getStream().equals("music")) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, iBeepVolume);
            }
        } catch(Exception e) {}
        if( toneGenerator != null ) {
            // The generator stays in the field after playback starts. The next test or
            // onDestroyView releases it.
            toneGenerator.startTone( ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_PING_RING );
        }
    }
    // アプリのパーミッション設定画面
    private Preference.OnPreferenceClickListener onPreferenceClickListener_app_permissions = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent IntentSettings;
            // Opens this app's details page in system settings. The package URI names this app, so
            // the page lists its permission grants.
            IntentSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + _context.getPackageName()));
            // NEW_TASK starts the settings screen in its own task, apart from this app's back
            // stack.
            IntentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(IntentSettings);
            } catch (ActivityNotFoundException e) {
                IntentSettings = new Intent(android.provider.Settings.ACTION_SETTINGS);
                IntentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(IntentSettings);
            }
            // Rebuilds the summary with the same rules as setSetting, using the grants as they
            // stand at the moment of the tap.
            boolean bMsgflg = false;
            summary = getText(R.string.phone).toString();
            if ( PermissionChecker.checkSelfPermission( _context, Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED) {
                summary = summary + getText(R.string.permit).toString();
            } else {
                // 機能しない表示
                summary = summary + getText(R.string.not_permit).toString();
                bMsgflg = true;
            }
            summary = summary + " " + getText(R.string.contact).toString();
            if ( PermissionChecker.checkSelfPermission(_context , Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                summary = summary + getText(R.string.permit).toString();
            } else {
                summary = summary + getText(R.string.not_permit).toString();
                bMsgflg = true;

            }
            if ( bMsgflg == true ){
                summary = summary + "\n" + getText(R.string.permit_message).toString();
            }
            // Writes to the app_permissions preference stored by setSetting. This click listener
            // is attached only after that field is set.
            app_permissions.setSummary(summary);
            return true;
        }
    };
}
