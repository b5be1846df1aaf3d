/*
 * Exercises the drinking screen end to end under Robolectric with native graphics: filling,
 * bubbles, tilt and pour-over, shake to refill, ingredient dispensing, physics bodies, sounds and
 * leaving. open() sets the eight ingredient slots, builds the activity, gives the surface its size
 * and texture flag by hand, and waits for the physics renderer to load. frame() then runs
 * updateFrame with a chosen elapsed time and reading() feeds accelerometer events, so time and
 * tilt stay under test control. Each open() builds a new activity from the current store, so
 * settings written before it take effect.
 */
package com.selvaren.cocktailcoladrinkingsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.collision.shapes.ShapeType;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import app.ui.PreferenceStore;
import app.ui.render.BodyFactory;

/** The drinking screen: Cocktail_Activity with the CocktailSurfaceView its layout inflates. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrinkingTest {
    PreferenceStore store;
    SensorManager sensors;
    /**
     * These are rebuilt by each open(), so a test always works with the newest activity and its
     * surface.
     */
    ActivityController<Cocktail_Activity> controller;
    Cocktail_Activity activity;
    CocktailSurfaceView surface;

    @Before
    public void setUp() {
        // Clearing the singleton and adding an accelerometer before any activity exists gives each
        // test a fresh store and a sensor the activity can pick up as mAccelerometer.
        PreferenceStore.instance = null;
        store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Opens the screen with these ingredient slots; the test stands in for the surface texture. */
    void open(int... ingredients) throws InterruptedException {
        // Slots past the given ids are set to -1, which marks them empty, so ingredients left from
        // an earlier open() are cleared.
        for (int slot = 0; slot < 8; slot++) {
            store.setIngredient(slot, slot < ingredients.length ? ingredients[slot] : -1);
        }
        controller = Robolectric.buildActivity(Cocktail_Activity.class).setup();
        activity = controller.get();
        surface = activity.surfaceView;
        // No real texture exists here, so the test passes the view's own size and sets
        // surfaceAvailable itself.
        surface.onSurfaceTextureSizeChanged(null, surface.getWidth(), surface.getHeight());
        surface.surfaceAvailable = true;
        // Polls every 10 ms for at most 500 tries, about five seconds, until the renderer reports
        // loaded, and does not fail on timeout.
        for (int wait = 0; !surface.physics.loaded && wait < 500; wait++) {
            Thread.sleep(10);
        }
    }

    /** One frame that took ms milliseconds. */
    void frame(int ms) {
        // Backdating lastFrameTime by ms makes updateFrame measure that much elapsed time, so
        // frame(500) advances the simulation by half a second.
        surface.lastFrameTime = System.currentTimeMillis() - ms;
        surface.updateFrame();
    }

    void frames(int count, int ms) {
        for (int i = 0; i < count; i++) frame(ms);
    }

    void reading(float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(activity.mAccelerometer).setValues(new float[]{x, y, z}).build());
    }

    /** Turns the glass past 90 degrees, to the left (side 1) or the right (side -1), until it pours over. */
    void pourOver(int side) {
        // Five half-second frames first finish the fill, since the first test shows the glass idle
        // after 2.5 s. Each 30 ms frame then follows a reading of (7·side, -7, 0), until
        // pouredOverEdge is set or 60 frames pass.
        frames(5, 500);
        for (int i = 0; i < 60 && !surface.pouredOverEdge; i++) {
            reading(7 * side, -7, 0);
            frame(30);
        }
    }

    void touch(int action, float x) {
        // Only action and x vary, and y is fixed at 10.
        surface.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    int ingredientBodies() {
        // The two bodies that are not ingredients are subtracted from the world's count.
        return surface.physics.world.getBodyCount() - 2;
    }

    static int pixelOf(int drawable) {
        // Gives the reference colour of a drawable, taken from its pixel at (10, 10).
        return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable).getPixel(10, 10);
    }

    static void assertColor(int expected, int actual) {
        // Compares blue, green and red (shifts 0, 8 and 16) within 2 each, and ignores alpha.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 2);
        }
    }

    @Test
    public void fillsToBottleHeightThenWaitsWithRisingBubblesInTheChosenLook() throws Exception {
        store.putInt("virtualcoladrinking_drinkSelected", 3);
        store.putInt("virtualcoladrinking_backgroundSelected", 2);
        store.putInt("virtualcoladrinking_edge_type", 0);
        open();
        assertEquals(CocktailSurfaceView.FillState.READYTOFILL, surface.fillState);
        frame(0);
        frames(2, 500);
        assertEquals(CocktailSurfaceView.FillState.FILLING, surface.fillState);
        // After one second of frames the glass is half full, within 1% of bottleHeight.
        assertEquals(surface.bottleHeight / 2f, surface.fillLevel, surface.bottleHeight * 0.01f);
        // Another 1.5 s ends the fill, with state IDLE and fillLevel exactly bottleHeight, and a
        // further frame changes neither.
        frames(3, 500);
        assertEquals(CocktailSurfaceView.FillState.IDLE, surface.fillState);
        assertEquals(surface.bottleHeight, surface.fillLevel, 0);
        frame(30);
        assertEquals(CocktailSurfaceView.FillState.IDLE, surface.fillState);
        assertEquals(surface.bottleHeight, surface.fillLevel, 0);

        // Bubbles rise, so a later frame gives a smaller y.
        CocktailSurfaceView.Bubble bubble = surface.bubbles.get(0);
        float y = bubble.y;
        frame(30);
        assertTrue(bubble.y < y);

        Bitmap screen = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        surface.drawScene(new Canvas(screen));
        int background = pixelOf(R.drawable.bck_2);
        int drink = pixelOf(R.drawable.drinktype_3);
        // The top-right corner shows the background unmixed.
        assertColor(background, screen.getPixel(surface.getWidth() - 1, 0));
        // The drink is drawn at alpha 216 over the background, so each expected channel is
        // (drink·216 + background·39)/255; a drink channel of 255 over a background of 0 gives
        // 216.
        int alpha = 216;
        assertColor(Color.rgb((Color.red(drink) * alpha + Color.red(background) * (255 - alpha)) / 255,
                (Color.green(drink) * alpha + Color.green(background) * (255 - alpha)) / 255,
                (Color.blue(drink) * alpha + Color.blue(background) * (255 - alpha)) / 255),
                screen.getPixel(surface.getWidth() / 2, surface.getHeight() - 2));
        // With edge type 0 the foam animation has 89 frames starting at resource edge_0, while the
        // default edge gives 62, as a later test shows.
        assertEquals(89, CocktailSurfaceView.foamFrameIds.length);
        assertEquals("edge_0", activity.getResources().getResourceEntryName(CocktailSurfaceView.foamFrameIds[0]));
    }

    @Test
    public void tiltingDrinksAndPouringOverShowsTheRefillHintOnce() throws Exception {
        open();
        frames(5, 500);
        // A full-gravity reading along x tilts the glass until it starts drinking, stopping after
        // at most 20 frames; the resulting currentTilt[0] is negative.
        for (int i = 0; i < 20 && surface.fillState != CocktailSurfaceView.FillState.DRINKING; i++) {
            reading(9.81f, 0, 0);
            frame(30);
        }
        assertEquals(CocktailSurfaceView.FillState.DRINKING, surface.fillState);
        assertTrue(surface.currentTilt[0] < 0);
        float level = surface.fillLevel;
        frame(30);
        // While DRINKING, each frame lowers fillLevel.
        assertTrue(surface.fillLevel < level);
        assertFalse(surface.pouredOverEdge);

        // The count is taken before the pour, so the test can show the refill hint toast appears
        // exactly once.
        int toasts = ShadowToast.shownToastCount();
        pourOver(1);
        assertTrue(surface.pouredOverEdge);
        assertTrue(surface.hasSpilled);
        assertEquals("Shake to refill", ShadowToast.getTextOfLatestToast());
        // Five more frames after the pour add no second toast.
        frames(5, 30);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void shakeAfterPourOverRefillsOnceAndTurnsTheHintOffForGood() throws Exception {
        open();
        pourOver(1);
        // Readings of (1,1,1) and (5,1,1) do not count as a shake, but (15,1,1) does. It returns
        // the glass to READYTOFILL, clears hasSpilled and stores shakeToRefill false, so the hint
        // stays off.
        reading(1, 1, 1);
        reading(5, 1, 1);
        assertTrue(surface.hasSpilled);
        reading(15, 1, 1);
        assertEquals(CocktailSurfaceView.FillState.READYTOFILL, surface.fillState);
        assertFalse(surface.hasSpilled);
        assertFalse(store.prefs.getBoolean("virtualcoladrinking_shakeToRefill", true));

        // The glass is forced back to a spilled idle state. A second shake right away is ignored,
        // and only after lastShakeTime is moved 1500 ms into the past does a shake refill again.
        surface.fillState = CocktailSurfaceView.FillState.IDLE;
        surface.hasSpilled = true;
        reading(1, 1, 1);
        reading(15, 1, 1);
        assertEquals(CocktailSurfaceView.FillState.IDLE, surface.fillState);
        surface.lastShakeTime -= 1500;
        reading(1, 1, 1);
        reading(15, 1, 1);
        assertEquals(CocktailSurfaceView.FillState.READYTOFILL, surface.fillState);
    }

    @Test
    public void ingredientsArriveByTouchVolumeKeyTimerAndAllAtOnce() throws Exception {
        // The slots hold 1, an empty slot and 4. Under the default trigger only ACTION_UP
        // dispenses, one body per touch. After that ingredientReady is false and repeated touches
        // add nothing.
        open(1, -1, 4);
        frame(30);
        touch(MotionEvent.ACTION_DOWN, 100);
        assertEquals(0, ingredientBodies());
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals(1, ingredientBodies());
        assertTrue(surface.touchDispensed);
        touch(MotionEvent.ACTION_UP, 100);
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals(1, ingredientBodies());
        assertFalse(surface.ingredientReady);

        KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Under the default trigger the volume key is not consumed. Trigger 1 moves dispensing to
        // the volume keys, which are then consumed while touch is ignored, and up then down adds
        // one body here.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp));
        store.putInt("virtualcoladrinking_ingredients_trigger", 1);
        open(1);
        frame(30);
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals(0, ingredientBodies());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volumeUp));
        assertEquals(1, ingredientBodies());

        // Trigger 2 dispenses on a timer measured from idleStartTime. Moving that back 1000 ms,
        // the interval for trigger 2 in the last test, releases one body on the next frame.
        store.putInt("virtualcoladrinking_ingredients_trigger", 2);
        open(1);
        frames(5, 500);
        assertEquals(0, ingredientBodies());
        surface.idleStartTime -= 1000;
        frame(30);
        assertEquals(1, ingredientBodies());

        store.putInt("virtualcoladrinking_ingredients_trigger", 0);
        // With allatonce set, one touch releases several ingredients on ingredientThread. Joining
        // that thread before counting keeps the check from racing it, and these slots give three
        // bodies.
        store.prefs.edit().putBoolean("virtualcoladrinking_ingredients_trigger_allatonce", true).commit();
        open(1, 4, 11, -1, 2);
        frame(30);
        touch(MotionEvent.ACTION_UP, 100);
        surface.ingredientThread.join();
        assertEquals(3, ingredientBodies());
        assertFalse(surface.ingredientReady);
    }

    @Test
    public void eachIngredientIsABodyOfItsShapeThatFloatsOrSinksAndLeavesBubbles() throws Exception {
        // Ids 24, 1, 4 and 11 are dropped at four x positions after the fill. Timed bubbles are
        // switched off with a huge interval and cleared, so any bubbles found afterwards come from
        // the ingredients.
        open(24, 1, 4, 11);
        frames(5, 500);
        surface.bubbleInterval = Integer.MAX_VALUE;
        surface.bubbles.clear();
        for (int i = 0; i < 4; i++) {
            touch(MotionEvent.ACTION_UP, 50 + 70 * i);
        }
        frames(10, 30);
        assertFalse(surface.bubbles.isEmpty());
        // 290 more 30 ms frames, about nine seconds, let the bodies settle before positions are
        // checked.
        frames(290, 30);

        assertEquals(4, surface.physics.fluidContacts.size());
        // Floor and liquid top are in body coordinates, with pixels divided by 150, and the top
        // subtracts tiltShift from fillLevel.
        float floor = -surface.getHeight() / 150f;
        float top = floor + (surface.fillLevel - surface.tiltShift) / 150f;
        Map<Integer, Body> bodies = new HashMap<>();
        for (Body body = surface.physics.world.getBodyList(); body != null; body = body.m_next) {
            // Every body in the list carries BodyUserData, and its index keys the map.
            bodies.put(((BodyFactory.BodyUserData) body.m_userData).index, body);
        }
        // Shapes by id: 1 is a circle, 11 a triangle, 4 a box twice as wide as tall and 24 a
        // square, read off vertex 2 of each polygon.
        assertEquals(ShapeType.CIRCLE, bodies.get(1).m_fixtureList.m_shape.m_type);
        assertEquals(3, ((PolygonShape) bodies.get(11).m_fixtureList.m_shape).m_count);
        Vec2 box = ((PolygonShape) bodies.get(4).m_fixtureList.m_shape).m_vertices[2];
        assertEquals(box.x, 2 * box.y, 1e-4);
        Vec2 ice = ((PolygonShape) bodies.get(24).m_fixtureList.m_shape).m_vertices[2];
        assertEquals(ice.x, ice.y, 1e-4);
        // Ids 1, 4 and 11 sink to within 0.5 of the floor, while 24 floats at the liquid top.
        for (int index : new int[]{1, 4, 11}) {
            assertTrue(bodies.get(index).getPosition().y < floor + 0.5f);
        }
        assertEquals(top, bodies.get(24).getPosition().y, 0.5f);

        // Moving the square out to (1, 1) ends its fluid contact within two frames, which leaves
        // three.
        bodies.get(24).setTransform(new Vec2(1, 1), 0);
        frames(2, 30);
        assertEquals(3, surface.physics.fluidContacts.size());

        // A resize while a frame holds the world waits for that frame before emptying it.
        Thread resize = new Thread(() -> surface.onSurfaceTextureSizeChanged(null, surface.getWidth() - 1, surface.getHeight() - 1));
        // Holding bodyLock blocks the resize thread, so after 500 ms it is still alive and all
        // four bodies remain. Once the lock is released, the resize empties the world and the
        // contact list.
        synchronized (surface.physics.bodyLock) {
            resize.start();
            resize.join(500);
            assertTrue(resize.isAlive());
            assertEquals(4, ingredientBodies());
        }
        resize.join();
        assertEquals(0, ingredientBodies());
        assertTrue(surface.physics.fluidContacts.isEmpty());
    }

    @Test
    public void submergedPartIsClippedToTheLiquidForItsArea() throws Exception {
        open();
        frames(5, 500);
        float top = -surface.getHeight() / 150f + (surface.fillLevel - surface.tiltShift) / 150f;
        // The box is centred on the liquid line and zero-length frames keep it still, so with size
        // (1, 1) half of it, an area of 0.5, counts as submerged.
        surface.physics.bodyFactory.addBoxBody(surface.physics.world, new Vec2(1, top), new Vec2(1, 1),
                BodyFactory.BodyType.Ingredients, 6, 1.5f);
        frames(2, 0);
        assertEquals(0.5f, surface.physics.overlapArea, 0.01f);
    }

    @Test
    public void soundsArePreparedByTheirOwnListenersAndFollowTheDrink() throws Exception {
        // Every clip is reported as 3000 ms long, and fillDuration then comes out at 2100.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        store.prefs.edit().putBoolean("virtualcoladrinking_playBurp", true).commit();
        open(1);
        assertEquals(2100, surface.fillDuration);
        // Clearing the flags puts every player back in the not-yet-prepared state.
        surface.fillPlayerPrepared = surface.spillPlayerPrepared = surface.drinkPlayerPrepared = false;
        surface.ambientPlayersPrepared = new boolean[4];
        frame(30);
        // A start requested before preparation is held in fillPlayPending, and invoking the fill
        // listener then starts the player.
        assertTrue(surface.fillPlayPending);
        assertFalse(surface.fillPlayer.isPlaying());
        shadowOf(surface.fillPlayer).invokePreparedListener();
        assertTrue(surface.fillPlayer.isPlaying());
        // Each listener sets only its own flag: spill and drink stay false until their own
        // callbacks, and ambient player i sets ambientPlayersPrepared[i].
        assertFalse(surface.spillPlayerPrepared || surface.drinkPlayerPrepared || surface.ambientPlayersPrepared[0]);
        shadowOf(surface.spillPlayer).invokePreparedListener();
        assertFalse(surface.drinkPlayerPrepared);
        shadowOf(surface.drinkPlayer).invokePreparedListener();
        assertTrue(surface.spillPlayerPrepared && surface.drinkPlayerPrepared);
        for (int i = 0; i < 4; i++) {
            shadowOf(surface.ambientPlayers[i]).invokePreparedListener();
            assertTrue(surface.ambientPlayersPrepared[i]);
        }

        // After the fill, an ingredient drop plays a sound on at least one ambient player within
        // 30 frames, and pouring over plays both drink and spill.
        frames(5, 500);
        touch(MotionEvent.ACTION_UP, 100);
        frames(30, 30);
        boolean splash = false;
        for (MediaPlayer player : surface.ambientPlayers) splash |= player.isPlaying();
        assertTrue(splash);
        pourOver(1);
        assertTrue(surface.drinkPlayer.isPlaying());
        assertTrue(surface.spillPlayer.isPlaying());

        MediaPlayer fill = surface.fillPlayer;
        // Pausing and stopping releases the players: their fields become null and the old fill
        // player ends in state END.
        controller.pause().stop();
        assertNull(surface.fillPlayer);
        assertNull(surface.ambientPlayers);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(fill).getState());

        // With burp off no spill player is created, and with sound off a prepared fill player
        // stays silent.
        store.prefs.edit().putBoolean("virtualcoladrinking_playBurp", false).putBoolean("VirtualCola.soundOff", true).commit();
        open(1);
        assertNull(surface.spillPlayer);
        shadowOf(surface.fillPlayer).invokePreparedListener();
        frame(30);
        assertFalse(surface.fillPlayer.isPlaying());
    }

    @Test
    public void backLeavesAndAfterAPourOverRunsTheExitTask() throws Exception {
        // A touch-dispensed ingredient followed by back finishes the screen and stores
        // clicktoaddingredient false, and the next open() shows no new toast.
        open(1);
        frame(30);
        touch(MotionEvent.ACTION_UP, 100);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(store.prefs.getBoolean("virtualcoladrinking_clicktoaddingredient", true));
        int toasts = ShadowToast.shownToastCount();
        open();
        assertEquals(toasts, ShadowToast.shownToastCount());

        pourOver(-1);
        assertTrue(surface.pouredOverEdge);
        // A RenderThread is created but never started, with running set, so the test can see back
        // after a pour-over clear the flag.
        surface.renderThread = surface.new RenderThread();
        surface.renderThread.running = true;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(surface.renderThread.running);
    }

    @Test
    public void lowMemoryBackgroundIsDrawnIntoTheScreenRectangle() throws Exception {
        // In low-memory mode the background bitmap is narrower than the view, yet the bottom-right
        // pixel still shows bck_0, so it is drawn across the whole screen rectangle.
        store.prefs.edit().putBoolean("virtualcoladrinking_outofmemoryproblem_beerbck", true).commit();
        open();
        Bitmap screen = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        surface.drawScene(new Canvas(screen));
        assertTrue(surface.backgroundBitmap.getWidth() < surface.getWidth());
        assertColor(pixelOf(R.drawable.bck_0), screen.getPixel(surface.getWidth() - 1, surface.getHeight() - 1));
    }

    @Test
    public void tiltEasesAndTheSurfaceShowsAndPoursOnEachSide() throws Exception {
        open();
        frames(5, 500);
        // Traced from reset: target 0.5 gives current 0.5 at once, and target 0 then gives 0.45.
        // From 0.001 one step gives 0.0005 and the next lands on exactly 0, where no surface is
        // visible.
        surface.resetState();
        surface.targetTilt[0] = 0.5f;
        surface.updateTilt();
        assertEquals(0.5f, surface.currentTilt[0], 0);
        surface.targetTilt[0] = 0;
        surface.updateTilt();
        assertEquals(0.45f, surface.currentTilt[0], 1e-6);
        surface.currentTilt[0] = 0.001f;
        surface.updateTilt();
        assertEquals(0.0005f, surface.currentTilt[0], 1e-7);
        surface.updateTilt();
        assertEquals(0, surface.currentTilt[0], 0);
        assertFalse(surface.isSurfaceVisible());

        // For each side, a 0.7 tilt with a full glass makes the surface visible, and from an idle
        // glass pourOver on that side sets pouredOverEdge.
        for (int side : new int[]{1, -1}) {
            surface.currentTilt[0] = -0.7f * side;
            surface.currentTilt[1] = 0.7f;
            surface.targetTilt[0] = surface.currentTilt[0];
            surface.targetTilt[1] = 0.7f;
            surface.fillLevel = surface.bottleHeight;
            surface.updateTilt();
            assertTrue(surface.isSurfaceVisible());
            surface.fillState = CocktailSurfaceView.FillState.IDLE;
            surface.pouredOverEdge = false;
            pourOver(side);
            assertTrue(surface.pouredOverEdge);
            surface.resetState();
        }
    }

    @Test
    public void tiltIsReadInTheDisplaysFrameInEachRotation() throws Exception {
        open();
        surface.fillState = CocktailSurfaceView.FillState.FILLING;
        // Display rotation, then the device's x and y readings, when the screen's left side is up.
        for (int[] pose : new int[][]{{0, -5, 0}, {1, 0, 5}, {3, 0, -5}}) {
            // For rotations 0, 1 and 3 the device readings differ, yet each comes out as
            // rawTilt[0] of 5 in the display's frame; clearing smoothedValues keeps earlier
            // readings out of the result.
            shadowOf(surface.display).setRotation(pose[0]);
            surface.smoothedValues = null;
            reading(pose[1], pose[2], 0);
            assertEquals(5, surface.rawTilt[0], 1e-3);
        }
    }

    @Test
    public void bubblesAccumulateByIntervalAndLeaveAtTheTop() throws Exception {
        open();
        // A Random whose nextInt always returns bound - 1 makes bubble placement fixed.
        surface.secondaryRandom = new java.util.Random() {
            public int nextInt(int bound) {
                return bound - 1;
            }
        };
        surface.bubbleInterval = 50;
        surface.bubbleTimeAccumulator = 0;
        surface.bubbles.clear();
        // 120 ms at a 50 ms interval makes two bubbles and leaves 20 ms in the accumulator: 120 =
        // 2 × 50 + 20.
        surface.updateBubbles(120);
        assertEquals(2, surface.bubbles.size());
        assertEquals(20, surface.bubbleTimeAccumulator);
        CocktailSurfaceView.Bubble bubble = surface.bubbles.get(0);
        // A moving bubble pushed to y = -size, above the top, is removed on the next update.
        bubble.state = CocktailSurfaceView.BubbleState.MOVING;
        bubble.y = -bubble.size;
        surface.updateBubbles(0);
        assertEquals(1, surface.bubbles.size());
    }

    @Test
    public void foamRunsBackwardsWhileFillingThenBackAndForthFromFrame40() throws Exception {
        open();
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // The default edge yields 62 foam frames.
        assertEquals(62, CocktailSurfaceView.foamFrameIds.length);
        surface.fillState = CocktailSurfaceView.FillState.FILLING;
        // While filling, 500 of 2000 ms elapsed shows frame 47, counting down from the end.
        surface.fillDuration = 2000;
        surface.fillElapsed = 500;
        surface.drawFoam(canvas);
        assertEquals(47, surface.foamFrameIndex);

        surface.fillState = CocktailSurfaceView.FillState.IDLE;
        // Idle foam runs on wall time from foamStartTime: an elapsed time of 125·n + 60 ms gives
        // frame 10 for n = 10, frame 61 for n = 62 and frame 51 for n = 50.
        surface.foamStartTime = System.currentTimeMillis() - 125 * 10 - 60;
        surface.drawFoam(canvas);
        assertEquals(10, surface.foamFrameIndex);
        surface.foamStartTime = System.currentTimeMillis() - 125 * 62 - 60;
        surface.drawFoam(canvas);
        assertEquals(61, surface.foamFrameIndex);
        surface.foamStartTime = System.currentTimeMillis() - 125 * 50 - 60;
        surface.drawFoam(canvas);
        assertEquals(51, surface.foamFrameIndex);
    }

    @Test
    public void timerTriggersMapToTheirIntervals() throws Exception {
        open();
        int[] intervals = {1000, 2000, 3000, 4000, 5000, 7000, 10000, 15000};
        // Triggers 2 to 9 give 1, 2, 3, 4, 5, 7, 10 and 15 seconds, and each new
        // CocktailSurfaceView reads the stored trigger when it is constructed.
        for (int trigger = 2; trigger <= 9; trigger++) {
            store.putInt("virtualcoladrinking_ingredients_trigger", trigger);
            assertEquals(intervals[trigger - 2], new CocktailSurfaceView(activity, null).ingredientIntervalMs);
        }
    }
}
