/*
 * Lets the user choose the drink type, the drink background and the edge style (flat or foam), and
 * stores each choice at once in the shared PreferenceStore. onCreate builds two horizontal rows of
 * thumbnails from the static icon arrays, one child per array index, so a child's position is the
 * stored value. Tapping a thumbnail calls selectDrink or selectBackground, which save the index
 * and move the check mark. Each row's scroll view gets a global layout listener with the saved
 * index, and the centering methods work out the scroll offset that places a child in the middle.
 */
package com.selvaren.cocktailcoladrinkingsimulator;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.ui.CenterBackgroundItemTask;
import app.ui.CenterDrinkItemTask;
import app.ui.PreferenceStore;

public class DrinkType_Activity extends Activity {

    public PreferenceStore prefs; //to manage preferences.
    public Resources resources;

    public LinearLayout drinkLayout;	//Drinks
    /**
     * Position in this array is the value saved under virtualcoladrinking_drinkSelected, so
     * reordering the entries changes what saved selections mean.
     */
    public final static int[] drinkTypeIcons = {
            R.drawable.drinktype_thb_0,
            R.drawable.drinktype_thb_1,
            R.drawable.drinktype_thb_2,
            R.drawable.drinktype_thb_3,
            R.drawable.drinktype_thb_4,
            R.drawable.drinktype_thb_5,
            R.drawable.drinktype_thb_6,
            R.drawable.drinktype_thb_7,
            R.drawable.drinktype_thb_8,
            R.drawable.drinktype_thb_9,
            R.drawable.drinktype_thb_10,
            R.drawable.drinktype_thb_11,
            R.drawable.drinktype_thb_12,
            R.drawable.drinktype_thb_13,
            R.drawable.drinktype_thb_14
    };
    public LinearLayout backgroundLayout;	//Drinks background.
    /**
     * Same rule as drinkTypeIcons, for the value saved under
     * virtualcoladrinking_backgroundSelected.
     */
    public final static int[] backgroundIcons = {
            R.drawable.drinkbackground_thb_0,
            R.drawable.drinkbackground_thb_1,
            R.drawable.drinkbackground_thb_2,
            R.drawable.drinkbackground_thb_3,
            R.drawable.drinkbackground_thb_4,
            R.drawable.drinkbackground_thb_5,
            R.drawable.drinkbackground_thb_6,
            R.drawable.drinkbackground_thb_7,
            R.drawable.drinkbackground_thb_8,
            R.drawable.drinkbackground_thb_9,
            R.drawable.drinkbackground_thb_10,
            R.drawable.drinkbackground_thb_11,
            R.drawable.drinkbackground_thb_12
    };

    /**
     * Saves the index with commit, which writes synchronously, then walks every row child and
     * shows the check mark only on the one at that index. For backgroundIdx 2, child 2 shows its
     * mark and all the others hide theirs. An index with no matching position is still saved but
     * leaves every mark hidden.
     */
    public final void selectBackground(int backgroundIdx) {
        SharedPreferences.Editor editor = prefs.prefs.edit();
        editor.putInt("virtualcoladrinking_backgroundSelected", backgroundIdx);
        editor.commit();

        //Deselect previous, select new.
        for (int idx = 0; idx < backgroundIcons.length; idx++) {
            // getChildAt returns null for a position past the last added child, and the check
            // skips it.
            RelativeLayout currentView = (RelativeLayout) backgroundLayout.getChildAt(idx);
            if (currentView != null) {
                ImageView checkMark = (ImageView) currentView.findViewById(R.id.drinkSelectorElement_selected);
                if (idx == backgroundIdx) {
                    checkMark.setVisibility(View.VISIBLE);
                }
                else{
                    checkMark.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Drink counterpart of selectBackground: it writes virtualcoladrinking_drinkSelected and
     * updates the drink row the same way.
     */
    public final void selectDrink(int drinkIdx) {
        SharedPreferences.Editor editor = prefs.prefs.edit();
        editor.putInt("virtualcoladrinking_drinkSelected", drinkIdx);
        editor.commit();

        //Deselect previous, select new.
        for (int idx = 0; idx < drinkTypeIcons.length; idx++) {
            RelativeLayout currentView = (RelativeLayout) drinkLayout.getChildAt(idx);
            if (currentView != null) {
                ImageView checkMark = (ImageView) currentView.findViewById(R.id.drinkSelectorElement_selected);
                if (idx == drinkIdx) {
                    checkMark.setVisibility(View.VISIBLE);
                }
                else{
                    checkMark.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Indicator views for the two edge styles; updateEdgeSelection shows one and hides the other.
     */
    public View foamSelector;
    public View flatSelector;

    /**
     * Inflates one thumbnail, takes its image from drinkTypeIcons or backgroundIcons according to
     * isDrink, and wires the click to the matching select method. index and isDrink are final so
     * the click listener can capture them. The check mark shows when index equals selected, and
     * the lock badge is hidden here whatever locked holds.
     */
    public final View createDrinkElement(boolean locked, final int index, int selected, final boolean isDrink) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent; the caller adds the result to its row.
        RelativeLayout currentView = (RelativeLayout) inflater.inflate(R.layout.drink_selection_element,null);
        ImageView drinkIcon = (ImageView) currentView.findViewById(R.id.drinkSelectorElement_drink);
        if (isDrink) {
            drinkIcon.setImageResource(drinkTypeIcons[index]);
        }
        else {
            drinkIcon.setImageResource(backgroundIcons[index]);
        }

        //Set cliking events
        drinkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDrink) {
                    selectDrink(index);
                }
                else{
                    selectBackground(index);
                }
            }
        });

        //Set selection checkMark.
        View selectedCheckmark=currentView.findViewById(R.id.drinkSelectorElement_selected);
        if (index==selected){
            selectedCheckmark.setVisibility(View.VISIBLE);
        }
        else
            selectedCheckmark.setVisibility(View.GONE);
        currentView.findViewById(R.id.drinkSelectorElement_locked).setVisibility(View.GONE);

        // return the whole list item layout
        return currentView;
    }



    /**
     * The scroll offset that centres a child is its left edge minus half of the space left beside
     * it. For a scroll view 1000 wide and an item 200 wide at left 900, destination is 900 - 400 =
     * 500. The visible range is then 500 to 1500, with the item's centre, 1000, in the middle.
     * getLeft and getWidth are 0 until layout has run, so the result is only useful after layout.
     */
    public final void centerDrinkItem(HorizontalScrollView scrollView, int index) {
        View item = drinkLayout.getChildAt(index);
        int destination = item.getLeft() - (scrollView.getWidth() - item.getWidth()) / 2;

        // Zero or a negative value means the item already sits near the start, so no scroll is
        // done.
        if(destination > 0) {
            scrollView.scrollTo(destination, 0);
        }
    }
    /**
     * Same computation on the background row.
     */
    public final void centerBackgroundItem(HorizontalScrollView scrollView, int index) {
        View item = backgroundLayout.getChildAt(index);
        int destination = item.getLeft() - (scrollView.getWidth() - item.getWidth()) / 2;

        if(destination > 0) {
            scrollView.scrollTo(destination, 0);
        }
    }

    /**
     * Edge type 1 means foam and any other value means flat; the default comes from resources.
     * INVISIBLE rather than GONE keeps the space of both indicators, so the layout does not shift.
     */
    public final void updateEdgeSelection() {
        int foamDefault=resources.getInteger(R.integer.cocktail_drink_foam_default);
        int edgeType=prefs.prefs.getInt("virtualcoladrinking_edge_type", foamDefault);
        if (edgeType== 1) {
            //Show Foam.
            foamSelector.setVisibility(View.VISIBLE);
            flatSelector.setVisibility(View.INVISIBLE);
        }
        else {
            //Show flat.
            foamSelector.setVisibility(View.INVISIBLE);
            flatSelector.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public void onClickPrevious(View v) {
        onBackPressed();
    }

    /**
     * Saves flat (0) and refreshes the indicators at once.
     */
    public void onClickSurfaceFlat(View v) {
        SharedPreferences.Editor editor = prefs.prefs.edit();
        editor.putInt("virtualcoladrinking_edge_type", 0);
        editor.commit();

        updateEdgeSelection();
    }

    /**
     * Saves foam (1), the value updateEdgeSelection tests for.
     */
    public void onClickSurfaceFoam(View v) {
        SharedPreferences.Editor editor = prefs.prefs.edit();
        editor.putInt("virtualcoladrinking_edge_type", 1);
        editor.commit();

        updateEdgeSelection();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //API 21+: black navigation bar.
        Window window = this.getWindow();
        // Keeps the screen on while this screen is shown, as on the drinking screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.BLACK);
        }


        setContentView(R.layout.activity_drinktype);
        resources = getResources();
        // resources and prefs must be set before the preference reads and updateEdgeSelection
        // below.
        prefs=PreferenceStore.getInstance(this);

        //Recover current settings.
        drinkLayout=(LinearLayout)findViewById(R.id.drink_toselect_layout);

        int defaultDrink=resources.getInteger(R.integer.cocktail_drink_type_default);
        int drinkSelected=prefs.prefs.getInt("virtualcoladrinking_drinkSelected", defaultDrink);

        // Children are added in array order, so a child's index equals its icon index, which
        // selectDrink and centerDrinkItem rely on.
        for (int idx=0;idx<drinkTypeIcons.length; idx++){
            View type = createDrinkElement(true, idx, drinkSelected, true);
            drinkLayout.addView(type);
        }
        HorizontalScrollView scrollView=(HorizontalScrollView)findViewById(R.id.drink_toselect_layout_scroolview);
        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        // Item positions are only known after layout, so the saved index goes to a global layout
        // listener instead of being centred here.
        vto.addOnGlobalLayoutListener(new CenterDrinkItemTask(this, scrollView, drinkSelected));


        backgroundLayout=(LinearLayout)findViewById(R.id.drink_background_toselect_layout);
        int defaultBackground=resources.getInteger(R.integer.cocktail_drink_bck_default);
        int backgroundSelected=prefs.prefs.getInt("virtualcoladrinking_backgroundSelected", defaultBackground);

        // Built the same way as the drink row, with backgroundSelected marked.
        for (int idx=0;idx<backgroundIcons.length; idx++){
            View currentView=createDrinkElement(true, idx, backgroundSelected, false);
            backgroundLayout.addView(currentView);
        }
        HorizontalScrollView scrollViewb=(HorizontalScrollView)findViewById(R.id.drink_background_toselect_layout_scroolview);
        ViewTreeObserver vtob = scrollViewb.getViewTreeObserver();
        vtob.addOnGlobalLayoutListener(new CenterBackgroundItemTask(this, scrollViewb, backgroundSelected));

        // Looked up before updateEdgeSelection, which uses both.
        foamSelector=findViewById(R.id.edge_selector_foam);
        flatSelector=findViewById(R.id.edge_selector_flat);
        updateEdgeSelection();
    }

    @Override
    public void onResume() {
        super.onResume();

        //Hide all lock icons.
        int defaultDrink=resources.getInteger(R.integer.cocktail_drink_type_default);
        int drinkSelected=prefs.prefs.getInt("virtualcoladrinking_drinkSelected", defaultDrink);

        // Every lock badge in both rows is hidden again on each resume.
        for (int idx=0;idx<drinkTypeIcons.length; idx++){
            //Get Lock icon to clear it
            RelativeLayout currentView=(RelativeLayout)drinkLayout.getChildAt(idx);
            if (currentView!=null) {
                ImageView drinkIcon = (ImageView) currentView.findViewById(R.id.drinkSelectorElement_locked);
                drinkIcon.setVisibility(View.GONE);
            }
        }
        //Hide all lock icons.
        int defaultBackground=resources.getInteger(R.integer.cocktail_drink_bck_default);
        int backgroundSelected=prefs.prefs.getInt("virtualcoladrinking_backgroundSelected", defaultBackground);

        for (int idx=0;idx<backgroundIcons.length; idx++){
            //Get Lock icon to clear it
            RelativeLayout currentView=(RelativeLayout)backgroundLayout.getChildAt(idx);
            if (currentView!=null) {
                ImageView drinkIcon = (ImageView) currentView.findViewById(R.id.drinkSelectorElement_locked);
                drinkIcon.setVisibility(View.GONE);
            }
        }
    }

}
