/*
 * When run, shows a short "Shake to refill" toast over the cocktail activity.
 */
package app.ui;

import android.widget.Toast;

import com.selvaren.cocktailcoladrinkingsimulator.Cocktail_Activity;

public class RefillToastTask implements Runnable {
    public final Cocktail_Activity activity;

    public RefillToastTask(Cocktail_Activity activity) {
        this.activity = activity;
    }

    public void run() {
        Toast.makeText(activity, "Shake to refill", Toast.LENGTH_SHORT).show();
    }
}
