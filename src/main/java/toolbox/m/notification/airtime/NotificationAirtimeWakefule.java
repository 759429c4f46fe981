/*
 * Follows call state across broadcasts and turns it into notification, alarm and hang-up work.
 * State is kept in static fields between deliveries: the previous action and state, the incoming
 * number seen while ringing, the outgoing flag and a cached TelephonyManager. An outgoing-call
 * broadcast records the start time and number. A phone-state broadcast then handles each phase:
 * RINGING stores the incoming number, OFFHOOK uses the previous action to tell outgoing from
 * incoming and calls setInfoStarting, and IDLE records the end time and calls setInfoEnding. A
 * hang-up broadcast ends an outgoing call through ITelephony by reflection, and an alarm broadcast
 * is forwarded to NotificationAirtimeAlrameJob; all of this runs only when
 * NotificationAirtimeCommon.getVibrateFlg() is true.
 */
package toolbox.m.notification.airtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class NotificationAirtimeWakefule extends BroadcastReceiver {
    private static final String TAG = NotificationAirtimeWakefule.class.getSimpleName();

    /**
     * Cached by the outgoing branch for the hang-up branch, then cleared after each hang-up
     * attempt.
     */
    private static TelephonyManager mtelephony = null;
    /**
     * Previous action and state, stored after each handled broadcast so the next one can compare
     * against it.
     */
    private static String mPreviousIntentAction = "";
    private static String mPreviousIntentState = "";
    private static Boolean mbTalkingFlg = false;
    /**
     * Incoming number saved at RINGING and used when that call reaches OFFHOOK.
     */
    private static String mNumber = "";
    /**
     * Set by an outgoing call and cleared at IDLE; only while it is true can the hang-up action
     * end a call.
     */
    private static Boolean mOutgoingFlg = false;
    /**
     * onReceive
     *
     * @param context Context
     * @param intent  intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationAirtimeCommon.setContext(context);
        if (NotificationAirtimeCommon.getVibrateFlg()) {
            if (intent.getAction().equals(NotificationAirtimeCommon.mACCTION_OUTGOING_CALL)) {
                // 発信
                mOutgoingFlg = true;
                // For outgoing calls the start time is taken here, before OFFHOOK; incoming calls
                // take it at OFFHOOK.
                NotificationAirtimeCommon.setStartTime();
                // 発信
                if (mtelephony == null) {
                    mtelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    mOutgoingFlg = true;
                }

                String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                if (number != null && !number.trim().equals("")) {
                    NotificationAirtimeCommon.setTelNumber(number);
                }

                mPreviousIntentAction = intent.getAction();
                mPreviousIntentState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            } else if (intent.getAction().equals(NotificationAirtimeCommon.mACCTION_PHONE_STATE)) {
                // 着信
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                switch (state) {
                    case NotificationAirtimeCommon.mRINGING:
                        // A ring during an already off-hook call, or after a broadcast that
                        // carried no state, leaves the saved number unchanged.
                        if (mPreviousIntentState != null && !mPreviousIntentState
                                .equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            mNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                            mbTalkingFlg = false;
                        }

                        break;
                    case NotificationAirtimeCommon.mOFFHOOK:
                        //着信時の通話開始も OFFHOOK になるため、前回の状態で発着信の判定を行う
                        if (mPreviousIntentAction.equals(NotificationAirtimeCommon.mACCTION_OUTGOING_CALL)) {
                            String number
                                    = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                            // If this extra is absent, the number stored by the outgoing branch
                            // stays in NotificationAirtimeCommon.
                            if (number != null
                                    && !number.trim().equals("")) {
                                NotificationAirtimeCommon.setTelNumber(number);
                            }
                            mbTalkingFlg = true;
                            setInfoStarting(context, intent, number
                                    , true);
                        } else {
                            // 開始時間設定
                            NotificationAirtimeCommon.setStartTime();

                            if (mNumber != null && !mNumber.trim().equals("")) {
                                NotificationAirtimeCommon.setTelNumber(mNumber);
                            }
                            // The incoming-call alarm is queued only when the incoming-call
                            // setting is on; outgoing calls always pass true.
                            setInfoStarting(context, intent, mNumber
                                    , NotificationAirtimeCommon.isIncomingCallFlg());
                            mbTalkingFlg = true;
                        }
                        if (!mbTalkingFlg) {
                            mbTalkingFlg = true;
                        }
                        break;
                    case NotificationAirtimeCommon.mIDLE:
                        // 終了時間
                        NotificationAirtimeCommon.setEndingTime();
                        mbTalkingFlg = false;
                        mOutgoingFlg = false;
                        setInfoEnding(context, intent);
                        break;
                    default:
                        break;
                }

                // Stored after the switch so OFFHOOK compares against the broadcast that came
                // before it, not this one.
                mPreviousIntentAction = intent.getAction();
                mPreviousIntentState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            } else if (intent.getAction().equals(NotificationAirtimeCommon.mACCTION_HANG_UP)) {
                // Only calls that began with the outgoing action are ended, and only when the
                // hang-up setting is on.
                if (mOutgoingFlg) {
                    if (NotificationAirtimeCommon.isHangUpFlg()) {
                        try {
                            // TelephonyManagerのクラスを取得
                            Class<?> c = Class.forName(mtelephony.getClass().getName());
                            // ITelephonyインターフェースを取得
                            Method m = c.getDeclaredMethod("getITelephony");
                            m.setAccessible(true);
                            ITelephony telephonyService = (ITelephony) m.invoke(mtelephony);
                            // 終了
                            telephonyService.endCall();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Cleared either way so the next outgoing call fetches the manager
                            // again.
                            mtelephony = null;
                        }
                    }
                }

                mPreviousIntentAction = intent.getAction();
                mPreviousIntentState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                mbTalkingFlg = false;
            } else if (intent.getAction().equals(NotificationAirtimeCommon.mACCTION_ALARM)) {
                // The alarm broadcast is passed on to the alarm job tagged "alarm".
                Intent alrameIntent = new Intent(context, NotificationAirtimeAlrameJob.class);
                //アクションを設定
                alrameIntent.putExtra("ALARM_FLAG", "alarm");
                NotificationAirtimeAlrameJob.enqueueWork(context, alrameIntent);
            }
        }
    }

    /**
     * setInfoStarting
     *
     * @param context    Context
     * @param intent     Intent
     * @param number     電話番号
     * @param alarmflg   alarmflg
     */
    private void setInfoStarting(Context context, Intent intent, String number, boolean alarmflg) {

        // Set before any work is queued; setInfoEnding clears it once the call ends.
        NotificationAirtimeCommon.setProcessingFlg(true);

        // ① ステータスバーに表示
        if (NotificationAirtimeCommon.isNotificationFlg()) {
            Intent serviceIntent = new Intent(context, NotificationAirtimeNotification.class);
            serviceIntent.putExtra("type", "starting");
            // NotificationAirtimeNotification reads the number from NotificationAirtimeCommon
            // rather than from this extra.
            serviceIntent.putExtra("number", number);
            context.startService(serviceIntent);
        }

        if (alarmflg) {
            Intent alrameIntent = new Intent(context, NotificationAirtimeAlrameJob.class);
            alrameIntent.putExtra("ALARM_FLAG", "start");
            NotificationAirtimeAlrameJob.enqueueWork(context, alrameIntent);
        }
        // ② 切断
        if (NotificationAirtimeCommon.isHangUpFlg()) {
            Intent hangUpIntent = new Intent(context, NotificationAirtimeHangUpJob.class);
            hangUpIntent.putExtra("ALARM_FLAG", "start");
            NotificationAirtimeHangUpJob.enqueueWork(context, hangUpIntent);
        }
    }

    /**
     * setInfoEnding
     *
     * @param context Context
     * @param intent  intent
     */
    private void setInfoEnding(Context context, Intent intent) {
        // ① 通知でメッセージ表示
        if (NotificationAirtimeCommon.isNotificationFlg()) {
            Intent serviceIntent = new Intent(context, NotificationAirtimeNotification.class);
            serviceIntent.putExtra("type", "ending");
            serviceIntent.putExtra("timer", "");
            context.startService(serviceIntent);
        }

        // ③ 時間の設定
        Intent alrameIntent = new Intent(context, NotificationAirtimeAlrameJob.class);
        // The time_up job is queued at every IDLE, whether or not notifications are enabled.
        alrameIntent.putExtra("ALARM_FLAG", "time_up");
        NotificationAirtimeAlrameJob.enqueueWork(context, alrameIntent);
        // Cleared once time_up is queued, since enqueueWork drops work while the flag is off.
        // フラグの設定
        NotificationAirtimeCommon.setProcessingFlg(false);
    }

}
