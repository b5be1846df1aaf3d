/*
 * Sets the surface view's spillPlayerPrepared flag when the spill media player reports that it has
 * finished preparing.
 */
package app.ui;

import android.media.MediaPlayer;

import com.selvaren.cocktailcoladrinkingsimulator.CocktailSurfaceView;

public class SpillReadyListener implements MediaPlayer.OnPreparedListener {
    public final CocktailSurfaceView surface;

    public SpillReadyListener(CocktailSurfaceView surface) {
        this.surface = surface;
    }

    public void onPrepared(MediaPlayer player) {
        surface.spillPlayerPrepared = true;
    }
}
