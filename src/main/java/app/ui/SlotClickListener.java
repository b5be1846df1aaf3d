package app.ui;

import android.view.View;

import com.selvaren.cocktailcoladrinkingsimulator.Ingredients_Activity;

public class SlotClickListener implements View.OnClickListener {
    public final Ingredients_Activity activity;
    public final int index;

    public SlotClickListener(Ingredients_Activity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    /**
     * index is an ingredient id, not a slot. The same ingredient may fill several slots. When all
     * eight slots are taken, dialog 0 is shown and nothing is stored.
     */
    public void onClick(View view) {
        Ingredients_Activity target = activity;
        int ingredient = index;
        boolean added = false;

        // put the ingredient into the first free one of the 8 slots
        for(int slot = 0; slot < 8; ++slot) {
            if(target.prefs.getIngredient(slot) == -1) {
                target.prefs.setIngredient(slot, ingredient);
                added = true;
                break;
            }
        }

        if(!added) {
            target.showDialog(0);
        } else {
            target.refreshIngredientSlots();
        }
    }
}
