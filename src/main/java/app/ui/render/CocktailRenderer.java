/*
 * Drives a jbox2d world and paints it. launchIngredient adds a body for a chosen sprite, and
 * draw() walks the world's body list to paint each ingredient bitmap at its body's position and
 * angle. sprites, drawRect and loaded are filled by BitmapLoadTask, and draw() does nothing until
 * loaded is set. launchIngredient needs the chosen sprite already decoded. Body creation is
 * serialised on bodyLock. As the world's contact listener, the renderer records sensor contacts
 * under fluidContactsLock and asks the surface for an ambient sound on each new contact.
 */
package app.ui.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.selvaren.cocktailcoladrinkingsimulator.CocktailSurfaceView;
import com.selvaren.cocktailcoladrinkingsimulator.R;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.Contact;

import java.util.ArrayList;
import java.util.Random;

/**
 * Draws ingredient bodies from the physics world and spawns new ones. beginContact adds and
 * endContact drops (sensor, other) entries in fluidContacts.
 */
public class CocktailRenderer implements ContactListener {
    public Context context;
    public Resources resources;
    public CocktailSurfaceView surface;
    public World world;
    public BodyFactory bodyFactory;
    public float overlapArea;
    public Random random;
    public Vec2 gravity;
    public final Vec2 tiltedGravity;
    public PolygonShape waterShape;
    public IngredientSprite[] sprites;
    public int surfaceHeight;
    /**
     * Each entry is (sensor fixture, dynamic fixture) and is compared by reference. The same pair
     * can appear more than once if it begins contact again before ending.
     */
    public ArrayList<Pair<Fixture, Fixture>> fluidContacts;
    public Paint paint;
    public Body waterBody;
    public RectF drawRect;
    public boolean loaded;
    public final Object fluidContactsLock;
    public final Object bodyLock;
    public final int bubbleTimeMs;
    /**
     * Each row, indexed by sprite index, is {drawable, shape type, specFlag, size}. Shape type
     * picks the body in launchIngredient: 0 circle, 1 half-height box, 2 triangle, 3 square box.
     * Size is in tenths and scaled against a 1920 px long side in BitmapLoadTask.
     */
    public static final int[][] ingredientSpecs;

    static {
        ingredientSpecs = new int[][]{{R.drawable.ingredients_21, 3, 1, 15}, {R.drawable.ingredients_0, 0, 0, 20}, {R.drawable.ingredients_22, 3, 1, 15}, {R.drawable.ingredients_1, 0, 0, 21}, {R.drawable.ingredients_2, 1, 0, 22}, {R.drawable.ingredients_3, 0, 0, 17}, {R.drawable.ingredients_4, 0, 0, 20}, {R.drawable.ingredients_5, 0, 0, 21}, {R.drawable.ingredients_6, 0, 0, 19}, {R.drawable.ingredients_7, 0, 0, 22}, {R.drawable.ingredients_8, 0, 0, 21}, {R.drawable.ingredients_9, 2, 0, 19}, {R.drawable.ingredients_10, 0, 0, 22}, {R.drawable.ingredients_11, 0, 0, 19}, {R.drawable.ingredients_12, 0, 0, 19}, {R.drawable.ingredients_13, 0, 0, 23}, {R.drawable.ingredients_14, 0, 0, 22}, {R.drawable.ingredients_15, 0, 0, 19}, {R.drawable.ingredients_16, 0, 0, 23}, {R.drawable.ingredients_17, 0, 0, 22}, {R.drawable.ingredients_18, 0, 0, 21}, {R.drawable.ingredients_19, 0, 0, 22}, {R.drawable.ingredients_20, 0, 0, 21}, {R.drawable.ingredients_23, 3, 1, 15}, {R.drawable.ingredients_24, 3, 1, 15}};
    }

    public CocktailRenderer(Context context, CocktailSurfaceView surface) {
        // Points toward negative y, which is downward on screen because draw() flips the y axis.
        this.gravity = new Vec2(0.0F, -9.81F);
        this.surfaceHeight = Integer.MIN_VALUE;
        // The surface view itself, whose resize is synchronized, so a resize excludes frames and launches.
        this.bodyLock = surface;
        this.tiltedGravity = new Vec2(0.0F, 0.0F);
        this.fluidContacts = new ArrayList<>();
        this.fluidContactsLock = new Object();
        this.context = context;
        this.resources = context.getResources();
        this.surface = surface;
        this.world = new World(this.gravity);
        this.world.setContactListener(this);
        this.random = new Random();
        this.bubbleTimeMs = this.resources.getInteger(R.integer.cocktail_bubbles_for_ingredients_time);
        if (BodyFactory.instance == null) {
            BodyFactory.instance = new BodyFactory();
        }

        this.bodyFactory = BodyFactory.instance;
        this.paint = new Paint();
        // Alpha 210 of 255 draws every ingredient bitmap slightly translucent.
        this.paint.setAlpha(210);
    }

    /**
     * Returns the bounding square of side twice m_radius, centred on the body's local centre of
     * mass rather than on the shape's own offset. For example, radius 0.5 at centre (0, 0) gives
     * corners at plus or minus 0.5 on each axis.
     */
    public static PolygonShape circleToPolygon(Fixture fixture) {
        Vec2 center = fixture.m_body.m_sweep.localCenter;
        float x = center.x;
        float y = center.y;
        float radius = fixture.m_shape.m_radius;
        PolygonShape shape = new PolygonShape();
        shape.set(new Vec2[]{new Vec2(x - radius, y + radius), new Vec2(x + radius, y + radius), new Vec2(x - radius, y - radius), new Vec2(x + radius, y - radius)}, 4);
        return shape;
    }

    public void draw(Canvas canvas) {
        if (loaded) {
            canvas.save();
            // world units to pixels, with the y axis pointing up
            float scale = 150.0F;
            // The 150 must match the divisor in launchIngredient so that launch pixels and drawn
            // pixels agree. The negative y factor also flips each bitmap vertically as it is
            // drawn.
            canvas.scale(scale, -scale);
            int bodyCount = world.getBodyCount();
            if(bodyCount >= 0) {
                Body body = world.getBodyList();

                // Follows m_next for exactly bodyCount bodies. Every body in the world must carry
                // a BodyUserData, because each one is cast and its type is read.
                for(int i = 0; i < bodyCount; ++i) {
                    BodyFactory.BodyUserData userData = (BodyFactory.BodyUserData)body.m_userData;
                    if(userData.type == BodyFactory.BodyType.Ingredients) {
                        Vec2 center = body.m_xf.p;
                        canvas.save();
                        // Rotates by the body angle, converted from radians to degrees, about the
                        // body origin. The restore below undoes this before the next body.
                        canvas.rotate((float)Math.toDegrees(body.m_sweep.a), center.x, center.y);
                        // Always true at this point, since Ingredients has ordinal 3.
                        if(userData.type.ordinal() == 3) {
                            // sprites[userData.index] must be loaded for every ingredient body in
                            // the world.
                            IngredientSprite sprite = sprites[userData.index];
                            switch(sprite.type) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    // userData.size holds the full width and height from
                                    // BodyFactory. The rectangle is centred on the body and turned
                                    // with the canvas rotation.
                                    RectF rect = drawRect;
                                    // For example, centre (2, 3) and size (1, 0.5) give left 1.5,
                                    // right 2.5, bottom 3.25 and top 2.75. top lies below bottom
                                    // in world terms because the canvas y axis is flipped.
                                    rect.left = center.x - userData.size.x / 2.0F;
                                    rect.right = rect.left + userData.size.x;
                                    rect.bottom = center.y + userData.size.y / 2.0F;
                                    rect.top = rect.bottom - userData.size.y;
                                    canvas.drawBitmap(sprite.bitmap, null, rect, paint);
                                default:
                            }
                        }

                        canvas.restore();
                    }

                    body = body.m_next;
                }
            }

            canvas.restore();
        }
    }

    /**
     * x is in screen pixels and is converted with draw()'s 150 px per unit. The body starts at a
     * height equal to the sprite scale. For example, x 300 with scale 2.0 and type 1 gives a 2 by
     * 1 box at (2, 2), density 1.4.
     */
    public void launchIngredient(int x, int spriteIndex) {
        BodyFactory.BodyType type = BodyFactory.BodyType.Ingredients;
        float worldX = x / 150.0F;
        // Synchronised on bodyLock, the surface view, so body creation cannot overlap other code
        // locked on that view.
        synchronized (bodyLock){
            // A type outside 0 to 3 adds no body.
            switch(sprites[spriteIndex].type) {
                case 0:
                    bodyFactory.addCircleBody(world, new Vec2(worldX, sprites[spriteIndex].scale), sprites[spriteIndex].scale, type, spriteIndex, 1.5F);
                    break;
                case 1:
                    bodyFactory.addBoxBody(world, new Vec2(worldX, sprites[spriteIndex].scale), new Vec2(sprites[spriteIndex].scale, sprites[spriteIndex].scale / 2.0F), type, spriteIndex, 1.4F);
                    break;
                case 2:
                    bodyFactory.addTriangleBody(world, new Vec2(worldX, sprites[spriteIndex].scale), new Vec2(sprites[spriteIndex].scale, sprites[spriteIndex].scale), type, spriteIndex, 1.55F);
                    break;
                case 3:
                    bodyFactory.addBoxBody(world, new Vec2(worldX, sprites[spriteIndex].scale), new Vec2(sprites[spriteIndex].scale, sprites[spriteIndex].scale), type, spriteIndex, 0.64F);
                    break;
            }
        }
    }

    /**
     * A DYNAMIC body's fixture entering the sensor adds (sensor, other) to fluidContacts, under the
     * same lock as removeFluidContact, and the surface plays a splash.
     */
    public void beginContact(Contact contact) {
        Fixture fixtureA = contact.m_fixtureA;
        Fixture fixtureB = contact.m_fixtureB;
        Pair<Fixture, Fixture> pair;
        // Contacts between two non-sensors, or between a sensor and a non-dynamic body, are
        // ignored. If both fixtures are sensors and B is dynamic, A is stored as the sensor.
        if(fixtureA.m_isSensor && fixtureB.m_body.m_type == BodyType.DYNAMIC) {
            pair = new Pair<>(fixtureA, fixtureB);
        } else if(fixtureB.m_isSensor && fixtureA.m_body.m_type == BodyType.DYNAMIC) {
            pair = new Pair<>(fixtureB, fixtureA);
        } else {
            return;
        }

        synchronized(this.fluidContactsLock) {
            this.fluidContacts.add(pair);
        }
        // Runs outside the lock and fires on every new sensor contact.
        this.surface.playRandomAmbient();
    }

    /**
     * The fixture with m_isSensor set is passed first, matching the order of entries in fluidContacts,
     * and only DYNAMIC partners count. When both orientations match, only (A, B) is removed.
     */
    public void endContact(Contact contact) {
        Fixture fixtureA = contact.m_fixtureA;
        Fixture fixtureB = contact.m_fixtureB;
        if(fixtureA.m_isSensor && fixtureB.m_body.m_type == BodyType.DYNAMIC) {
            this.removeFluidContact(fixtureA, fixtureB);
        } else {
            if(fixtureB.m_isSensor && fixtureA.m_body.m_type == BodyType.DYNAMIC) {
                this.removeFluidContact(fixtureB, fixtureA);
            }

        }
    }

    public void preSolve(Contact contact, Manifold oldManifold) {
    }

    public void postSolve(Contact contact, ContactImpulse impulse) {
    }

    /**
     * A cross-product sign test that returns true when point lies strictly left of the directed
     * line from start to end. For example, start (0,0), end (1,0) and point (0,1) give 1 > 0, so
     * true. A point on the line returns false.
     */
    public final boolean isInside(Vec2 start, Vec2 end, Vec2 point) {
        return (point.y - start.y) * (end.x - start.x) > (point.x - start.x) * (end.y - start.y);
    }

    /**
     * Intersects the infinite lines through p1, p2 and p3, p4 using the determinant formula. For
     * example, (0,0)-(2,2) and (0,2)-(2,0) give (1, 1). Parallel lines make the denominator zero,
     * so the result is infinite or NaN.
     */
    public final Vec2 intersection(Vec2 p1, Vec2 p2, Vec2 p3, Vec2 p4) {
        Vec2 delta1 = new Vec2(p1.x - p2.x, p1.y - p2.y);
        Vec2 delta2 = new Vec2(p3.x - p4.x, p3.y - p4.y);
        float cross1 = p1.x * p2.y - p1.y * p2.x;
        float cross2 = p3.x * p4.y - p3.y * p4.x;
        float inverse = 1.0F / (delta1.x * delta2.y - delta1.y * delta2.x);
        return new Vec2((delta2.x * cross1 - delta1.x * cross2) * inverse, (cross1 * delta2.y - cross2 * delta1.y) * inverse);
    }

    /**
     * Matches by reference and removes only the first matching entry, so a pair stored twice needs
     * two calls. If nothing matches, the list is left unchanged.
     */
    public final void removeFluidContact(Fixture sensor, Fixture other) {
        synchronized(this.fluidContactsLock) {
            for(int i = 0; i < this.fluidContacts.size(); ++i) {
                Pair<Fixture, Fixture> pair = this.fluidContacts.get(i);
                if(pair.first == sensor && pair.second == other) {
                    this.fluidContacts.remove(i);
                    break;
                }
            }
        }
    }

}
