/*
 * Builds an IngredientSprite for each requested ingredient index and sizes it from the real
 * display size and a user scale value. It then sets up drawRect and marks the renderer loaded.
 * Entries of -1 and repeated indices are skipped, so each bitmap is decoded at most once per run.
 * An OutOfMemoryError while decoding stores a fallback flag for the first background not yet
 * downgraded and has the surface show an error. The failed sprite stays null and the loop goes on.
 * loaded is set last, so draw() only paints once every index has been attempted.
 */
package app.ui.render;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Display;
import android.view.WindowManager;

import com.selvaren.cocktailcoladrinkingsimulator.CocktailSurfaceView;

public class BitmapLoadTask implements Runnable {
    public final CocktailRenderer renderer;
    public final int[] indices;
    public final int scale;

    public BitmapLoadTask(CocktailRenderer renderer, int[] indices, int scale) {
        this.renderer = renderer;
        this.indices = indices;
        this.scale = scale;
    }

    public void run() {
        // A fresh array sized for every spec replaces any previous sprites, and entries not listed
        // in indices stay null.
        renderer.sprites = new IngredientSprite[CocktailRenderer.ingredientSpecs.length];
        Display display = ((WindowManager)renderer.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        // longer side first, shorter side second
        int[] sides = new int[2];
        int longSide;
        if(size.y > size.x) {
            sides[0] = size.y;
            sides[1] = size.x;
        } else {
            sides[0] = size.x;
            sides[1] = size.y;
        }

        longSide = sides[0];

        int spriteIndex;
        for(int i = 0; i < indices.length; ++i) {
            spriteIndex = indices[i];
            if(spriteIndex != -1 && renderer.sprites[spriteIndex] == null) {
                // sizes are specified relative to a 1920 px long side
                float baseScale = longSide * (CocktailRenderer.ingredientSpecs[spriteIndex][3] / 10.0F) / 1920.0F;
                // scale acts as a percentage offset by 50: 0 halves baseScale, 50 keeps it and 100
                // makes it 1.5 times larger. For example, a long side of 1920 and a spec size of
                // 20 give baseScale 2.0, so scale 50 yields 2.0.
                float spriteScale = (scale + 50.0F) * baseScale / 100.0F;

                try {
                    renderer.sprites[spriteIndex] = new IngredientSprite(spriteIndex, CocktailRenderer.ingredientSpecs[spriteIndex][2], CocktailRenderer.ingredientSpecs[spriteIndex][1], BitmapFactory.decodeResource(renderer.resources, CocktailRenderer.ingredientSpecs[spriteIndex][0]), spriteScale);
                } catch (OutOfMemoryError error) {
                    CocktailSurfaceView surface;
                    SharedPreferences.Editor editor;
                    // Only the first background whose downgraded field is false gets a flag
                    // written, checked in the order beer, drink, frost. If all three are already
                    // downgraded, nothing is written.
                    if(!renderer.surface.beerBackgroundDowngraded) {
                        surface = renderer.surface;
                        editor = surface.settings.prefs.edit();
                        editor.putBoolean("virtualcoladrinking_outofmemoryproblem_beerbck", true);
                        editor.commit();
                    } else if(!renderer.surface.drinkBackgroundDowngraded) {
                        surface = renderer.surface;
                        editor = surface.settings.prefs.edit();
                        editor.putBoolean("virtualcoladrinking_outofmemoryproblem_drinkbck", true);
                        editor.commit();
                    } else if(!renderer.surface.frostBackgroundDowngraded) {
                        surface = renderer.surface;
                        editor = surface.settings.prefs.edit();
                        editor.putBoolean("virtualcoladrinking_outofmemoryproblem_frostbck", true);
                        editor.commit();
                    }

                    surface = renderer.surface;
                    // The argument is true while any of the three downgraded fields is still
                    // false.
                    surface.showOutOfMemoryError(!surface.beerBackgroundDowngraded || !surface.drinkBackgroundDowngraded || !surface.frostBackgroundDowngraded);
                }
            }
        }

        renderer.drawRect = new RectF();
        renderer.loaded = true;
    }
}
