/*
 * Robolectric tests of the menu's settings, navigation, rating and more-apps prompts, and its two
 * ad paths: the IronSource interstitial and the house-ad AdController. Each test resets the
 * PreferenceStore singleton and reads the activity's state through its SharedPreferences. Helpers
 * fake returning activities by calling onActivityResult directly, with 333 for a finished drink
 * and 48484 for a house ad. Timestamps are set relative to now so that each time rule can be
 * crossed.
 */
package com.selvaren.cocktailcoladrinkingsimulator;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import app.ui.PreferenceStore;

/** The menu: settings, navigation and what follows a drink or an ad. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Preference keys as the menu activity spells them; a key spelt differently here would only
     * read defaults, so keep them letter for letter.
     */
    static final String BUBBLES = "VirtualCola.buubleInterval", SIZE = "virtualcoladrinking_ingredientsSize", BURP = "virtualcoladrinking_playBurp",
            RATE_TIME = "VirtualCola.rateTime", RATED = "VirtualCola.rated", MORE_TIME = "VirtualCola.moreAppsTime", LAST_ADS = "virtualcoladrinking_lastTimeAds";
    static final long MIN = 60_000, HOUR = 60 * MIN;
    SharedPreferences prefs;

    @Before
    public void freshStore() {
        PreferenceStore.instance = null;
        prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).prefs;
        // With firstTime false, the first-launch info dialog that StartTest sees does not open, so
        // it cannot become the latest dialog these tests inspect.
        prefs.edit().putBoolean("VirtualCola.firstTime", false).commit();
    }

    static ActivityController<Menu_Activity> menu() { return Robolectric.buildActivity(Menu_Activity.class).setup(); }
    static long ago(long ms) { return System.currentTimeMillis() - ms; }
    /**
     * True only when the key holds a time from the last minute, that is, one written during the
     * test; a missing key reads 0 and fails.
     */
    boolean recent(String key) { return prefs.getLong(key, 0) > ago(MIN); }
    void put(String key, long value) { prefs.edit().putLong(key, value).commit(); }
    static void drunk(Menu_Activity m) { m.onActivityResult(333, Activity.RESULT_OK, null); }
    static void houseAd(Menu_Activity m, Intent data) { m.onActivityResult(48484, Activity.RESULT_OK, data); }
    static Intent back(int result) { return new Intent().putExtra("extra_backResult", result); }
    /**
     * Keeps only the event name from each URL that the TrackingTask stub logs, so
     * "event=ADIMPRESSION&package=..." becomes ADIMPRESSION, and prints the names as [A, B].
     */
    static String tracked() { return ShadowLog.getLogsForTag("TrackingTask").stream().map(l -> l.msg.replaceAll("event=(\\w+).*", "$1")).toList().toString(); }
    static int bubbles(Activity a) { return ((SeekBar) a.findViewById(R.id.bubbles_count_seekBar)).getProgress(); }

    static void assertOpens(Activity a, String url) {
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + url, view.getAction() + " " + view.getDataString());
    }

    /**
     * Idling the main looper runs whatever the button's listener posted before the test checks the
     * effects.
     */
    static void press(AlertDialog d, int which) { d.getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    static View find(View v, String t) {
        if (v instanceof Button b && t.contentEquals(b.getText())) return v;
        View f = null;
        // Depth-first search that stops at the first Button whose text matches; it returns null
        // when none does, and click then throws a NullPointerException.
        for (int i = 0; f == null && v instanceof ViewGroup g && i < g.getChildCount(); i++) f = find(g.getChildAt(i), t);
        return f;
    }

    static String target(Intent i) { return i.getComponent().getClassName(); }
    static void click(Activity a, int text) { find(a.getWindow().getDecorView(), a.getString(text)).performClick(); }

    @Test
    public void settingsShowStoredValuesAndAreStoredOnPause() {
        prefs.edit().putInt(BUBBLES, 40).putInt(SIZE, 30).putBoolean(BURP, true).commit();
        var c = menu();
        var m = c.get();
        SeekBar size = m.findViewById(R.id.ingredients_size_seekBar);
        CheckBox sound = m.findViewById(R.id.soundenabled_checkBox), burp = m.findViewById(R.id.burp_checkBox);
        // The bubble slider runs the opposite way from the stored interval: 40 shows as 75, and
        // below, progress 25 is stored as 80.
        assertEquals(75, bubbles(m));
        assertEquals(30, size.getProgress());
        assertTrue(sound.isChecked() && burp.isChecked() && burp.isEnabled());

        burp.performClick();
        sound.performClick();
        // Turning sound off disables the burp box; turning it back on re-enables it.
        assertFalse(burp.isEnabled());
        ((SeekBar) m.findViewById(R.id.bubbles_count_seekBar)).setProgress(25);
        size.setProgress(60);
        // Pausing is what stores the changed settings that the asserts below read back.
        c.pause();
        assertEquals(80, prefs.getInt(BUBBLES, 0));
        assertEquals(60, prefs.getInt(SIZE, 0));
        assertTrue(prefs.getBoolean("VirtualCola.soundOff", false));
        assertFalse(prefs.getBoolean(BURP, true));
        sound.performClick();
        assertTrue(burp.isEnabled());

        // A new menu reads the settings back: the stored 80 shows again as progress 25, and with
        // sound off the burp box is unchecked and disabled.
        m = menu().get();
        burp = m.findViewById(R.id.burp_checkBox);
        assertEquals(25, bubbles(m));
        assertFalse(((CheckBox) m.findViewById(R.id.soundenabled_checkBox)).isChecked() || burp.isChecked() || burp.isEnabled());
    }

    @Test
    public void bubbleSliderClampsIntervalsOutsideItsRange() {
        // Intervals beyond the slider's range pin it to an end: 200 gives 0 and 0 gives 100.
        prefs.edit().putInt(BUBBLES, 200).commit();
        assertEquals(0, bubbles(menu().get()));
        prefs.edit().putInt(BUBBLES, 0).commit();
        assertEquals(100, bubbles(menu().get()));
    }

    @Test
    public void infoButtonShowsInstructions() {
        var m = menu().get();
        click(m, R.string.button_info);
        var d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(m.getString(R.string.dialog_info_msg), shadowOf(d).getMessage().toString());
    }

    @Test
    public void menuButtonsOpenIngredientsLookAndDrinkingForResult() {
        var m = menu().get();
        var s = shadowOf(m);
        click(m, R.string.button_ingredients);
        assertEquals(Ingredients_Activity.class.getName(), target(s.getNextStartedActivity()));
        click(m, R.string.button_look);
        assertEquals(DrinkType_Activity.class.getName(), target(s.getNextStartedActivity()));
        click(m, R.string.button_drink);
        // Only the drink button starts its activity for a result, with code 333, which drunk()
        // feeds back.
        var drink = s.getNextStartedActivityForResult();
        assertEquals(333, drink.requestCode);
        assertEquals(Cocktail_Activity.class.getName(), target(drink.intent));
    }

    @Test
    public void drinkingAsksForRatingAtMostEvery12HoursUntilRated() {
        var m = menu().get();
        // Eleven hours since the last prompt is too soon, so no dialog of any kind opens; thirteen
        // hours is enough.
        put(RATE_TIME, ago(11 * HOUR));
        drunk(m);
        assertNull(ShadowDialog.getLatestDialog());

        put(RATE_TIME, ago(13 * HOUR));
        drunk(m);
        var rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertTrue(recent(RATE_TIME));
        press(rate, BUTTON_NEGATIVE); // later: shows the ready ad
        assertTrue(recent(LAST_ADS));

        // A prompt time of 0 makes the prompt due at once, and the same dialog object opens again.
        put(RATE_TIME, 0);
        drunk(m);
        assertTrue(rate.isShowing());
        press(rate, BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean(RATED, false));
        assertOpens(m, "http://play.google.com/store/apps/details?id=" + m.getPackageName());

        put(RATE_TIME, 0);
        drunk(m);
        assertFalse(rate.isShowing());
    }

    @Test
    public void drinkingShowsInterstitialOnNextResumeThenLoadsTheNext() {
        prefs.edit().putBoolean(RATED, true).commit();
        var c = menu();
        var m = c.get();
        // The menu is paused first, so the finished drink only flags the ad for the next resume
        // and does not yet stamp the ad time.
        c.pause();
        drunk(m);
        assertTrue(m.showAdOnResume);
        assertEquals(0, prefs.getLong(LAST_ADS, 0));
        c.resume();
        assertFalse(m.showAdOnResume);
        assertTrue(recent(LAST_ADS));
        // The stub's loadInterstitial makes an ad ready at once, so this shows that a new load
        // followed the shown ad.
        assertTrue(IronSource.isInterstitialReady());
    }

    @Test
    public void drinkingOffersMoreAppsAfter5MinutesAnd24HoursWhenNoAdIsDue() {
        // A fresh ad time makes canShowAd false, so the drink leads to the more-apps offer
        // instead.
        prefs.edit().putBoolean(RATED, true).putLong(LAST_ADS, System.currentTimeMillis()).commit();
        var m = menu().get();
        drunk(m);
        var more = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(more.isShowing());
        press(more, BUTTON_POSITIVE);
        assertTrue(recent(MORE_TIME));
        assertOpens(m, "https://play.google.com/store/apps/developer?id=Sample Games Studio");

        // lastAdTime is the activity's own field, set directly here. The offer needs it more than
        // 5 minutes old and the offer time more than 24 hours old, so 6 minutes fails on the fresh
        // offer time and 4 minutes fails once the offer time is 25 hours old.
        m.lastAdTime = ago(6 * MIN);
        drunk(m);
        assertFalse(more.isShowing());
        put(MORE_TIME, ago(25 * HOUR));
        m.lastAdTime = ago(4 * MIN);
        drunk(m);
        assertFalse(more.isShowing());
        m.lastAdTime = ago(6 * MIN);
        drunk(m);
        assertTrue(more.isShowing());
    }

    @Test
    public void houseAdResultCountsTracksAndReloadsOnlyForShownAds() {
        var m = menu().get();
        var ad = m.interstitialAd;
        // Result 1 counts an impression, reloads the house ad and stamps the ad time; result 2
        // counts a second impression and tracks it as impression and click.
        houseAd(m, back(1));
        assertEquals(1, ad.impressionCount);
        assertTrue(ad.isReady());
        assertTrue(recent(LAST_ADS));
        houseAd(m, back(2));
        assertEquals(2, ad.impressionCount);
        assertEquals("[ADIMPRESSION, ADIMPREANDCLICK]", tracked());

        // No data, and result 3 on a ready ad, both leave the ad in state 4 with no count or
        // tracking added.
        houseAd(m, null);
        assertEquals(4, ad.state);
        ad.state = 2;
        houseAd(m, back(3));
        assertEquals(4, ad.state);
        assertEquals(2, ad.impressionCount);
        assertEquals("[ADIMPRESSION, ADIMPREANDCLICK]", tracked());
    }

    @Test
    public void ironSourceFailuresReloadOnlyAUsedHouseAd() {
        var m = menu().get();
        var ad = m.interstitialAd;
        // A load failure leaves a never-loaded house ad at state 0 but reloads a shown one (3); a
        // show failure reloads a failed one (4).
        m.onInterstitialAdLoadFailed(new IronSourceError(1, "load"));
        assertEquals(0, ad.state);
        ad.state = 3;
        m.onInterstitialAdLoadFailed(new IronSourceError(1, "load"));
        assertTrue(ad.isReady());
        ad.state = 4;
        m.onInterstitialAdShowFailed(new IronSourceError(2, "show"));
        assertTrue(ad.isReady());
    }

    @Test
    public void adsNeedMoreThanAMinuteBetweenThem() {
        var m = menu().get();
        // 59 seconds since the last ad blocks another ad; 61 seconds allows it.
        put(LAST_ADS, ago(59_000));
        assertFalse(m.canShowAd());
        put(LAST_ADS, ago(61_000));
        assertTrue(m.canShowAd());
    }
}
