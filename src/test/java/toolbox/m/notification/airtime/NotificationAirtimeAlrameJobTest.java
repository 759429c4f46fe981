/*
 * Drives the alarm job straight through onHandleWork, with Robolectric's shadows recording tones
 * and vibration, and checks when and how it alarms. The waiting cases run the job on its own
 * thread, because that work blocks until NotificationAirtimeCommon's processing flag is cleared.
 * Meanwhile the test thread polls for tones, then clears the flag and joins. Settings go in
 * through the setting helper shared with the receiver test. The static tone list is reset before
 * each test, so tone counts start at zero.
 */
package toolbox.m.notification.airtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static toolbox.m.notification.airtime.NotificationAirtimeWakefuleTest.setting;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;

/** Job 4: the alarm job's work, as the receiver enqueues it. Its waits run in real minutes. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAirtimeAlrameJobTest {

    private Application app;
    /**
     * Shadow of the system vibrator: getMilliseconds gives the length of the last one-shot
     * vibration, getPattern the last patterned one.
     */
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        ShadowToneGenerator.reset();
        // NotificationAirtimeCommon is given the application as its context before any job work or
        // getter runs.
        NotificationAirtimeCommon.setContext(app);
        setting(R.string.vibrate_key, true);
        // A 200 ms pulse, which later shows up as the vibrator's last duration.
        setting(R.string.vibrate_timer_key, "200");
        setting(R.string.vibrate_number_key, "2");
        // While the flag is set the job keeps waiting between stages; the tests end a wait by
        // clearing it.
        NotificationAirtimeCommon.setProcessingFlg(true);
    }

    private void work(String flag) {
        job().onHandleWork(new Intent().putExtra("ALARM_FLAG", flag));
    }

    private NotificationAirtimeAlrameJob job() {
        // A freshly created service on each call, so every job starts from onCreate.
        return Robolectric.buildService(NotificationAirtimeAlrameJob.class).create().get();
    }

    private Thread start() {
        NotificationAirtimeAlrameJob service = job();
        // onHandleWork blocks through real-time waits, so it runs off the test thread, which stays
        // free to poll and to clear the flag.
        Thread job = new Thread(() -> service.onHandleWork(new Intent().putExtra("ALARM_FLAG", "start")));
        job.start();
        return job;
    }

    /** Waits for the next tone of the job, and answers when it came, in ms from begin. */
    private long nextTone(long begin, int count) throws InterruptedException {
        // Polls every 50 ms for up to 150 s; on timeout it still returns the elapsed time, so the
        // caller's range check fails instead of hanging.
        while (ShadowToneGenerator.getPlayedTones().size() < count
                && System.currentTimeMillis() - begin < 150000) {
            Thread.sleep(50);
        }
        return System.currentTimeMillis() - begin;
    }

    @Test
    public void stagesAlarmAtTheirSortedGapsWithTheRingingDelayOnTheFirstOnly() throws Exception {
        setting(R.string.first_key, "2");
        // A stage that is off sorts first and is passed over.
        setting(R.string.second_key, "0");
        setting(R.string.third_key, "1");
        setting(R.string.calling_key, "5");
        // An earlier call in this process went through two stages.
        NotificationAirtimeCommon.getAlrateId();
        NotificationAirtimeCommon.getAlrateId();
        // Sorted, the stages are 0, 1 and 2 minutes; 0 is passed over, so the first tone comes 1
        // minute plus the 5 calling seconds after start (about 65 s), and the second 2 − 1 = 1
        // minute later.
        long begin = System.currentTimeMillis();
        Thread job = start();
        long first = nextTone(begin, 1);
        assertTrue(first >= 65000 && first < 67000);
        assertEquals(ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_PING_RING, ShadowToneGenerator.getPlayedTones().get(0).type());
        long second = nextTone(begin, 2);
        assertTrue(second - first >= 60000 && second - first < 63000);
        // Clearing the flag ends the wait for the next stage; the join shows the job returned
        // within 2 s, with no third tone.
        NotificationAirtimeCommon.setProcessingFlg(false);
        job.join(2000);
        assertFalse(job.isAlive());
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        // Each alarm pulsed with the 200 ms length set in setUp.
        assertEquals(200, vibrator.getMilliseconds());
    }

    @Test
    public void repeatNoticeAlarmsEveryInterval() throws Exception {
        setting(R.string.repeat_notice_key, true);
        // With repeat notice on, a tone comes every notification_time minutes (here 1), so the
        // first tone lands at about 60 s.
        setting(R.string.notification_time_key, "1");
        long begin = System.currentTimeMillis();
        Thread job = start();
        long first = nextTone(begin, 1);
        assertTrue(first >= 60000 && first < 62000);
        NotificationAirtimeCommon.setProcessingFlg(false);
        job.join(3000);
        assertFalse(job.isAlive());
    }

    @Test
    public void clearingTheFlagEndsTheWaitWithNoAlarm() throws Exception {
        setting(R.string.first_key, "1");
        setting(R.string.second_key, "2");
        setting(R.string.third_key, "3");
        Thread job = start();
        // Well inside the first one-minute stage, so no tone can have played yet when the flag is
        // cleared.
        Thread.sleep(1500);
        NotificationAirtimeCommon.setProcessingFlg(false);
        job.join(2000);
        assertFalse(job.isAlive());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void stageGapsComeFromTheSortedSettings() {
        setting(R.string.first_key, "5");
        setting(R.string.second_key, "2");
        setting(R.string.third_key, "8");
        // Settings 5, 2 and 8 sort to 2, 5 and 8; the gaps are 2 − 0, 5 − 2 and 8 − 5.
        assertEquals(2, NotificationAirtimeCommon.getTimer(0));
        assertEquals(3, NotificationAirtimeCommon.getTimer(1));
        assertEquals(3, NotificationAirtimeCommon.getTimer(2));
    }

    /** Counts released tone generators; Robolectric's own shadow keeps only the tones played. */
    @Implements(ToneGenerator.class)
    public static class ReleasedToneGenerator extends ShadowToneGenerator {
        /**
         * Static because Robolectric makes one shadow per generator; the test sets it to zero
         * before use.
         */
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    @Test
    @Config(shadows = ReleasedToneGenerator.class)
    public void alarmPlaysTheToneAndThePulsesAndEachToneIsReleasedByTheNextAlarmOrTheJobsEnd() {
        NotificationAirtimeCommon.setProcessingFlg(false);
        ReleasedToneGenerator.released = 0;
        ServiceController<NotificationAirtimeAlrameJob> job =
                Robolectric.buildService(NotificationAirtimeAlrameJob.class).create();
        job.get().onHandleWork(new Intent().putExtra("ALARM_FLAG", "alarm"));
        // Each "alarm" work item has played its tone by the time the call returns.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(200, vibrator.getMilliseconds());
        job.get().onHandleWork(new Intent().putExtra("ALARM_FLAG", "alarm"));
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        // The second alarm released the first alarm's generator.
        assertEquals(1, ReleasedToneGenerator.released);
        job.destroy();
        // Destroying the service released the last generator.
        assertEquals(2, ReleasedToneGenerator.released);
    }

    @Test
    public void timeUpVibratesTheCallEndOnlyWhenThatIsOnThenClearsTheFlag() {
        work("time_up");
        // With call_end off, time_up leaves no vibration pattern but still clears the processing
        // flag.
        assertEquals(null, vibrator.getPattern());
        assertFalse(NotificationAirtimeCommon.isProcessingFlg());
        setting(R.string.call_end_key, true);
        work("time_up");
        // Read as Android's off/on pattern: a 1000 ms wait, then two 500 ms pulses separated by
        // 1000 ms.
        assertArrayEquals(new long[] {1000, 500, 1000, 500, 1000}, vibrator.getPattern());
    }
}
