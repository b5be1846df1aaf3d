/*
 * When a media player finishes playback, calls the surface view's playSpillIfNeeded.
 */
package app.ui;

import android.media.MediaPlayer;

import com.selvaren.cocktailcoladrinkingsimulator.CocktailSurfaceView;

public class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final CocktailSurfaceView surface;

    public CompletionListener(CocktailSurfaceView surface) {
        this.surface = surface;
    }

    public void onCompletion(MediaPlayer player) {
        surface.playSpillIfNeeded();
    }
}
