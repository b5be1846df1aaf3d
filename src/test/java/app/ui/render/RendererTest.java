/*
 * Checks CocktailRenderer helpers on the renderer of a fully set-up Cocktail_Activity: fluid
 * contact removal, Pair equality and hashing, the inside test and line intersection used for
 * clipping, and the sprite scaling done by BitmapLoadTask. renderer() clears the PreferenceStore
 * singleton first, so each test starts from fresh settings.
 */
package app.ui.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.WindowManager;

import com.selvaren.cocktailcoladrinkingsimulator.Cocktail_Activity;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Fixture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.PreferenceStore;

/** The renderer's rules that the surface's buoyancy and sprites rest on. */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    CocktailRenderer renderer() {
        PreferenceStore.instance = null;
        return Robolectric.buildActivity(Cocktail_Activity.class).setup().get().surfaceView.physics;
    }

    @Test
    public void removeFluidContactDropsOnlyTheFirstMatchInSensorOrder() {
        CocktailRenderer renderer = renderer();
        Fixture sensor = new Fixture();
        Fixture other = new Fixture();
        // The same pair is added twice, so one removal can be seen to take out a single copy.
        renderer.fluidContacts.add(new Pair<>(sensor, other));
        renderer.fluidContacts.add(new Pair<>(sensor, other));
        // Swapped arguments match nothing, because contacts are matched sensor first, then other.
        renderer.removeFluidContact(other, sensor);
        assertEquals(2, renderer.fluidContacts.size());
        renderer.removeFluidContact(sensor, other);
        assertEquals(1, renderer.fluidContacts.size());
    }

    @Test
    public void pairEqualsIsNullSafeAndItsHashFollowsTheOrder() {
        assertEquals(new Pair<String, String>(null, "b"), new Pair<String, String>(null, "b"));
        assertNotEquals(new Pair<String, String>(null, "b"), new Pair<String, String>("a", "b"));
        assertNotEquals(new Pair<String, String>("a", "b"), new Pair<String, String>(null, "b"));
        // Swapping the elements changes the hash: 17 for (2, 3) and 13 for (3, 2).
        assertEquals(17, new Pair<Integer, Integer>(2, 3).hashCode());
        assertEquals(13, new Pair<Integer, Integer>(3, 2).hashCode());
    }

    @Test
    public void clippingEdgeTestsAndLineCrossing() {
        CocktailRenderer renderer = renderer();
        // For the edge from (0,0) to (1,0), a point on its left is inside, and a point on its
        // right or on the edge's own line is not.
        assertTrue(renderer.isInside(new Vec2(0, 0), new Vec2(1, 0), new Vec2(0, 1)));
        assertFalse(renderer.isInside(new Vec2(0, 0), new Vec2(1, 0), new Vec2(0, -1)));
        assertFalse(renderer.isInside(new Vec2(0, 0), new Vec2(1, 0), new Vec2(5, 0)));
        // The diagonals of the square from (0,0) to (2,2) cross at (1, 1).
        Vec2 crossing = renderer.intersection(new Vec2(0, 0), new Vec2(2, 2), new Vec2(0, 2), new Vec2(2, 0));
        assertEquals(1, crossing.x, 1e-6);
        assertEquals(1, crossing.y, 1e-6);
    }

    @Test
    public void spritesScaleWithTheLongSideAndTheSizeSetting() {
        CocktailRenderer renderer = renderer();
        Point size = new Point();
        ((WindowManager) renderer.context.getSystemService("window")).getDefaultDisplay().getRealSize(size);
        // Base scale is the display's long side times 2 over 1920, which is 2.0 for a 1920-pixel
        // side.
        float base = Math.max(size.x, size.y) * 2.0f / 1920;
        new BitmapLoadTask(renderer, new int[]{1, -1, 6}, 0).run();
        // Size setting 0 gives half the base scale, and sprite 3 was never requested.
        assertEquals(base * 0.5f, renderer.sprites[1].scale, 1e-5);
        assertNull(renderer.sprites[3]);
        assertEquals(0, renderer.sprites[1].type);
        // Setting 100 gives one and a half times the base scale, and after loading only id 1,
        // sprite 6 is null.
        new BitmapLoadTask(renderer, new int[]{1}, 100).run();
        assertEquals(base * 1.5f, renderer.sprites[1].scale, 1e-5);
        assertNull(renderer.sprites[6]);
    }
}
