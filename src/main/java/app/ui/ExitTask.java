package app.ui;

import com.selvaren.cocktailcoladrinkingsimulator.Cocktail_Activity;

public class ExitTask implements Runnable {
    public final Cocktail_Activity activity;

    public ExitTask(Cocktail_Activity activity) {
        this.activity = activity;
    }

    /**
     * A Runnable so leaving runs on the UI thread; it goes back to the menu with the same
     * transition as the plain back.
     */
    public void run() {
        activity.finish();
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
}
