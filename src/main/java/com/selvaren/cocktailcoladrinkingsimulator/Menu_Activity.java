/*
 * Main menu activity that shows the drink settings, saves them, opens the other screens and
 * decides what to show when the user comes back from drinking. onCreate reads values from the
 * shared preferences in settings into two seek bars and two check boxes, and onPause writes them
 * back with the inverse mapping. Returning from the drinking screen (request code 333) leads to a
 * rate prompt, a deferred interstitial ad or a more-apps dialog, chosen by timestamps kept in
 * preferences. Ads come from IronSource or from the AdController in interstitialAd, and IronSource
 * is tried first wherever both could be shown. onCreate must run before any other method here,
 * because it assigns settings, resources and the views they use.
 */
package com.selvaren.cocktailcoladrinkingsimulator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import lib.tools.ads.interstitial.TrackingTask;
import lib.tools.ads.interstitial.AdController;
import lib.tools.ads.interstitial.AdCallback;
import app.ui.PreferenceStore;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

/**
 * The main menu of the application, from the menu the user can
 * 	prepare and drink a drink, see all the ingredient types and the drink type
 */
public class Menu_Activity extends Activity implements InterstitialListener, AdCallback {
    public static final int defaultValue = 0;

    public SeekBar bubblesSeekBar = null;
    public SeekBar ingredientsSeekBar = null;
    public CheckBox soundCheckBox = null;
    public CheckBox burpCheckBox = null;
    /**
     * Wraps the shared preferences that every persisted value in this activity is read from and
     * written to.
     */
    public PreferenceStore settings;
    public Resources resources;

    /**
     * Second ad source, used when IronSource has no interstitial ready; it is created in onCreate
     * with this activity as its callback.
     */
    public AdController interstitialAd;
    /**
     * Time in milliseconds when the more-apps dialog was last shown; it is held only in memory, so
     * it starts at 0 and the five-minute gap passes on the first check.
     */
    public long lastAdTime;
    /**
     * Set by onActivityResult and consumed by onResume, because onActivityResult runs before the
     * activity is resumed.
     */
    public boolean showAdOnResume = false;

    /** Reloads the house interstitial if it has already been used and is not ready */
    public static void reloadPendingAd(Menu_Activity menuActivity) {
        // A null controller is skipped; load() is called only when its state is above zero and it
        // reports not ready.
        if (menuActivity.interstitialAd != null && menuActivity.interstitialAd.state > 0 && !menuActivity.interstitialAd.isReady()) {
            menuActivity.interstitialAd.load();
        }
    }

    public final boolean canShowAd() {
        // Either ad source is enough to count as ready.
        boolean adReady = IronSource.isInterstitialReady() ||  (interstitialAd != null && interstitialAd.isReady());

        if (!adReady) return false;

        // The key is written when an IronSource ad opens and when the other controller reports an
        // impression; if it was never stored, the default 0 makes the gap huge and the check
        // passes.
        long lastTimeAds = settings.prefs.getLong("virtualcoladrinking_lastTimeAds", 0);
        // Needs more than 60000 ms, one minute, since the last ad, so two ads never appear within
        // a minute of each other.
        return System.currentTimeMillis() - lastTimeAds > 60000;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 333 is the request code drinkCola uses, so this branch runs each time the user returns
        // from the drinking screen.
        if (requestCode == 333) {
            long fromRateTime = settings.prefs.getLong("VirtualCola.rateTime", 0);
            long fromMoreAppsTime = settings.prefs.getLong("VirtualCola.moreAppsTime", 0);
            boolean rated = settings.prefs.getBoolean("VirtualCola.rated", false);
            // 12 * 60 * 60 * 1000 = 43,200,000 ms, twelve hours; with no stored rateTime the
            // default 0 means the first return already qualifies, and once rated is true this
            // branch is never taken.
            if (!rated && System.currentTimeMillis() - fromRateTime > 12 * 60 * 60 * 1000) {
                SharedPreferences.Editor editor = settings.prefs.edit();
                // The prompt time is stored before the dialog is shown, so choosing "later" still
                // postpones the next prompt by twelve hours.
                editor.putLong("VirtualCola.rateTime", System.currentTimeMillis());
                editor.commit();
                showDialog(1);
            }
            else {
                if (canShowAd()) {
                    // The ad is only flagged here and shown in onResume.
                    showAdOnResume = true;
                }
                else if (System.currentTimeMillis() - lastAdTime > 5 * 60 * 1000 &&
                         System.currentTimeMillis() - fromMoreAppsTime > 24 * 60 * 60 * 1000) {
                    lastAdTime = System.currentTimeMillis();
                    showDialog(2);
                }
            }
        }
        else if (interstitialAd != null && requestCode == 48484 && resultCode == RESULT_OK) {
            if (data == null) {
                // Without data the outcome is unknown, so state becomes 4 and nothing is counted,
                // tracked or reloaded.
                interstitialAd.state = 4;
                return;
            }
            int backResult = data.getIntExtra("extra_backResult", -1);
            // Only 1 and 2 are accepted: 1 is tracked as ADIMPRESSION and 2 as ADIMPREANDCLICK;
            // anything else, including the -1 default for a missing extra, goes the same way as
            // missing data.
            if (backResult == -1 ||
                    (backResult != 1 && backResult != 2)) {
                interstitialAd.state = 4;
                return;
            }
            // The impression is counted and a new ad is loaded before the tracking event is sent.
            interstitialAd.setImpressionCount(interstitialAd.impressionCount + 1);
            interstitialAd.load();
            String adPackageName = data.getStringExtra("extra_adPackageName");
            // Fallback package name used in the event URL when the result carries none.
            if (adPackageName == null) adPackageName = "com.ad.client.na";
            new TrackingTask(interstitialAd.context, interstitialAd).execute(interstitialAd.buildEventUrl((backResult ==
                    1) ? "ADIMPRESSION" : "ADIMPREANDCLICK",
                    interstitialAd.context.getPackageName(), adPackageName, interstitialAd.placement, 2));
            if (interstitialAd.callback != null) {
                // The time is stored under the same key canShowAd reads, so the one-minute gap
                // also covers ads from this controller.
                SharedPreferences.Editor editor = ((Menu_Activity) interstitialAd.callback).settings.prefs.edit();
                editor.putLong("virtualcoladrinking_lastTimeAds", System.currentTimeMillis());
                editor.commit();
            }
        }
    }

    public final void showInfoDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_info_msg)
                .setTitle(R.string.mainmenu_info)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    /** Shows the instructions dialog */
    public void onButtonInstructions(View view) {
        // Assigned as the click handler of a view in the layout; the view argument is not used.
        showInfoDialog();
    }

    /** Initializes the main menu */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // The screen stays on while the menu is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.BLACK);
        }
        resources = getResources();
        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(R.layout.mainmenu_view);
        settings = PreferenceStore.getInstance(this);

        // The listener is registered before init, so callbacks from the first load reach this
        // activity.
        IronSource.setInterstitialListener(this);
        IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);
        interstitialAd = new AdController(this, "MainInterstitial");
        interstitialAd.callback = this;
        // Preloads an IronSource interstitial so one may be ready when the user returns from
        // drinking.
        if (!IronSource.isInterstitialReady()) IronSource.loadInterstitial();


        // The firstTime flag is cleared only in onResume, so these eight default ingredient slots,
        // 0 to 7, are seeded on the first launch only.
        if (settings.prefs.getBoolean("VirtualCola.firstTime", true)) {
            settings.setIngredient(0, 4);
            settings.setIngredient(1, 9);
            settings.setIngredient(2, 0);
            settings.setIngredient(3, 10);
            settings.setIngredient(4, 2);
            settings.setIngredient(5, 15);
            settings.setIngredient(6, 23);
            settings.setIngredient(7, 24);
        }

        bubblesSeekBar = (SeekBar) findViewById(R.id.bubbles_count_seekBar);
        ingredientsSeekBar = (SeekBar) findViewById(R.id.ingredients_size_seekBar);
        soundCheckBox = (CheckBox) findViewById(R.id.soundenabled_checkBox);
        burpCheckBox = (CheckBox) findViewById(R.id.burp_checkBox);

        int max = bubblesSeekBar.getMax();
        // A longer stored interval maps to lower progress: if max were 100, base 50, range 200 and
        // the stored interval 150, progress = 100 - (150 - 50) * 100 / 200 = 50.
        int val = max - ((settings.prefs.getInt("VirtualCola.buubleInterval", resources.getInteger(R.integer.cocktail_bubbles_interval_default)) - resources.getInteger(R.integer.cocktail_bubbless_interval_base)) *
                max / resources.getInteger(R.integer.cocktail_bubbles_interval_range));
        // A stored interval outside base to base plus range would give a progress outside 0..max,
        // so it is clamped.
        if (val < 0)
            val = 0;
        else if (val > max)
            val = max;
        bubblesSeekBar.setProgress(val);

        ingredientsSeekBar.setProgress(settings.prefs.getInt("virtualcoladrinking_ingredientsSize", resources.getInteger(R.integer.cocktail_ingedients_default_size)));

        // The preference stores "sound off", so it is inverted for the check box.
        soundCheckBox.setChecked(!settings.prefs.getBoolean("VirtualCola.soundOff", false));

        // The burp option only makes sense while sound is enabled
        soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked)
            {
                burpCheckBox.setEnabled(isChecked);
            }
        });

        burpCheckBox.setChecked(settings.prefs.getBoolean("virtualcoladrinking_playBurp", false));
        // The listener fires only on later changes, so the initial enabled state is set here by
        // hand.
        burpCheckBox.setEnabled(soundCheckBox.isChecked());
    }

    /** Goes to the drinking activity view (performing the drinking) */
    public void drinkCola(View view) {
        // Request code 333 makes onActivityResult run the rate, ad or more-apps logic when this
        // screen returns.
        startActivityForResult(new Intent(this, Cocktail_Activity.class), 333);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /** Goes to the ingredients view */
    public void clickDrinkIngredients(View view) {
        // Started without a result, so returning from here triggers no prompt or ad.
        startActivity(new Intent(this, Ingredients_Activity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /** Goes to the drink look defining view */
    public void clickDrinkLook(View view) {
        startActivity(new Intent(this, DrinkType_Activity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onPause() {
        super.onPause();
        IronSource.onPause(this);
        // The controller is told the activity is no longer visible.
        if (interstitialAd != null) interstitialAd.visible = false;
        int max = bubblesSeekBar.getMax();
        // Inverse of the onCreate mapping: with max 100, base 50, range 200 and progress 50, the
        // stored value is 50 + (100 - 50) * 200 / 100 = 150.
        int val = resources.getInteger(R.integer.cocktail_bubbless_interval_base) + ((max - bubblesSeekBar.getProgress()) * resources.getInteger(R.integer.cocktail_bubbles_interval_range)/ max);

        // Each value is committed synchronously with its own editor, so it is on disk before the
        // activity can be stopped.
        SharedPreferences.Editor editor = settings.prefs.edit();
        editor.putInt("VirtualCola.buubleInterval", val);
        editor.commit();
        SharedPreferences.Editor soundEditor = settings.prefs.edit();
        soundEditor.putBoolean("VirtualCola.soundOff", !soundCheckBox.isChecked());
        soundEditor.commit();
        SharedPreferences.Editor burpEditor = settings.prefs.edit();
        burpEditor.putBoolean("virtualcoladrinking_playBurp", burpCheckBox.isChecked());
        burpEditor.commit();
        SharedPreferences.Editor sizeEditor = settings.prefs.edit();
        sizeEditor.putInt("virtualcoladrinking_ingredientsSize", ingredientsSeekBar.getProgress());
        sizeEditor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        IronSource.onResume(this);
        if (interstitialAd != null) {
            // Marks the controller visible again; if it has pendingLoad set, the flag is cleared
            // and show() is called now.
            interstitialAd.visible = true;
            if (interstitialAd.pendingLoad) {
                interstitialAd.pendingLoad = false;
                interstitialAd.show();
            }
        }
        // On first launch the flag is cleared and the instructions dialog is shown once; onCreate
        // has already seeded the ingredients.
        if (settings.prefs.getBoolean("VirtualCola.firstTime", true)) {
            SharedPreferences.Editor editor = settings.prefs.edit();
            editor.putBoolean("VirtualCola.firstTime", false);
            editor.commit();
            showInfoDialog();
        }
        // If neither source is ready, the flag stays set and a later resume tries again.
        if (showAdOnResume) {
            if (IronSource.isInterstitialReady()) {
                IronSource.showInterstitial();
                showAdOnResume = false;
            }
            else if (interstitialAd != null && interstitialAd.isReady()) {
                interstitialAd.show();
                showAdOnResume = false;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Ids 1 and 2 come from showDialog in onActivityResult; any other id returns null.
        switch(id) {
            case 1:
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.rate_layout, null);
                builder.setTitle(R.string.dialog_rate_title);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setView(textEntryView);
                builder.setPositiveButton(R.string.dialog_rate_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences.Editor editor = settings.prefs.edit();
                        // Once rated is true, onActivityResult never offers the rate prompt again.
                        editor.putBoolean("VirtualCola.rated", true);
                        editor.commit();
                        final String appPackageName = getPackageName();
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        boolean googlePlay = false;
                        // Looks for the Play Store app among the handlers of the market link and
                        // pins the intent to it, so no chooser with other store apps appears.
                        for (ResolveInfo info : getPackageManager().queryIntentActivities(intent, 0)) {
                            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                                ComponentName componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.setComponent(componentName);
                                startActivity(intent);
                                googlePlay = true;
                                break;
                            }
                        }
                        // Without the Play Store app the web store page is opened instead; if
                        // nothing can open it either, the exception is swallowed and the dialog
                        // simply closes.
                        if (!googlePlay) {
                            try {
                                final Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent2);
                            } catch (android.content.ActivityNotFoundException anfe) {
                                // Giving up, whatever..
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.dialog_rate_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Declining the rating may show an ad right away, with the same one-minute
                        // rule and IronSource first.
                        if (canShowAd()) {
                            if (IronSource.isInterstitialReady())
                                IronSource.showInterstitial();
                            else if (interstitialAd != null && interstitialAd.isReady())
                                interstitialAd.show();
                        }

                    }
                });
                return builder.create();
            case 2:
                builder.setTitle(R.string.dialog_more_apps_title);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setMessage(R.string.dialog_more_apps_msg);
                builder.setPositiveButton(R.string.dialog_more_apps_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences.Editor editor = settings.prefs.edit();
                        // This timestamp keeps the more-apps dialog from appearing again for 24
                        // hours.
                        editor.putLong("VirtualCola.moreAppsTime", System.currentTimeMillis());
                        editor.commit();
                        final Context context = Menu_Activity.this;
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample Games Studio"));
                        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
                            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                                ComponentName componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.setComponent(componentName);
                                context.startActivity(intent);
                                // Returning here skips the web fallback once the Play Store app
                                // has been started.
                                return;
                            }
                        }
                        final Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample Games Studio"));
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            context.startActivity(intent2);
                        }
                        catch (android.content.ActivityNotFoundException anfe) {
                            // Giving up, whatever..
                        }
                    }
                });
                builder.setNegativeButton(R.string.dialog_more_apps_no, null);
                return builder.create();
            default:
        }
        return dialog;
    }

    @Override
    public void onInterstitialAdReady() {

    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        // The callback is moved to the UI thread, and the other ad controller is reloaded so it
        // can serve when IronSource has no ad.
        Menu_Activity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadPendingAd(Menu_Activity.this);
            }
        });
    }

    @Override
    public void onInterstitialAdOpened() {
        // Records the time read by canShowAd, starting the one-minute gap before the next ad.
        SharedPreferences.Editor editor = settings.prefs.edit();
        editor.putLong("virtualcoladrinking_lastTimeAds", System.currentTimeMillis());
        editor.commit();
    }

    @Override
    public void onInterstitialAdClosed() {
        // Loads the next IronSource interstitial after one closes, unless one is already ready.
        if (!IronSource.isInterstitialReady()) IronSource.loadInterstitial();

    }

    @Override
    public void onInterstitialAdShowSucceeded() {

    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        // A failed IronSource show is handled like a failed load: the other controller is reloaded
        // on the UI thread.
        Menu_Activity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadPendingAd(Menu_Activity.this);
            }
        });
    }

    @Override
    public void onInterstitialAdClicked() {

    }
}
