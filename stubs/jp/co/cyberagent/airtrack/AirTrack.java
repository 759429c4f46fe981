// Stand-in for the AirTrack ad-tracking SDK, which no package registry serves: ad services are not
// rebuilt here. It holds only the member the app calls, and tracks nothing.
package jp.co.cyberagent.airtrack;

import android.content.Context;

public class AirTrack {

    public static void start(Context context) {
    }
}
