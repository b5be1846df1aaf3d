/*
 * Runs the drinking screen: it hosts a CocktailSurfaceView, gives it the eight saved ingredient
 * slots and accelerometer events, and sends the volume keys and the back key to it. Settings come
 * from the shared PreferenceStore, which the ingredient and drink type screens write. The
 * lifecycle order matters. onCreate wires the view and the sensor, and onStart loads view
 * settings, builds the sound players and resets the view. onResume registers the sensor and may
 * show a tip, onPause unregisters it, and onStop hands the players back to the view for release.
 */
package com.selvaren.cocktailcoladrinkingsimulator;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import app.ui.AmbientReadyListener;
import app.ui.CompletionListener;
import app.ui.DrinkReadyListener;
import app.ui.ExitTask;
import app.ui.FillReadyListener;
import app.ui.PreferenceStore;
import app.ui.SpillReadyListener;

public class Cocktail_Activity extends Activity  {

    /**
     * Comes from the layout; onCreate looks it up and gives it a back reference to this activity.
     */
    public CocktailSurfaceView surfaceView;
    public SensorManager mSensorManager;
    /**
     * Null when the device has no accelerometer; onResume and onPause test it before using the
     * sensor manager.
     */
    public Sensor mAccelerometer;

    public PreferenceStore prefs; //to manage preferences.
    /**
     * Trigger mode picked in the ingredients screen spinner, a position from 0 to 9. It is read
     * once in onCreate, so a change applies only when this activity is created again. Mode 1 lets
     * the volume keys dispense.
     */
    public int ingredientsTrigger;

    @Override
    public void onBackPressed() {
        // Once the user has dispensed by touch, the click-to-add tip shown in onResume is turned
        // off for later visits.
        if (surfaceView.touchDispensed){
            //Update preferences
            SharedPreferences.Editor editor = prefs.prefs.edit();
            editor.putBoolean("virtualcoladrinking_clicktoaddingredient", false);
            editor.commit();
        }
            // When the drink has been poured over the edge, back runs ExitTask instead of the
            // normal back handling and stops the render loop by clearing its running flag. The
            // null check covers a view whose render thread was never started.
            if (surfaceView.pouredOverEdge){
                runOnUiThread(new ExitTask(this));
                if (surfaceView.renderThread!= null)
                    surfaceView.renderThread.running=false;
            }
            else {
                super.onBackPressed();
                // Slide animation for the transition back; the other screens use the same pair.
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById below, or the surface view lookup finds
		// nothing.
		setContentView(R.layout.cocktail_view);


		//Force the screen to be awake while cocktail is being used.
	    Window window = this.getWindow();
	    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //API 21+: black navigation bar.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.BLACK);
        }


        //Audio channel setup: force media audio channel.
	    //Activate hardware keys: VolumeUp and VolumeDown
	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		prefs=PreferenceStore.getInstance(this);


		// Lookup the surface view in activity layout
		surfaceView=(CocktailSurfaceView) this.findViewById(R.id.mainview_champagne);

        //Pass activity reference to view.
        surfaceView.activity=this;
        //Set ingredientes for the Cocktail
        int[] ingredients=new int[8];
        // Eight slots are copied from preferences and passed on as they are; the ingredients
        // screen treats a value of -1 as an empty slot.
        for (int idx=0;idx<8;idx++){
            ingredients[idx]=prefs.getIngredient(idx);
        }
        surfaceView.setIngredientsList(ingredients);

        // Get an instance of the SensorManager
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Defaults to 0 when the ingredients screen has never saved a mode.
        ingredientsTrigger= prefs.prefs.getInt("virtualcoladrinking_ingredients_trigger", 0);
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Volume keys trigger ingredients only if trigger mode is volume keys.
        if (((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)||(keyCode == KeyEvent.KEYCODE_VOLUME_UP)) && ingredientsTrigger==1) {
            //Trigger ingredient = if there is anything to dispatch.
            if (surfaceView.ingredientReady && surfaceView.ingredientTrigger==1){
                // vWidth is a tenth of the view width; the value passed is nextInt of eight tenths
                // plus one tenth. For a view 1080 wide, vWidth is 108, the bound is 864 and the
                // offset is 108.
                int vWidth=surfaceView.viewWidth/10;
                surfaceView.dispenseIngredient(surfaceView.random.nextInt(vWidth*8) + vWidth);
            }
            //Consume the keystroke.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAccelerometer != null) {
            // Unregistering while paused stops sensor callbacks to the view when the screen is not
            // in front; onResume registers it again.
            mSensorManager.unregisterListener(surfaceView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAccelerometer != null) {
            // SENSOR_DELAY_GAME gives the view a faster update rate than the UI default.
            mSensorManager.registerListener(
                    surfaceView,
                    mAccelerometer,
                    SensorManager.SENSOR_DELAY_GAME);
        }

        // The tip shows on every resume until onBackPressed stores false after a touch dispense.
        if(prefs.prefs.getBoolean("virtualcoladrinking_clicktoaddingredient", true)){
            Toast.makeText(this, getString(R.string.touctoaddingredients_tip), Toast.LENGTH_LONG).show();
        }
    }

	@Override
	public void onStart() {
		super.onStart();

        //Load view preferences.
        int defaultInterval=surfaceView.resources.getInteger(R.integer.cocktail_bubbles_interval_default);
        // Bubble interval and mute are reloaded on every start, so changes made on other screens
        // are picked up; invalidate asks for a redraw with them.
        surfaceView.bubbleInterval=surfaceView.settings.prefs.getInt("VirtualCola.buubleInterval", defaultInterval);
        surfaceView.soundMuted=surfaceView.settings.prefs.getBoolean("VirtualCola.soundOff", false);
        surfaceView.invalidate();

        //Create the sound players that are not created yet.
        if (surfaceView.fillPlayer == null) {
            MediaPlayer player = MediaPlayer.create(surfaceView.context, R.raw.pour);
            surfaceView.fillPlayer = player;
            if (player != null) {
                player.setOnPreparedListener(new FillReadyListener(surfaceView));
                surfaceView.fillPlayer.setLooping(false);
                // fillDuration is 70 percent of the pour sound length: a 2000 ms clip gives 1400.
                surfaceView.fillDuration = (int) (surfaceView.fillPlayer.getDuration() * 0.7F);
            }
        }
        // The burp player is created only when the playBurp preference is on.
        if (surfaceView.spillPlayer == null && surfaceView.settings.prefs.getBoolean("virtualcoladrinking_playBurp", false)) {
            MediaPlayer player = MediaPlayer.create(surfaceView.context, R.raw.burp);
            surfaceView.spillPlayer = player;
            if (player != null) {
                player.setOnPreparedListener(new SpillReadyListener(surfaceView));
            }
        }
        if (surfaceView.drinkPlayer == null) {
            MediaPlayer player = MediaPlayer.create(surfaceView.context, R.raw.drink);
            surfaceView.drinkPlayer = player;
            if (player != null) {
                player.setOnPreparedListener(new DrinkReadyListener(surfaceView));
                // Of the players built here, only the drink player gets a completion listener.
                surfaceView.drinkPlayer.setOnCompletionListener(new CompletionListener(surfaceView));
            }
        }
        if (surfaceView.ambientPlayers == null) {
            surfaceView.ambientPlayers = new MediaPlayer[4];
            surfaceView.ambientPlayers[0] = MediaPlayer.create(surfaceView.context, R.raw.water_splash_0);
            surfaceView.ambientPlayers[1] = MediaPlayer.create(surfaceView.context, R.raw.water_splash_1);
            surfaceView.ambientPlayers[2] = MediaPlayer.create(surfaceView.context, R.raw.water_splash_2);
            surfaceView.ambientPlayers[3] = MediaPlayer.create(surfaceView.context, R.raw.water_splash_3);
            // Each ambient player that was created gets a listener that is told its slot index, 0
            // to 3.
            for (int idx = 0; idx < surfaceView.ambientPlayers.length; idx++) {
                if (surfaceView.ambientPlayers[idx] != null) {
                    surfaceView.ambientPlayers[idx].setOnPreparedListener(new AmbientReadyListener(surfaceView, idx));
                }
            }
        }
        // Runs after the players are assigned, so the reset sees the current set.
        surfaceView.resetState();
	}

	@Override
	public void onStop() {
		super.onStop();

        // Players are handed to the view for release on every stop, and onStart builds the missing
        // ones again.
        surfaceView.releasePlayers();
	}
}
