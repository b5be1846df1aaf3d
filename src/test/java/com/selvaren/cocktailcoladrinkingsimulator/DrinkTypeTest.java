/*
 * Drives the look screen through its views and checks what lands in SharedPreferences. Tapping a
 * drink or background stores its index and moves the single visible check mark. The flat and foam
 * buttons store edge type 0 and 1 and swap which selector shows, and back finishes the activity.
 * Each test starts from a new PreferenceStore, whose prefs are read directly.
 */
package com.selvaren.cocktailcoladrinkingsimulator;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import app.ui.PreferenceStore;

/** The look screen: drink, background and edge choices. */
@RunWith(RobolectricTestRunner.class)
public class DrinkTypeTest {
    /**
     * These are the keys the screen writes, and the tests read them straight from the store's
     * SharedPreferences.
     */
    static final String DRINK = "virtualcoladrinking_drinkSelected", BACKGROUND = "virtualcoladrinking_backgroundSelected",
            EDGE = "virtualcoladrinking_edge_type";
    SharedPreferences prefs;

    @Before
    public void freshStore() {
        // Dropping the singleton gives each test a fresh store, so choices made in earlier tests
        // cannot preselect items.
        PreferenceStore.instance = null;
        prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).prefs;
    }

    static DrinkType_Activity open() { return Robolectric.buildActivity(DrinkType_Activity.class).setup().get(); }

    static void choose(LinearLayout row, int i) { row.getChildAt(i).findViewById(R.id.drinkSelectorElement_drink).performClick(); }

    /**
     * Passes only when child checked alone shows its drinkSelectorElement_selected view and every
     * other child hides it.
     */
    static void assertCheckedOnly(LinearLayout row, int checked) {
        for (int i = 0; i < row.getChildCount(); i++)
            assertEquals("child " + i, i == checked, row.getChildAt(i).findViewById(R.id.drinkSelectorElement_selected).getVisibility() == View.VISIBLE);
    }

    @Test
    public void choosingDrinkOrBackgroundStoresItAndMovesTheCheckMark() {
        // Values committed before the activity opens must appear as the initial checks, drink 3
        // and background 2.
        prefs.edit().putInt(DRINK, 3).putInt(BACKGROUND, 2).commit();
        var a = open();
        LinearLayout drinks = a.findViewById(R.id.drink_toselect_layout), backgrounds = a.findViewById(R.id.drink_background_toselect_layout);
        assertCheckedOnly(drinks, 3);
        assertCheckedOnly(backgrounds, 2);

        choose(drinks, 7);
        assertEquals(7, prefs.getInt(DRINK, -1));
        assertCheckedOnly(drinks, 7);
        choose(backgrounds, 4);
        assertEquals(4, prefs.getInt(BACKGROUND, -1));
        assertCheckedOnly(backgrounds, 4);
    }

    @Test
    public void foamAndFlatButtonsStoreEdgeAndSwapSelectors() {
        var a = open();
        View foam = a.findViewById(R.id.edge_selector_foam), flat = a.findViewById(R.id.edge_selector_flat);
        MenuTest.click(a, R.string.button_flat);
        // Flat writes 0 under the edge key and foam writes 1, and the pressed button's selector
        // becomes visible while the other turns invisible.
        assertEquals(0, prefs.getInt(EDGE, -1));
        assertEquals(View.INVISIBLE, foam.getVisibility());
        assertEquals(View.VISIBLE, flat.getVisibility());
        MenuTest.click(a, R.string.button_foam);
        assertEquals(1, prefs.getInt(EDGE, -1));
        assertEquals(View.VISIBLE, foam.getVisibility());
        assertEquals(View.INVISIBLE, flat.getVisibility());
    }

    @Test
    public void backButtonFinishesTheScreen() {
        var a = open();
        MenuTest.click(a, R.string.button_back);
        assertTrue(a.isFinishing());
    }
}
