/*
 * Creates dynamic jbox2d bodies, each with a single non-sensor fixture, and tags each one with a
 * BodyUserData. The renderer reads that data back to choose and size the sprite it draws. A shared
 * instance lives in a static field.
 */
package app.ui.render;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

/**
 * The three add methods use identical body and fixture settings and differ only in shape and in
 * what userData.size records.
 */
public class BodyFactory {
    /**
     * Filled lazily by the CocktailRenderer constructor and then reused by every renderer that is
     * built.
     */
    public static BodyFactory instance;

    public void addBoxBody(World world, Vec2 position, Vec2 size, BodyType type, int index, float density) {
        BodyUserData userData = new BodyUserData();
        // draw() sizes the bitmap from userData.size, so it must describe the same extent as
        // the shape.
        userData.size = size;
        userData.type = type;
        userData.index = index;
        BodyDef bodyDef = new BodyDef();
        bodyDef.position = position;
        bodyDef.linearVelocity = new Vec2(0.0F, 0.0F);
        bodyDef.allowSleep = true;
        bodyDef.fixedRotation = false;
        bodyDef.gravityScale = 1.0F;
        bodyDef.userData = userData;
        bodyDef.type = org.jbox2d.dynamics.BodyType.DYNAMIC;
        PolygonShape shape = new PolygonShape();
        // setAsBox takes half extents, so halving gives a box exactly size.x wide and size.y tall,
        // matching userData.size.
        shape.setAsBox(size.x / 2.0F, size.y / 2.0F);
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.friction = 0.35F;
        fixtureDef.restitution = 0.05F;
        fixtureDef.density = density;
        fixtureDef.isSensor = false;
        // The renderer calls these add methods while holding its bodyLock.
        world.createBody(bodyDef).createFixture(fixtureDef);
    }

    public void addCircleBody(World world, Vec2 position, float radius, BodyType type, int index, float density) {
        BodyUserData userData = new BodyUserData();
        // size records the diameter on both axes for drawing, while the fixture below gets half of
        // it as its radius.
        userData.size = new Vec2(radius, radius);
        userData.type = type;
        userData.index = index;
        BodyDef bodyDef = new BodyDef();
        bodyDef.position = position;
        bodyDef.linearVelocity = new Vec2(0.0F, 0.0F);
        bodyDef.allowSleep = true;
        bodyDef.fixedRotation = false;
        bodyDef.gravityScale = 1.0F;
        bodyDef.userData = userData;
        bodyDef.type = org.jbox2d.dynamics.BodyType.DYNAMIC;
        Shape shape = new CircleShape();
        // radius is treated as a diameter. For example, an argument of 2 gives a circle of radius
        // 1, and draw() fills a 2 by 2 rectangle around it.
        shape.m_radius = radius / 2.0F;
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.friction = 0.35F;
        fixtureDef.restitution = 0.05F;
        fixtureDef.density = density;
        fixtureDef.isSensor = false;
        world.createBody(bodyDef).createFixture(fixtureDef);
    }

    public void addTriangleBody(World world, Vec2 position, Vec2 size, BodyType type, int index, float density) {
        BodyUserData userData = new BodyUserData();
        userData.size = size;
        userData.type = type;
        userData.index = index;
        BodyDef bodyDef = new BodyDef();
        bodyDef.position = position;
        bodyDef.linearVelocity = new Vec2(0.0F, 0.0F);
        bodyDef.allowSleep = true;
        bodyDef.fixedRotation = false;
        bodyDef.gravityScale = 1.0F;
        bodyDef.userData = userData;
        bodyDef.type = org.jbox2d.dynamics.BodyType.DYNAMIC;
        PolygonShape shape = new PolygonShape();
        // Only size.x is used here. E.g. width 1 gives (0, -0.5), (-0.5, 0.5) and (0.5, 0.5).
        // size.y only affects drawing.
        shape.set(new Vec2[]{new Vec2(0.0F, -size.x / 2.0F), new Vec2(-size.x / 2.0F, size.x / 2.0F), new Vec2(size.x / 2.0F, size.x / 2.0F)}, 3);
        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.shape = shape;
        fixtureDef.friction = 0.35F;
        fixtureDef.restitution = 0.05F;
        fixtureDef.density = density;
        fixtureDef.isSensor = false;
        world.createBody(bodyDef).createFixture(fixtureDef);
    }

    /**
     * Non-static inner class, so each instance belongs to a BodyFactory. createdAt holds the
     * construction time in epoch milliseconds.
     */
    public class BodyUserData {
        public Vec2 size;
        /**
         * draw() paints only bodies whose type is Ingredients.
         */
        public BodyType type;
        /**
         * For Ingredients bodies, this indexes CocktailRenderer.sprites and ingredientSpecs.
         */
        public int index;
        public long createdAt = System.currentTimeMillis();
    }

    /**
     * Ingredients has ordinal 3, a value draw() also compares against directly.
     */
    public enum BodyType {
        NULL,
        Water,
        Boundaries,
        Ingredients
    }
}
