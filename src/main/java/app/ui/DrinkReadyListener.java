/*
 * Sets the surface view's drinkPlayerPrepared flag when the drink media player reports that it has
 * finished preparing.
 */
package app.ui;

import android.media.MediaPlayer;

import com.selvaren.cocktailcoladrinkingsimulator.CocktailSurfaceView;

public class DrinkReadyListener implements MediaPlayer.OnPreparedListener {
    public final CocktailSurfaceView surface;

    public DrinkReadyListener(CocktailSurfaceView surface) {
        this.surface = surface;
    }

    public void onPrepared(MediaPlayer player) {
        surface.drinkPlayerPrepared = true;
    }
}
