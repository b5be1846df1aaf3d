package lib.tools.ads.interstitial;

import android.content.Context;

/**
 * Stand-in for the house-ad library's interstitial: no network and no real ad. State 0 is not
 * loaded, 2 ready, 3 shown, 4 failed.
 */
public class AdController {
    public final Context context;
    public final String placement;
    public AdCallback callback;
    public int state;
    public int impressionCount;
    public boolean visible;
    public boolean pendingLoad;

    public AdController(Context context, String placement) {
        this.context = context;
        this.placement = placement;
    }

    public void load() {
        state = 2;
    }

    public boolean isReady() {
        return state == 2;
    }

    /** While the host is not in front the show waits for its resume, which sees pendingLoad. */
    public void show() {
        if (!visible) {
            pendingLoad = true;
        } else if (isReady()) {
            state = 3;
        }
    }

    public void setImpressionCount(int count) {
        impressionCount = count;
    }

    public String buildEventUrl(String event, String packageName, String adPackageName, String placement, int version) {
        return "event=" + event + "&package=" + packageName + "&ad=" + adPackageName + "&placement=" + placement + "&v=" + version;
    }
}
