/*
 * Runs the call-time alerts as queued background work, with each queued intent's ALARM_FLAG extra
 * choosing start, alarm or time_up. A start runs the whole alert sequence inside one onHandleWork
 * call. The sequence waits in one-second polls, then sounds a tone and vibrates in onAlarm.
 * onAlarm then calls back into onStepTimer for the next of up to three stages, or into
 * onRepeatTimer for a fixed-interval cycle. Settings and the shared processing flag come through
 * NotificationAirtimeCommon's stored context, so that context is set before any of them are read,
 * and every wait ends early once the flag reads false.
 */
package toolbox.m.notification.airtime;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;

import java.util.Calendar;

/**
 * <br>==========================
 * <br> クラス: 通話アラート・アラーム・タイマー処理サービスクラス
 * <br>==========================
 */
public class NotificationAirtimeAlrameJob extends JobIntentService {
    private static final String TAG = NotificationAirtimeAlrameJob.class.getSimpleName();

    /**
     * Job id sent with every enqueue of this class; JobIntentService expects one fixed id per
     * service class, and the hang-up job uses a different one.
     */
    static int JOB_ID = 1000;

    // 音（次のアラームか終了時に解放する）
    private ToneGenerator toneGenerator = null;

    /**
     * パラメーターをセットしてJobServiceを開始させます
     *
     * @param context
     * @param work
     */
    static void enqueueWork(Context context, Intent work) {
        // コンテキストの設定
        NotificationAirtimeCommon.setContext(context);
        // 処理フラグが稼働中の場合に処理する。
        if (NotificationAirtimeCommon.isProcessingFlg()) {
            // Reached only when the processing flag reads true, so intents sent while idle are
            // dropped; the flag can be read only because the context was stored just before.
            enqueueWork(context, NotificationAirtimeAlrameJob.class, JOB_ID, work);
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Runs on JobIntentService's worker thread, which takes queued work one item at a time, so
        // a start keeps this call busy through all of its waits before the next queued intent is
        // handled.
        onTimerControl(intent, 0, 0);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onAlarm does not release its generator after startTone, so the last one made is freed
        // here.
        if (toneGenerator != null) {
            toneGenerator.release();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    /**
     * <br>==========================
     * <br> タイマー・アラーム管理処理
     * <br>--------------------------
     * <br> @param intent Intent（タイマー毎のIntent）
     * <br> @return --
     * <br>==========================
     */
    private void onTimerControl(Intent intent, int flags, int startId) {
        // コンテキストの設定
        NotificationAirtimeCommon.setContext(getApplicationContext());
        // インテントからアラームフラグを取得
        String alarm_flg = intent.getStringExtra("ALARM_FLAG");
        // 各タイマー処理を実行
        switch (alarm_flg) {
            // A start sets the stage counter back to 0 and then picks repeat mode or stage mode;
            // passing true makes either path add the ringing delay to its first wait only.
            case "start":
                // 段階を最初に戻す
                NotificationAirtimeCommon.resetAlrateId();
                // 繰り返し通知の場合
                if (NotificationAirtimeCommon.isRepeatNoticeFlg()) {
                    onRepeatTimer(true);
                } else {
                    onStepTimer(true, 0);
                }
                break;
            // A lone alarm sounds once with repeat true, so if the processing flag is still on it
            // also starts the next wait of the current mode.
            case "alarm":
                onAlarm(true); // バイブ、音
                break;
            case "time_up":
                // Gives the end-of-call vibration when that setting is on, then clears the
                // processing flag that every wait loop polls, so later waits and queued work stop.
                onCancelTimer();
                // 処理フラグをクリアー
                NotificationAirtimeCommon.setProcessingFlg(false);
                break;
            // Any other value is ignored; a missing extra gives null, and a switch on a null
            // String throws NullPointerException.
            default:
                break;
        }
    }

    /**
     * Waits the gap for one stage, then alarms. getTimer returns gaps between the sorted settings,
     * so settings of 5, 2 and 8 minutes give waits of 2, 3 and 3 minutes. A gap of 0, as with a
     * stage that is off or two equal settings, passes on to the next stage. From index 2 on,
     * onAlarm is told not to chain further.
     */
    private void onStepTimer(Boolean bStartFlg, Integer timerIndex) {
        // タイマーが設定されている場合（０で無い場合）
        if (NotificationAirtimeCommon.getTimer(timerIndex) != 0) {
            // Gap minutes to milliseconds, so a gap of 3 gives 180000 ms; when a zero first gap is
            // skipped, the recursive call keeps bStartFlg true, so the ringing delay lands on the
            // first nonzero wait.
            int timerMillisecond = NotificationAirtimeCommon.getTimer(timerIndex) * NotificationAirtimeCommon.mMinuteToMillisecond;
            // Only the first wait adds the ringing delay, so 2 minutes plus 10 seconds gives
            // 130000 ms.
            if (bStartFlg) timerMillisecond = timerMillisecond + (NotificationAirtimeCommon.getCallingSecond() * NotificationAirtimeCommon.mSecondToMillisecond); // 遅延がある場合は加算する
            // タイマー時間より終了時刻を計算する。
            Calendar calendar = Calendar.getInstance();
            // The end time is fixed once here, so time spent in a slow poll does not stretch the
            // total wait.
            calendar.setTimeInMillis(System.currentTimeMillis()); // 開始時刻を設定
            calendar.add(Calendar.MILLISECOND, timerMillisecond); // 終了時刻を設定する。

            Calendar Now = Calendar.getInstance();
            // 終了時刻より開始時刻より小さい間(終了なにならない間)
            boolean loopFlg = true;
            // Sleeps a second at a time and then rechecks the clock and the processing flag, so
            // the alarm fires up to about one second late, and a cleared flag ends the wait within
            // a second with no alarm.
            do {
                // スリープ （次の処理をさせないために）
                sleep(NotificationAirtimeCommon.mSecondToMillisecond);
                // 現在時刻を設定
                Now.setTimeInMillis(System.currentTimeMillis());
                // 現在時間が終了時間と同じになったら、終了させる。
                loopFlg = (Now.getTimeInMillis() < calendar.getTimeInMillis());
                if (loopFlg) loopFlg = NotificationAirtimeCommon.isProcessingFlg();
            } while (loopFlg);
            // 処理フラグがONの場合
            if (NotificationAirtimeCommon.isProcessingFlg()) {
                // バイブ、音
                onAlarm(timerIndex < NotificationAirtimeCommon.mTIMER_THIRD);
            }
        } else if (timerIndex < NotificationAirtimeCommon.mTIMER_THIRD) {
            // 設定の無い段階は次の段階へ
            onStepTimer(bStartFlg, NotificationAirtimeCommon.getAlrateId());
        }
    }

    /**
     * Repeat mode waits getRepeatMinute minutes, plus the ringing delay on the first wait only,
     * then calls onAlarm(true), which calls back here with bStartFlg false while the processing
     * flag is on. Alarms therefore keep coming each interval until the flag clears. The setting is
     * reread every round, and a value of 0 ends the cycle without an alarm.
     */
    private void onRepeatTimer(Boolean bStartFlg) {
        // タイマーが設定されている場合（０で無い場合）
        if (NotificationAirtimeCommon.getRepeatMinute() != 0) {
            int timerMillisecond = NotificationAirtimeCommon.getRepeatMinute() * NotificationAirtimeCommon.mMinuteToMillisecond;
            // 5 minutes with a 10-second ringing delay gives 300000 + 10000 = 310000 ms for the
            // first wait, then 300000 ms for each wait after it.
            if (bStartFlg) timerMillisecond = timerMillisecond + (NotificationAirtimeCommon.getCallingSecond() * NotificationAirtimeCommon.mSecondToMillisecond); // 遅延がある場合は加算する
            // タイマー時間より終了時刻を計算する。
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis()); // 開始時刻を設定
            calendar.add(Calendar.MILLISECOND, timerMillisecond); // 終了時刻を設定する。

            Calendar Now = Calendar.getInstance();
            // 終了時刻より開始時刻より小さい間(終了なにならない間)
            boolean loopFlg = true;
            // Same one-second polling as onStepTimer: the loop ends at the end time or as soon as
            // the processing flag reads false.
            do {
                // スリープ （次の処理をさせないために）
                sleep(NotificationAirtimeCommon.mSecondToMillisecond);
                // 現在時刻を設定
                Now.setTimeInMillis(System.currentTimeMillis());
                // 現在時間が終了時間と同じになったら、終了させる。
                loopFlg = (Now.getTimeInMillis() < calendar.getTimeInMillis());
                if (loopFlg) loopFlg = NotificationAirtimeCommon.isProcessingFlg();
            } while (loopFlg);
            // 処理フラグがONの場合
            if (NotificationAirtimeCommon.isProcessingFlg()) {
                // バイブ、音
                onAlarm(true);
            }
        }
    }

    /**
     * <br>==========================
     * <br> 通話終了による処理
     * <br>--------------------------
     * <br> @return --
     * <br>==========================
     */
    private void onCancelTimer() {
        // 通話終了設定ON
        if (NotificationAirtimeCommon.isCallEndFlg()) {
            Context context;
            try {
                context = NotificationAirtimeCommon.getContext();
            } catch (Exception e) {
                context = getApplicationContext();
            }
            // 振動させる
            long[] pattern = {1000, 500, 1000, 500, 1000};
            Vibrator vibrator = (Vibrator)context.getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Repeat index -1 plays the pattern once: a 1 s wait, a 0.5 s buzz, a 1 s pause, a
                // 0.5 s buzz, then 1 s off.
                vibrator.vibrate(pattern, -1);
            }
        }
    }

    /**
     * <br>==========================
     * <br> バイブ、音
     * <br>--------------------------
     * <br> @param repeat boolean（繰り返す場合：true）
     * <br> @return --
     * <br>==========================
     */
    private void onAlarm(boolean repeat) {
        // Volume is read once per alarm; with no stored value it is 100, the top of
        // ToneGenerator's 0 to 100 range.
        int iBeepVolume = NotificationAirtimeCommon.getBeepVolume();
        // 音を鳴らす（前回の音は解放する）
        if (toneGenerator != null) {
            // The previous generator is released before a new one is made, so at most one is held
            // at a time.
            toneGenerator.release();
            toneGenerator = null;
        }
        // A stream setting other than default, system, voice or music leaves the generator null,
        // and so does a constructor that throws; no tone plays then, but vibration still runs.
        try {
            if (NotificationAirtimeCommon.getStream().equals("default")) {
                toneGenerator = new ToneGenerator(AudioManager.USE_DEFAULT_STREAM_TYPE, iBeepVolume);
            } else if (NotificationAirtimeCommon.getStream().equals("system")) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, iBeepVolume);
            } else if (NotificationAirtimeCommon.getStream().equals("voice")) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, iBeepVolume);
            } else if (NotificationAirtimeCommon.getStream().equals("music")) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, iBeepVolume);
            }
        } catch (Exception e) {
        }
        if (toneGenerator!=null) {
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_PING_RING);
        }
        // バイブ
        if (NotificationAirtimeCommon.getVibrateFlg()) {
            Context context;
            try {
                context = NotificationAirtimeCommon.getContext();
            } catch (Exception e) {
                context = getApplicationContext();
            }
            Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Each of getVibrateNumber rounds buzzes for getVibrateTimer ms and then sleeps
                // 200 ms longer than the buzz, so 3 rounds of 500 ms take about 3 × 700 = 2100 ms;
                // a count of 0 skips vibration.
                for (int i = 1; i <= NotificationAirtimeCommon.getVibrateNumber(); i++) {
                    vibrator.vibrate(NotificationAirtimeCommon.getVibrateTimer());
                    sleep(NotificationAirtimeCommon.getVibrateTimer() + 200);
                }
            }
        }

        // 処理フラグが稼働中の場合に処理する。（タイマー処理）
        if (NotificationAirtimeCommon.isProcessingFlg() && repeat) {
            // 繰り返し通知の場合
            if (NotificationAirtimeCommon.isRepeatNoticeFlg()) {
                // The next wait runs nested inside this call, so the whole sequence stays in the
                // one onHandleWork call that started it.
                onRepeatTimer(false);
            } else {
                // 段階通知の場合
                onStepTimer(false, NotificationAirtimeCommon.getAlrateId());
            }
        }
    }

    /**
     * <br>==========================
     * <br> ミリ秒スリープ
     * <br>--------------------------
     * <br> @param msec long（ミリ秒）
     * <br> @return --
     * <br>==========================
     */
    private synchronized void sleep(long msec) {
        // wait needs this object's monitor, hence synchronized; an interrupt is swallowed and only
        // ends the pause early, and the calling loop carries on.
        try {
            wait(msec);
        }
        catch(InterruptedException e) {
        }
    }

}
