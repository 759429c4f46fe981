/*
 * Launches NotificationAirtimeActivity under Robolectric and drives its preference fragment as a
 * user would: clicking items, typing into or picking from their dialogs, and dragging the volume
 * bar. After each action the main looper is idled, so the dialog fragment and the listeners have
 * run before the test reads summaries or the values NotificationAirtimeCommon reports. Calling
 * open again within one test builds a fresh activity over the same stored settings, which is how
 * persistence is checked. Permissions are granted through the application shadow: before open to
 * shape the first summary, after it to test the recount on click.
 */
package toolbox.m.notification.airtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.ToneGenerator;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToneGenerator;

/** Jobs 1, 2 and 7: the settings screen as the launcher opens it, its controls and the volume bar. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAirtimeFragmentActivityTest {

    private Application app;
    private NotificationAirtimeActivity activity;
    /**
     * The content fragment, held as a PreferenceFragmentCompat because find and the volume test
     * need its preferences and list view.
     */
    private PreferenceFragmentCompat fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void open() {
        // By the time setup returns, the fragment sits in the content container where the
        // activity's onCreate placed it.
        ActivityController<NotificationAirtimeActivity> controller =
                Robolectric.buildActivity(NotificationAirtimeActivity.class).setup();
        activity = controller.get();
        fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private <T extends Preference> T find(int key) {
        // Looks up a preference by the string resource of its key; the unchecked cast lets callers
        // take whichever subtype they need.
        return (T) fragment.findPreference(app.getString(key));
    }

    private AlertDialog click(int key) {
        find(key).performClick();
        // The dialog fragment is shown through a transaction, so the looper is idled before it is
        // looked up by the preference library's dialog tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        // Null for items that open no dialog, such as the repeat-notice item, whose click alone
        // changes its value.
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    private void edit(int key, String text) {
        AlertDialog dialog = click(key);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // Pressing OK hands the typed text to the preference's change handling.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(int key, int index) {
        // Picks the entry at index as if it were tapped; a list preference stores that entry's
        // value and closes the dialog.
        click(key).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String summary(int key) {
        // String.valueOf turns a missing summary into the text "null", so that case shows up as a
        // mismatch rather than a NullPointerException.
        return String.valueOf(find(key).getSummary());
    }

    @Test
    public void launcherOpensTheSettingsWithTheirSummaries() {
        open();
        // The manifest makes NotificationAirtimeCommon the application class.
        assertTrue(app instanceof NotificationAirtimeCommon);
        // Nothing is granted yet, so both permissions read as not permitted and the prompt follows
        // on a new line.
        assertEquals("Phone: not permitted Contacts: not permitted\n"
                + app.getString(R.string.permit_message), summary(R.string.app_permissions_key));
        // A minute field holding 0 reads as off.
        assertEquals("In minutes.  Set: 0 (off)", summary(R.string.hang_up_timer_key));
        // List summaries put a space before the chosen entry.
        assertEquals(" Alarm", summary(R.string.type_key));
        assertEquals(" Default", summary(R.string.stream_key));
        assertEquals("Length of a pulse (ms): 500 ms", summary(R.string.vibrate_timer_key));
        // Resuming runs the Play-services check, which answers "not available" here.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialog"));
    }

    @Test
    public void permissionsSummaryTellsEachPermissionAndTheMessageOnlyWhenOneIsMissing() {
        // Only the phone permission is granted; open builds the summary from the grants it finds
        // at creation.
        shadowOf(app).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS);
        open();
        assertEquals("Phone: permitted Contacts: not permitted\n"
                + app.getString(R.string.permit_message), summary(R.string.app_permissions_key));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // A second open builds a fresh screen, which sees both grants and drops the prompt.
        open();
        assertEquals("Phone: permitted Contacts: permitted", summary(R.string.app_permissions_key));
    }

    @Test
    public void editingAMinuteFieldSetsItsSummaryAndStoresTheValue() {
        open();
        // 5 is on, and is both shown and read back as a number.
        edit(R.string.hang_up_timer_key, "5");
        assertEquals("In minutes.  Set: 5 (on)", summary(R.string.hang_up_timer_key));
        assertEquals(5, NotificationAirtimeCommon.getHangUpMinute());
        // Text that is not a number shows as 0, which is off.
        edit(R.string.first_key, "abc");
        assertEquals("In minutes.  Set: 0 (off)", summary(R.string.first_key));
        // The calling field uses the same minute summary, but its getter is getCallingSecond; 12
        // reads back as 12.
        edit(R.string.calling_key, "12");
        assertEquals("In minutes.  Set: 12 (on)", summary(R.string.calling_key));
        assertEquals(12, NotificationAirtimeCommon.getCallingSecond());
        // A negative number is shown as typed but counts as off.
        edit(R.string.notification_time_key, "-3");
        assertEquals("In minutes.  Set: -3 (off)", summary(R.string.notification_time_key));
    }

    @Test
    public void repeatNoticeDisablesTheStagesAndOpeningFollowsTheStoredFlag() {
        open();
        assertTrue(find(R.string.second_key).isEnabled());
        // The click stores true and disables all three stage fields at once.
        click(R.string.repeat_notice_key);
        assertTrue(NotificationAirtimeCommon.isRepeatNoticeFlg());
        assertFalse(find(R.string.first_key).isEnabled());
        assertFalse(find(R.string.second_key).isEnabled());
        assertFalse(find(R.string.third_key).isEnabled());
        // Reopening reads the stored flag, so the stages start disabled.
        open();
        assertFalse(find(R.string.third_key).isEnabled());
        // Clicking again stores false and enables the stages again.
        click(R.string.repeat_notice_key);
        assertTrue(find(R.string.first_key).isEnabled());
        assertTrue(find(R.string.third_key).isEnabled());
    }

    @Test
    public void choosingAListEntryShowsItAndAStreamPlaysTheSampleTone() {
        open();
        choose(R.string.selection_notification_key, 2);
        assertEquals(" Vibration only", summary(R.string.selection_notification_key));
        choose(R.string.vibrate_timer_key, 2);
        // After a choice the summary shows the bare entry, unlike the launch-time "500 ms".
        assertEquals("Length of a pulse (ms): 1000", summary(R.string.vibrate_timer_key));
        assertEquals(1000, NotificationAirtimeCommon.getVibrateTimer());
        choose(R.string.vibrate_number_key, 3);
        assertEquals("Pulses per notice: 5", summary(R.string.vibrate_number_key));
        assertEquals(5, NotificationAirtimeCommon.getVibrateNumber());
        choose(R.string.type_key, 1);
        assertEquals(" Notification", summary(R.string.type_key));
        assertEquals("notification", NotificationAirtimeCommon.getTypeMethod());
        // Reset just before the stream choice, so the first tone recorded is the sample that
        // picking a stream plays.
        ShadowToneGenerator.reset();
        choose(R.string.stream_key, 3);
        assertEquals(" Music", summary(R.string.stream_key));
        assertEquals("music", NotificationAirtimeCommon.getStream());
        assertEquals(ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_PING_RING, ShadowToneGenerator.getPlayedTones().get(0).type());
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void volumeBarShowsTheStoredVolumeAndStoresItWhenADragEnds() {
        open();
        SeekBar bar = fragment.getListView().findViewById(R.id.pref_seekbar);
        // With nothing stored, the bar starts at 100.
        assertEquals(100, bar.getProgress());
        bar.setProgress(40);
        // setProgress alone only moves the bar; the value is stored when the listener is told the
        // drag has ended.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(40, NotificationAirtimeCommon.getBeepVolume());
        // A fresh open shows the stored 40.
        open();
        bar = fragment.getListView().findViewById(R.id.pref_seekbar);
        assertEquals(40, bar.getProgress());
        // A change that a listener refuses stores the previous value.
        find(R.string.beep_volume_key).setOnPreferenceChangeListener((preference, value) -> false);
        bar.setProgress(10);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(40, NotificationAirtimeCommon.getBeepVolume());
    }

    @Test
    public void permissionsItemOpensThisAppsDetailsPageAndRecountsThePermissions() {
        open();
        // Granted after open, so the summary changes only if the click recounts.
        shadowOf(app).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_CONTACTS);
        find(R.string.app_permissions_key).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The data is "package:" followed by this app's package name.
        assertEquals("package:toolbox.m.notification.airtime", started.getDataString());
        assertEquals("Phone: permitted Contacts: permitted", summary(R.string.app_permissions_key));
    }

    @Test
    public void permissionsItemOpensTheGeneralSettingsWhenNoDetailsPageIsFound() {
        open();
        // With activity checking on, a start succeeds only for an intent that has a matching
        // activity; only the general settings intent is given one, so the details page cannot
        // open.
        shadowOf(app).checkActivities(true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
        find(R.string.app_permissions_key).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
