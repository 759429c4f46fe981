package toolbox.m.notification.airtime;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Preference with a 0–100 seek bar. The value is saved only when the touch ends, not on every
 * progress change.
 */
public class NotificationAirtimeSeekBar extends Preference implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = NotificationAirtimeSeekBar.class.getCanonicalName();

    // デフォルトの値
    private static final int DEFAULT_PROGRESS = 100;
    // 最大値
    private static final int MAX_PROGRESS = 100;
    private int currentProgress;
    private int oldProgress;

    /**
     * コンストラクタ
     * xmlにpreferenceで記述したので、コンテキスト、属性の二つの引数を取るコンストラクタを実装
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public NotificationAirtimeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWidgetLayoutResource(R.layout.preference_widget_seekbar);
    }

    /**
     * SeekBarが変化した時のイベントハンドラ
     *
     * @param seekBar  SeekBar
     * @param progress 進捗度の値
     * @param fromUser ユーザの指の操作によるものかどうかの値
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * SeekBarのタッチが開始された時のイベントハンドラ
     *
     * @param seekBar SeekBar
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * SeekBarのタッチが終了された時のイベントハンドラ
     * このタイミングで値を保存する
     *
     * @param seekBar SeekBar
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // 設定変更許可
        int progress = seekBar.getProgress();
        // If a change listener vetoes the value, the last accepted value is stored again. The bar
        // itself is not moved back here.
        if (!callChangeListener(progress)) {
            // 許可されなかったので、以前の値に戻す
            progress = oldProgress;
        }

        // 現在値に設定
        currentProgress = progress;
        // 設定保存
        persistInt(currentProgress);
        // 更新
        oldProgress = currentProgress;
    }

    /**
     * 想定される値のタイプでデフォルトを表す
     * returns デフォルト
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, DEFAULT_PROGRESS);
    }

    /**
     * 設定が残っていれば保持する。なければ初期値を設定
     *
     * @param restorePersistedValue if true, a value must be provided;
     *                              otherwise, a default value must be provided
     * @param defaultValue          the value to set, if <code>restorePersistedValue</code> is false; this value is null, if <code>onGetDefaultValue()</code> was invoked (i.e. if the attribute is not specified at all in the XML)
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        super.onSetInitialValue(restorePersistedValue, defaultValue);
        // When restoring, the stored int is read, with the current field (0 before any value) as
        // the fallback.
        if (restorePersistedValue) {
            // 設定があるときはそっちを使用
            currentProgress = getPersistedInt(currentProgress);
        } else {
            // 無いので新しく保存
            try {
                Integer.parseInt(defaultValue.toString());
            } catch (Exception ex) {
            }

            // defaultValue must be an Integer here, or this cast fails.
            currentProgress = (int) defaultValue;
            persistInt(currentProgress);
        }
        // oldProgress is the last accepted value that a vetoed change reverts to.
        oldProgress = currentProgress;
    }

    /**
     * バインドする
     *
     * @param holder PreferenceViewHolder
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        SeekBar seekbar = (SeekBar) holder.findViewById(R.id.pref_seekbar);
        if (seekbar != null) {
            // Progress is set before the max, and the default max of 100 equals MAX_PROGRESS, so
            // the value is not clamped.
            seekbar.setProgress(currentProgress);
            seekbar.setMax(MAX_PROGRESS);
            seekbar.setOnSeekBarChangeListener(this);
        }
        super.onBindViewHolder(holder);
    }

}
