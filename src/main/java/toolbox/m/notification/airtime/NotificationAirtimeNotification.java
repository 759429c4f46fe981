/*
 * Posts, updates or removes one call notification for the call tracked in
 * NotificationAirtimeCommon, working on a background thread for each start request. onHandleIntent
 * passes the "type" extra to onNotificationControl, which either cancels the notification or calls
 * onNotification for the "starting" or "ending" phase. onNotification reads the phone number from
 * NotificationAirtimeCommon and turns it into a contact name through a chain of lookups:
 * getCallerId tries an exact match on the normalised number, getContactsByPhone retries with
 * leading characters dropped, and getContactData maps a contact id to its display name. Posting
 * and cancelling share NotificationAirtimeCommon.mNotificationId, so each post replaces the
 * previous one.
 */
package toolbox.m.notification.airtime;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.PermissionChecker;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v7.app.NotificationCompat;

public class NotificationAirtimeNotification extends IntentService {
    private static final String TAG = NotificationAirtimeNotification.class.getSimpleName();

    /**
     * NotificationAirtimeNotification
     *
     * @param name
     */
    public NotificationAirtimeNotification(String name) {
        super(name);
    }

    /**
     * NotificationAirtimeNotification
     */
    public NotificationAirtimeNotification() {
        // The system creates services through a public no-argument constructor; the name passed up
        // labels the IntentService worker thread.
        super("NotificationAirtimeNotification");
    }

    /**
     * onHandleIntent
     *
     * @param intent intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The finally block releases the wake lock taken by the wakeful start, even if handling
        // throws.
        try {
            // The flags and startId arguments are not read by onNotificationControl.
            onNotificationControl(intent, 0, 0);
        } finally {
            // When your handler is finished you should release the Wakelock.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * onNotificationControl
     *
     * @param intent  intent
     * @param flags   flags
     * @param startId startId
     */
    private void onNotificationControl(Intent intent, int flags, int startId) {
        // Called before any later NotificationAirtimeCommon access in this run.
        NotificationAirtimeCommon.setContext(getApplicationContext());

        // The extra must be present: a null here makes the equals call below throw; any value
        // other than the three handled ones does nothing.
        String intentType = intent.getStringExtra("type");

        // 発信時
        if (intentType.equals("starting")) {
            onNotification(intentType);
            // 通話終了時
        } else if (intentType.equals("ending")) {
            onNotification(intentType);
            // 通知キャンセル
        } else if (intentType.equals("cancel")) {
            onCancel();
        }
    }

    /**
     * onCancel
     */
    private void onCancel() {
        NotificationManager mManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mManager != null) {
            // Uses the same id that onNotification posts under, so this removes the current call
            // notification.
            mManager.cancel(NotificationAirtimeCommon.mNotificationId);
        }
    }

    /**
     * onNotification
     *
     * @param intentType starting or ending
     */
    private void onNotification(String intentType) {
        Context context = getApplicationContext();

        // The number comes from NotificationAirtimeCommon, not from the intent's "number" extra.
        String number = NotificationAirtimeCommon.getTelNumber();

        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder n = new NotificationCompat.Builder(context);

        Bitmap largeIcon =
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notifcation_airtime_main);
        // 小さい方アイコン設定
        n.setSmallIcon(R.drawable.ic_notifcation_airtime);
        // 大きい方のアイコン設定
        n.setLargeIcon(largeIcon);
        // 一つ目の大きい方テキスト設定
        android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle();
        n.setStyle(bigTextStyle);
        // タイトル
        if (number != null) {
            // This prefix-stripping title is replaced by the title set at the branch further down
            // before the notification is posted.
            n.setContentTitle(getContactsByPhone(number));
        }
        n.setGroup(NotificationAirtimeCommon.mGROUP_KEY_CALL_ALERT);
        // The notification is marked as its own group summary under the shared call-alert group
        // key.
        n.setGroupSummary(true);

        // タッチしたら消える
        n.setAutoCancel(true);

        Notification notif = n.build();
        notif.flags |= Notification.FLAG_AUTO_CANCEL;

        // A null number means the caller is withheld; it becomes "" so the ending text starts with
        // a space and the dial URI is just "tel:".
        if (number == null) {
            // 非通知
            number = "";
            n.setContentTitle(context.getString(R.string.private_number));
        } else {
            // Formatting characters are removed so the number can match the normalised data1
            // column in getCallerId, e.g. "+81 (90) 1234-5678" becomes "819012345678".
            number = number.replace("(", "");
            number = number.replace(")", "");
            number = number.replace(".", "");
            // 半角スペースを除去
            number = number.replace(" ", "");
            number = number.replace("+", "");
            number = number.replace("#", "");
            number = number.replace("-", "");
            // 連絡先の表示名を検索
            n.setContentTitle(getCallerId(context, number));
        }

        // "starting" shows the recorded start time; "ending" shows the number plus the call
        // duration and makes a tap open the dialler with that number filled in.
        if (intentType.equals("starting")) {
            // 現在の時間を取得
            n.setWhen(System.currentTimeMillis());
            // テキスト設定
            n.setContentText(NotificationAirtimeCommon.getStartTime());
            // 通話終了時
        } else if (intentType.equals("ending")) {
            // テキスト設定
            n.setContentText(number + " " + context.getString(R.string.time) + NotificationAirtimeCommon.getCallTime());
            n.setWhen(System.currentTimeMillis());

            // Notificationタッチ時に、カリ発信
            android.net.Uri uri = android.net.Uri.parse("tel:" + number);
            Intent i = new Intent(android.content.Intent.ACTION_DIAL, uri);
            // Request code 0 and flags 0 are used; the tel: data keeps intents for different
            // numbers distinct as PendingIntents.
            PendingIntent pend = PendingIntent.getActivity(context, 0, i, 0);
            n.setContentIntent(pend);
        }

        if (mManager != null) {
            // Notifying under the fixed id replaces the notification from an earlier phase or
            // call.
            mManager.notify(NotificationAirtimeCommon.mNotificationId, n.build());
        }
    }

    /**
     * getCallerId
     *
     * @param context
     * @param caller_id
     * @return String
     */
    private String getCallerId(Context context, String caller_id) {
        // Returns a display name, "" or the unknown label, or a permission message when contacts
        // may not be read.
        String contentTitle = "";

        if (PermissionChecker.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_CONTACTS)
                == PermissionChecker.PERMISSION_GRANTED) {

            ContentResolver lContentResolver = context.getContentResolver();

            // SQL strips eight formatting characters from data1 so the stored value compares equal
            // to the already stripped argument.
            String lSelection = "replace(replace(replace(replace(replace(replace(replace(replace(data1,'-',''),'+',''),'#',''),'*',''),'.',''),'(',''),')',''),' ','') = ? ";

            String[] lSelectionArgs = {caller_id};

            // Data.CONTENT_URI covers every data row, not only phone rows, so any row whose
            // normalised data1 equals the number counts as a match.
            Cursor lCursor = lContentResolver.query(ContactsContract.Data.CONTENT_URI, null, lSelection, lSelectionArgs, null);

            if (lCursor != null) {
                if (lCursor.getCount() == 0) {
                    contentTitle = "";
                } else {
                    lCursor.moveToFirst();
                    // Only the first matching row supplies the name.
                    contentTitle = lCursor.getString(lCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                }
                lCursor.close();
            }

            if (contentTitle != null) {
                // With no match and more than five characters, the first character is dropped and
                // the looser lookup retried; e.g. "0312345678" retries as "312345678", while
                // "123456" becomes "23456" (five characters) and yields the unknown label.
                if (caller_id.length() > 5) {
                    // No.1文字をカット
                    if (contentTitle.length() <= 0) {
                        String _caller_id = caller_id.substring(1, caller_id.length());
                        if (_caller_id.length() > 5) {
                            contentTitle = getContactsByPhone(_caller_id);
                        } else {
                            contentTitle = context.getString(R.string.unknown);
                        }
                    }
                }
            }
        } else {
            contentTitle = getText(R.string.contact).toString()
                    + getString(R.string.not_permit);
        }
        return contentTitle;
    }

    /**
     * getContactsByPhone
     *
     * @param phones 電話番号
     * @return 取得した情報
     */
    private String getContactsByPhone(String phones) {
        // Returns the last contact name found, "" when none is found, or text with an exception
        // message appended.
        String strTemp = "";
        if (PermissionChecker.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_CONTACTS)
                == PermissionChecker.PERMISSION_GRANTED) {

            Cursor cr = null;
            try {

                // Same normalisation as getCallerId, but against phone rows only and with LIKE.
                String sql = "replace(replace(replace(replace(replace(replace(replace(replace(data1,'-',''),'+',''),'#',''),'*',''),'.',''),'(',''),')',''),' ','') LIKE ? ";

                // The input may hold several comma-separated numbers; each is queried in turn, and
                // every match overwrites strTemp.
                String[] arrayPhone = phones.split(",", 0);

                for (String _phone : arrayPhone) {
                    String[] args = new String[]{_phone};

                    cr = getContentResolver()
                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, sql, args, null);

                    if (cr != null && cr.moveToFirst()) {
                        do {
                            final String id = cr.getString(cr.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                            // Maps the contact id to its display name through the Contacts table.
                            strTemp = getContactData(id);
                        } while (cr.moveToNext());
                    }
                    if (cr != null) {
                        cr.close();
                    }
                }
            } catch (Exception e) {
                if (strTemp == null) {
                    strTemp = "";
                }
                // The exception message is appended to whatever name was already found, so it
                // reaches the notification title.
                strTemp += e.getMessage();
            } finally {
                if (cr != null && !cr.isClosed()) {
                    cr.close();
                }
            }

            if (strTemp != null) {
                // Recurses while no name is found, removing one leading character per level until
                // five or fewer remain; e.g. "123456" stops at "23456" and returns "".
                if (phones.length() > 5) {
                    // No.1文字をカット
                    if (strTemp.length() <= 0) {
                        String _phones = phones.substring(1, phones.length());
                        if (_phones.length() > 5) {
                            strTemp = getContactsByPhone(_phones);
                        }
                    }
                }
            }

        } else {
            strTemp = getText(R.string.contact).toString()
                    + getString(R.string.not_permit);
        }
        return strTemp;
    }

    /**
     * getContactData
     *
     * @param id id
     * @return String
     */
    private String getContactData(String id) {
        // Starts as the unknown label, kept when the id matches no contact; a row with a null name
        // gives "".
        String strTemp = getApplicationContext().getString(R.string.unknown);
        Cursor cr = null;

        try {
            // Appending the id to the Contacts URI addresses that single contact row.
            final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);

            cr = getContentResolver().query(uri, null, null, null, null);

            if (cr != null && cr.moveToFirst()) {
                strTemp = cr.getString(
                        cr.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                if (strTemp == null) {
                    strTemp = "";
                }
            }

            if (cr != null) {
                cr.close();
            }

        } catch (Exception e) {
            strTemp += e.getMessage();
        } finally {
            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }

        return strTemp;
    }
}
