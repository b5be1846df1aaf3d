package lib.tools.ads.interstitial;

import android.content.Context;
import android.util.Log;

/** Stand-in for the house-ad library's tracking request: there is no server, so the event is only logged. */
public class TrackingTask {
    public TrackingTask(Context context, AdController controller) {
    }

    public void execute(String eventUrl) {
        Log.i("TrackingTask", eventUrl);
    }
}
