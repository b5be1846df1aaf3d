/*
 * Clicking stores -1 in this ingredient slot, which marks it empty, then has the activity redraw
 * its slots so the cleared slot shows.
 */
package app.ui;

import android.view.View;

import com.selvaren.cocktailcoladrinkingsimulator.Ingredients_Activity;

public class ClearSlotClickListener implements View.OnClickListener {
    public final Ingredients_Activity activity;
    public final int index;

    public ClearSlotClickListener(Ingredients_Activity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    public void onClick(View view) {
        activity.prefs.setIngredient(index, -1);
        activity.refreshIngredientSlots();
    }
}
