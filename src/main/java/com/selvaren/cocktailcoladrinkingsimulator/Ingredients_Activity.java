/*
 * Edits the eight ingredient slots and how ingredients are triggered on the drinking screen.
 * onCreate fills a spinner with ten trigger modes and sets up an all-at-once checkbox, and both
 * save straight to shared preferences. It then builds a row of ingredient thumbnails whose clicks
 * go to IngredientClickListener with the thumbnail's index, and binds each slot image to
 * ClearSlotClickListener with the slot's index. refreshIngredientSlots reads the slots from
 * PreferenceStore, closes a gap, redraws them and writes the order back. onCreateDialog builds a
 * no-more-space alert for dialog id 0.
 */
package com.selvaren.cocktailcoladrinkingsimulator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import app.ui.ClearSlotClickListener;
import app.ui.IngredientClickListener;
import app.ui.PreferenceStore;

import java.util.ArrayList;

public class Ingredients_Activity extends Activity {

    public PreferenceStore prefs; //to manage preferences.

    public LinearLayout ingredientsLayout;
    /**
     * Array position is the ingredient value stored in a slot and drawn by refreshIngredientSlots,
     * not the number in the drawable name. Reordering the entries changes what saved slots show.
     */
    public final static int[] ingredientIcons = {
            R.drawable.ingredient_preview_21,
            R.drawable.ingredient_preview_0,

            R.drawable.ingredient_preview_22,
            R.drawable.ingredient_preview_1,
            R.drawable.ingredient_preview_2,
            R.drawable.ingredient_preview_3,

            R.drawable.ingredient_preview_4,
            R.drawable.ingredient_preview_5,
            R.drawable.ingredient_preview_6,
            R.drawable.ingredient_preview_7,
            R.drawable.ingredient_preview_8,
            R.drawable.ingredient_preview_9,
            R.drawable.ingredient_preview_10,
            R.drawable.ingredient_preview_11,
            R.drawable.ingredient_preview_12,
            R.drawable.ingredient_preview_13,
            R.drawable.ingredient_preview_14,
            R.drawable.ingredient_preview_15,
            R.drawable.ingredient_preview_16,
            R.drawable.ingredient_preview_17,
            R.drawable.ingredient_preview_18,
            R.drawable.ingredient_preview_19,
            R.drawable.ingredient_preview_20,
            R.drawable.ingredient_preview_23,
            R.drawable.ingredient_preview_24,

    };

    /**
     * Slot image ids, paired by position with slotLayoutIds; both have eight entries, one per
     * slot.
     */
    public final static int[] slotIds = {
            R.id.slot_0,
            R.id.slot_1,
            R.id.slot_2,
            R.id.slot_3,
            R.id.slot_4,
            R.id.slot_5,
            R.id.slot_6,
            R.id.slot_7

    };
    /**
     * The container that refreshIngredientSlots shows or hides for each slot.
     */
    public final static int[] slotLayoutIds = {
            R.id.slot_x0,
            R.id.slot_x1,
            R.id.slot_x2,
            R.id.slot_x3,
            R.id.slot_x4,
            R.id.slot_x5,
            R.id.slot_x6,
            R.id.slot_x7
    };

    public Spinner triggerSpinner;
    public CheckBox addAllCheckBox;

    /**
     * index must be in range for ingredientIcons. The same index goes to IngredientClickListener.
     */
    public final View createIngredientElement(boolean locked, final int index) {
        LayoutInflater inflater = LayoutInflater.from(this);
        final RelativeLayout currentView = (RelativeLayout) inflater.inflate(R.layout.ingredient_selection_element,null);
        ImageView drinkIcon = (ImageView) currentView.findViewById(R.id.ingredientSelectorElement_ingredient);
        drinkIcon.setImageResource(ingredientIcons[index]);

        //Set cliking events
        drinkIcon.setOnClickListener(new IngredientClickListener(this , index));

            // The lock badge is hidden whatever locked holds; onResume hides it again.
            currentView.findViewById(R.id.ingredientSelectorElement_locked).setVisibility(View.GONE);

        // return the whole list item layout
        return currentView;
    }


    /**
     * Reads all eight slots, where -1 marks an empty one. One forward pass swaps each -1 with the
     * value after it, so a single gap moves to the end: [5,-1,7,-1,...] becomes [5,7,-1,-1,...].
     * Empty slots get the blank slot image and a hidden container, and filled ones get the icon at
     * ingredientIcons[value]. Each value is then stored back, so preferences match the screen.
     */
    public final void refreshIngredientSlots() {

        int[] slotsValues=new int[8];
        for (int idx=0;idx<8;idx++){
            slotsValues[idx]=prefs.getIngredient(idx);
        }

        //Shift for next settings... we already have this new...
        for (int idx=0;idx< 7;idx++){
            if (slotsValues[idx]==-1){
                slotsValues[idx]=slotsValues[idx+1];
                slotsValues[idx+1]=-1;
            }
        }

        for (int idx=0;idx< 8;idx++){
            if (slotsValues[idx]==-1){
                ImageView slotIcon = (ImageView) findViewById(slotIds[idx]);
                slotIcon.setImageResource(R.drawable.igredients_slot);
                View layoutSlot=findViewById(slotLayoutIds[idx]);
                // INVISIBLE keeps the slot's place, so the other slots do not move.
                layoutSlot.setVisibility(View.INVISIBLE);
            }
            else {
                ImageView slotIcon = (ImageView) findViewById(slotIds[idx]);
                slotIcon.setImageResource(ingredientIcons[slotsValues[idx]]);
                View layoutSlot=findViewById(slotLayoutIds[idx]);
                layoutSlot.setVisibility(View.VISIBLE);
            }

            //Refresh internal ingredient list, as some previous trird to be set could be in middle of the list.
            prefs.setIngredient(idx, slotsValues[idx]);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public void onClickPrevious(View v) {
        onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //API 21+: black navigation bar.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.BLACK);
        }


        // The layout must be set before the lookups below.
        setContentView(R.layout.activity_ingredients);
        prefs=PreferenceStore.getInstance(this);

        //Recover current settings.
        // Spinner element
        triggerSpinner = (Spinner) findViewById(R.id.spinner_country);

        // Spinner Drop down elements
        ArrayList<String> triggerMode = new ArrayList<String>();
        // Ten modes, in this order. The position of the chosen one is saved and read by
        // Cocktail_Activity as its trigger mode, where position 1 means the volume keys.
        triggerMode.add(getString(R.string.ingr_addtrigger_1));
        triggerMode.add(getString(R.string.ingr_addtrigger_2));
        triggerMode.add(getString(R.string.ingr_addtrigger_3));
        triggerMode.add(getString(R.string.ingr_addtrigger_4));
        triggerMode.add(getString(R.string.ingr_addtrigger_5));
        triggerMode.add(getString(R.string.ingr_addtrigger_6));
        triggerMode.add(getString(R.string.ingr_addtrigger_7));
        triggerMode.add(getString(R.string.ingr_addtrigger_8));
        triggerMode.add(getString(R.string.ingr_addtrigger_9));
        triggerMode.add(getString(R.string.ingr_addtrigger_10));

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, triggerMode);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        triggerSpinner.setAdapter(dataAdapter);

        // Restores the saved position, 0 if none, before the listener is attached.
        triggerSpinner.setSelection(prefs.prefs.getInt("virtualcoladrinking_ingredients_trigger", 0));

        triggerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, android.view.View view, int pos, long id) {
                SharedPreferences.Editor editor = prefs.prefs.edit();
                // Saved with commit on each selection; the drinking screen reads it when it is
                // created.
                editor.putInt("virtualcoladrinking_ingredients_trigger", pos);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });

        //Add all trigger
        addAllCheckBox = (CheckBox)findViewById(R.id.ingredietns_addall_checkbox);
        // Defaults to off when it has never been saved.
        addAllCheckBox.setChecked(prefs.prefs.getBoolean("virtualcoladrinking_ingredients_trigger_allatonce", false));
        addAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = prefs.prefs.edit();
                editor.putBoolean("virtualcoladrinking_ingredients_trigger_allatonce", isChecked);
                editor.commit();
            }
        });

        ingredientsLayout=(LinearLayout)findViewById(R.id.ingredients_listtoselect);

        // Thumbnails are added in array order, so a child's index in the row equals its ingredient
        // value.
        for (int idx=0;idx<ingredientIcons.length; idx++){
            View type = createIngredientElement(true, idx);
            ingredientsLayout.addView(type);
        }

        //Add click listeners to the slots
        for (int idx=0;idx< slotIds.length;idx++){
            // Each slot image passes its slot index to ClearSlotClickListener.
            findViewById(slotIds[idx]).setOnClickListener(new ClearSlotClickListener(this, idx));
        }
        // Draws the slots once the listeners are bound.
        refreshIngredientSlots();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every lock badge is hidden again on each resume.
        for (int idx=0;idx<ingredientIcons.length; idx++){
            //Get Lock icon to clear it
            RelativeLayout currentView=(RelativeLayout)ingredientsLayout.getChildAt(idx);
            if (currentView!=null) {
                ImageView drinkIcon = (ImageView) currentView.findViewById(R.id.ingredientSelectorElement_locked);
                    drinkIcon.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public Dialog onCreateDialog(int id) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // Only id 0 is handled; any other id returns null, so no dialog is made for it.
        if(id==0) {
            adb.setTitle( getString(R.string.ingr_dialog_nomorespace_title));
            adb.setIcon(R.mipmap.ic_launcher_round);
            adb.setMessage(getString(R.string.ingr_dialog_nomorespace_msg));
            // A null listener makes OK simply dismiss the dialog.
            adb.setPositiveButton(R.string.ok, null);
            return adb.create();
        }
        return null;
    }




}
