/*
 * Robolectric tests of the ingredients screen. Each test seeds the eight slots through a freshly
 * built PreferenceStore, opens Ingredients_Activity and taps its views, then checks both the
 * stored slot values and the slot icons and containers on screen; -1 marks an empty slot.
 */
package com.selvaren.cocktailcoladrinkingsimulator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.*;
import java.util.Arrays;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;
import app.ui.PreferenceStore;

/** The ingredients screen: eight slots and the trigger settings. */
@RunWith(RobolectricTestRunner.class)
public class IngredientsTest {
    PreferenceStore store;

    @Before
    public void freshStore() {
        // Dropping the singleton makes getInstance build a new store on this test's application
        // instead of handing back one left from an earlier test.
        PreferenceStore.instance = null;
        store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes all eight slots, padding past the given values with -1: slots(5, 7) stores 5, 7 and
     * six empties.
     */
    void slots(int... values) { for (int i = 0; i < 8; i++) store.setIngredient(i, i < values.length ? values[i] : -1); }

    void assertSlots(int... expected) {
        int[] actual = new int[8];
        for (int i = 0; i < 8; i++) actual[i] = store.getIngredient(i);
        // Comparing the printed arrays makes a failure show all eight values, so callers must list
        // all eight.
        assertEquals(Arrays.toString(expected), Arrays.toString(actual));
    }

    static Ingredients_Activity open() { return Robolectric.buildActivity(Ingredients_Activity.class).setup().get(); }

    static void tap(Ingredients_Activity a, int ingredient) {
        LinearLayout list = a.findViewById(R.id.ingredients_listtoselect);
        list.getChildAt(ingredient).findViewById(R.id.ingredientSelectorElement_ingredient).performClick();
    }

    /**
     * Gives the resource id that the slot image's drawable was created from, which the tests
     * compare with Ingredients_Activity.ingredientIcons.
     */
    static int shown(Ingredients_Activity a, int slot) { return shadowOf(((ImageView) a.findViewById(Ingredients_Activity.slotIds[slot])).getDrawable()).getCreatedFromResId(); }

    static int container(Ingredients_Activity a, int slot) { return a.findViewById(Ingredients_Activity.slotLayoutIds[slot]).getVisibility(); }

    @Test
    public void tappedIngredientFillsFirstFreeSlotAndTappedSlotEmpties() {
        slots(5, 7);
        var a = open();
        // With slots 5 and 7 filled, ingredient 3 lands in slot 2, the first -1, and slot 3's
        // container stays hidden.
        tap(a, 3);
        assertSlots(5, 7, 3, -1, -1, -1, -1, -1);
        assertEquals(Ingredients_Activity.ingredientIcons[3], shown(a, 2));
        assertEquals(View.INVISIBLE, container(a, 3));

        // Emptying slot 0 shifts the rest left, so 7 moves to slot 0 and 3 to slot 1, and slot 2's
        // container is hidden.
        a.findViewById(R.id.slot_0).performClick();
        assertSlots(7, 3, -1, -1, -1, -1, -1, -1);
        assertEquals(Ingredients_Activity.ingredientIcons[7], shown(a, 0));
        assertEquals(View.INVISIBLE, container(a, 2));
    }

    @Test
    public void fullSlotsShowNoMoreSpaceAndStoreNothing() {
        slots(1, 2, 3, 4, 5, 6, 7, 8);
        var a = open();
        tap(a, 0);
        var d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.ingr_dialog_nomorespace_title), shadowOf(d).getTitle().toString());
        assertSlots(1, 2, 3, 4, 5, 6, 7, 8);
    }

    @Test
    public void triggerModeAndAddAllAreStored() {
        var a = open();
        ((Spinner) a.findViewById(R.id.spinner_country)).setSelection(4);
        // The spinner reports its selection through the main looper, so the looper is idled before
        // the stored trigger is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, store.prefs.getInt("virtualcoladrinking_ingredients_trigger", -1));
        a.findViewById(R.id.ingredietns_addall_checkbox).performClick();
        assertTrue(store.prefs.getBoolean("virtualcoladrinking_ingredients_trigger_allatonce", false));
    }

    @Test
    public void refreshClosesOneGapPerCallAndHidesEmptySlots() {
        var a = open();
        slots(5, -1, 7, 9);
        a.refreshIngredientSlots();
        assertSlots(5, 7, 9, -1, -1, -1, -1, -1);
        assertEquals(View.VISIBLE, container(a, 2));
        assertEquals(View.INVISIBLE, container(a, 3));

        // One refresh removes only one of two leading gaps, leaving -1, 3 with slot 0's container
        // hidden.
        slots(-1, -1, 3);
        a.refreshIngredientSlots();
        assertSlots(-1, 3, -1, -1, -1, -1, -1, -1);
        assertEquals(View.INVISIBLE, container(a, 0));
    }
}
