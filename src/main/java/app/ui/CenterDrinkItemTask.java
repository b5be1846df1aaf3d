/*
 * After the scroll view's next global layout pass, asks the activity to centre the drink item at
 * the stored position.
 */
package app.ui;

import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

import com.selvaren.cocktailcoladrinkingsimulator.DrinkType_Activity;

public class CenterDrinkItemTask implements ViewTreeObserver.OnGlobalLayoutListener {
    public final DrinkType_Activity activity;
    public final HorizontalScrollView scrollView;
    public final int position;

    public CenterDrinkItemTask(DrinkType_Activity activity, HorizontalScrollView scrollView, int position) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.position = position;
    }

    public void onGlobalLayout() {
        activity.centerDrinkItem(scrollView, position);
        // Removing the listener here makes the centring run once, so later layouts do not keep
        // scrolling back to this position.
        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
