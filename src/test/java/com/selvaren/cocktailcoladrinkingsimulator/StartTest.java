/*
 * Starts the app the way a launcher would, by resolving the manifest's MAIN/LAUNCHER activity. It
 * checks that this activity is the menu, with default settings, the default eight ingredients and
 * an info dialog that appears on the first launch only.
 */
package com.selvaren.cocktailcoladrinkingsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ui.PreferenceStore;

/** The start: the manifest's launcher activity brings up the menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void freshStore() {
        // Only the singleton is cleared; Robolectric gives each test empty preferences, which is
        // what makes this a first launch.
        PreferenceStore.instance = null;
    }

    @Test
    public void launcherOpensMenuWithDefaultsAndInfoOnce() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        // The class comes from the resolved manifest entry, and the cast below fails unless that
        // entry is Menu_Activity.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Menu_Activity menu = (Menu_Activity) Robolectric.buildActivity(launcher).setup().get();

        assertNotNull(menu.findViewById(R.id.bubbles_count_seekBar));
        assertEquals(100, ((SeekBar) menu.findViewById(R.id.ingredients_size_seekBar)).getMax());
        assertTrue(((CheckBox) menu.findViewById(R.id.soundenabled_checkBox)).isChecked());
        // Slot values a fresh store gives before any ingredient is chosen.
        int[] defaults = {4, 9, 0, 10, 2, 15, 23, 24};
        for (int slot = 0; slot < 8; slot++) {
            assertEquals(defaults[slot], menu.settings.getIngredient(slot));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(menu.getString(R.string.dialog_info_msg), org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());

        dialog.dismiss();
        // With the shadow's record cleared, a null below can only mean the second menu opened no
        // dialog, since the store kept the first launch's state.
        ShadowAlertDialog.reset();
        ActivityController<Menu_Activity> again = Robolectric.buildActivity(Menu_Activity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(again.get().findViewById(R.id.burp_checkBox) instanceof CheckBox);
    }
}
