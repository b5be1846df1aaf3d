package app.ui.render;

import e.a.b.p.f;
import e.a.c.j;
import e.a.d.g;
import e.a.d.m;

/**
 * The three add methods use identical body and fixture settings and differ only in shape and in
 * what userData.position records.
 */
public class BodyFactory {
    public static BodyFactory instance;

    public void addBoxBody(m world, j position, j size, BodyType type, int index, float restitution) {
        BodyUserData userData = new BodyUserData();
        // draw() sizes the bitmap from userData.position, so it must describe the same extent as
        // the shape.
        userData.position = size;
        userData.type = type;
        userData.index = index;
        e.a.d.b_2 bodyDef = new e.a.d.b_2();
        bodyDef.c = position;
        bodyDef.d = new j(0.0F, 0.0F);
        bodyDef.g = true;
        bodyDef.e_4 = false;
        bodyDef.h = 1.0F;
        bodyDef.b = userData;
        bodyDef.a = e.a.d.c_2.DYNAMIC;
        e.a.b.p.e_2 shape = new e.a.b.p.e_2();
        // Half of each side goes to the shape while userData keeps the full size.
        shape.f(size.a / 2.0F, size.b_4 / 2.0F);
        g fixtureDef = new g();
        fixtureDef.a = shape;
        fixtureDef.b = 0.35F;
        fixtureDef.c = 0.05F;
        fixtureDef.d = restitution;
        fixtureDef.e = false;
        world.b(bodyDef).c(fixtureDef);
    }

    public void addCircleBody(m world, j position, float radius, BodyType type, int index, float restitution) {
        BodyUserData userData = new BodyUserData();
        userData.position = new j(radius, radius);
        userData.type = type;
        userData.index = index;
        e.a.d.b_2 bodyDef = new e.a.d.b_2();
        bodyDef.c = position;
        bodyDef.d = new j(0.0F, 0.0F);
        bodyDef.g = true;
        bodyDef.e_4 = false;
        bodyDef.h = 1.0F;
        bodyDef.b = userData;
        bodyDef.a = e.a.d.c_2.DYNAMIC;
        f shape = new e.a.b.p.b_2();
        // The shape gets half the passed value while the drawn size uses the full value, so the
        // argument acts as a diameter.
        shape.b = radius / 2.0F;
        g fixtureDef = new g();
        fixtureDef.a = shape;
        fixtureDef.b = 0.35F;
        fixtureDef.c = 0.05F;
        fixtureDef.d = restitution;
        fixtureDef.e = false;
        world.b(bodyDef).c(fixtureDef);
    }

    public void addTriangleBody(m world, j position, j size, BodyType type, int index, float restitution) {
        BodyUserData userData = new BodyUserData();
        userData.position = size;
        userData.type = type;
        userData.index = index;
        e.a.d.b_2 bodyDef = new e.a.d.b_2();
        bodyDef.c = position;
        bodyDef.d = new j(0.0F, 0.0F);
        bodyDef.g = true;
        bodyDef.e_4 = false;
        bodyDef.h = 1.0F;
        bodyDef.b = userData;
        bodyDef.a = e.a.d.c_2.DYNAMIC;
        e.a.b.p.e_2 shape = new e.a.b.p.e_2();
        // Only size.a is used here. E.g. width 1 gives (0, -0.5), (-0.5, 0.5) and (0.5, 0.5).
        // size.b_4 only affects drawing.
        shape.e(new j[]{new j(0.0F, -size.a / 2.0F), new j(-size.a / 2.0F, size.a / 2.0F), new j(size.a / 2.0F, size.a / 2.0F)}, 3);
        g fixtureDef = new g();
        fixtureDef.a = shape;
        fixtureDef.b = 0.35F;
        fixtureDef.c = 0.05F;
        fixtureDef.d = restitution;
        fixtureDef.e = false;
        world.b(bodyDef).c(fixtureDef);
    }

    public class BodyUserData {
        public j position;
        public BodyType type;
        public int index;
        /**
         * Set once when the user data is created, in epoch milliseconds.
         */
        public long createdAt = System.currentTimeMillis();
    }

    /**
     * Order is relied on, because draw() compares ordinal() with 3 for Ingredients.
     */
    public enum BodyType {
        NULL,
        Water,
        Boundaries,
        Ingredients;

        BodyType() {
        }
    }
}
