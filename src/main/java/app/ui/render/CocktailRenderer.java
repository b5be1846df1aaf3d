package app.ui.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.selvaren.cocktailcoladrinkingsimulator.CocktailSurfaceView;
import com.selvaren.cocktailcoladrinkingsimulator.R;

import e.a.c.j;
import e.a.d.f;
import e.a.d.m;

import java.util.ArrayList;
import java.util.Random;

/**
 * Draws ingredient bodies from the physics world and spawns new ones. d(...) drops matching
 * entries from bubbles.
 */
public class CocktailRenderer implements e.a.a.c_2 {
    public Context context;
    public Resources resources;
    public CocktailSurfaceView surface;
    public m world;
    public BodyFactory bodyFactory;
    public float time;
    public Random random;
    public j gravity;
    public final j zero;
    public e.a.b.p.e_2 groundShape;
    public IngredientSprite[] sprites;
    public int lastSpawn;
    public ArrayList<Pair> bubbles;
    public Paint paint;
    public e.a.d.a_2 broadphase;
    public RectF drawRect;
    public boolean loaded;
    public final Object bubblesLock;
    public final Object bodyLock;
    public final int bubbleTimeMs;
    /**
     * Rows are indexed by sprite index: [0] drawable, [1] shape type kept as
     * IngredientSprite.type, [2] passed as specFlag, [3] size in tenths of a world unit at a 1920
     * px long side.
     */
    public static final int[][] ingredientSpecs;

    static {
        ingredientSpecs = new int[][]{{R.drawable.ingredients_21, 3, 1, 15}, {R.drawable.ingredients_0, 0, 0, 20}, {R.drawable.ingredients_22, 3, 1, 15}, {R.drawable.ingredients_1, 0, 0, 21}, {R.drawable.ingredients_2, 1, 0, 22}, {R.drawable.ingredients_3, 0, 0, 17}, {R.drawable.ingredients_4, 0, 0, 20}, {R.drawable.ingredients_5, 0, 0, 21}, {R.drawable.ingredients_6, 0, 0, 19}, {R.drawable.ingredients_7, 0, 0, 22}, {R.drawable.ingredients_8, 0, 0, 21}, {R.drawable.ingredients_9, 2, 0, 19}, {R.drawable.ingredients_10, 0, 0, 22}, {R.drawable.ingredients_11, 0, 0, 19}, {R.drawable.ingredients_12, 0, 0, 19}, {R.drawable.ingredients_13, 0, 0, 23}, {R.drawable.ingredients_14, 0, 0, 22}, {R.drawable.ingredients_15, 0, 0, 19}, {R.drawable.ingredients_16, 0, 0, 23}, {R.drawable.ingredients_17, 0, 0, 22}, {R.drawable.ingredients_18, 0, 0, 21}, {R.drawable.ingredients_19, 0, 0, 22}, {R.drawable.ingredients_20, 0, 0, 21}, {R.drawable.ingredients_23, 3, 1, 15}, {R.drawable.ingredients_24, 3, 1, 15}};
    }

    public CocktailRenderer(Context context, CocktailSurfaceView surface) {
        // Negative y suits the flipped canvas in draw(), where world y points up.
        this.gravity = new j(0.0F, -9.81F);
        this.lastSpawn = -2147483648;
        this.bodyLock = new Object();
        this.zero = new j(0.0F, 0.0F);
        this.bubbles = new ArrayList();
        this.bubblesLock = new Object();
        this.context = context;
        this.resources = context.getResources();
        this.surface = surface;
        this.world = new m(this.gravity);
        this.world.b_4.e_4 = this;
        this.random = new Random();
        this.bubbleTimeMs = this.resources.getInteger(R.integer.cocktail_bubbles_for_ingredients_time);
        // One lazily created BodyFactory is shared by every renderer.
        if (BodyFactory.instance == null) {
            BodyFactory.instance = new BodyFactory();
        }

        this.bodyFactory = BodyFactory.instance;
        this.paint = new Paint();
        // 210 of 255 draws sprites at about 82 percent opacity.
        this.paint.setAlpha(210);
    }

    /**
     * Four vertices at center plus or minus radius. E.g. center (1, 2) and radius 0.5 give corners
     * from (0.5, 1.5) to (1.5, 2.5).
     */
    public static e.a.b.p.e_2 makeBoxShape(f fixture) {
        j center = fixture.c.f_3.a;
        float x = center.a;
        float y = center.b_4;
        float radius = fixture.d.b;
        e.a.b.p.e_2 shape = new e.a.b.p.e_2();
        shape.e(new j[]{new j(x - radius, y + radius), new j(x + radius, y + radius), new j(x - radius, y - radius), new j(x + radius, y - radius)}, 4);
        return shape;
    }

    /**
     * Nothing is drawn until BitmapLoadTask sets loaded. The 150 below must equal the divisor in
     * launchIngredient, so a pixel x passed there lands at the same pixel here.
     */
    public void draw(Canvas canvas) {
        if (loaded) {
            canvas.save();
            // world units to pixels, with the y axis pointing up
            float scale = 150.0F;
            canvas.scale(scale, -scale);
            m world = this.world;
            int bodyCount = world.e_4;
            if(bodyCount >= 0) {
                e.a.d.a_2 body = world.c;

                for(int i = 0; i < bodyCount; ++i) {
                    // Every body in the world must carry a BodyUserData, or this cast or the type
                    // read fails.
                    BodyFactory.BodyUserData userData = (BodyFactory.BodyUserData)body.y;
                    if(userData.type == BodyFactory.BodyType.Ingredients) {
                        j center = body.d.a;
                        canvas.save();
                        canvas.rotate((float)Math.toDegrees((double)body.f_3.e_4), center.a, center.b_4);
                        // ordinal 3 is Ingredients, so reordering BodyType breaks this check.
                        if(userData.type.ordinal() == 3) {
                            IngredientSprite sprite = sprites[userData.index];
                            switch(sprite.type) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    // userData.position holds the full width and height from
                                    // BodyFactory. The rectangle is centred on the body and turned
                                    // with the canvas rotation.
                                    RectF rect = drawRect;
                                    rect.left = center.a - userData.position.a / 2.0F;
                                    rect.right = rect.left + userData.position.a;
                                    rect.bottom = center.b_4 + userData.position.b_4 / 2.0F;
                                    rect.top = rect.bottom - userData.position.b_4;
                                    canvas.drawBitmap(sprite.bitmap, null, rect, paint);
                                default:
                            }
                        }

                        canvas.restore();
                    }

                    body = body.m;
                }
            }

            canvas.restore();
        }
    }

    /**
     * x is in pixels, converted at 150 px per world unit. The body starts at height sprite.scale.
     * Types 0 to 3 give circle, half-height box, triangle and square box; other types spawn
     * nothing. Body creation is serialised on bodyLock.
     */
    public void launchIngredient(int x, int spriteIndex) {
        BodyFactory.BodyType type = BodyFactory.BodyType.Ingredients;
        float worldX = (float)x / 150.0F;
        synchronized (bodyLock){
            switch(sprites[spriteIndex].type) {
                case 0:
                    bodyFactory.addCircleBody(world, new j(worldX, sprites[spriteIndex].scale), sprites[spriteIndex].scale, type, spriteIndex, 1.5F);
                    break;
                case 1:
                    bodyFactory.addBoxBody(world, new j(worldX, sprites[spriteIndex].scale), new j(sprites[spriteIndex].scale, sprites[spriteIndex].scale / 2.0F), type, spriteIndex, 1.4F);
                    break;
                case 2:
                    bodyFactory.addTriangleBody(world, new j(worldX, sprites[spriteIndex].scale), new j(sprites[spriteIndex].scale, sprites[spriteIndex].scale), type, spriteIndex, 1.55F);
                    break;
                case 3:
                    bodyFactory.addBoxBody(world, new j(worldX, sprites[spriteIndex].scale), new j(sprites[spriteIndex].scale, sprites[spriteIndex].scale), type, spriteIndex, 0.64F);
                    break;
            }
        }
    }

    /**
     * The fixture with j set is passed first, matching the order of entries in bubbles, and only
     * DYNAMIC partners count. When both orientations match, only (A, B) is removed.
     */
    public void d(e.a.d.o.d_2 contact) {
        e.a.d.c_2 dynamic = e.a.d.c_2.DYNAMIC;
        f fixtureA = contact.f_3;
        f fixtureB = contact.g_2;
        if(fixtureA.j && fixtureB.c.a == dynamic) {
            this.removeBubblePair(fixtureA, fixtureB);
        } else {
            if(fixtureB.j && fixtureA.c.a == dynamic) {
                this.removeBubblePair(fixtureB, fixtureA);
            }

        }
    }

    /**
     * True when point lies strictly left of the directed line from start to end, with y up. E.g.
     * start (0,0), end (1,0), point (0,1): 1 > 0, true. Points on the line give false.
     */
    public final boolean isLeftOf(j start, j end, j point) {
        float endX = end.a;
        float startX = start.a;
        float pointY = point.b_4;
        float startY = start.b_4;
        float deltaY = end.b_4 - startY;
        return (pointY - startY) * (endX - startX) > (point.a - startX) * deltaY;
    }

    /**
     * Crossing of the infinite lines through p1, p2 and p3, p4. E.g. (0,0)-(2,2) and (0,2)-(2,0)
     * give (1,1). Parallel lines make the divisor zero, so float division yields Infinity or NaN
     * instead of throwing.
     */
    public final j lineIntersection(j p1, j p2, j p3, j p4) {
        j delta1 = new j(p1.a - p2.a, p1.b_4 - p2.b_4);
        j delta2 = new j(p3.a - p4.a, p3.b_4 - p4.b_4);
        float cross1 = p1.a * p2.b_4 - p1.b_4 * p2.a;
        float cross2 = p3.a * p4.b_4 - p3.b_4 * p4.a;
        float inverse = 1.0F / (delta1.a * delta2.b_4 - delta1.b_4 * delta2.a);
        return new j((delta2.a * cross1 - delta1.a * cross2) * inverse, (cross1 * delta2.b_4 - cross2 * delta1.b_4) * inverse);
    }

    /**
     * Matches by reference and in (sensor, other) order. Only the first match is removed, and
     * nothing happens when none exists.
     */
    public final void removeBubblePair(f sensor, f other) {
        synchronized(this.bubblesLock) {
            int i = 0;

            while(true) {
                if(i >= this.bubbles.size()) {
                    break;
                }

                Pair pair = this.bubbles.get(i);
                if(pair.first == sensor && pair.second == other) {
                    this.bubbles.remove(i);
                    break;
                }

                ++i;
            }

        }
    }

}
