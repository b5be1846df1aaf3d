/*
 * Marks the fill player prepared and starts it if a start was requested while it was still
 * preparing.
 */
package app.ui;

import android.media.MediaPlayer;

import com.selvaren.cocktailcoladrinkingsimulator.CocktailSurfaceView;

public class FillReadyListener implements MediaPlayer.OnPreparedListener {
    public final CocktailSurfaceView surface;

    public FillReadyListener(CocktailSurfaceView surface) {
        this.surface = surface;
    }

    public void onPrepared(MediaPlayer player) {
        surface.fillPlayerPrepared = true;
        // The pending request is cleared before the checks, so it is honoured at most once, and it
        // is dropped if filling has stopped or sound is muted.
        if(surface.fillPlayPending) {
            surface.fillPlayPending = false;
            if(surface.fillState == CocktailSurfaceView.FillState.FILLING && !surface.soundMuted) {
                MediaPlayer fillPlayer = surface.fillPlayer;
                if(fillPlayer != null) {
                    fillPlayer.start();
                }
            }
        }
    }
}
