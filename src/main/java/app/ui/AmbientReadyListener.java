package app.ui;

import android.media.MediaPlayer;

import com.selvaren.cocktailcoladrinkingsimulator.CocktailSurfaceView;

public class AmbientReadyListener implements MediaPlayer.OnPreparedListener {
    public final CocktailSurfaceView surface;
    public final int index;

    public AmbientReadyListener(CocktailSurfaceView surface, int index) {
        this.surface = surface;
        this.index = index;
    }

    /**
     * index must be a valid position in ambientPlayersPrepared; each ambient player gets its own
     * listener.
     */
    public void onPrepared(MediaPlayer player) {
        surface.ambientPlayersPrepared[index] = true;
    }
}
