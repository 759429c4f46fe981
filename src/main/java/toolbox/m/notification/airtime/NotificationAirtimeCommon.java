/*
 * Holds process-wide state for the call-alert jobs and reads every app setting they use. As the
 * Application class it installs MultiDex before anything else runs. The rest is static: a stored
 * context through which every preference read and write goes, the stage counter, the last id and
 * the call start time. Setting getters read the default SharedPreferences and return a fixed
 * default when the read throws; most number settings are stored as text and become 0 when they do
 * not parse. The processing flag in preferences is what the jobs' wait loops poll, and getTimer
 * turns the three stage settings into waits between their sorted times.
 */
package toolbox.m.notification.airtime;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class NotificationAirtimeCommon extends Application {

    // BroadcastReceiver用アクセス文字
    public static final String mACCTION_PHONE_STATE = "android.intent.action.PHONE_STATE";
    /**
     * Receivers match on these string values, not on the field names.
     */
    public static final String mACCTION_ALARM = "toolbox.m.notification.airtime.ACCTION_ALARM";
    public static final String mACCTION_TIME_CANCEL = "toolbox.m.notification.airtime.ACCTION_TIME_CANCEL";
    public static final String mACCTION_TIME_UP = "toolbox.m.notification.airtime.ACCTION_TIME_UP";
    public static final String mACCTION_HANG_UP = "toolbox.m.notification.airtime.ACCTION_HANG_UP";

    public static final String mACCTION_OUTGOING_CALL = "android.intent.action.NEW_OUTGOING_CALL";

    // Context
    private static Context mContext = null;

    // notification IDセット
    public static final int mNotificationId = 7777;

    // グループID
    public static final String mGROUP_KEY_CALL_ALERT = "toolbox.m.notification.airtime_group_key_call_alert";

    // タイマーID
    public static final int mTimerId_Alrame = 3000;
    public static final int mTimerId_HangUp = 5000;

    // 最終タイマー発火ID
    private static int mLastId = 0;

    // タイマー定数
    public static final int mSecondToMillisecond = 1000;
    /**
     * 60 × 1000 = 60000 ms per minute.
     */
    public static final int mMinuteToMillisecond = 1000 * 60;

    // タイマーインデックス定数
    public static final int mTIMER_FIRST = 0;
    public static final int mTIMER_SECOND = 1;
    /**
     * Indices 0 to 2 serve both as array slots in getTimer and as stage numbers for the stage
     * counter, so mTIMER_THIRD is also the last stage.
     */
    public static final int mTIMER_THIRD = 2;

    // 着信状態に設定できる文字
    public static final String mRINGING = "RINGING"; // 着信中
    public static final String mIDLE = "IDLE";       // アイドル
    public static final String mOFFHOOK = "OFFHOOK"; // 通話中

    // ID
    private static int mAlrateId = 0;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context attaches, so classes in the secondary dex files
        // can load before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private static final String TAG = NotificationAirtimeCommon.class.getSimpleName();

    /**
     * コンテキストを取得
     *
     * @return Context
     */
    public static Context getContext() {
        // Returns whatever setContext last stored, which is null until the first call; every
        // getter here reads preferences through it, so callers set it first.
        return mContext;
    }

    /**
     * コンテキストをセット
     *
     * @param context
     * @return --
     */
    public static void setContext(final Context context) {
        // The last writer wins: both jobs and their enqueue helpers overwrite it, and inside the
        // jobs it is the application context.
        NotificationAirtimeCommon.mContext = context;
    }

    /**
     * コンテキストが初期値（null）かどうかを判断する
     *
     * @return --
     */
    public static boolean isContext() {
        return (NotificationAirtimeCommon.mContext != null);
    }

    /**
     * 最終タイマー発火IDを取得
     *
     * @return int
     */
    public static int getLastId() {
        return mLastId;
    }

    /**
     * 最終タイマー発火IDをセット
     *
     * @param lastId int
     * @return --
     */
    public static void setLastId(final int lastId) {
        mLastId = lastId;
    }
    /**
     * 最終タイマー発火IDを＋１する
     *
     * @return --
     */
    public static void addLastId() {
        // Plain increment; the value starts at 0 when the process starts.
        mLastId++;
    }

    /**
     * 電話番号をSETTINGより取得する
     * @return --
     */
    public static String getTelNumber()
    {
        // Reads with an empty-string default; any exception from the read, such as a non-string
        // value stored under the key, also gives the empty string.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String sTelNumber = "";
        try {
             sTelNumber = prefs.getString(mContext.getString(R.string.tel_number_key), "");
        } catch (Exception e) {
        }
        return sTelNumber;
    }
    /**
     * 電話番号を保存する
     * @return --
     */
    public static void setTelNumber(String mTelNumber)
    {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later read in this process sees the new number.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // 編集インスタンス生成
        SharedPreferences.Editor e = pref.edit();
        // 値の保存
        e.putString(mContext.getString(R.string.tel_number_key), mTelNumber);
        // コミットする。（保存）
        e.apply();
    }

    /**
     * バイブ設定をSETTINGより取得する
     * @return true（バイブ設定）、false（バイブ無し）
     */
    public static boolean getVibrateFlg()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean bVibrateFlg = false;
        try {
            bVibrateFlg = prefs.getBoolean(mContext.getString(R.string.vibrate_key), false);
        } catch (Exception e) {
        }
        return bVibrateFlg;
    }

    /**
     * 通知方法をSETTINGより取得する
     * @return --
     */
    public static String getTypeMethod()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String sTypeMethod = "alarm";
        try {
            sTypeMethod = prefs.getString(mContext.getString(R.string.type_key), "alarm");
        } catch (Exception e) {
        }
        return sTypeMethod;
    }
    /**
     * 通知選択をSETTINGより取得する
     * @return --
     */
    private static String getSelectNotification()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String sSelectNotification = "both";
        try {
            sSelectNotification = prefs.getString(mContext.getString(R.string.selection_notification_key), "both");
        } catch (Exception e) {
        }
        return sSelectNotification;
    }
    /**
     * 音源のストリーム種別を取得
     *
     */
    public static String getStream() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // With no stored value this returns "default", which onAlarm maps to
        // AudioManager.USE_DEFAULT_STREAM_TYPE.
        String sStream = "default";
        try {
            sStream = prefs.getString(mContext.getString(R.string.stream_key), "default");
        } catch (Exception e) {
        }
        return sStream;
    }


    /**
     * 着信遅延 (秒)を取得
     *
     * @return 遅延時間
     */
    public static int getCallingSecond() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int iCallingSecond = 0;
        try {
            // Ringing delay in seconds, stored as text; text that does not parse gives 0, so no
            // delay is added to the first wait.
            iCallingSecond = toInt(prefs.getString(mContext.getString(R.string.calling_key), "0"));
        } catch (Exception e) {
        }
        return iCallingSecond;
    }

    /**
     * 発信破棄フラグ
     *
     * @return 発着信破棄フラグ
     */
    public static boolean isHangUpFlg() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // This flag defaults to true where every other flag here defaults to false, so with
        // nothing stored the hang-up job still runs its timer.
        boolean bHangUpFlg = true;
        try {
            bHangUpFlg = prefs.getBoolean(mContext.getString(R.string.hang_up_key), true);
        } catch (Exception e) {
        }
        return bHangUpFlg;
    }

    /**
     * 発信破棄までの時間を取得
     *
     * @return 発着通話破棄時間
     */
    public static int getHangUpMinute() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int iHangUpMinute = 0;
        try {
            // Minutes before the hang-up broadcast; 0 or unparsable text turns that timer off in
            // the hang-up job.
            iHangUpMinute = NotificationAirtimeCommon.toInt(prefs.getString(mContext.getString(R.string.hang_up_timer_key), "0"));
        } catch (Exception e) {
        }
        return iHangUpMinute;
    }
    /**
     * 繰り返し通知設定
     *
     * @return 繰り返し通知設定
     */
    public static boolean isRepeatNoticeFlg() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean bRepeatNoticeFlg = false;
        try {
            bRepeatNoticeFlg = prefs.getBoolean(mContext.getString(R.string.repeat_notice_key), false);
        } catch (Exception e) {
        }
        return bRepeatNoticeFlg;
    }
    /**
     * 繰り返し通知の時間を取得
     *
     * @return 繰り返し通知の時間
     */
    public static int getRepeatMinute() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int iRepeatMinute = 0;
        try {
            // Repeat interval in minutes; 0 ends the repeat cycle in the alert job.
            iRepeatMinute = NotificationAirtimeCommon.toInt(prefs.getString(mContext.getString(R.string.notification_time_key), "0"));
        } catch (Exception e) {
        }
        return iRepeatMinute;
    }
    /**
     * 通知1を取得
     *
     * @return 通知1
     */
    private static int getFirstMinute() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int iFirstMinute = 0;
        try {
            // Raw stage setting in minutes, kept in the order entered; getTimer sorts the three,
            // while getSelectTimerMinute returns them as they are.
            iFirstMinute = NotificationAirtimeCommon.toInt(prefs.getString(mContext.getString(R.string.first_key), "0"));
        } catch (Exception e) {
        }
        return iFirstMinute;
    }
    /**
     * 通知2を取得
     *
     * @return 通知2
     */
    private static int getSecondMinute() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int iSecondMinute = 0;
        try {
            iSecondMinute = NotificationAirtimeCommon.toInt(prefs.getString(mContext.getString(R.string.second_key), "0"));
        } catch (Exception e) {
        }
        return iSecondMinute;
    }
    /**
     * 通知3を取得
     *
     * @return 通知3
     */
    private static int getThirdMinute() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int iThirdMinute = 0;
        try {
            iThirdMinute = NotificationAirtimeCommon.toInt(prefs.getString(mContext.getString(R.string.third_key), "0"));
        } catch (Exception e) {
        }
        return iThirdMinute;
    }
    /**
     * 着信確認通知
     *
     * @return true：確認あり、false:確認なし
     */
    public static boolean isIncomingCallFlg() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean bIncomingCallFlg = false;
        try {
            bIncomingCallFlg = prefs.getBoolean(mContext.getString(R.string.incoming_call_key), false);
        } catch (Exception e) {
        }
        return bIncomingCallFlg;
    }
    /**
     * インターバルタイマー取得
     *
     * @return --
     */
    public static int getVibrateTimer()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int iVibrateTimer = 0;
        try {
            // Parsed with Integer.parseInt directly rather than toInt, so the text is not trimmed
            // first; any parse failure still gives 0.
            iVibrateTimer = Integer.parseInt(prefs.getString(mContext.getString(R.string.vibrate_timer_key), "0"));
        } catch (Exception e) {
        }
        return iVibrateTimer;
    }
    /**
     * 繰り返し回数を取得
     *
     * @return --
     */
    public static int getVibrateNumber()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int iVibrateNumber = 0;
        try {
            // Same direct parse; a result of 0 means onAlarm runs no vibration rounds.
            iVibrateNumber = Integer.parseInt(prefs.getString(mContext.getString(R.string.vibrate_number_key), "0"));
        } catch (Exception e) {
        }
        return iVibrateNumber;
    }

    /**
     * 通知通話終了フラグ
     *
     * @return true：終了通知あり、false:終了通知なし
     */
    public static boolean isCallEndFlg() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean bCallEndFlg = false;
        try {
            bCallEndFlg = prefs.getBoolean(mContext.getString(R.string.call_end_key), false);
        } catch (Exception e) {
        }
        return bCallEndFlg;
    }

    /**
     * 通話の通知設定
     *
     * @return true：通知あり、false:通知なし
     */
    public static boolean isNotificationFlg() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean bNotification = false;
        try {
            bNotification = prefs.getBoolean(mContext.getString(R.string.notification_key), false);
        } catch (Exception e) {
        }
        return bNotification;
    }

    // 電話着信時間保存
    private static Calendar start_calendar = null;
    /**
     * 着信時刻を取得する。
     *
     * @return 着信時刻
     */
    public static String getStartTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String StartTime = "";
        try {
            // Returns the stored start text, and only while start_calendar is still null parses
            // that text back into it, using the same SHORT date and MEDIUM time format
            // setStartTime writes with; once set, start_calendar is not parsed again.
            StartTime = prefs.getString(mContext.getString(R.string.start_time_key), "");
            // 着信時間が未設定の場合
            if (start_calendar==null) {
                // ロケールの書式（曜日を出さない、短い日時フォーマット）
                DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                // 文字列を日付へ変換
                Date date = dateFormat.parse(StartTime);
                // カレンダーのインスタンス生成
                start_calendar = Calendar.getInstance();
                // 着信時間を設定
                start_calendar.setTime(date);
            }
        } catch (Exception e) {
            // A read or parse failure, such as the empty default when no start was ever saved,
            // returns an empty string and sets start_calendar to now, so a duration measured from
            // it comes out near 00:00.
            StartTime="";
            // カレンダーのインスタンス生成
            start_calendar = Calendar.getInstance();
        }
        return StartTime;
    }

    /**
     * 着信時刻を保存する。
     *
     * @return --
     */
    public static void setStartTime() {
        // カレンダーのインスタンス生成
        start_calendar = Calendar.getInstance();
        // ロケールの書式（曜日を出さない、短い日時フォーマット）
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        // カレンダーをロケールの書式に変換
        String StartTime = dateFormat.format(start_calendar.getTime());
        // The in-memory start_calendar and the stored text come from the same instant; the text
        // lets getStartTime rebuild the calendar when the static is null, as in a new process.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // 編集インスタンス生成
        SharedPreferences.Editor e = pref.edit();
        // 値の保存
        e.putString(mContext.getString(R.string.start_time_key), StartTime);
        // コミットする。（保存）
        e.apply();
    }
    /**
     * 終了時刻を取得する。
     *
     * @return 終了時刻
     */
    public static String getEndingTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // 終了時刻
        String EndingTime = "";
        try {
            EndingTime = prefs.getString(mContext.getString(R.string.ending_time_key), "");
        } catch (Exception e) {
        }
        return EndingTime;
    }
    /**
     * 終了時刻と通話時間を保存する
     *
     * @return --
     */
    public static void setEndingTime() {
        // The end time is taken first, then the duration is measured against start_calendar, which
        // getStartTime fills in if no start is held in memory.
        Calendar ending_calendar = Calendar.getInstance();
        // ロケールの書式（曜日を出さない、短い日時フォーマット）
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        // カレンダーをロケールの書式に変換
        String EndingTime = dateFormat.format(ending_calendar.getTime());
        // カレンダーが未設定？
        if (start_calendar==null) {
            // カレンダーを設定
            getStartTime();
        }
        // 通話時間をミリ秒から算出(分および秒)
        long call_time = (ending_calendar.getTimeInMillis()-start_calendar.getTimeInMillis());
        // Whole minutes and leftover seconds: 125400 ms gives 125400 / 60000 = 2 and (125400 %
        // 60000) / 1000 = 5, stored as 02:05; 100 minutes or more prints with three digits.
        long CallTime_Minute = call_time / mMinuteToMillisecond;
        long CallTime_Seconds = (call_time % mMinuteToMillisecond) / mSecondToMillisecond;
        String CallTime = String.format("%02d:%02d", CallTime_Minute, CallTime_Seconds);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // 編集インスタンス生成
        SharedPreferences.Editor e = pref.edit();
        // 値の保存
        e.putString(mContext.getString(R.string.ending_time_key), EndingTime);
        e.putString(mContext.getString(R.string.call_time_key),   CallTime);
        // コミットする。（保存）
        e.apply();
    }
    /**
     * 通話時間を取得する
     *
     * @return 通話時間
     */
    public static String getCallTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // 通話時間
        String CallTime = "";
        try {
            CallTime = prefs.getString(mContext.getString(R.string.call_time_key), "");
        } catch (Exception e) {
        }
        return CallTime;
    }


    /**
     * <br>
     * ==========================
     * <br> 選択したタイマーの時間を取得
     * <br>
     * --------------------------
     * <br> @return --
     */
    public static int getSelectTimerMinute(Integer timerIndex) {
        // Only indices 0 to 2 are accepted; any other value throws a RuntimeException whose
        // message is built from the stored context, or a NullPointerException if none is stored.
        if (timerIndex < NotificationAirtimeCommon.mTIMER_FIRST
                || timerIndex > NotificationAirtimeCommon.mTIMER_THIRD) {
            throw new RuntimeException(mContext.toString() + " Error argument is invalid ["
                    + timerIndex.toString() + "]");
        }
        int _timer = 0;

        // 指定された選択処理された時間の取得
        if (timerIndex == NotificationAirtimeCommon.mTIMER_FIRST)
            _timer = getFirstMinute();
        else if (timerIndex == NotificationAirtimeCommon.mTIMER_SECOND)
            _timer = getSecondMinute();
        else if (timerIndex == NotificationAirtimeCommon.mTIMER_THIRD)
            _timer = getThirdMinute();

        // The raw setting for one stage, without the sorting and gap arithmetic of getTimer.
        return _timer;
    }
    /**
     * IDをプラス１し、現在のアラームIDを取得する
     * @return --
     */
    public static int getAlrateId() {
        // IDが及ぶ範囲内で稼働する
        if (NotificationAirtimeCommon.mAlrateId <= NotificationAirtimeCommon.mTIMER_THIRD) {
            // プラス１
            NotificationAirtimeCommon.mAlrateId++;
        }
        // Increments only while the counter is at most 2, so after resetAlrateId successive calls
        // return 1, 2, 3, 3 and so on; getTimer returns 0 for 3.
        return NotificationAirtimeCommon.mAlrateId;
    }

    /**
     * アラームIDを初期化する（通話開始時）
     * @return --
     */
    public static void resetAlrateId() {
        NotificationAirtimeCommon.mAlrateId = 0;
    }

    /**
     * <br>
     * ==========================
     * <br> 選択したタイマーの時間を取得
     * <br>
     * --------------------------
     * <br> @return --
     */
    public static int getTimer(Integer timerIndex) {
        // セットされたタイマー分を配列にセットする
        int[] _timer = new int[3];
        // 配列を初期化
        _timer[0] = _timer[1] = _timer[2] = 0;
        // 設定されたタイマー分を配列にセット
        _timer[NotificationAirtimeCommon.mTIMER_FIRST] = getFirstMinute();
        // All three settings are reread from preferences on every call, so a change made during a
        // call applies from the next stage on.
        _timer[NotificationAirtimeCommon.mTIMER_SECOND] = getSecondMinute();
        _timer[NotificationAirtimeCommon.mTIMER_THIRD] = getThirdMinute();
        // 配列のソートを行う（昇順）
        Arrays.sort(_timer);

        // 指定された処理された時間の取得
        int timer = 0;
        // Returns the gap between neighbouring sorted settings, so unset stages (0) sort to the
        // front: settings 0, 4 and 0 sort to 0, 0, 4 and give gaps 0, 0 and 4, so only the last
        // stage waits, for 4 minutes.
        if (timerIndex == NotificationAirtimeCommon.mTIMER_FIRST) {
            // 最初の時間をセットする
            timer = _timer[NotificationAirtimeCommon.mTIMER_FIRST];
        } else if (timerIndex == NotificationAirtimeCommon.mTIMER_SECOND) {
            // ２つ目の時間を処理する
            timer = _timer[NotificationAirtimeCommon.mTIMER_SECOND] - _timer[NotificationAirtimeCommon.mTIMER_FIRST];
        } else if (timerIndex == NotificationAirtimeCommon.mTIMER_THIRD) {
            // 最後の時間を処理する
            timer = _timer[NotificationAirtimeCommon.mTIMER_THIRD] - _timer[NotificationAirtimeCommon.mTIMER_SECOND];
        }
        // Any index other than 0, 1 or 2, such as the counter value 3, returns 0.
        return timer;
    }

    /**
     * 処理フラグを保存する
     * @return --
     */
    public static void setProcessingFlg(boolean flg)
    {
        // apply updates the in-memory value at once, so the wait loops in both jobs, which poll
        // isProcessingFlg each second, see the change on their next check in this process.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // 編集インスタンス生成
        SharedPreferences.Editor e = pref.edit();
        // 値の保存
        e.putBoolean(mContext.getString(R.string.processing_key), flg);
        // コミットする。（保存）
        e.apply();
    }

    /**
     * 処理フラグをチェック
     * @return 処理フラグ
     */
    public static boolean isProcessingFlg() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean bProcessingFlg = false;
        try {
            // With nothing stored, or if the read throws, the flag reads false, and both enqueue
            // helpers then drop their work.
            bProcessingFlg = prefs.getBoolean(mContext.getString(R.string.processing_key), false);
        } catch (Exception e) {
        }
        return bProcessingFlg;
    }

    /**
     * 通知音の大きさを取得
     */
    public static int getBeepVolume() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int iBeepVolume = 100;
        try {
            // Read as an int rather than as text like most number settings; the default 100 is the
            // top of ToneGenerator's 0 to 100 range.
            iBeepVolume = prefs.getInt(mContext.getString(R.string.beep_volume_key), 100);
        } catch (Exception e) {
        }
        return iBeepVolume;
    }

    /**
     * Returns 0 for text that does not parse, such as "abc" or an empty string; a null argument
     * throws NullPointerException from trim, which runs outside the try.
     */
    static int toInt(final String number) {
        String s = toNewLineCut(number);
        int num = 0;
        try {
            num = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return num;
    }

    /**
     * Same parsing as toInt but returns the result as text, so " 12 " becomes "12" and unparsable
     * input becomes "0".
     */
    static String toIntStr(final String number) {
        String s = toNewLineCut(number);
        int num = 0;
        try {
            num = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return String.valueOf(num);
    }

    /**
     * True exactly when the parse succeeds; an input of "0" returns true even though toInt gives 0
     * for both cases.
     */
    static boolean isInt(final String number) {
        String s = toNewLineCut(number);
        boolean ret = false;
        try {
            Integer.parseInt(s);
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }

    static String toNewLineCut(final String number) {
        // Trims surrounding whitespace before the regex replacement; whatever the replacement
        // leaves must still be a plain integer for the callers' parse to succeed.
        return number.trim().replaceAll("[^0-9]]", "");
    }
}
