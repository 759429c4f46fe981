/*
 * Shows the settings fragment as the whole content of the launcher activity, and answers the
 * fragment's interaction callback by doing nothing.
 */
package toolbox.m.notification.airtime;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher activity: hosts the settings fragment, which needs its host to be the listener.
 */
public class NotificationAirtimeActivity extends AppCompatActivity
        implements NotificationAirtimeFragmentActivity.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: with saved state the fragment manager brings the fragment back
        // itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new NotificationAirtimeFragmentActivity())
                    .commit();
        }
    }

    @Override
    public void OnFragmentInteraction() {
    }
}
