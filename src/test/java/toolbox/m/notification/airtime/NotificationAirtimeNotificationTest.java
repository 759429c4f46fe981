/*
 * Runs the call notification service once per type through Robolectric's IntentService controller,
 * then reads the result from the shadow notification manager under NotificationAirtimeCommon's
 * notification id. Contact names come from a small in-memory provider registered under the
 * contacts authority and seeded with one number in setUp. The call's number is set on
 * NotificationAirtimeCommon in punctuated form. The expectations show that the service uses only
 * its digits in the text and in the dial-back intent.
 */
package toolbox.m.notification.airtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: the call notification service, started with each of its types. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAirtimeNotificationTest {

    /**
     * The phone's contacts, which the host provides: phone rows of (contact_id, data1,
     * display_name), over which the service's own selections run.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Static so tests can change the rows after Robolectric has created the provider; setUp
         * builds a new provider, and so new rows, before every test.
         */
        static SQLiteDatabase rows;

        @Override
        public boolean onCreate() {
            // create(null) gives a database that lives only in memory.
            rows = SQLiteDatabase.create(null);
            rows.execSQL("create table data (contact_id text, data1 text, display_name text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Requests by contact URI end in the contact id and are answered by that id; every
            // other request, such as a phone lookup, runs the caller's selection, arguments and
            // order over the same table.
            if (uri.getPath().startsWith("/contacts/")) {
                return rows.query("data", projection, "contact_id = ?",
                        new String[] {uri.getLastPathSegment()}, null, null, null);
            }
            return rows.query("data", projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        // Registered under the contacts authority, so the service's content resolver queries land
        // here.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // One contact, id 7, whose stored number keeps its dashes.
        Contacts.rows.execSQL("insert into data values (?, ?, ?)", new Object[] {"7", "03-1234-5678", "Hanako"});
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        NotificationAirtimeCommon.setContext(app);
        // Punctuated differently from the stored row, yet the tests expect the name to be found.
        NotificationAirtimeCommon.setTelNumber("(03) 1234.5678");
    }

    private Notification start(String type) {
        // handleIntent runs onHandleIntent on this thread, so the notification has been posted by
        // the time it returns.
        Robolectric.buildIntentService(NotificationAirtimeNotification.class,
                new Intent(app, NotificationAirtimeNotification.class).putExtra("type", type))
                .create().handleIntent();
        // Null when nothing is posted under that id.
        return shadowOf(manager).getNotification(NotificationAirtimeCommon.mNotificationId);
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void startingShowsTheContactsNameAndTheStartTime() {
        // Set first, so the text can be compared with what getStartTime returns.
        NotificationAirtimeCommon.setStartTime();
        Notification notification = start("starting");
        assertEquals("Hanako", title(notification));
        assertEquals(NotificationAirtimeCommon.getStartTime(),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notifcation_airtime, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void endingShowsNumberAndCallTimeAndDialsBack() {
        // The ending text takes the call time from preferences, which are written here directly.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.call_time_key), "01:05").commit();
        Notification notification = start("ending");
        assertEquals("0312345678 Call time: 01:05",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content PendingIntent's saved intent is what a tap would start: the dialer, opened
        // on the digits.
        Intent dial = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());
    }

    @Test
    public void cancelRemovesTheNotification() {
        start("starting");
        // Cancel leaves no notification under the id, although starting had posted one.
        assertNull(start("cancel"));
    }

    @Test
    public void nameIsFoundAfterDroppingLeadingDigitsOrIsEmptyForAStranger() {
        NotificationAirtimeCommon.setTelNumber("+81 3-1234-5678");
        // The stored number now lacks the call number's leading part, yet the name is still found.
        Contacts.rows.execSQL("update data set data1 = '3-1234-5678'");
        assertEquals("Hanako", title(start("starting")));
        NotificationAirtimeCommon.setTelNumber("0399999999");
        // An unknown number gives an empty title.
        assertEquals("", title(start("starting")));
    }

    @Test
    public void withoutTheContactsPermissionTheTitleSaysSo() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("Contacts: not permitted", title(start("starting")));
    }
}
