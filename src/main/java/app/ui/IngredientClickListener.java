/*
 * Puts the clicked ingredient into the first empty slot of eight stored in preferences, or shows
 * dialog 0 when every slot is taken.
 */
package app.ui;

import android.view.View;

import com.selvaren.cocktailcoladrinkingsimulator.Ingredients_Activity;

public class IngredientClickListener implements View.OnClickListener {
    public final Ingredients_Activity activity;
    public final int index;

    public IngredientClickListener(Ingredients_Activity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    public void onClick(View view) {
        boolean added = false;

        // put the ingredient into the first free one of the 8 slots
        for(int slot = 0; slot < 8; ++slot) {
            // -1 marks an empty slot, and getIngredient also returns -1 for a slot that was never
            // written.
            if(activity.prefs.getIngredient(slot) == -1) {
                activity.prefs.setIngredient(slot, index);
                added = true;
                break;
            }
        }

        // For example, with slots 0 and 1 taken, the ingredient goes into slot 2 and the slots
        // refresh.
        if(!added) {
            activity.showDialog(0);
        } else {
            activity.refreshIngredientSlots();
        }
    }
}
