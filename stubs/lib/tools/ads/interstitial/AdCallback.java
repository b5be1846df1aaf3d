package lib.tools.ads.interstitial;

/** Stand-in for the house-ad library's callback: what AdController.callback holds. */
public interface AdCallback {
}
