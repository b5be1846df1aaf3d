/*
 * Simulates a glass of drink on a TextureView. A RenderThread repeatedly calls updateFrame and
 * then drawScene while holding the renderer's bodyLock. updateFrame moves the glass through
 * FillState READYTOFILL, FILLING, IDLE and DRINKING, steps the jbox2d world, and applies buoyancy
 * and drag to ingredient bodies that overlap the water sensor. Accelerometer readings from
 * onSensorChanged are smoothed into rawTilt, and updateTilt eases them into the tilt matrix, the
 * liquid clip path and the world's gravity. onSurfaceTextureSizeChanged scales the bitmaps,
 * derives the geometry and rebuilds the world's walls and water body; an out-of-memory error while
 * scaling saves a downgrade flag and returns to the menu. A shake after a spill resets the glass
 * for a refill.
 */
package com.selvaren.cocktailcoladrinkingsimulator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.Toast;

import app.ui.PreferenceStore;
import app.ui.RefillToastTask;
import app.ui.render.BitmapLoadTask;
import app.ui.render.BodyFactory;
import app.ui.render.CocktailRenderer;
import app.ui.render.Pair;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.collision.shapes.ShapeType;
import org.jbox2d.common.Settings;
import org.jbox2d.common.Transform;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

public class CocktailSurfaceView extends TextureView implements
		SensorEventListener, TextureView.SurfaceTextureListener {

	/**
	 * Drawable ids of the foam animation frames: 62 when edgeType is 1, otherwise 89. The array is
	 * static, so each newly constructed view replaces it for every instance.
	 */
	public static int[] foamFrameIds;

	/**
	 * Set from getWidth() when the texture size changes; drawing and bubble spawning read it as
	 * the screen width in pixels.
	 */
	public int viewWidth;
	public int viewHeight;
	/**
	 * True while, during DRINKING, the tilted surface line crosses the view edge on the side the
	 * glass leans toward. It mutes the drink and ambient sounds and triggers the spill sound.
	 */
	public boolean pouredOverEdge;
	/**
	 * Latched once a spill happens and cleared by resetState; onSensorChanged only looks for a
	 * refill shake while this is set.
	 */
	public boolean hasSpilled;
	/**
	 * Ensures the spill sound starts at most once between resets.
	 */
	public boolean spillPlayed;
	public float centerX;
	public float centerY;
	/**
	 * Equals centerX - surfaceRadius, so liquid-space x = surfaceRadius lands on the screen centre
	 * after translation.
	 */
	public float offsetX;
	public float tiltOffset;
	/**
	 * Equals |tiltOffset * currentTilt[1]| and is added to the surface's screen y, so the liquid
	 * level shifts as the glass tilts.
	 */
	public float tiltShift;
	public boolean touchDispensed;
	public RenderThread renderThread;
	public int[] ingredientsList;
	/**
	 * Milliseconds of frame time not yet turned into spawned bubbles; updateBubbles keeps only the
	 * remainder below bubbleInterval.
	 */
	public int bubbleTimeAccumulator;
	public IngredientThread ingredientThread;
	public Bitmap foamBitmap;
	public int bubbleAreaLeft;
	public int bubbleAreaWidth;
	public int foamStartX;
	public int bottleHeight;
	/**
	 * Liquid height in pixels. It rises linearly to bottleHeight while FILLING and falls by
	 * drinkingSpeed per millisecond while DRINKING.
	 */
	public float fillLevel;
	public Cocktail_Activity activity;
	public int fillElapsed;
	/**
	 * Set by the sensor thread when rawTilt has new values; updateTilt consumes it once to
	 * recompute targetTilt.
	 */
	public boolean tiltUpdated;
	public float lastSensorX;
	public float shakeX;
	public float shakeY;
	public float shakeZ;
	/**
	 * Low-pass filtered sensor x and y. It is null after resetState so the next event seeds the
	 * filter instead of blending from stale values.
	 */
	public float[] smoothedValues;
	public boolean soundMuted;
	/**
	 * Half the view diagonal, so a liquid rectangle 2 * surfaceRadius wide still spans the screen
	 * at any rotation about the centre.
	 */
	public float surfaceRadius;
	public MediaPlayer fillPlayer;
	public MediaPlayer drinkPlayer;
	public MediaPlayer[] ambientPlayers;
	public MediaPlayer spillPlayer;
	public float foamScale;
	public long lastFrameTime;
	public int foamStep;
	public Bitmap[] bubbleBitmaps;
	public float foamOffsetY;
	public Rect screenRect;
	/**
	 * Stays Long.MIN_VALUE until a fill completes, which keeps the timed dispenser idle; it
	 * restarts after each timed dispense.
	 */
	public long idleStartTime = Long.MIN_VALUE; /* timer auto ingredient*/
	/**
	 * Turns false once the ingredient list is missing, exhausted, hits a -1 entry or is handed to
	 * IngredientThread; that stops both touch and timed dispensing.
	 */
	public boolean ingredientReady = true;
	public boolean surfaceAvailable = false;
	/**
	 * The render thread draws only when both this and surfaceAvailable are true; this one is false
	 * while geometry is being recomputed or after a failed bitmap scale.
	 */
	public boolean surfaceReady = false;
	public int lastWidth = Integer.MIN_VALUE;
	public int lastHeight = Integer.MIN_VALUE;
	public int ingredientIndex = 0;
	public long lastRenderTime = Long.MIN_VALUE;
	/**
	 * Guards bubbles against concurrent spawning, updating and drawing.
	 */
	public final Object bubblesLock = new Object();
	/**
	 * The value -1 means the foam animation has no start time yet; drawFoam sets it on first use.
	 */
	public long foamStartTime = -1L;
	public boolean foamReversed = false;
	/**
	 * Integer.MIN_VALUE matches no frame, so the next drawFoam always decodes a bitmap.
	 */
	public int foamFrameIndex = Integer.MIN_VALUE;
	public boolean fillPlayerPrepared = false;
	public boolean drinkPlayerPrepared = false;
	public boolean spillPlayerPrepared = false;
	/**
	 * One prepared flag per ambient player index; releasePlayers and playRandomAmbient use the
	 * player index to read these flags.
	 */
	public boolean[] ambientPlayersPrepared = new boolean[4];
	/**
	 * Records that the fill sound was requested before fillPlayer finished preparing.
	 */
	public boolean fillPlayPending = false;
	public long lastShakeTime = Long.MIN_VALUE;
	/**
	 * Minimum distance between two successive raw sensor readings that counts as a refill shake.
	 */
	public int shakeThreshold = 9;
	/**
	 * Timestamp of the last bubble given a non-zero appearing phase; Bubble allows one per
	 * bubbleAppearEveryMs.
	 */
	public long lastBubbleAppearTime = 0L;
	public PreferenceStore settings;
	public boolean beerBackgroundDowngraded;
	public boolean drinkBackgroundDowngraded;
	public boolean frostBackgroundDowngraded;
	public Display display;
	public Random random;
	public Random secondaryRandom;
	public Context context;
	public Resources resources;
	public FillState fillState;
	/**
	 * Value 1 selects the cola_foam frames with a ping-pong animation; any other value selects the
	 * looping edge frames.
	 */
	public int edgeType;
	public Vector<Bubble> bubbles;
	public int bubbleSizeBase;
	public int bubbleSizeRange;
	public final int bubbleSpeedBase;
	public final int bubbleSpeedRange;
	public int bubbleInterval;
	public final int bubbleMinAppear;
	public final int bubbleMaxAppear;
	public final int bubbleAppearEveryMs;
	public int fillDuration;
	/**
	 * Pixels of fillLevel removed per millisecond of DRINKING.
	 */
	public final float drinkingSpeed;
	public Matrix foamMatrix;
	public Matrix tiltMatrix;
	public Matrix drinkMatrix;
	public Rect bubbleRect;
	public Bitmap drinkBitmap;
	public Rect drinkRect;
	public Path liquidClipPath;
	public Path liquidPath;
	public Bitmap backgroundBitmap;
	public Bitmap frostBitmap;
	public Paint drinkPaint;
	public Paint foamPaint;
	/**
	 * Latest unnormalised tilt reading: x negated, y as sensed.
	 */
	public float[] rawTilt;
	/**
	 * Unit-length direction that currentTilt eases toward. Upright is (0, 1).
	 */
	public float[] targetTilt;
	/**
	 * Eased tilt actually used for drawing and gravity. Float.MAX_VALUE marks it unset, so the
	 * next updateTilt snaps it to targetTilt.
	 */
	public float[] currentTilt;
	/**
	 * Two points (x0, y0, x1, y1) of the liquid surface in untilted liquid coordinates. Only the x
	 * values are assigned, so y stays 0, the top of the liquid.
	 */
	public float[] surfaceLine;
	public float[] mappedSurfaceLine;
	public int foamWidth;
	public int foamHeight;
	public CocktailRenderer physics;
	/**
	 * Zero dispenses on touch release; values 2 to 9 dispense on a timer with intervals from one
	 * to fifteen seconds.
	 */
	public int ingredientTrigger;
	public boolean ingredientsAllAtOnce;
	public int ingredientIntervalMs;
	public int slowFoamFrameMs;
	public int fastFoamFrameMs;
	/**
	 * Whether the refill hint may still be shown after a spill. It is cleared after the toast and
	 * saved as false after a shake refill.
	 */
	public boolean shakeToRefill;

	/**
	 * Reads the saved choices with resource defaults, resolves drawables by name and decodes the
	 * background, drink, frost, bubble and first foam bitmaps. The saved out-of-memory flags are
	 * read first so drawScene knows which bitmaps will stay unscaled.
	 */
	public CocktailSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		setSurfaceTextureListener(this);
		
		settings = PreferenceStore.getInstance(context);
		beerBackgroundDowngraded = settings.prefs.getBoolean("virtualcoladrinking_outofmemoryproblem_beerbck", false);
		drinkBackgroundDowngraded = settings.prefs.getBoolean("virtualcoladrinking_outofmemoryproblem_drinkbck", false);
		frostBackgroundDowngraded = settings.prefs.getBoolean("virtualcoladrinking_outofmemoryproblem_frostbck", false);
		
		display =((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		random = new Random(System.currentTimeMillis());
    	// Seeded differently from random so bubble depths drawn from it do not follow the same
    	// sequence as the other random draws.
    	secondaryRandom = new Random(System.currentTimeMillis() / 2);
		
		this.context = context;

		resources = context.getResources();
		// Any drawn frame in this state immediately starts filling.
		fillState = FillState.READYTOFILL;
		
		int defBottleType = resources.getInteger(
				R.integer.cocktail_drink_foam_default);
		edgeType = settings.prefs.getInt("virtualcoladrinking_edge_type", 
				defBottleType);
		
		bubbles = new Vector<>();

		String packageName = context.getPackageName();
		
		// Initialize foam frame IDs
		foamFrameIds = new int[edgeType == 1 ?  62 :  89];
		
		// getIdentifier returns 0 for a name with no drawable, so a missing frame shows up only
		// when it is decoded.
		for (int i = 0; i < foamFrameIds.length; i++) {
			if(edgeType == 1)
				foamFrameIds[i] = resources.getIdentifier("cola_foam_" + i, "drawable", packageName);
			else
				foamFrameIds[i] = resources.getIdentifier("edge_" + i, "drawable", packageName);
		}

		setSoundEffectsEnabled(false); // we play our own sound

		// Bubbles
		bubbleSizeBase = resources
				.getInteger(R.integer.bubbles_size_base);
		bubbleSizeRange = resources
				.getInteger(R.integer.bubbles_size_range);
		bubbleSpeedBase = resources.getDimensionPixelSize(R.dimen.bubbles_speed_base);
		bubbleSpeedRange = resources
				.getDimensionPixelSize(R.dimen.bubbles_speed_range);
		bubbleInterval = resources.getInteger(R.integer.cocktail_bubbles_interval_default);
		
		bubbleMinAppear = resources.getInteger(R.integer.cocktail_bubbles_appearing_min);
		bubbleMaxAppear = resources.getInteger(R.integer.cocktail_bubbles_appearing_max);
		bubbleAppearEveryMs = resources.getInteger(R.integer.cocktail_bubbles_appearing_visualization_every_x_ms);
		fillDuration = resources
				.getInteger(R.integer.cocktail_bottle_fill_duration);
		// The dimension is pixels per second, and dividing by 1000 gives pixels per millisecond;
		// 300 px, for example, gives 0.3, so a 30 ms frame lowers fillLevel by 9 px.
		drinkingSpeed = resources
				.getDimensionPixelSize(R.dimen.drinking_speed) / 1000f;

		foamMatrix = new Matrix();
		tiltMatrix = new Matrix();
		drinkMatrix = new Matrix();		

		// Get the type of drink
		
		int drinkType = resources.getInteger(R.integer.cocktail_drink_type_default);
		int drinkTypeSelected = settings.prefs.getInt("virtualcoladrinking_drinkSelected", drinkType);
		// Each drink type draws only a subset of the cola_bubble drawables; types 13, 14 and any
		// unknown value share the last set.
		switch (drinkTypeSelected) {
		case 0:
			loadBubbleBitmaps(new int[] {0, 1, 2, 3, 4, 5, 8});
			break;
		case 1:
			loadBubbleBitmaps(new int[] {3, 4, 5, 7, 8, 9, 11});
			break;
		case 2:
			loadBubbleBitmaps(new int[] {1, 2, 4, 8});
			break;
		case 3:
			loadBubbleBitmaps(new int[] {0, 1, 3, 7, 8, 9, 10, 11, 12, 16, 17});
			break;
		case 4:
			loadBubbleBitmaps(new int[] {1, 2, 4, 5, 7, 8, 9, 10, 12, 16, 17, 18});
			break;
		case 5:
			loadBubbleBitmaps(new int[] {6, 7, 9, 10, 12, 13, 14, 15});
			break;
		case 6:
			loadBubbleBitmaps(new int[] {0, 3, 4, 5, 7, 8, 9, 10, 11, 12});
			break;
		case 7:
			loadBubbleBitmaps(new int[] {7, 8, 9, 10, 16, 17, 18});
			break;
		case 8:
			loadBubbleBitmaps(new int[] { 3, 7, 8, 9, 10, 11, 12});
			break;
		case 9:
			loadBubbleBitmaps(new int[] {6, 7, 9, 13, 14, 15, 16, 17, 18});
			break;
		case 10:
			loadBubbleBitmaps(new int[] {10, 11, 12});
			break;
		case 11:
			loadBubbleBitmaps(new int[] {1, 7, 8, 9, 10, 16, 17, 18});
			break;
		case 12:
			loadBubbleBitmaps(new int[] {6, 10, 13, 14, 15});
			break;
		case 13:
		case 14:
			loadBubbleBitmaps(new int[] {7, 10, 16, 17, 18});
			break;
		default:
			loadBubbleBitmaps(new int[] {7, 10, 16, 17, 18});
			break;
		}

		bubbleRect = new Rect();

		// Loading drink
		int drinkResId = resources.getIdentifier("drinktype_" + drinkTypeSelected, "drawable", packageName);
		drinkBitmap = BitmapFactory.decodeResource(resources, drinkResId);
		drinkRect = new Rect();

		liquidClipPath = new Path();
		liquidPath = new Path();

		// Loading bck
		int backgroundDef = resources
				.getInteger(R.integer.cocktail_drink_bck_default);
		int backgroundSelected = settings.prefs.getInt("virtualcoladrinking_backgroundSelected", backgroundDef);
		int backgroundResId = resources.getIdentifier("bck_" + backgroundSelected, "drawable", packageName);
		backgroundBitmap = BitmapFactory.decodeResource(resources, backgroundResId);
		frostBitmap = BitmapFactory.decodeResource(resources, R.drawable.frost);
		
		drinkPaint = new Paint();
		// Drink alpha is 216 of 255, so the background shows slightly through the liquid.
		drinkPaint.setAlpha(216);
		
		foamPaint = new Paint();
		foamPaint.setAlpha(240);

		rawTilt = new float[2];
		targetTilt = new float[2];
		currentTilt = new float[2];
		surfaceLine = new float[4];
		mappedSurfaceLine = new float[4];

		// This local shadows the foamBitmap field and only measures the frame size; the field
		// stays null until drawFoam decodes a frame.
		Bitmap foamBitmap = BitmapFactory.decodeResource(resources, foamFrameIds[0]);

		foamWidth = foamBitmap.getWidth();
		foamHeight = foamBitmap.getHeight();

		physics = new CocktailRenderer(context, this);

		ingredientTrigger = settings.prefs.getInt("virtualcoladrinking_ingredients_trigger", 0);
		ingredientsAllAtOnce = settings.prefs.getBoolean("virtualcoladrinking_ingredients_trigger_allatonce", false);
		// Triggers 0 and 1 leave ingredientIntervalMs at 0, because only triggers of 2 or more are
		// timed.
		switch (ingredientTrigger) {
		case 2:
			ingredientIntervalMs = 1000;
			break;
		case 3:
			ingredientIntervalMs = 2000;
			break;
		case 4:
			ingredientIntervalMs = 3000;
			break;
		case 5:
			ingredientIntervalMs = 4000;
			break;
		case 6:
			ingredientIntervalMs = 5000;
			break;
		case 7:
			ingredientIntervalMs = 7000;
			break;
		case 8:
			ingredientIntervalMs = 10000;
			break;
		case 9:
			ingredientIntervalMs = 15000;
			break;
		default:
			break;
		}
		
		// Frame durations in ms: edge type 1 runs slower while settled (IDLE or DRINKING); other
		// edge types use 30 ms in every state.
		this.slowFoamFrameMs = edgeType == 1 ? 125 : 30;
		this.fastFoamFrameMs = edgeType == 1 ? 60 : 30;
		
		shakeToRefill = settings.prefs.getBoolean("virtualcoladrinking_shakeToRefill", true);
	}

	/**
	 * Launches the next ingredient at screen x and advances ingredientIndex. Whenever there is
	 * nothing left to launch, ingredientReady is set false so callers stop asking.
	 */
	public final void dispenseIngredient(int x)
	{
		if(ingredientsList == null) {
			ingredientReady = false;
			return;
		}

		if(ingredientIndex >= ingredientsList.length) {
			ingredientReady = false;
			return;
		}
		// In all-at-once mode a single IngredientThread launches the rest of the list, and
		// dispensing through this method ends.
		if(ingredientsAllAtOnce) {
			if(ingredientThread == null) {
				ingredientThread = new IngredientThread(x);
				ingredientThread.start();
			}
			ingredientReady = false;
			return;
		}

		// A -1 entry ends the list early without advancing the index.
		int numberToAdd = ingredientsList[ingredientIndex];
		if (numberToAdd != -1) {
			physics.launchIngredient(x, numberToAdd);
			ingredientIndex++;
			ingredientReady = true;
		} else 
			ingredientReady = false;
	}

	/**
	 * Draws in this order: background, then (once filling has begun) the drink image clipped to
	 * the tilted liquid, the physics bodies, the bubbles and the foam, and finally the frost
	 * overlay. Must run on the render thread under bodyLock so the world and bubbles do not change
	 * mid-draw.
	 */
	public void drawScene(Canvas canvas) {
		// A downgraded bitmap was never scaled to the view, so it is stretched into screenRect
		// instead of drawn at its own size.
		if (beerBackgroundDowngraded) {
			canvas.drawBitmap(backgroundBitmap, null, screenRect, null);
		} else {
			canvas.drawBitmap(backgroundBitmap, 0, 0, null);
		}

		if (fillState != FillState.READYTOFILL) {
			canvas.save();
			try {
				// liquidClipPath is already transformed by tiltMatrix in updateTilt, so no extra
				// matrix is needed here.
				canvas.clipPath(liquidClipPath);

				if (drinkBackgroundDowngraded) {
					canvas.drawBitmap(drinkBitmap, null, drinkRect, drinkPaint);
				} else {
					canvas.drawBitmap(drinkBitmap, 0, 0, drinkPaint);
				}
				// Restores before physics.draw so the ingredient bodies are not clipped to the
				// liquid.
				canvas.restore();

				physics.draw(canvas);

				// Bubbles, before foam
				canvas.save();
				canvas.clipPath(liquidClipPath);
				// Bubble positions are in untilted liquid coordinates, so the tilt matrix is
				// applied after the screen-space clip.
				canvas.concat(tiltMatrix);
				synchronized(bubblesLock) {
					for (Bubble bubble : bubbles) {
						int y = (int)bubble.y;
						// Each bubble is centred on its position; size >> 1 is half its current,
						// possibly growing, size.
						bubbleRect.set(bubble.x - (bubble.size>>1), y-(bubble.size>>1), bubble.x + (bubble.size>>1), y + (bubble.size>>1));
						canvas.drawBitmap(bubbleBitmaps[bubble.bitmapIndex], null, bubbleRect, null);
					}
				}
			} finally {
				canvas.restore();
			}

			canvas.save();
			try {
				// setMatrix replaces the canvas transform rather than combining with it, so the
				// foam is placed by tiltMatrix alone.
				canvas.setMatrix(tiltMatrix);
				drawFoam(canvas);
			} finally {
				canvas.restore();
			}
		}

		if (frostBackgroundDowngraded) {
			canvas.drawBitmap(frostBitmap, null, screenRect, null);
		} else {
			canvas.drawBitmap(frostBitmap, 0, 0, null);
		}
	}

	/**
	 * Chooses the foam frame from elapsed time or fill progress and decodes it only when the frame
	 * changes. It then tiles the frame along the surface, mirroring every other tile.
	 */
	public final void drawFoam(Canvas canvas) {
		FillState state = fillState;
		int frameMs;
		// FILLING and READYTOFILL use the fast frame duration; IDLE and DRINKING use the slow one.
		if (state != FillState.IDLE && state != FillState.DRINKING) {
			frameMs = fastFoamFrameMs;
		} else {
			frameMs = slowFoamFrameMs;
		}
		int frame;
		if (edgeType == 1) {
			if (state != FillState.FILLING) {
				if (foamStartTime == -1L) {
					foamStartTime = System.currentTimeMillis();
				}
				// The elapsed time is cast to int before dividing; for example, 2000 ms at 125 ms
				// per frame gives frame 16.
				frame = (int) (System.currentTimeMillis() - foamStartTime) / frameMs;
				if (frame < 0) {
					foamStartTime = System.currentTimeMillis();
					frame = 0;
				} else if (frame > foamFrameIds.length - 1) {
					// Play the animation back and forth from frame 40 on
					foamReversed = !foamReversed;
					// Back-dating the start by 40 frames makes the next frames count on from 40.
					// With reversal this plays 40..61 and back, so the animation ping-pongs over
					// its last 22 frames of 62.
					foamStartTime = System.currentTimeMillis() - frameMs * 40;
					frame = 40;
				}
				if (foamReversed) {
					// Mirrors into the 40..last range: with 62 frames, counter 40 maps to 61 and
					// counter 61 maps to 40.
					frame = foamFrameIds.length - 1 - (frame - 40);
				}
			} else {
				// Plays the frames backwards as the glass fills: with 62 frames and 1000 of 4000
				// ms elapsed, 62 - 62000 / 4000 = 62 - 15 = 47; at 0 ms the value 62 is clamped to
				// 61 below.
				frame = foamFrameIds.length - foamFrameIds.length * fillElapsed / fillDuration;
			}
		} else {
			if (foamStartTime == -1L) {
				foamStartTime = System.currentTimeMillis();
			}
			frame = (int) (System.currentTimeMillis() - foamStartTime) / frameMs;
			if (frame < 0) {
				foamStartTime = System.currentTimeMillis();
				frame = 0;
			} else if (frame > foamFrameIds.length - 1) {
				foamStartTime = System.currentTimeMillis();
				frame = 0;
			}
		}
		if (frame < 0) {
			frame = 0;
		}
		if (frame > foamFrameIds.length - 1) {
			frame = foamFrameIds.length - 1;
		}
		// Decoding on every frame change allocates a new bitmap each time, so frames are decoded
		// lazily and only one is held.
		if (foamFrameIndex != frame) {
			foamFrameIndex = frame;
			foamBitmap = BitmapFactory.decodeResource(resources, foamFrameIds[frame]);
		}
		if (foamBitmap != null) {
			// Every other tile is mirrored
			boolean mirrored = false;
			// Tiles overlap by one pixel (step foamStep - 1) and run from left of the view across
			// the full 2 * surfaceRadius width of the liquid.
			for (float x = foamStartX; x < surfaceRadius * 2.0f; x += (float) (foamStep - 1)) {
				foamMatrix.setTranslate(x, -foamHeight + foamOffsetY);
				// The pivot is the tile's unscaled centre, so a mirrored tile flips in place; the
				// y pivot of 0 also scales the vertical offset.
				foamMatrix.postScale(mirrored ? -foamScale : foamScale, foamScale, foamWidth / 2.0f + x, 0.0f);
				canvas.drawBitmap(foamBitmap, foamMatrix, foamPaint);
				mirrored = !mirrored;
			}
		}
	}

	/**
	 * Releases only players marked prepared, then drops every reference and clears the flags, so
	 * later sound calls see null players and do nothing.
	 */
	public void releasePlayers() {
		if (fillPlayer != null && fillPlayerPrepared) {
			fillPlayerPrepared = false;
			fillPlayer.release();
		}
		fillPlayer = null;
		if (spillPlayer != null && spillPlayerPrepared) {
			spillPlayerPrepared = false;
			spillPlayer.release();
		}
		spillPlayer = null;
		fillPlayerPrepared = false;
		if (drinkPlayer != null && drinkPlayerPrepared) {
			drinkPlayerPrepared = false;
			drinkPlayer.release();
		}
		drinkPlayer = null;
		drinkPlayerPrepared = false;
		if (ambientPlayers != null) {
			for (int i = 0; i < ambientPlayers.length; i++) {
				if (ambientPlayers[i] != null && ambientPlayersPrepared[i]) {
					ambientPlayersPrepared[i] = false;
					ambientPlayers[i].release();
				}
				ambientPlayersPrepared[i] = false;
			}
		}
		ambientPlayers = null;
	}

	/**
	 * Maps the surface line through tiltMatrix and extends it to x = 0 and x = viewWidth. It
	 * reports true when either end is above the top of the view, which is what starts drinking. As
	 * an example, mapped points (0, 100) and (1080, -20) give -20 at the right edge, so the result
	 * is true.
	 */
	public final boolean isSurfaceVisible() {
		tiltMatrix.mapPoints(mappedSurfaceLine, surfaceLine);

		float dx = (mappedSurfaceLine[2] - mappedSurfaceLine[0]);
		// A mapped line with near-zero or negative width (turned about 90 degrees or more) also
		// counts as visible, which also avoids dividing by zero.
		if (dx < 0.0001f) return true;
		float dy = mappedSurfaceLine[3] - mappedSurfaceLine[1];
		float yAtX0 = (0.0f - mappedSurfaceLine[0]) * dy / dx + mappedSurfaceLine[1];
		float yAtXMax = (viewWidth - mappedSurfaceLine[0]) * dy / dx + mappedSurfaceLine[1];

		if (yAtX0 < 0 || yAtXMax < 0) {
			return true;
		}

		return false;
	}

	/**
	 * Replaces bubbleBitmaps with the cola_bubble drawables named by the given numbers, in the
	 * given order.
	 */
	public final void loadBubbleBitmaps(int[] ids) {
		bubbleBitmaps = new Bitmap[ids.length];
		for (int i=0; i<ids.length; i++) {
			int curCocktailId = resources.getIdentifier("cola_bubble_"+ids[i], "drawable", context.getPackageName());
			bubbleBitmaps[i] = BitmapFactory.decodeResource(resources, curCocktailId);
		}
	}

	/**
	 * Advances one frame: fill or drink state, tilt, bubbles, physics step, bubble trails from
	 * sinking ingredients, buoyancy and drag, water shape, and timed dispensing. It is called by
	 * the render thread under physics.bodyLock.
	 */
	public void updateFrame() {
		if (fillState == FillState.READYTOFILL) {
			fillElapsed = 0;
			tiltShift = 0;
			tiltMatrix.reset();
			fillLevel = 0;

			// The fill sound is started here only if the player is prepared; otherwise the request
			// is recorded in fillPlayPending.
			if (!soundMuted) {
				if (fillPlayer != null) {
					if (fillPlayerPrepared)
						try {
							if (!fillPlayer.isPlaying())
								fillPlayer.start();
						} catch (IllegalStateException ex) {
						}
					else
						fillPlayPending = true;
				}
			}

			// The transition happens in the same frame, so the switch below already runs the
			// FILLING case.
			fillState = FillState.FILLING;
		}
		long currentTime = System.currentTimeMillis();
		// The frame delta is capped at 500 ms; after resetState sets lastFrameTime to 0, the first
		// delta is huge and is cut to 500. A clock stepping back gives 0.
		int time = (int) Math.min(500, currentTime - lastFrameTime);
		lastFrameTime = currentTime;
		if (time < 0) time = 0;
		switch (fillState) {
		case FILLING:
			fillElapsed += time;
			if (fillElapsed < fillDuration) {
				// Linear fill: bottleHeight 1200 and fillDuration 4000 give fillLevel 300 after
				// 1000 ms.
				fillLevel = (float) (fillElapsed * bottleHeight) / fillDuration;
			} else {
				fillLevel = bottleHeight;
				fillState = FillState.IDLE;
				// Starts the timer for automatic ingredient dispensing.
				idleStartTime = System.currentTimeMillis();
			}
			updateTilt();
			updateBubbles(time);
			break;

		case IDLE:
			updateTilt();
			updateBubbles(time);

			// Start drinking once the glass is tilted far enough
			if (isSurfaceVisible()) {

				if (!soundMuted) {
					if (drinkPlayer != null
							&& drinkPlayerPrepared
							&& (!pouredOverEdge))
						try {
							if (!drinkPlayer.isPlaying())
								drinkPlayer.start();
						} catch (IllegalStateException ex) {
						}
				}
				fillState = FillState.DRINKING;

			}

			break;
		case DRINKING:
			if (!soundMuted) {
				if (drinkPlayer != null
						&& drinkPlayerPrepared && (!pouredOverEdge))
					try {
						if (!drinkPlayer.isPlaying())
							drinkPlayer.start();
					} catch (IllegalStateException ex) {
					}
			}

			updateTilt();
			updateBubbles(time);

			// mappedSurfaceLine still holds the points mapped by the last isSurfaceVisible call.
			float fx = mappedSurfaceLine[2] - mappedSurfaceLine[0];
			if(currentTilt[0] < 0) {
				// A near-vertical line is judged by its x position against the left edge.
				if(Math.abs(fx) < 0.0001f) {
					pouredOverEdge = mappedSurfaceLine[0] < 0;
				} else {
					// This value equals -fx times the line's y at x = 0, so its sign gives the
					// left-edge crossing without dividing by fx.
					float equationLeftSide = ((mappedSurfaceLine[3] - mappedSurfaceLine[1]) * mappedSurfaceLine[0] - mappedSurfaceLine[1] * fx);
					pouredOverEdge = equationLeftSide  < 0;
				}
			} else {
				if(Math.abs(fx) < 0.0001f) {
					pouredOverEdge = mappedSurfaceLine[0] > viewWidth;
				} else {
					// The same test at x = viewWidth: the value equals -fx times the line's y at
					// the right edge.
					float equationLeftSide = ((mappedSurfaceLine[3] - mappedSurfaceLine[1]) * (-(viewWidth-mappedSurfaceLine[0])) - mappedSurfaceLine[1] * fx);
					pouredOverEdge = equationLeftSide < 0;
				}
			}
			playSpillIfNeeded();

			if(pouredOverEdge) {
				hasSpilled = true;
				// The refill hint is shown once; shakeToRefill stays false for the rest of this
				// view's life.
				if(shakeToRefill) {
					shakeToRefill = false;
					activity.runOnUiThread(new RefillToastTask(activity));
				}
			}

			fillLevel -= time * drinkingSpeed;

			// Drinking stops, back to IDLE, as soon as the tilt no longer brings the surface past
			// the top.
			if (!isSurfaceVisible()) {
				fillState = FillState.IDLE;
			}
			break;
		default:
			break;
		}

		// Converts the clamped frame delta to seconds for the physics step.
		float timeStep = time / 1000f;
		synchronized (physics.bodyLock) {
			// The step uses the clamped delta in seconds, with 6 velocity and 2 position
			// iterations, under bodyLock.
			physics.world.step(timeStep, 6, 2);
		}

		// Rising ingredients leave a trail of bubbles
		for (Body body = physics.world.getBodyList(); body != null; body = body.m_next) {
			Vec2 position = body.m_xf.p;
			BodyFactory.BodyUserData data = (BodyFactory.BodyUserData) body.m_userData;
			long age = System.currentTimeMillis() - data.createdAt;
			// Only ingredient bodies younger than bubbleTimeMs that move toward the floor
			// faster than 1 m/s leave bubbles. The bubble count is the truncated speed, so -3.7
			// m/s gives 3 bubbles per frame. World metres map to pixels at 150 per metre, with y
			// flipped.
			if (data.type == BodyFactory.BodyType.Ingredients && age < physics.bubbleTimeMs) {
				float velocityY = body.m_linearVelocity.y;
				if (velocityY < -1.0f) {
					int bubbleY = (int) (position.y * -150.0f);
					float halfWidth = data.size.x / 2.0f;
					int left = (int) ((position.x - halfWidth) * 150.0f);
					int right = (int) ((halfWidth + position.x) * 150.0f);
					int count = Math.abs((int) velocityY);
					for (int k = 0; k < count; k++) {
						int span = right - left;
						if (span > 0) {
							int bubbleX = physics.random.nextInt(span) + left;
							// The x and y passed here are screen pixels; the Bubble constructor
							// converts them to liquid coordinates.
							bubbles.add(new Bubble(bubbleX, bubbleY));
						}
					}
				}
			}
		}

		// Buoyancy: clip every overlapping fixture against the fluid polygon
		for (int pairIndex = 0; pairIndex < physics.fluidContacts.size(); pairIndex++) {
			// Each pair holds the fluid fixture first and the fixture touching it second. The
			// fluid polygon is clipped against each edge of the other fixture with
			// Sutherland–Hodgman clipping, in world coordinates.
			Pair<Fixture, Fixture> pair = physics.fluidContacts.get(pairIndex);
			Fixture fluid = pair.first;
			Fixture fixture = pair.second;
			float density = fluid.m_density;
			Vector<Vec2> outputVertices = new Vector<>();
			Shape fluidShape = fluid.m_shape;
			ShapeType fluidType = fluidShape.m_type;
			boolean overlapping = false;
			if (fluidType == ShapeType.POLYGON || fluidType == ShapeType.CIRCLE) {
				ShapeType fixtureType = fixture.m_shape.m_type;
				if (fixtureType == ShapeType.POLYGON || fixtureType == ShapeType.CIRCLE) {
					PolygonShape subjectPolygon;
					if (fluidType == ShapeType.CIRCLE) {
						subjectPolygon = CocktailRenderer.circleToPolygon(fluid);
					} else {
						subjectPolygon = (PolygonShape) fluidShape;
					}
					Shape fixtureShape = fixture.m_shape;
					PolygonShape clipPolygon;
					if (fixtureShape.m_type == ShapeType.CIRCLE) {
						clipPolygon = CocktailRenderer.circleToPolygon(fixture);
					} else {
						clipPolygon = (PolygonShape) fixtureShape;
					}
					for (int i = 0; i < subjectPolygon.m_count; i++) {
						Vec2 worldPoint = new Vec2(0, 0);
						Transform.mulToOut(fluid.m_body.m_xf, subjectPolygon.m_vertices[i], worldPoint);
						outputVertices.add(worldPoint);
					}
					Vector<Vec2> clipVertices = new Vector<>();
					for (int i = 0; i < clipPolygon.m_count; i++) {
						Vec2 worldPoint = new Vec2(0, 0);
						Transform.mulToOut(fixture.m_body.m_xf, clipPolygon.m_vertices[i], worldPoint);
						clipVertices.add(worldPoint);
					}
					Vec2 clipEdgeStart = clipVertices.get(clipVertices.size() - 1);
					for (int edge = 0; edge < clipVertices.size(); edge++) {
						Vec2 clipEdgeEnd = clipVertices.get(edge);
						if (outputVertices.isEmpty()) {
							break;
						}
						Vector<Vec2> inputVertices = new Vector<>(outputVertices);
						outputVertices.clear();
						Vec2 previous = inputVertices.get(inputVertices.size() - 1);
						for (int k = 0; k < inputVertices.size(); k++) {
							Vec2 current = inputVertices.get(k);
							// physics.isInside and physics.intersection decide which side of the
							// clip edge a point lies on and where a crossing edge meets it; a
							// vertex is kept or replaced by the crossing point accordingly.
							if (physics.isInside(clipEdgeStart, clipEdgeEnd, current)) {
								if (!physics.isInside(clipEdgeStart, clipEdgeEnd, previous)) {
									outputVertices.add(physics.intersection(clipEdgeStart, clipEdgeEnd, previous, current));
								}
								outputVertices.add(current);
							} else if (physics.isInside(clipEdgeStart, clipEdgeEnd, previous)) {
								outputVertices.add(physics.intersection(clipEdgeStart, clipEdgeEnd, previous, current));
							}
							previous = current;
						}
						// Each pass clips the survivors of the previous edge, and it stops early
						// once nothing is left.
						clipEdgeStart = clipEdgeEnd;
					}
					overlapping = !outputVertices.isEmpty();
				}
			}
			if (overlapping) {
				// Area and centroid of the submerged part
				int count = outputVertices.size();
				// Signed area and centroid come from a triangle fan from the origin. For the unit
				// square (0,0),(1,0),(1,1),(0,1) the triangles give areas 0, 0.5, 0.5 and 0, so
				// the area is 1 and the weighted centroid is (0.5, 0.5).
				Vec2 centroid = new Vec2(0, 0);
				physics.overlapArea = 0;
				Vec2 reference = new Vec2(0, 0);
				int k = 0;
				while (k < count) {
					Vec2 p1 = outputVertices.get(k);
					Vec2 p2 = ++k < count ? outputVertices.get(k) : outputVertices.get(0);
					Vec2 e1 = p1.sub(reference);
					Vec2 e2 = p2.sub(reference);
					float triangleArea = (e1.x * e2.y - e1.y * e2.x) * 0.5f;
					physics.overlapArea += triangleArea;
					// jbox2d add, sub and mul return new vectors, so reference stays at the origin
					// across iterations.
					centroid = centroid.add(reference.add(p1).add(p2).mul(triangleArea * 0.33333334f));
				}
				float area = physics.overlapArea;
				// An area not above the float machine epsilon is treated as no overlap, so the
				// centroid is only divided by an area above it.
				if (area > Settings.EPSILON) {
					centroid = centroid.mul(1.0f / area);
				} else {
					physics.overlapArea = 0;
				}
				float displacedMass = physics.overlapArea * density;
				// Buoyancy is the displaced mass times the negated current gravity, so it pushes
				// against the tilted gravity direction.
				Vec2 buoyancyForce = physics.gravity.mul(-displacedMass);
				fixture.m_body.applyForce(buoyancyForce, centroid);

				// Drag on every submerged edge
				int edgeIndex = 0;
				// edgeIndex is incremented before the possible continue, so skipping an edge
				// cannot loop forever; the last edge wraps to vertex 0 through the modulo.
				while (edgeIndex < outputVertices.size()) {
					Vec2 v0 = outputVertices.get(edgeIndex);
					edgeIndex++;
					Vec2 v1 = outputVertices.get(edgeIndex % outputVertices.size());
					Vec2 midPoint = v0.add(v1).mul(0.5f);
					Vec2 velocityDir = fixture.m_body.getLinearVelocityFromWorldPoint(midPoint).sub(fluid.m_body.getLinearVelocityFromWorldPoint(midPoint));
					// normalize scales the vector to unit length and returns its former length,
					// here the relative speed at the edge midpoint.
					float velocity = velocityDir.normalize();
					Vec2 edgeVector = v1.sub(v0);
					float edgeLength = edgeVector.normalize();
					Vec2 normal = new Vec2(edgeVector.y, -edgeVector.x);
					float dragDot = normal.x * velocityDir.x + normal.y * velocityDir.y;
					// Edges whose outward normal faces away from the relative motion get no drag.
					if (dragDot < 0) {
						continue;
					}
					// Drag opposes the relative velocity and scales with edge length, density, the
					// normal alignment and speed squared.
					Vec2 dragForce = velocityDir.mul(-(dragDot * edgeLength * density * velocity * velocity));
					fixture.m_body.applyForce(dragForce, midPoint);
				}

				// Angular drag
				Body body = fixture.m_body;
				// Angular drag is proportional to the submerged area and opposes the spin.
				float angularDrag = physics.overlapArea * -body.m_angularVelocity;
				if (body.m_type == BodyType.DYNAMIC) {
					// Torque is written straight into m_torque, which skips the wake-up that
					// applyTorque does, so the body is woken here first.
					if (!body.isAwake()) {
						body.setAwake(true);
					}
					body.m_torque += angularDrag;
				}
			}
		}

		float liquidHeight = fillLevel - tiltShift;
		if (physics.waterBody != null && physics.surfaceHeight != Integer.MIN_VALUE) {
			// The water box is full liquid-rect wide and liquidHeight tall, with its bottom held
			// on the floor. For surfaceHeight 1920 and liquidHeight 600 the centre offset is (-960
			// + 300) / 150 = -4.4 m below the body's centre.
			float halfHeight = liquidHeight / 2.0f;
			physics.waterShape.setAsBox(surfaceRadius / 150.0f, halfHeight / 150.0f,
					new Vec2(0.0f, (-physics.surfaceHeight / 2.0f + halfHeight) / 150.0f), 0.0f);
		}

		// Timed dispensing runs only for triggers 2 and up, once filling has finished, and no
		// sooner than ingredientIntervalMs after the last timed dispense.
		if(ingredientReady && ingredientTrigger >= 2 && idleStartTime != Long.MIN_VALUE && System.currentTimeMillis() - idleStartTime >= ingredientIntervalMs) {
			idleStartTime = System.currentTimeMillis();
			int tenth = viewWidth / 10;
			// x falls in the middle 80% of the view: for viewWidth 1080 the tenth is 108 and x
			// lies between 108 and 971.
			dispenseIngredient(random.nextInt(viewWidth / 10 * 8) + tenth);
		}
	}

	/**
	 * Starts the spill sound once per spill, and only while spilling, unmuted and prepared.
	 */
	public final void playSpillIfNeeded() {
		if (pouredOverEdge) {
			if (spillPlayer != null && (!spillPlayed && !soundMuted && spillPlayerPrepared)) {
				spillPlayed = true;
				spillPlayer.start();
			}
		}

	}

	/**
	 * Picks one ambient player at random and starts it only if it is prepared and idle; nothing
	 * plays during a spill or while muted.
	 */
	public void playRandomAmbient() {
		if (!pouredOverEdge) {
			if ((!soundMuted) && ambientPlayers != null) {
				int index = random.nextInt(ambientPlayers.length);
				if (ambientPlayers != null) {
					if (ambientPlayers[index] != null) {
						if (ambientPlayersPrepared[index]) {
							try {
								if (!ambientPlayers[index].isPlaying()) {
									ambientPlayers[index].start();
								}
							} catch (IllegalStateException ex) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the view to an upright, unsmoothed start. Unless the glass is IDLE it also empties
	 * the bubbles, returns to READYTOFILL and rewinds the fill and drink sounds. In IDLE the fill
	 * state and bubbles are kept.
	 */
	public final void resetState() {
		if(fillState != FillState.IDLE) {
			synchronized (bubblesLock) {
				bubbles.removeAllElements();
			}
			fillState = FillState.READYTOFILL;
			foamStartTime = -1;
			foamReversed = false;
			if (fillPlayer != null) {
				if (fillPlayerPrepared)
					try {
						if (fillPlayer.isPlaying()) {
							fillPlayer.pause();
							fillPlayer.seekTo(0);
						}
					} catch (IllegalStateException ex) {
					}
			}

			if (drinkPlayer != null) {
				if (drinkPlayerPrepared)
					try {
						if (drinkPlayer.isPlaying()) {
							drinkPlayer.pause();
							drinkPlayer.seekTo(0);
						}
					} catch (IllegalStateException ex) {
					}
			}
		}

		// Zero makes the next frame delta large, and updateFrame clamps it to 500 ms.
		lastFrameTime = 0;

		smoothedValues = null;

		foamStartTime = -1;
		targetTilt[0] = 0;
		targetTilt[1] = 1;
		rawTilt[0] = 0;
		rawTilt[1] = 1;
		// Marks the eased tilt unset so the next updateTilt snaps straight to upright instead of
		// easing from the old angle.
		currentTilt[0] = Float.MAX_VALUE;
		currentTilt[1] = Float.MAX_VALUE;
		tiltUpdated = false;
		if (fillPlayer != null) {
			if (fillPlayerPrepared)
				try {
					if (fillPlayer.isPlaying()) {
						fillPlayer.pause();
						fillPlayer.seekTo(0);
					}
				} catch (IllegalStateException ex) {
				}
		}

		if (drinkPlayer != null) {
			if (drinkPlayerPrepared)
				try {
					if (drinkPlayer.isPlaying()) {
						drinkPlayer.pause();
						drinkPlayer.seekTo(0);
					}
				} catch (IllegalStateException ex) {
				}
		}
		hasSpilled = false;
		spillPlayed = false;
		foamReversed = false;
		foamStartTime = -1;
		foamFrameIndex = Integer.MIN_VALUE;
	}

	/**
	 * Shows the out-of-memory toast on the UI thread, then opens Menu_Activity in a fresh task and
	 * finishes this activity. oum_error2 is used when the flag is true, which callers pass when
	 * another bitmap was already downgraded.
	 */
	public void showOutOfMemoryError(final boolean bool) {
		activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {		
				Activity activity = CocktailSurfaceView.this.activity;
				Toast.makeText(
						activity,
						activity.getString(bool? R.string.oum_error2:R.string.oum_error),
						Toast.LENGTH_LONG).show();
			
			}
		});
		Intent i = new Intent(context, Menu_Activity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);		
		context.startActivity(i);
		activity.finish();
	}

	/**
	 * Ends the render loop: clears running, interrupts any sleep, waits up to 500 ms for the
	 * thread to finish, then forgets it.
	 */
	public void stopRenderThread() {
		RenderThread thread = renderThread;
		if (thread != null) {
			thread.running = false;
			try {
				/*
				 * If the thread is waiting on a wait method it will receive an
				 * InterruptedException
				 */
				thread.interrupt();
			} catch (Exception ex) {
			}
			try {
				renderThread.join(500);
			} catch (InterruptedException ex) {
			}
			renderThread = null;
		}

	}

	/**
	 * Spawns one bubble for each full bubbleInterval of accumulated time, then advances each
	 * bubble. With an interval of 40 and time of 100, two bubbles spawn and 20 ms carry over.
	 */
	public final void updateBubbles(int time) {
		bubbleTimeAccumulator += time;
		synchronized(bubblesLock) {
			while(bubbleTimeAccumulator >= bubbleInterval) {
				bubbleTimeAccumulator -= bubbleInterval;
				bubbles.add(new Bubble(Integer.MIN_VALUE, Integer.MIN_VALUE));
			}

			Iterator<Bubble> iterator = bubbles.iterator();
			while (iterator.hasNext()) {
				Bubble bubble = iterator.next();
				switch(bubble.state) {
				case MOVING:
					bubble.y -= bubble.speed * time;
					// y is measured downward from the liquid surface, so a bubble is removed once
					// it has risen a full size above it.
					if(bubble.y <= -bubble.size) {
						iterator.remove();
					}
					break;
				case APPEARING:
					bubble.elapsed += time;
					// When appearing ends, the time past appearDuration is spent rising at full
					// speed; a bubble with appearDuration 0 switches to MOVING on its first
					// update.
					if(bubble.elapsed >= bubble.appearDuration) {
						bubble.y -= bubble.speed * (bubble.elapsed - bubble.appearDuration);
						bubble.size = bubble.targetSize;
						bubble.state = BubbleState.MOVING;
					} else {
						bubble.size = bubble.targetSize * bubble.elapsed / bubble.appearDuration;
						// While growing, a bubble rises at a tenth of its speed scaled by
						// progress: halfway through, it moves 0.05 * speed * time.
						bubble.y -= (float) bubble.elapsed / bubble.appearDuration * bubble.speed * time * 0.1;
					}
					break;
				}
			}
		}
	}

	/**
	 * Eases currentTilt toward the normalised sensor direction and rebuilds everything that
	 * depends on it: the tilt matrix, the water body's angle, the world gravity, tiltShift and the
	 * clipped liquid path.
	 */
	public final void updateTilt() {
		if (tiltUpdated) {
			tiltUpdated = false;
			float length = 0;
			for (float value : rawTilt)
				length += value * value;
			length = (float) Math.sqrt(length);
			if (length > 0.0001f) {
				for (int i = 0; i < rawTilt.length; i++) {
					targetTilt[i] = rawTilt[i] / length;
				}
			} else {
				// do nothing since vectors close to 0 length just jitter
				return;
			}
		}

		if (currentTilt[0] == Float.MAX_VALUE) {
			currentTilt[0] = targetTilt[0];
			currentTilt[1] = targetTilt[1];
		}

		// Each component moves 10% of the remaining gap per frame, at least 0.0005, without
		// overshooting: from 0 toward 1 the steps are 0.1, then 0.09, and so on.
		if (currentTilt[0] != targetTilt[0]) {
			if (currentTilt[0] > targetTilt[0]) {
				float step = currentTilt[0] - targetTilt[0];
				step = Math.max(0.0005f, step * 0.1f);
				currentTilt[0] -= step;
				if (currentTilt[0] < targetTilt[0]) {
					currentTilt[0] = targetTilt[0];
				}
			} else {
				float step = targetTilt[0] - currentTilt[0];
				step = Math.max(0.0005f, step * 0.1f);
				currentTilt[0] += step;
				if (currentTilt[0] > targetTilt[0]) {
					currentTilt[0] = targetTilt[0];
				}
			}
		}
		if (currentTilt[1] != targetTilt[1]) {
			if (currentTilt[1] > targetTilt[1]) {
				float step = currentTilt[1] - targetTilt[1];
				step = Math.max(0.0005f, step * 0.1f);
				currentTilt[1] -= step;
				if (currentTilt[1] < targetTilt[1]) {
					currentTilt[1] = targetTilt[1];
				}
			} else {
				float step = targetTilt[1] - currentTilt[1];
				step = Math.max(0.0005f, step * 0.1f);
				currentTilt[1] += step;
				if (currentTilt[1] > targetTilt[1]) {
					currentTilt[1] = targetTilt[1];
				}
			}
		}

		// atan2(x, y) is 0 when upright (0, 1); the canvas rotates the other way about the view
		// centre to keep the liquid level.
		float angle = (float) Math.atan2(currentTilt[0], currentTilt[1]);
		tiltMatrix.reset();
		tiltMatrix.setRotate(-(float) Math.toDegrees(angle), centerX, centerY);

		// Rotate the water body with the glass
		float tiltX = currentTilt[0];
		float tiltY = currentTilt[1];
		Body waterBody = physics.waterBody;
		if (waterBody != null) {
			Vec2 position = waterBody.m_xf.p;
			// setTransform does nothing while the world is locked inside a step.
			waterBody.setTransform(position, angle);
		}
		// Gravity follows the tilt at 9.81 m/s²: upright gives (0, -9.81), which is downward in
		// the y-up world.
		Vec2 gravity = physics.tiltedGravity;
		gravity.x = tiltX * 9.81f;
		gravity.y = tiltY * -9.81f;
		physics.world.setGravity(gravity);

		tiltShift = Math.abs(tiltOffset * currentTilt[1]);

		// preTranslate puts liquid-space y = 0, the surface, at screen y viewHeight - fillLevel +
		// tiltShift, and shifts x by offsetX.
		tiltMatrix.preTranslate(offsetX, viewHeight - fillLevel + tiltShift);

		liquidClipPath.reset();
		liquidClipPath.addPath(liquidPath, tiltMatrix);
	}

	/**
	 * Remaps the sensor axes for landscape rotations, low-pass filters x and y into rawTilt, and
	 * after a spill watches the raw readings for a refill shake. It writes the remapped values
	 * back into event.values.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		int rotation = display.getRotation();
		if (rotation == Surface.ROTATION_90) {
			// lastSensorX serves as the swap temporary; ROTATION_90 maps (x, y) to (-y, x) and
			// ROTATION_270 maps it to (y, -x).
			lastSensorX = event.values[0];
			event.values[0] = -event.values[1];
			event.values[1] = lastSensorX;
		} else if (rotation == Surface.ROTATION_270) {
			lastSensorX = event.values[0];
			event.values[0] = event.values[1];
			event.values[1] = -lastSensorX;
		}

		if (smoothedValues == null) {
			smoothedValues = new float[2];
			System.arraycopy(event.values, 0, smoothedValues, 0, smoothedValues.length);
		}

		// An exponential filter keeping 80% of the old value: from 0 with readings of 10, the
		// value goes to 2, then 3.6.
		final float retain = 0.8f;
		final float blend = 0.19999999f;
		for (int j = 0; j < smoothedValues.length; j++) {
			smoothedValues[j] *= retain;
			smoothedValues[j] += blend * event.values[j];
		}

		if (fillState != FillState.READYTOFILL) {

				// Tilt is not updated while READYTOFILL; the next frame moves on to FILLING
				// anyway.
				rawTilt[0] = -smoothedValues[0];
				rawTilt[1] = smoothedValues[1];
				tiltUpdated = true;

		}
		if(hasSpilled) {
			// After a refill shake, further shakes are ignored for 1.5 s.
			if(lastShakeTime > Long.MIN_VALUE && System.currentTimeMillis() - lastShakeTime < 1500) {
				return;
			}
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// All-zero shake values mean there is no previous reading yet, so the first reading
			// only stores a baseline.
			if(shakeX != 0 || shakeY != 0 || shakeZ != 0) {
				// Compares the change between successive raw readings: from (0, 9.8, 0) to (8, 2,
				// 3) the distance is about 11.6, which exceeds 9.
				if(Math.sqrt(
						Math.pow((z - shakeZ), 2) +
								(Math.pow((y - shakeY), 2) +
								Math.pow((x - shakeX), 2))
							) >  shakeThreshold) {
					shakeX = 0;
					shakeY = 0;
					shakeZ = 0;
					lastShakeTime = System.currentTimeMillis();
					resetState();
					// Set explicitly because resetState leaves the fill state alone when the glass
					// is IDLE.
					fillState = FillState.READYTOFILL;
					SharedPreferences.Editor spe = settings.prefs.edit();
					spe.putBoolean("virtualcoladrinking_shakeToRefill", false);
					spe.commit();
					return;
				}
			}

			shakeX = x;
			shakeY = y;
			shakeZ = z;
		}
	}

	/**
	 * Sets up geometry and resets the state before starting the render thread. On API 23 and up,
	 * the thread starts 50 ms later from a Handler on the calling thread's looper;
	 * surfaceAvailable is set right away.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		onSurfaceTextureSizeChanged(surface, width, height);
		
		resetState();

		if(renderThread == null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						renderThread = new RenderThread();
						RenderThread thread = renderThread;
						thread.running = true;
						thread.start();
					}
				}, 50);
			} else {
				RenderThread thread = new RenderThread();
				renderThread = thread;
				thread.running = true;
				thread.start();

			}
		}

		surfaceAvailable = true;
	}

	/**
	 * Stops the render thread before clearing the flags. Returning true lets TextureView release
	 * the SurfaceTexture.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		stopRenderThread();
		surfaceReady = false;
		surfaceAvailable = false;

        return true;
	}

	// Synchronized on this view, which is the renderer's bodyLock, so no frame or launch touches
	// the world while it is emptied and rebuilt.
	@Override
	public synchronized void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// Both the width and the height must differ from the last size; a change in only one
		// dimension is ignored.
		if(width > 0 && height > 0 && width != lastWidth && height != lastHeight) {
			lastWidth = width;
			lastHeight = height;
			
			surfaceReady = false;
			viewWidth = getWidth();
			viewHeight = getHeight();
			centerX = viewWidth >> 1;
			centerY = viewHeight >> 1;

			// Height of the drink image scaled to view width, but never less than view height: a
			// 1000 x 2000 image on a 1080 x 1920 view gives 2160.
			int yscaledDrinkBitMapSize = drinkBitmap.getHeight() * viewWidth / drinkBitmap.getWidth();
			yscaledDrinkBitMapSize = yscaledDrinkBitMapSize < viewHeight ? viewHeight : yscaledDrinkBitMapSize;
			
			drinkRect.right = viewWidth;
			drinkRect.bottom = drinkBitmap.getHeight() * drinkRect.right / drinkBitmap.getWidth();
			drinkRect.bottom = drinkRect.bottom < viewHeight ? viewHeight : drinkRect.bottom;
			
			/*
			 * Scale the bitmaps to the view size, unless an earlier
			 * out-of-memory error switched them to drawing into a rect.
			 */
			scaling: {
				// A break out of this block skips all geometry and leaves surfaceReady false, so
				// nothing is drawn; the world rebuild after the block still runs.
				try {
					if (!beerBackgroundDowngraded) {
						backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, viewWidth, viewHeight, false);
					}
				} catch (OutOfMemoryError me) {
					backgroundBitmap = null;
					drinkBitmap = null;
					frostBitmap = null;
					releasePlayers();
					// Every large bitmap and player is dropped before the flag is saved, so the
					// next launch draws the failed bitmap unscaled.
					System.gc();
					SharedPreferences.Editor preferencesEditor = settings.prefs.edit();
					preferencesEditor.putBoolean("virtualcoladrinking_outofmemoryproblem_beerbck", true);
					preferencesEditor.commit();
					showOutOfMemoryError(drinkBackgroundDowngraded || frostBackgroundDowngraded);
					break scaling;
				}

				try {
					if (!drinkBackgroundDowngraded) {
						drinkBitmap = Bitmap.createScaledBitmap(drinkBitmap, viewWidth, yscaledDrinkBitMapSize, false);
					}
				} catch (OutOfMemoryError me) {
					backgroundBitmap = null;
					drinkBitmap = null;
					frostBitmap = null;
					releasePlayers();
					System.gc();
					SharedPreferences.Editor preferencesEditor = settings.prefs.edit();
					preferencesEditor.putBoolean("virtualcoladrinking_outofmemoryproblem_drinkbck", true);
					preferencesEditor.commit();
					showOutOfMemoryError(beerBackgroundDowngraded || frostBackgroundDowngraded);
					break scaling;
				}

				try {
					if (!frostBackgroundDowngraded) {
						frostBitmap = Bitmap.createScaledBitmap(frostBitmap, viewWidth, viewHeight, false);
					}
				} catch (OutOfMemoryError me) {
					backgroundBitmap = null;
					drinkBitmap = null;
					frostBitmap = null;
					releasePlayers();
					System.gc();
					SharedPreferences.Editor preferencesEditor = settings.prefs.edit();
					preferencesEditor.putBoolean("virtualcoladrinking_outofmemoryproblem_frostbck", true);
					preferencesEditor.commit();
					showOutOfMemoryError(beerBackgroundDowngraded || drinkBackgroundDowngraded);
					break scaling;
				}

				bottleHeight = resources.getInteger(R.integer.cocktail_bottle__height_perc) * viewHeight / 100;

				// For 1080 x 1920 the centre is (540, 960) and the radius is about 1101.5, which
				// makes offsetX about -561.5.
				surfaceRadius = (float) Math.sqrt(centerY * centerY + centerX * centerX);

				offsetX = -surfaceRadius + centerX;

				float xScaleFactor = (centerX / 2.0f + surfaceRadius) * 2.0f / drinkBitmap.getWidth();

				drinkMatrix.reset();
				drinkMatrix.postScale(xScaleFactor, xScaleFactor, 0, 0);
				drinkMatrix.postTranslate(-centerX / 2.0f, 0);

				liquidPath.reset();
				float heightF = viewHeight;
				// Covers liquid x from -W/2 to 3W and y from 0 to 1.5H, so the tilted clip still
				// fills the screen below the surface.
				liquidPath.addRect(-viewWidth / 2.0f, 0, viewWidth * 3, heightF / 2.0f + heightF, Path.Direction.CW);

				// Auto-spawned bubbles use a band viewHeight wide centred on liquid x =
				// surfaceRadius, which is the screen centre.
				bubbleAreaLeft = (int) (surfaceRadius - (viewHeight >> 1));
				bubbleAreaWidth = viewHeight;
				surfaceLine[0] = surfaceRadius - (viewWidth >> 1);
				surfaceLine[2] = surfaceLine[0] + viewWidth;
				// For 1080 x 1920 with a 70% bottle: 1344 - 960 - 756 + 540 = 168, so tiltShift
				// reaches at most 168 px.
				tiltOffset = (bottleHeight - centerY - resources.getInteger(R.integer.cocktail_bottle__height_perc) * viewWidth / 100f) + centerX;

				// The foam height is set as a fraction of view height, then the scale is
				// recomputed from the whole-pixel tile width: with foamHeight 200, foamWidth 100
				// and viewHeight 1920, the scale is 2.304, the step 230 and the final scale 2.3.
				foamScale = viewHeight * (edgeType == 1 ? 0.24f : 0.059895832f) / foamHeight;
				foamStep = (int) (foamScale * foamWidth);
				foamScale = (float) foamStep / foamWidth;

				foamOffsetY = 0.25f * foamHeight;
				if(edgeType == 0) foamOffsetY = foamHeight * 0.47f;

				// Start the foam tiles left of the visible area
				foamStartX = (int) offsetX;
				// The loop always subtracts at least once. With offsetX -561, step 230 and centerX
				// 540 it stops at -791, already below the 115 - 540 = -425 bound. A zero step
				// would never end, hence the guard.
				if (foamStep > 0) {
					while ((foamStartX -= foamStep) > foamStep / 2.0f + -centerX) {
					}
				} else {
					foamStartX = (int) (foamStep / 2.0f + -centerX);
				}

				screenRect = new Rect(0, 0, viewWidth, viewHeight);
				// Bubble size range is scaled relative to a 1920 px tall view.
				bubbleSizeRange = (int) (resources.getInteger(R.integer.bubbles_size_range) / 1920f * viewHeight);

				// Rebuilds tiltMatrix and liquidClipPath with the new geometry before drawing
				// resumes.
				updateTilt();
				
				surfaceReady = true;
			}

			CocktailRenderer cr = physics;
			// Starting water height in pixels, taken from the new bottleHeight and the tiltShift
			// just computed.
			int oldY = (int)(bottleHeight - tiltShift);
			
			//Empty the physics world to delete any ingredient that has not already 
			// disappeared.
			cr.surfaceHeight = height;
			// Every body goes through World.destroyBody, which also ends its contacts and frees its
			// proxies. destroyBody leaves curBody.m_next as it was, which is what lets this loop
			// advance. Nothing is removed while the world is locked inside a step.
			for (Body curBody = cr.world.getBodyList(); curBody != null; curBody = curBody.m_next) {
				if (!cr.world.isLocked()) {
					cr.world.destroyBody(curBody);
				}
			}

			BodyFactory bf = cr.bodyFactory;
			World world = cr.world;
			
			// The world uses 150 pixels per metre, with y running from 0 at the top down to
			// -worldHeight at the floor.
			float worldWidth = width / 150.0f;
			float worldHeight = height / 150.0f;

			BodyFactory.BodyUserData bodyData = bf.new BodyUserData();
			bodyData.type = BodyFactory.BodyType.Boundaries;
			
			// Define A body definition with a polygon shape to represent the map
			// borders. It is used to confine other bodies to the drawn area.
			BodyDef bodyDef = new BodyDef();
			bodyDef.position = new Vec2(0, 0);
			bodyDef.linearVelocity = new Vec2(0, 0);
			bodyDef.allowSleep = true;
			bodyDef.fixedRotation = false;
			bodyDef.gravityScale = 1;
			bodyDef.userData = bodyData;
			bodyDef.type = BodyType.STATIC;

			PolygonShape polygonShape = new PolygonShape();
			FixtureDef worldBoxes = new FixtureDef();

			// createFixture copies the shape, so this one PolygonShape is reset for each wall.
			worldBoxes.shape = polygonShape;
			worldBoxes.friction = 0.5f;
			worldBoxes.restitution = 0.05f;
			worldBoxes.density = 1;

			worldBoxes.isSensor = false;

			Body baseBody = world.createBody(bodyDef);

			final float wallThickness = 0.05f;

			// Creates box shaped fixtures around the drawing to confine the bodies
			// Floor
			float halfWorldWidth = worldWidth / 2;
			// The floor is a thin box along y = -worldHeight. The side walls are centred at y = 0
			// and reach worldHeight both ways, and there is no ceiling.
			polygonShape.setAsBox(halfWorldWidth, wallThickness, new Vec2(
					halfWorldWidth, -worldHeight), 0);
			baseBody.createFixture(worldBoxes);

			// Left and right walls
			polygonShape.setAsBox(wallThickness, worldHeight, new Vec2(0, 0), 0);
			baseBody.createFixture(worldBoxes);

			polygonShape.setAsBox(wallThickness, worldHeight, new Vec2(worldWidth, 0), 0);
			baseBody.createFixture(worldBoxes);


			Vec2 meterDimensions = new Vec2(worldWidth, worldHeight);
			float liquidLevel = oldY / 150.0f;

			BodyFactory.BodyUserData waterData = bf.new BodyUserData();
			waterData.type = BodyFactory.BodyType.Water;
			waterData.size = meterDimensions;

			// Static sensor body that represents the liquid in the glass.
			BodyDef bd = new BodyDef();
			// The water is a static sensor centred on the world, so it produces contacts but no
			// collision response; updateFrame reshapes it every frame.
			bd.position = new Vec2(meterDimensions.x / 2f, -meterDimensions.y / 2f);
			bd.linearVelocity = new Vec2(0, 0);
			bd.allowSleep = true;
			bd.fixedRotation = true;
			bd.gravityScale = 1;
			bd.userData = waterData;
			bd.type = BodyType.STATIC;

			PolygonShape ps = new PolygonShape();
			FixtureDef fd = new FixtureDef();

			fd.shape = ps;

			fd.density = 1;

			fd.isSensor = true;

			Body waterBody = world.createBody(bd);
			ps.setAsBox(meterDimensions.x / 2, liquidLevel / 2, new Vec2(0, 0), 0);
			waterBody.createFixture(fd);

			cr.waterBody = waterBody;
			// Kept so updateFrame can resize the fixture's own shape in place with setAsBox.
			cr.waterShape = (PolygonShape) waterBody.m_fixtureList.m_shape;
		}
	}

	/**
	 * Touches are not consumed until the surface exists. Once filling has begun, a touch release
	 * with trigger 0 dispenses the next ingredient at the touch x.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event)
	{
		final int x = (int) (event.getX());
		
		final int action = event.getAction();

		if(!surfaceAvailable)
			return false;

		switch (fillState) {
		case READYTOFILL:
			break;

		case FILLING:
		case IDLE:
		case DRINKING:
			if(ingredientReady && action == MotionEvent.ACTION_UP && ingredientTrigger == 0) {
				dispenseIngredient(x);
				touchDispensed = true;
			}
			break;
		}

		return true;
	}

	/**
	 * Stores the list for dispensing and starts a BitmapLoadTask on a new thread with the saved
	 * ingredient size.
	 */
	public void setIngredientsList(int[] lst) {
		ingredientsList = lst;

		CocktailRenderer cr = physics;
        int defaultDrinkSize = resources.getInteger(R.integer.cocktail_ingedients_default_size);
        int size = settings.prefs.getInt("virtualcoladrinking_ingredientsSize", defaultDrinkSize);

		new Thread(new BitmapLoadTask(cr, lst, size)).start();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSurfaceTextureUpdated(final SurfaceTexture surface) {

	}

	/**
	 * A rising bubble. x and y are in untilted liquid coordinates, with y measured down from the
	 * surface; size grows to targetSize during the appearing phase.
	 */
	public class Bubble {
		public int size;
		public int elapsed;
		public int targetSize;
		public float speed;
		public int x;
		public float y;
		public BubbleState state;
		public int appearDuration;
		public int bitmapIndex;

		/**
		 * Math.max(1, ...) keeps every nextInt bound positive, since nextInt(0) throws.
		 * Integer.MIN_VALUE coordinates request a random spot in the bubble band at a random depth
		 * within bottleHeight.
		 */
		public Bubble(int startX, int startY) {
			this.targetSize = bubbleSizeBase
					+ random.nextInt(Math.max(1, bubbleSizeRange));
			// Speed in pixels per ms
			this.speed = (bubbleSpeedBase + random
					.nextInt(Math.max(1,bubbleSpeedRange))) / 1000f;
			if (startX != Integer.MIN_VALUE) {
				// Screen pixels become liquid coordinates: with startY 1500, viewHeight 1920 and
				// fillLevel 1000, y is 1500 - 920 = 580 below the surface.
				x = (int) (startX - offsetX);
				y = startY - (viewHeight - fillLevel);
			} else {
				int rightMost = bubbleAreaWidth - targetSize;
				if (rightMost <= 0) {
					x = bubbleAreaLeft
							+ random.nextInt(Math.max(1,  getHeight() - targetSize));
				} else {
					x = bubbleAreaLeft + random.nextInt(Math.max(1, rightMost));
				}
				y = secondaryRandom.nextInt(Math.max(1, bottleHeight));
			}
			state = BubbleState.APPEARING;
			if(System.currentTimeMillis() - lastBubbleAppearTime > bubbleAppearEveryMs) {
				lastBubbleAppearTime = System.currentTimeMillis();
				// Only one bubble per interval gets an appearing phase
				appearDuration = bubbleMinAppear + random.nextInt(Math.max(1,bubbleMaxAppear - bubbleMinAppear));
			} else {
				// All other bubbles skip the appearing phase and start at full size on their first
				// update.
				appearDuration = 0;
			}
			// With no bubble bitmaps, bitmapIndex stays 0.
			if(bubbleBitmaps.length > 0) {
				bitmapIndex = random.nextInt(bubbleBitmaps.length);
			}
		}
	}

	public enum BubbleState {
		APPEARING,
		MOVING
	}

	/**
	 * READYTOFILL waits for the next frame to start filling; FILLING raises fillLevel; IDLE is
	 * full and settled; DRINKING lowers fillLevel while the surface reaches the top.
	 */
	public enum FillState {
		READYTOFILL,
		FILLING,
		IDLE,
		DRINKING
	}

	// Renderer - Thread
	
	public class RenderThread extends Thread {
		public boolean running = false;

		@Override
		public void run() {
			while (running) {

				if (surfaceAvailable && surfaceReady) {
					
					Canvas c = null;
					
					try {
						c = lockCanvas(null);
						// lockCanvas can return null when no surface is ready, so the thread
						// yields instead of drawing.
						if(c != null) {
							synchronized (physics.bodyLock) {
								updateFrame();
								drawScene(c);
							}
						} else {
							Thread.yield();
						}
					} finally {
						if(c != null) {
							try {
								// unlockCanvasAndPost runs in finally, so a locked canvas is
								// always posted even when update or draw throws.
								unlockCanvasAndPost(c);
							} catch (IllegalArgumentException e) {}
								//Surface not created or deleted -- Throws this exception
						}
					}
					
				} else {
					Thread.yield();
				}
				
				// Sleep so that a frame takes at least 30ms
				long currentTime = System.currentTimeMillis();
				long lastTime = lastRenderTime;
				
				// Sleeps off the rest of 30 ms since the last frame: a frame taking 12 ms sleeps
				// for 18. An interrupt from stopRenderThread cuts the sleep short.
				if(lastTime != Long.MIN_VALUE && currentTime - lastTime < 30) {
					try {
						Thread.sleep(30 - (currentTime - lastTime));
					} catch (InterruptedException e) {}
				}
				
				lastRenderTime = System.currentTimeMillis();
			}
		}

	}

	/**
	 * Launches the remaining ingredients one after another 300 ms apart: the first at the given x,
	 * the rest at random x in the middle 80% of the view. It stops at a -1 entry or the end of the
	 * list.
	 */
	public class IngredientThread extends Thread {
		
		public int positionX;
		
		public IngredientThread(int positionX){
			this.positionX = positionX;
		}
		
		@Override
		public void run(){
			// The first pass does no bounds check; dispenseIngredient starts this thread only
			// after confirming ingredientIndex is still inside the list.
			do {
				int numberToAdd = ingredientsList[ingredientIndex];
				if (numberToAdd == -1) {
					return;
				}
				physics.launchIngredient(positionX, numberToAdd);
				ingredientIndex++;
				int tenth = viewWidth / 10;
				positionX = random.nextInt(tenth*8)+tenth;
				try {
					Thread.sleep(300);
				} catch (Exception e) {}
			} while (ingredientIndex < ingredientsList.length);
		}
	}
}
