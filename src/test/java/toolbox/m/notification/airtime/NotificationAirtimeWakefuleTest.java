/*
 * Sends call broadcasts as the system would and lets the manifest's receiver handle them on the
 * main looper. It then checks NotificationAirtimeCommon's call state, the jobs pending in the
 * JobScheduler and the services started. Between steps, jobs.cancelAll drops earlier jobs, so a
 * pending job can be tied to the broadcast just sent. The hang-up job runs directly on the test
 * thread, so that test takes over a real minute. setting, which the alarm job test shares, writes
 * preferences the way the settings screen stores them.
 */
package toolbox.m.notification.airtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.support.v7.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Jobs 3 and 5: call broadcasts to the manifest receiver, and the hang-up job it enqueues. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAirtimeWakefuleTest {

    private Application app;
    private JobScheduler jobs;

    @Before
    public void setUp() throws Exception {
        // JobIntentService keeps each service's enqueuer, with the JobScheduler of the first
        // test's application, for the whole process: every test here is a new application.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private and static in the support library, hence the reflection; clearing
        // it makes the next enqueue build an enqueuer for this test's scheduler.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        jobs = app.getSystemService(JobScheduler.class);
        // Vibration is on for every test here.
        setting(R.string.vibrate_key, true);
    }

    /** Stores a setting as the settings screen does: flags as booleans, the rest as text. */
    static void setting(int key, Object value) {
        Application app = RuntimeEnvironment.getApplication();
        // A value that is neither Boolean nor String fails the String cast below.
        if (value instanceof Boolean) {
            // commit writes synchronously, so the value is stored before the next step reads it.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean(app.getString(key), (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(key), (String) value).commit();
        }
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Delivery goes through the main looper; idling runs the receiver before the test checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void outgoing(String number) {
        // The number arrives with the outgoing-call broadcast, before the phone goes off the hook.
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
    }

    private void phoneState(String state, String number) {
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    @Test
    public void outgoingCallIsTrackedFromStartToEnd() {
        // Outgoing call, then off-hook: the call starts and both waiting jobs are enqueued.
        outgoing("03-1234-5678");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals("03-1234-5678", NotificationAirtimeCommon.getTelNumber());
        assertFalse(NotificationAirtimeCommon.getStartTime().isEmpty());
        assertTrue(NotificationAirtimeCommon.isProcessingFlg());
        assertNotNull(jobs.getPendingJob(NotificationAirtimeAlrameJob.JOB_ID));
        assertNotNull(jobs.getPendingJob(NotificationAirtimeHangUpJob.JOB_ID));

        // Cleared, so an alarm job pending afterwards can only come from the idle broadcast.
        jobs.cancelAll();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertFalse(NotificationAirtimeCommon.getEndingTime().isEmpty());
        // Start and end within the same moment give a call time of 00:00.
        assertEquals("00:00", NotificationAirtimeCommon.getCallTime());
        // time_up reaches the alarm job, then the flag that ends the waits is cleared.
        assertNotNull(jobs.getPendingJob(NotificationAirtimeAlrameJob.JOB_ID));
        assertFalse(NotificationAirtimeCommon.isProcessingFlg());
    }

    @Test
    public void incomingCallStartsTheAlarmJobOnlyWhenIncomingCallIsOn() {
        setting(R.string.hang_up_key, false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0312345678");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals("0312345678", NotificationAirtimeCommon.getTelNumber());
        assertTrue(NotificationAirtimeCommon.isProcessingFlg());
        // With incoming_call unset, an incoming call enqueues no alarm job, and with hang_up off
        // no hang-up job.
        assertNull(jobs.getPendingJob(NotificationAirtimeAlrameJob.JOB_ID));
        assertNull(jobs.getPendingJob(NotificationAirtimeHangUpJob.JOB_ID));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        setting(R.string.incoming_call_key, true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0398765432");
        // Cleared after ringing, so the job found next is the one that going off-hook enqueued.
        jobs.cancelAll();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals("0398765432", NotificationAirtimeCommon.getTelNumber());
        assertNotNull(jobs.getPendingJob(NotificationAirtimeAlrameJob.JOB_ID));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void callNotificationSettingStartsTheNotificationAtCallStartAndEnd() {
        setting(R.string.notification_key, true);
        outgoing("0312345678");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // getNextStartedService takes the oldest started service off the shadow's list, so each
        // call sees the next one.
        Intent starting = shadowOf(app).getNextStartedService();
        assertEquals(NotificationAirtimeNotification.class.getName(), starting.getComponent().getClassName());
        assertEquals("starting", starting.getStringExtra("type"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals("ending", shadowOf(app).getNextStartedService().getStringExtra("type"));

        setting(R.string.notification_key, false);
        outgoing("0312345678");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // With the setting off, no service starts at either end of the call.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anIncomingCallAfterAnOutgoingOneIsNotHungUp() {
        outgoing("0312345678");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // This time the number comes from ringing: an incoming call after the outgoing one ended.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "0398765432");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Reaching endCall would throw NoSuchMethodError here, as in the hang-up test below.
        send(new Intent(NotificationAirtimeCommon.mACCTION_HANG_UP));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void alarmBroadcastEnqueuesAnAlarmWhileACallRuns() {
        // The context and the processing flag make it look as if a call is running when the alarm
        // action arrives.
        NotificationAirtimeCommon.setContext(app);
        NotificationAirtimeCommon.setProcessingFlg(true);
        send(new Intent(NotificationAirtimeCommon.mACCTION_ALARM));
        assertNotNull(jobs.getPendingJob(NotificationAirtimeAlrameJob.JOB_ID));
    }

    @Test
    public void hangUpJobWaitsItsMinutesPlusTheRingingDelayThenTheReceiverEndsTheCall() {
        // Hang up after 1 minute plus 2 calling seconds, so the job's wait should take at least 62
        // s.
        setting(R.string.hang_up_timer_key, "1");
        setting(R.string.calling_key, "2");
        outgoing("0312345678");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertNotNull(jobs.getPendingJob(NotificationAirtimeHangUpJob.JOB_ID));

        long start = System.currentTimeMillis();
        // Runs on the test thread, so this call returns only after the whole wait.
        Robolectric.buildService(NotificationAirtimeHangUpJob.class).create().get()
                .onHandleWork(new Intent().putExtra("ALARM_FLAG", "start"));
        assertTrue(System.currentTimeMillis() - start >= 62000);
        // The job's last broadcast is the hang-up action; the receiver gets it only when the
        // looper is idled below.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(NotificationAirtimeCommon.mACCTION_HANG_UP, sent.get(sent.size() - 1).getAction());
        try {
            // The receiver asks the platform's telephony interface to end the call; SDK 35's
            // interface has no endCall().
            shadowOf(Looper.getMainLooper()).idle();
            fail("endCall was not reached");
        } catch (NoSuchMethodError e) {
            assertTrue(e.getMessage().contains("endCall"));
        }
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Ending the call about 62 s after it began gives a call time of 01:0 followed by one
        // digit.
        assertTrue(NotificationAirtimeCommon.getCallTime().matches("01:0\\d"));
    }
}
