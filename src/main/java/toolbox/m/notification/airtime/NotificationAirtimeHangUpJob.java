/*
 * Ends an over-long call by timer. A queued start intent, when both the processing flag and the
 * hang-up setting are on, waits the hang-up minutes plus the ringing delay in one-second polls and
 * then broadcasts mACCTION_HANG_UP. It shares NotificationAirtimeCommon's stored context and
 * processing flag with the alert job, so clearing that flag stops the wait without a broadcast.
 */
package toolbox.m.notification.airtime;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;

import java.util.Calendar;

/**
 * <br>==========================
 * <br> クラス: 通話切断処理クラス
 * <br>==========================
 */
public class NotificationAirtimeHangUpJob extends JobIntentService {
    private static final String TAG = NotificationAirtimeHangUpJob.class.getSimpleName();

    /**
     * Fixed job id for this class, distinct from the alert job's 1000.
     */
    static int JOB_ID = 2000;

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
            // As in the alert job, work sent while the processing flag is off is dropped here.
            enqueueWork(context, NotificationAirtimeHangUpJob.class, JOB_ID, work);
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Runs on the JobIntentService worker thread, so the whole wait blocks only that thread.
        onTimerControl(intent, 0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
        // 処理フラグが稼働中の場合
        if (NotificationAirtimeCommon.isProcessingFlg()) {
            // インテントからアラームフラグを取得
            String alarm_flg = intent.getStringExtra("ALARM_FLAG");
            // 各タイマー処理を実行
            switch (alarm_flg) {
                case "start":
                    // The flag is checked before the switch, so only start does anything, and only
                    // while processing is on; the hang-up setting defaults to true.
                    if (NotificationAirtimeCommon.isHangUpFlg()) {
                        onHangUpTimer();
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * <br>==========================
     * <br> 発着信制御
     * <br>--------------------------
     * <br> @return --
     * <br>==========================
     */
    private void onHangUpTimer() {
        // 切断までの時間を取得
        int timerMillisecond = (NotificationAirtimeCommon.getHangUpMinute() * NotificationAirtimeCommon.mMinuteToMillisecond);
        // タイマーが設定されてます。（０で無い場合）
        if (timerMillisecond>0) {
            // The ringing delay is always added here: 30 minutes with a 10-second delay gives
            // 1800000 + 10000 = 1810000 ms.
            timerMillisecond = timerMillisecond + (NotificationAirtimeCommon.getCallingSecond() * NotificationAirtimeCommon.mSecondToMillisecond); // 遅延がある場合は加算する
            // タイマー時間より終了時刻を計算する。
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis()); // 開始時刻を設定
            calendar.add(Calendar.MILLISECOND, timerMillisecond); // 終了時刻を設定する。

            Calendar Now = Calendar.getInstance();
            // 終了時刻より開始時刻より小さい間(終了なにならない間)
            boolean loopFlg = true;
            // One-second polls as in the alert job; the broadcast goes out only if the flag is
            // still on after the loop, so clearing the flag cancels the hang-up.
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
                // Broadcastを発行
                final Intent broadIntent = new Intent(NotificationAirtimeCommon.mACCTION_HANG_UP);
                // The intent carries only the action, so any receiver registered for
                // mACCTION_HANG_UP gets it.
                sendBroadcast(broadIntent);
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
        try {
            // Pauses on this object's monitor, which is why the method is synchronized; an
            // interrupt ends the pause early and is ignored.
            wait(msec);
        }
        catch(InterruptedException e) {
        }
    }
}
