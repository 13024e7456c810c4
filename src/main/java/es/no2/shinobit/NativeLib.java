/*
 * Bridges a native game engine and the Android platform: native code calls these static methods
 * for audio, textures, text rendering, files, preferences, battery and sensor data, dialogs, an
 * on-screen edit box and HTTP requests, and Java calls back into native code through the native
 * methods declared here. All state is static and shared, so app, glContext, assetManager and
 * absoluteLayout must be set before the methods that dereference them run. Work that touches
 * Android views is posted to app.mHandler, while results meant for native code, such as edit box
 * changes and HTTP responses, are queued on the GL view. File access reads APK assets while
 * basePath is null, and the file system under basePath once set_resource_path has set it.
 */
package es.no2.shinobit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLUtils;
import android.os.BatteryManager;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mopub.volley.AuthFailureError;
import com.mopub.volley.NetworkResponse;
import com.mopub.volley.Request;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.Response;
import com.mopub.volley.VolleyError;
import com.mopub.volley.toolbox.BasicNetwork;
import com.mopub.volley.toolbox.DiskBasedCache;
import com.mopub.volley.toolbox.HttpHeaderParser;
import com.mopub.volley.toolbox.HurlStack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class NativeLib {
	private static final String TAG = "NativeLib";

	static {
		// Runs once, when the class is first used, so every native method below resolves against
		// this library before any call can reach it.
		System.loadLibrary("nativesrc");
	}

	//Pointer to android app activity instance
	public static MainActivity app;
	public static RelativeLayout absoluteLayout;
	public static GL10 glContext;
	/**
	 * Added to the id passed to font_register_with_id, so ids 1..5 are stored under keys 11..15,
	 * the range isCustomFont accepts.
	 */
	private static final int CUSTOM_FONT_OFFSET = 10;
	/**
	 * Only written by force_orientation; nothing in this class reads it.
	 */
	public static boolean landscape = false;

    // Game asset manager. We need to save it because we need it during all the life of the game.
    public static AssetManager assetManager;
	/**
	 * Null means assets are read through assetManager; a non-null value makes openFile,
	 * play_music, preload_sound and font_register_with_id read plain files, with relative names
	 * resolved against it.
	 */
	public static String basePath;

	/**
	 * Kept so stop_battery_monitoring can unregister exactly the receiver that was registered;
	 * null means monitoring is off.
	 */
	static BroadcastReceiver batteryLevelReceiver;
    static Sensor mAccelerometer;
    static SensorManager mSensorManager;

	/**
	 * Upper limit on sounds the pool plays at once; further play calls are subject to SoundPool's
	 * stream limiting.
	 */
	static final int MAX_STREAMS = 4;
	/**
	 * Added to a built-in font id to form a separate cache key for its bold variant; for example,
	 * font 3 bold is cached under 67 and font 3 normal under 3.
	 */
	private static final int IS_BOLD = 64;
	/**
	 * Shared cache for built-in fonts, keyed by id or id+IS_BOLD, and for registered custom fonts,
	 * keyed by id+CUSTOM_FONT_OFFSET; it is created lazily by getTypeFace or
	 * font_register_with_id.
	 */
	public static HashMap<Integer, Typeface> mTypefacesMap;

	public static SoundPool mSoundPool;
	/**
	 * Maps a file name to its SoundPool sample id; a name is present only after a load call
	 * returned without throwing.
	 */
	public static HashMap<String, Integer> mSoundPoolMap;
    public static float musicVolume = 1.0f;
	public static float soundVolume = 1.0f;

	public static MediaPlayer mediaPlayer;

	static boolean loop = false;

	// Last battery readings
	static float batteryLevel = -1;
	static int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN; //idle, charging, full...
	static int batteryTemperature = 0;
	static int batteryVoltage = 0;
	static int batteryHealth = BatteryManager.BATTERY_HEALTH_UNKNOWN; // Unknown, good, overheat, dead, over voltage, unusual power or unspecified failure.

	/**
	 * Result of every texture-building method: name is the GL texture id, textureWidth/Height are
	 * the power-of-two allocation, contentWidth/Height are the used area, baseLine is a fraction
	 * of line height, and screenWidth/Height are set only by create_text_texture2.
	 */
	public static class TextureDesc {
		public int name;
		public float textureWidth, textureHeight;
		public float contentWidth, contentHeight;
		public float baseLine;
		public float screenWidth, screenHeight;
	}

	/**
	 * Releases the Java-side players before telling native code to tear down, so no audio object
	 * outlives the engine; each step is null-guarded, so a repeated call is harmless on this side.
	 */
	public static void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		if (mTypefacesMap != null) {
			mTypefacesMap.clear();
		}

		// Stop battery monitoring
		stop_battery_monitoring();

		// Call native side
		destroy();
	}

	public native static void destroy();
	public native static void pause();
	public native static void resume();
	public native static void sendKeyDown(int keyCode, String keyChar, int modifiers, double time, boolean isRepeat);
	public native static void sendKeyUp(int keyCode, String keyChar, int modifiers, double time, boolean isRepeat);
	public native static void sendCommand(int command, int button, String value);
	public native static void frame();
	public native static void resize(int width, int height);
	public native static void init();
	public native static void bootstrap();
	public native static void touchBegan(int id, float x, float y, double time);
	public native static void touchMoved(int id, float x, float y, double time);
	public native static void touchEnded(int id, float x, float y, double time);
	public native static void touchCancelled(int id, float x, float y, double time);
	public native static void sendBackKey();
	public native static void sendMenuKey();
	public native static void syncTextFieldText(String text);
	public native static void returnTextField(boolean take_it);
	public native static void accelerometerEvent(float x, float y, float z);
    public native static void notificationPost(String title, String message);

	/**
	 * Pauses music without releasing the player, so onResume can continue from the same position,
	 * and stops accelerometer delivery while the activity is paused.
	 */
	public static void onPause() {
		if (mediaPlayer!=null) {
			try {
				mediaPlayer.pause();
			} catch (Exception e) {
				Log.v(TAG, "play_music:fail: " + e);
			}
		}

		// Re-registration in onResume depends on mAccelerometer still being set, so only
		// stop_accelerometer ends sensor delivery for good.
		if (mAccelerometer != null && mSensorManager != null) {
			mSensorManager.unregisterListener(app);
		}
		pause();
	}

	public static void onResume() {
		if (mediaPlayer!=null) {
			try {
				mediaPlayer.start();
			} catch (Exception e) {
				Log.v(TAG, "play_music:fail: " + e);
			}
		}

		if (mAccelerometer != null && mSensorManager != null) {
			mSensorManager.registerListener(app, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		resume();
	}

	/**
	 * The activity itself is the listener, so onPause and onResume can unregister and re-register
	 * it; on a device with no accelerometer mAccelerometer stays null and both lifecycle hooks
	 * skip the sensor.
	 */
	public static void start_accelerometer() {
		// get a reference to a SensorManager so we can get the accelerometer sensor
		mSensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (mAccelerometer!=null) {
			mSensorManager.registerListener(app, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public static void stop_accelerometer() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(app);
            mSensorManager = null;
            mAccelerometer = null;
		}
	}

	/**
	 * Stopping first guarantees at most one receiver is registered, even when this is called
	 * twice.
	 */
	public static void start_battery_monitoring() {
		stop_battery_monitoring();

		// Know battery level/mode
		batteryLevelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Readings land in the static battery fields that the get_battery_* getters
				// return; batteryLevel stays at -1 until a broadcast carries a usable level and
				// scale.
				int rawlevel = -1;
				int scale = -1;

				batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
				batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
				batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);

				rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

				// Level is normalised to 0..1; for example, a raw level of 45 with a scale of 100
				// gives 0.45. A missing or zero scale leaves the previous level, which avoids
				// dividing by zero.
				if (rawlevel >= 0 && scale > 0) {
					batteryLevel = (float)rawlevel / (float)scale;
				}
				Log.v(TAG, "Battery status:"+batteryStatus+" Level:"+batteryLevel+" Temperature:"+batteryTemperature+
						" Voltage:"+batteryVoltage+" "+"Health:"+batteryHealth);
			}
		};

		// Setup battery level broadcast receiver
		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
		// right after registering instead of waiting for the next change.
		app.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}

	// Stops battery monitoring
	public static void stop_battery_monitoring() {
		if (batteryLevelReceiver!=null) {
			app.unregisterReceiver(batteryLevelReceiver);
			batteryLevelReceiver = null;
		}
	}

   	public static float get_battery_level() {
		return batteryLevel;
	}
	public static int get_battery_status() {
		return batteryStatus;
	}
	public static int get_battery_temperature() {
		return batteryTemperature;
	}
	public static int get_battery_voltage() {
		return batteryVoltage;
	}
	public static int get_battery_health() {
		return batteryHealth;
	}

	/**
	 * Reuses one MediaPlayer for every track; the initial volume is applied only when the player
	 * is created, and later changes go through setMusicVolume.
	 */
	public static void play_music(String fname, boolean loop) {
		if (mediaPlayer ==null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setVolume(musicVolume, musicVolume);
        }
        try {
			// reset returns a reused player to the idle state, which setDataSource requires after
			// an earlier track.
			mediaPlayer.reset();
        	if (basePath == null) {
	            // Assets are opened as a file descriptor with an offset and length because the
	            // asset sits inside the APK, not as a standalone file.
	            AssetFileDescriptor fd = assetManager.openFd(fname);
	            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	            fd.close();
        	} else {
        		mediaPlayer.setDataSource(normalizeFileName(fname));
        	}

			// prepare is synchronous, so the call blocks until the track is ready; any failure
			// along the way is logged and leaves the music silent.
			mediaPlayer.prepare();
			mediaPlayer.setLooping(loop);
			mediaPlayer.start();
		} catch (Exception e) {
			Log.v(TAG, "play_music:fail: " + e);
		}
	}

	/**
	 * Releases the player entirely, so the next play_music builds a new one with the current
	 * musicVolume.
	 */
	public static void stop_music() {
		if (mediaPlayer !=null) {
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception e) {
			}
		}
	}

	public static void open_url(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		try {
			app.startActivity(i);
		} catch (Exception e) {
		}
	}

	public static void show_banner() {
		final MainActivity myapp = app;
		// The dialog, banner and finish calls below run on the activity's handler rather than on
		// the caller's thread; each posted method returns at once without waiting for the result.
		app.mHandler.post(new Runnable() {
			public void run() {
				myapp.showBanner();
			}
		});
	}

	public static void close_app() {
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			public void run() {
				// Close main activity
				myapp.finish();

				// Kill process
				System.exit(0);
			}
		});
   	}

   	public static void preloadFullScreen() {
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			public void run() {
				myapp.preloadFullScreen();
			}
		});
   	}

   	public static void showFullScreen(final int command) {
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			public void run() {
				myapp.showFullScreen(command);
			}
		});
   	}



	public static void hide_banner() {
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			public void run() {
				myapp.hideBanner();
			}
		});
	}

	public static void refresh_banner() {
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			public void run() {
				myapp.showBanner();
			}
		});
	}

	/**
	 * Reads the activity's private preferences; a missing key and any exception both give 0, so
	 * callers cannot tell a stored 0 from an absent value.
	 */
	public static int load_value(String key) {
		try {
			SharedPreferences settings = app.getPreferences(Context.MODE_PRIVATE);
			return settings.getInt(key, 0);
		} catch(Exception e) {
			 return 0;
		}
	}

	public static void save_value(String key, int value) {
		try {
			SharedPreferences settings = app.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key, value);
			// commit writes synchronously; save failures are dropped without a trace.
			editor.commit();
		} catch(Exception e) {
		}
	}

	/**
	 * Returns null both for an absent key and on failure.
	 */
	public static String load_string_value(String key) {
		try {
			SharedPreferences settings = app.getPreferences(Context.MODE_PRIVATE);
			return settings.getString(key, null);
		} catch(Exception e) {
			 return null;
		}
	}

	public static void save_string_value(String key, String value) {
		try {
			SharedPreferences settings = app.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			editor.commit();
		} catch(Exception e) {
		}
	}

	/**
	 * Does nothing before the pool exists or for a name that was never loaded.
	 */
	public static void unload_sound(String fname) {
		if (mSoundPool!=null) {
			if (mSoundPoolMap.containsKey(fname)) {
				int id = mSoundPoolMap.get(fname);
				mSoundPool.unload(id);
				mSoundPoolMap.remove(fname);
			}
		}
	}

	/**
	 * Chooses the legacy constructor below Android 5.0 and the builder with game-usage attributes
	 * above it; either way the name-to-id map is replaced by an empty one.
	 */
	public static void init_pool() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Before Android 5.0
			mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		} else {
			// Android 5.0+
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
			    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			    .setUsage(AudioAttributes.USAGE_GAME)
			    .build();
			mSoundPool = new SoundPool.Builder()
			    .setAudioAttributes(audioAttributes)
			    .setMaxStreams(MAX_STREAMS)
			    .build();
		}
		mSoundPoolMap = new HashMap<String, Integer>();
   	}

	/**
	 * Loads the sound on first use. The played volume is the global soundVolume times the per-call
	 * volume; for example, 0.5 × 0.8 plays both channels at 0.4, with priority 0, no loop and
	 * normal rate.
	 */
	public static void play_sound(String fname, float volume) {
		// A zero per-call volume returns before the pool or the sample is ever created.
		if (volume == 0) return;
		if (mSoundPool==null) {
			init_pool();
		}

		// SoundPool loads samples asynchronously, so a sound loaded here on demand may not be
		// ready for the play call that follows; preloading avoids that.
		if (!mSoundPoolMap.containsKey(fname))
			preload_sound(fname);

		// A sound that failed to load has no id and plays nothing.
		Integer id = mSoundPoolMap.get(fname);
		if (id == null) return;
		mSoundPool.play(id, soundVolume *volume, soundVolume *volume, 0, 0, 1);
	}

	/**
	 * Safe to call repeatedly: a name already in the map is skipped, and a failed load is only
	 * logged, leaving the name out of the map so a later call retries it.
	 */
	public static void preload_sound(String fname) {
		if (mSoundPool==null) {
			init_pool();
		}

		if (!mSoundPoolMap.containsKey(fname)) {
			try {
				int id;
				if (basePath == null) {
					AssetFileDescriptor fd = assetManager.openFd(fname);
					// The descriptor can be closed right after load because SoundPool takes its
					// own reference to the data.
					id = mSoundPool.load(fd,1);
					fd.close();
				} else {
					id = mSoundPool.load(normalizeFileName(fname),1);
				}
				mSoundPoolMap.put(fname, id);
			} catch( Exception e) {
				Log.v(TAG, "preload_sound:fail: " + e);
			}
		}
	}

	/**
	 * Applies the volume at once to a live player, and also stores it for players created later.
	 */
	public static void setMusicVolume(float volume) {
		if (mediaPlayer !=null) {
			mediaPlayer.setVolume(volume, volume);
		}
		musicVolume = volume;
	}

	public static float getMusicVolume() {
		return musicVolume;
	}


	/**
	 * Affects only sounds played after this call; streams already playing keep their volume.
	 */
	public static void setSoundVolume(float volume) {
		soundVolume = volume;
	}

	public static float getSoundVolume() {
		return soundVolume;
	}

	/**
	 * Returns the smallest power of two not below x, by doubling from 1; for example, 300 steps
	 * through 1, 2, …, 256 to 512, while 0 or any negative value returns 1.
	 */
	public static int power_of_two(int x) {
		int retval = 1;
		while (retval < x) {
			retval *= 2;
		}
		return retval;
	}

    /**
     * Decodes encoded image bytes into a GL texture; like load_texture, it pads to power-of-two
     * sizes and must run where glContext is current. Any failure, including an undecodable buffer,
     * is logged and returns null.
     */
    public static TextureDesc create_texture_from_buffer(byte[] buffer)
    {
    	Bitmap bitmap;
    	try
    	{
    	    // Decode the buffer
    	    bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
    	    int w = bitmap.getWidth();
    	    int h = bitmap.getHeight();
    	    int tw = power_of_two(w);
    	    int th = power_of_two(h);
    	    // Non-power-of-two images are drawn into the top-left corner of a larger ARGB bitmap;
    	    // for example, a 300×200 image goes into a 512×256 texture with content 300×200, so
    	    // only 300/512 of the width holds pixels.
    	    if (tw!=w || th!=h) {
    	    	Bitmap t = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
    	    	Canvas c = new Canvas(t);
				Paint p = new Paint();
				c.drawBitmap(bitmap, 0, 0, p);
				bitmap.recycle();
				bitmap = t;
    	    }

    	    int[] textureIDs = new int[1];
    	    glContext.glGenTextures(1, textureIDs, 0);
			int textureID = textureIDs[0];
			glContext.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
			// Linear filtering with no mipmaps, and clamping at the edges so sampling near the
			// content border does not wrap to the opposite side.
			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			// The pixels now live in the GL texture, so the bitmap is recycled straight away to
			// free its memory.
			bitmap.recycle();

			TextureDesc ret = new TextureDesc();
			ret.name = textureID;
			ret.textureWidth = tw;
			ret.textureHeight = th;
			ret.contentWidth = w;
			ret.contentHeight = h;
			return ret;
        } catch(Exception e){
        	Log.v(TAG, "load_texture:fail: " + e);
        }
      	return null;
    }

	/**
	 * Loads an image through openFile and uploads it as a padded power-of-two texture; errors are
	 * logged and give null.
	 */
	public static TextureDesc load_texture(String fname)
	{
		Bitmap bitmap;
		try
		{
			// A leading slash is dropped so the name stays relative: asset paths must be, and with
			// basePath set the relative name is then placed under basePath by normalizeFileName.
			if (fname.startsWith("/")) {
				// Remove first slash (android has a basepath)
				fname = fname.substring(1);
			}
			// Read from the stream
			InputStream fstream = openFile(fname);
			bitmap = BitmapFactory.decodeStream(fstream);
			fstream.close();

			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int tw = power_of_two(w);
			int th = power_of_two(h);
			if (tw!=w || th!=h) {
				Bitmap t = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(t);
				Paint p = new Paint();
				c.drawBitmap(bitmap, 0, 0, p);
				bitmap.recycle();
				bitmap = t;
			}

			int[] textureIDs = new int[1];
			glContext.glGenTextures(1, textureIDs, 0);
			int textureID = textureIDs[0];
			glContext.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();

			TextureDesc ret = new TextureDesc();
			ret.name = textureID;
			ret.textureWidth = tw;
			ret.textureHeight = th;
			ret.contentWidth = w;
			ret.contentHeight = h;
			return ret;
		} catch(Exception e) {
			Log.v(TAG, "load_texture:fail: " + e);
		}
	  	return null;
	}

    /**
     * Uses the physical diagonal in inches from pixel counts and dpi; for example, 1080/400 = 2.7
     * and 1920/400 = 4.8 give a diagonal of about 5.5 inches, so the device is not a tablet. Any
     * failure reports false.
     */
    public static boolean is_tablet_device() {
        boolean tablet = false;
        try {
              // Compute screen size
              DisplayMetrics dm = app.getResources().getDisplayMetrics();
              float screenWidth  = dm.widthPixels / dm.xdpi;
              float screenHeight = dm.heightPixels / dm.ydpi;
              double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
              // Tablet devices should have a screen size greater than 6 inch
              tablet = size >= 6;
        } catch(Throwable t) {
              Log.v(TAG, "Failed to compute screen size", t);
        }
        return tablet;
   }

	/**
	 * Builds a non-cancelable dialog on the UI thread. Every button reports the same command with
	 * its index: 0 for cancel, 1 for button1 and 2 for button2, and the last two appear only when
	 * their labels are non-null.
	 */
	public static void show_alert(final String title, final String text, final int command, final String cancel,
			final String button1, final String button2) {
		final MainActivity myapp = app;
		app.mHandler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(myapp);
				builder.setTitle(title);
				builder.setMessage(text);
				builder.setCancelable(false);
				builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						myapp.sendCommand(command, 0);
					}
                });
                if (button1 !=null) {
                    builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
						  		myapp.sendCommand(command, 1);
							}
				    });
                }
				if (button2 !=null) {
					builder.setNeutralButton(button2, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								myapp.sendCommand(command, 2);
							}
						});
				}
				builder.show();
		    }
		});
   	}

	public static String get_current_language() {
		return Locale.getDefault().getLanguage();
	}

	public static String get_documents_path() {
		return app.getFilesDir().getAbsolutePath();
	}

	public static String get_cache_path() {
		return app.getCacheDir().getAbsolutePath();
	}

	/**
	 * Reads the whole file into memory in 1 KiB chunks and decodes it with the platform default
	 * charset; failures return null.
	 */
	public static String load_text_file(String fname) {
		try
		{
			InputStream inputStream = openFile(fname);

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = inputStream.read(buf))!=-1) {
				byteStream.write(buf, 0, len);
			}
			byteStream.close();
			inputStream.close();

			return byteStream.toString();
		} catch(Exception e) {
			Log.v(TAG, "load_text_file:fail: " + e);
		}
	  	return null;
	}



    /**
     * Same read loop as load_text_file but returns raw bytes; null means the file could not be
     * opened or read.
     */
    public static byte[] load_file(String fname) {
        try
        {
            InputStream inputStream = openFile(fname);

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf))!=-1) {
                byteStream.write(buf, 0, len);
            }
            byteStream.close();
            inputStream.close();

            return byteStream.toByteArray();
        } catch(Exception e) {
            Log.v(TAG, "load_file:fail: " + e);
        }
        return null;
    }

    /**
     * Relative names get basePath prepended and absolute ones pass through; for example,
     * "img/a.png" with basePath "/data/res" becomes "/data/res/img/a.png". With basePath null the
     * name is returned unchanged.
     */
    public static String normalizeFileName(String fname) {
		if (!fname.startsWith("/") && basePath != null) {
    		return basePath + "/" + fname;
    	}
		return fname;
    }

    /**
     * Single entry point for reads, so basePath switches all callers at once between assets and
     * files; the caller owns and must close the returned stream.
     */
    public static InputStream openFile(String fname) throws IOException {
		InputStream inputStream;
    	if (basePath == null) {
            inputStream = assetManager.open(fname);
    	} else {
        	File f = new File(normalizeFileName(fname));
			inputStream = new FileInputStream(f);
    	}
		return inputStream;
    }

    // Force game orientation
    public static void force_orientation(boolean landscape) {
    	if (landscape) {
    		Log.v(TAG, "Forcing orientation: landscape");
    		NativeLib.landscape = true;
    	} else {
    		Log.v(TAG, "Forcing orientation: portrait");
    		NativeLib.landscape = false;
    	}
    }

    // Return device model that is running
    public static String get_device_model() {
    	return android.os.Build.MODEL;
    }


    /**
     * Renders a single line of text without wrapping into an ALPHA_8 texture, using a system
     * typeface looked up by name.
     */
    @Deprecated
    public static TextureDesc create_text_texture(String s, String font, boolean bold, float size, float scalex, float scaley, float interline) {
		Paint p = new Paint();
		p.setARGB(255, 255, 255, 255);
		p.setAntiAlias(true);
		p.setSubpixelText(true);
		p.setTextSize(size);
		p.setTypeface(Typeface.create(font, bold ? Typeface.BOLD : Typeface.NORMAL));

		Rect r = new Rect();
		p.getTextBounds(s, 0, s.length(), r);
		// Glyphs taller than the requested size enlarge the height used for the bitmap and for
		// contentHeight.
		if (r.height()>size) {
			size = r.height();
		}

		// The extra pixel on each side leaves room for the (1,1) draw offset below.
		int w = (int)Math.ceil(r.width()*scalex) + 1;
		int h = (int)Math.ceil(size*scaley) + 1;
		int tw = power_of_two(w);
		int th = power_of_two(h);
		Bitmap bitmap = Bitmap.createBitmap(tw, th, Bitmap.Config.ALPHA_8);
		Canvas c = new Canvas(bitmap);
		// Shifts the drawing so the text's left bound lands at the left edge and the text sits at
		// the bottom of the power-of-two bitmap, offset by its top bound.
		c.translate(-r.left * scalex, th - h - r.top * scaley);
		c.scale(scalex, scaley);
		c.drawText(s, 1, 1, p);

		TextureDesc ret = new TextureDesc();
        int[] textureIDs = new int[1];
        glContext.glGenTextures(1, textureIDs, 0);
		int textureID = textureIDs[0];
		glContext.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();

		ret.name = textureID;
		ret.textureWidth = tw;
		ret.textureHeight = th;
		ret.contentWidth = r.width()*scalex;
		ret.contentHeight = size*scaley;
		Paint.FontMetrics fm = p.getFontMetrics();
		// Baseline as a fraction of glyph height measured from the top; for example, top = -30 and
		// bottom = 10 give 30/40 = 0.75.
		ret.baseLine = -fm.top/(-fm.top+fm.bottom);
		return ret;
    }

    public static float clamp(float v, float min, float max) {
    	if (v>max) v = max;
    	if (v<min) v = min;
    	return v;
    }

    /**
     * Word-wraps text to maxwidth (in scaled units), limits it to maxLines lines when that is
     * positive, applies the linebreak overflow mode on the last line, aligns each line (0 left, 1
     * centre, 2 right) and renders the result into an ALPHA_8 texture.
     */
    public static TextureDesc create_text_texture2(String text, int font, boolean bold, float size, float _maxwidth,
            			int align, int linebreak, int maxLines, float scalex, float scaley, float interline) {
		// Rasterises at the larger of the two scales, so the texture stays sharp when it is drawn
		// scaled up; screenWidth/Height later divide that scale back out.
		float scale = (scalex>scaley)?scalex:scaley;

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setARGB(255, 255, 255, 255);
		p.setSubpixelText(true);
		p.setTextSize(size*scale);
		p.setTypeface(getTypeFace(font, bold));

		float maxwidth = _maxwidth*scale;
		// A zero width means no wrap limit, so the GL maximum texture size is used as the limit;
		// the real width is measured from the lines afterwards.
		if (maxwidth==0) {
			int[] maxTextureSize = new int[1];
            glContext.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
			maxwidth = maxTextureSize[0];
		}

		// Compute space width
		Rect spaceSize = new Rect();
		// The bounds of a space stand in for empty lines when aligning, and its advance width is
		// the gap counted between words.
		p.getTextBounds(" ", 0, 1, spaceSize);
		float spaceWidth = p.measureText(" ");

		// Scan string char by char, creating line by line
		Vector<String> lines = new Vector<String>();
		StringBuffer word = new StringBuffer();
		int line = 0;
		StringBuffer currentline = new StringBuffer();
		int length = text.length();
		// The outer loop builds one line per pass; the inner loop consumes words until one does
		// not fit, a newline ends the line, or the text runs out.
		for (int i=0; i<length;) {
			// Is this line the last enabled line?
			int lastline = (maxLines>0 && line==maxLines-1)?1:0;

			// Start scanning line
			float linelength = 0;
			boolean firstWord = true;
			while (i<length) {
				// Start scanning one word
				char c;
				word.setLength(0);
				c = text.charAt(i);
				int wordStart = i;
				// Collects characters up to the next space or newline; i then points at that
				// separator, or at length when the text is exhausted.
				while (c!=' ' && c!='\n' && i<length) {
					word.append(c);
					i++;
					if (i<length) c = text.charAt(i);
				}

				float wordlength = p.measureText(word.toString());

				// A first word wider than the line is cut to fit
				if (firstWord &&
						linelength+wordlength>maxwidth && lastline == 0) {
					float trimmedLength = p.measureText(word.toString());
					i--;
					while(trimmedLength>maxwidth && word.length()>1) {
						word.deleteCharAt(word.length()-1);
						trimmedLength = p.measureText(word.toString());
						i--;
					}
					wordlength = trimmedLength;
				}

				// If not fit at current line, exit and go to other line
				if ((firstWord && linelength+wordlength>maxwidth) ||
						(!firstWord && linelength+wordlength+spaceWidth>maxwidth)) {
					// No break, exit
					if (lastline==1 && linebreak==0) {
						if (!firstWord) {
							currentline.append(' ');
							currentline.append(word);
							wordlength += spaceWidth;
						} else {
							currentline.append(word);
						}
						lines.add(currentline.toString());
						line++;
						currentline.setLength(0);
					} else if (lastline==1 && linebreak==2) {
						if (!firstWord) {
							currentline.append(' ');
							currentline.append(word);
							wordlength += spaceWidth;
						} else {
							currentline.append(word);
						}
						currentline.append("...");
						float sz = p.measureText(currentline.toString());
						// Each delete removes the single character at length-4, the one right
						// before the dots, so "abcdef..." shortens to "abcde..." and so on.
						while (sz>maxwidth && currentline.length()>3) {
							currentline.delete(currentline.length()-4, currentline.length()-3);
							sz = p.measureText(currentline.toString());
						}
						lines.add(currentline.toString());
						line++;
						currentline.setLength(0);
					} else {
						// Any other mode wraps normally: i is rewound to the word's start, so the
						// word opens the next line.
						i = wordStart;
						lines.add(currentline.toString());
						line++;
						currentline.setLength(0);
					}
					break;
				}

				// Append word to line
				if (wordlength>0 || firstWord) {
					if (!firstWord) {
						currentline.append(' ');
						currentline.append(word);
						wordlength += spaceWidth;
					} else {
						currentline.append(word);
					}
				}
				linelength += wordlength;

				// End line on newline
				if (i<length && text.charAt(i)=='\n') {
					lines.add(currentline.toString());
					line++;
					currentline.setLength(0);
					i++;
					break;
				}
				// Skips the space that ended the word; the space's width is added back when the
				// next word is appended.
				i++;
				firstWord = false;
			}
			// Nothing is scanned after the last allowed line, so the remaining text is discarded.
			if (lastline==1) {
				break;
			}
		}

		// Append last line
		if (currentline.length()>0) {
			lines.add(currentline.toString());
			line++;
			currentline.setLength(0);
		}

		// Compute max line size
		float max_width = maxwidth;
		// With an explicit width, lines are aligned within that width; with no limit, the texture
		// is as wide as the widest line.
		if (_maxwidth==0) {
			max_width = 0;
			for (int i=0; i<lines.size(); i++) {
				String l = lines.elementAt(i);
				float lw = p.measureText(l);
				if (lw>max_width) {max_width=lw;}
			}
		}
		// Compute text not empty height
		Paint.FontMetrics fm = p.getFontMetrics();

		float contentWidth = max_width;
		float contentHeight;

		float oneLineSize = (-fm.top+fm.bottom+fm.leading);
		// For n lines the height is (n-1) line steps times interline plus one full line and a
		// pixel; for example, a step of 20, interline 1.5 and 3 lines give 2×20×1.5 + 20 + 1 = 81.
		contentHeight = (lines.size()-1)*oneLineSize*interline + oneLineSize + 1;
		// With no lines at all the sum can go negative, for example when interline exceeds 1, so
		// it is floored at zero.
		if (contentHeight<0) {
			contentHeight = 0;
		}

		// Create texture
		int w = (int)Math.ceil(contentWidth)+2;
		int h = (int)Math.ceil(contentHeight)+2;
		int tw = power_of_two(w);
		int th = power_of_two(h);
		Bitmap bitmap = Bitmap.createBitmap(tw, th, Bitmap.Config.ALPHA_8);
		Canvas c = new Canvas(bitmap);
		// Align texts
		float y = 1;
		Rect bounds = new Rect();
		for (int i=0; i<lines.size(); i++) {
			String l = lines.elementAt(i);
			p.getTextBounds(l, 0, l.length(), bounds);
			if (l.length()==0) {
				// For line breaks, width not included
				bounds.set(spaceSize);
			}

			// Starts at 1 for the left margin; centring adds half the spare width and right
			// alignment all of it, clamped so a line wider than max_width is never shifted left.
			float m = 1.0f;
			if (align==1) {
				m += clamp((max_width - bounds.width()) / 2, 0, max_width);
			} else if (align==2) {
				m += clamp((max_width - bounds.width()), 0, max_width);
			}
			// The y value is the top of the line, so subtracting fm.top (negative) moves the text
			// down to its baseline.
			c.drawText(l, m, y-fm.top, p);
			y += oneLineSize*interline;
		}

		TextureDesc ret = new TextureDesc();
        int[] textureIDs = new int[1];
        glContext.glGenTextures(1, textureIDs, 0);
		int textureID = textureIDs[0];
		glContext.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		glContext.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();

		ret.name = textureID;
		ret.textureWidth = tw;
		ret.textureHeight = th;
		ret.contentWidth = w;
		ret.contentHeight = h;
		ret.screenWidth = w/scale;
		ret.screenHeight = h/scale;
		// A single line reports its real baseline fraction, for example 30/42 for top = -30 and a
		// line step of 42; multi-line blocks report 0.5.
		if (lines.size()>1) {
			ret.baseLine = 0.5f;
		} else {
			ret.baseLine = -fm.top/oneLineSize;
		}
		return ret;
    }

    /**
     * The one live edit box, touched both on the UI thread and from the callers of sync_editbox
     * and hide_editbox; null means none is shown.
     */
    static EditText currentEditText = null;

	/**
	 * Replaces any existing edit box with a new single-line EditText placed at x,y with size w×h
	 * in layout pixels. Colour components are 0..1 values scaled to 0..255; for example, cr = 0.5
	 * gives 127.
	 */
	public static void create_editbox(final float x, final float y, final float w, final float h, final float fontSize,
			final float cr, final float cg, final float cb, final float ca, final String text, final int font,
			final float alpha, final boolean bold) {
		app.mHandler.post(new Runnable() {
				public void run() {
					if (currentEditText !=null) {
						absoluteLayout.removeView(currentEditText);
						currentEditText = null;
					}
					currentEditText = new EditText(app);
					currentEditText.setBackgroundColor(Color.TRANSPARENT);
					currentEditText.setTextColor(Color.argb((int) (ca*255), (int) (cr*255), (int) (cg*255), (int) (cb*255)));

					if (text !=null) {
						currentEditText.setText(text);
					}
					currentEditText.setMaxLines(1);
					currentEditText.setSingleLine();
					currentEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
					currentEditText.setTypeface(getTypeFace(font, bold));

					currentEditText.setPadding(0, 0, 0, 0);

					// Any alpha other than 1 applies a fixed, zero-length animation at 0.5 opacity
					// that is kept after it ends.
					if (alpha!=1.0f) {
						AlphaAnimation alphaAnim = new AlphaAnimation(0.5f, 0.5f);
						alphaAnim.setDuration(0);
						alphaAnim.setFillAfter(true);
						currentEditText.startAnimation(alphaAnim);
					}

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)w, (int)h);
					params.leftMargin = (int)x;
					params.topMargin = (int)y;

					absoluteLayout.addView(currentEditText, params);

					// Listen feedback event
					currentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							// Native text-field callbacks are queued on the GL view rather than
							// called from the UI thread.
							app.getGLView().queueEvent(new Runnable() {
								@Override
								public void run() {
									returnTextField(true);
								}
							});
							// Returning false leaves the editor action to the platform's default
							// handling as well.
							return false;
						}
					});

					// Listen text change events
					currentEditText.addTextChangedListener(new TextWatcher() {
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// The null check stops updates once hide_editbox has cleared the
							// field, even if the view still receives changes.
							if (currentEditText !=null) {
								// The text is read on the UI thread and captured as a String
								// before it is queued, so native code gets that exact value.
								final String value = currentEditText.getText().toString();
								app.getGLView().queueEvent(new Runnable() {
									@Override
									public void run() {
										syncTextFieldText(value);
									}
								});
							}
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						public void afterTextChanged(Editable s) {
						}

					});

					// Request focus
					currentEditText.requestFocus();

					InputMethodManager mgr = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
					// SHOW_FORCED opens the keyboard even though the focus was set from code
					// rather than by a user touch.
					mgr.showSoftInput(currentEditText, InputMethodManager.SHOW_FORCED);
				}
		    });
    }

	public static void sync_editbox(final float x, final float y, final float w, final float h, float alpha) {
		// Returns early when no box exists, and checks again on the UI thread because hide_editbox
		// may clear the field in between.
		if (currentEditText==null) return;
		app.mHandler.post(new Runnable() {
			public void run() {
				if (currentEditText !=null) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) (currentEditText.getLayoutParams());
					params.leftMargin = (int) x;
					params.topMargin = (int) y;
					params.width = (int) w;
					params.height = (int) h;
					currentEditText.setLayoutParams(params);
				}
			}
		});
	}

	public static void hide_editbox() {
		Log.v(TAG, "hide editbox");
		// currentEditText is cleared at once on the calling thread, so sync_editbox and the text
		// watcher stop acting before the posted removal runs; the removal then works on the
		// captured reference.
		final EditText et = currentEditText;
		currentEditText = null;
		app.mHandler.post(new Runnable() {
			public void run() {
				if (et !=null) {
					Log.v(TAG, "Hiding textfield");
					// Hide keyboard first
					InputMethodManager mgr = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden while the view still has a window token; after
					// removeView the token would be gone.
					mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);

					// Remove UI element second
					et.clearFocus();
					et.setVisibility(View.GONE);
					absoluteLayout.removeView(et);
				}
			}
		});
	}

	public static void stats_pageview(final String screen) {
		app.mHandler.post(new Runnable() {
				public void run() {
					app.statsReportPageView(screen);
				}
			});
   	}

	public static void stats_log_event(final String description) {
		app.mHandler.post(new Runnable() {
				public void run() {
					app.statsReportLogEvent(description);
				}
			});
	}

	// Copy file from assets to file
	public static boolean copy_file_from_assets(String fileName, String path) {
		try {
			// Create target directory
			File out = new File(path);
			File outDir = new File(new File(path).getParent());
			if (!outDir.exists()) {
				outDir.mkdirs();
			}

			// Copy
			try (InputStream in = openFile(fileName);
					FileOutputStream f = new FileOutputStream(out)) {
				byte[] buf = new byte[4096];
				int len;
				// Uses the 4 KiB buffer until read reports the end; both streams are closed by
				// try-with-resources, even on failure.
				while ((len = in.read(buf)) > 0) {
					f.write(buf, 0, len);
				}
			}
			return true;
		} catch (Exception e) {
			// return false
			Log.d(TAG, String.valueOf(e.getMessage()));
		}
		return false;
	}

	/**
	 * Checks existence by opening and closing the file; any failure, including permission errors,
	 * reports false.
	 */
	public static boolean resource_exists(String fname) {
		try {
			InputStream inputStream = openFile(fname);
			inputStream.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

    /**
     * Looks up a public no-argument method by name on the activity's runtime class and runs it on
     * the UI thread; a missing method or a failed call is silently ignored.
     */
    public static void call_custom_method_void(final String methodname) {
		app.mHandler.post(new Runnable() {
				public void run() {
					Method method = null;
					try {
						Class<?>[] signature = new Class<?>[0];
						method = app.getClass().getMethod(methodname, signature);
					} catch (NoSuchMethodException ignored) {
					} catch (SecurityException ignored) {
					}
					if (method!=null) {
						try {
							method.invoke(app);
						} catch (IllegalArgumentException ignored) {
						} catch (IllegalAccessException ignored) {
						} catch (InvocationTargetException ignored) {
						}
					}
				}
        });
	}

    /**
     * Same as the no-argument version, but for a public method taking one String.
     */
    public static void call_custom_method_void(final String methodname, final String param) {
		app.mHandler.post(new Runnable() {
				public void run() {
					Method method = null;
					try {
						Class<?>[] signature = new Class<?>[1];
						signature[0] = String.class;
						method = app.getClass().getMethod(methodname, signature);
					} catch (NoSuchMethodException ignored) {
					} catch (SecurityException ignored) {
					}

					if (method!=null) {
						try {
							method.invoke(app, param);
						} catch (IllegalArgumentException ignored) {
						} catch (IllegalAccessException ignored) {
						} catch (InvocationTargetException ignored) {
						}
					}
				}
			});
    }

	/**
	 * Runs on the caller's thread rather than the UI thread, since it must return the value; null
	 * means the method was missing, failed or itself returned null.
	 */
	public static String call_custom_method_string(final String methodname, String param) {
		Method method = null;
		String ret = null;
		try {
			Class<?>[] signature = new Class<?>[1];
			signature[0] = String.class;
			method = app.getClass().getMethod(methodname, signature);
		} catch (NoSuchMethodException ignored) {
		} catch (SecurityException ignored) {
		}

		if (method!=null) {
			try {
				// A return value that is not a String would throw ClassCastException here, which
				// none of the catch clauses handle.
				ret = (String) method.invoke(app, param);
			} catch (IllegalArgumentException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}

		return ret;
	}

	/**
	 * Targets a public method declared with a single Object[] parameter.
	 */
	public static void call_custom_method_void(final String methodname, final Object[] param) {
		Log.v(TAG, "call_custom_method_void");

		app.mHandler.post(new Runnable() {
				public void run() {
					Method method = null;
					try {
						Class<?>[] signature = new Class<?>[1];
						signature[0] = Object[].class;
						method = app.getClass().getMethod(methodname, signature);
					} catch (SecurityException e) {
						Log.v(TAG, "Security Exception");
					} catch (NoSuchMethodException e) {
						Log.v(TAG, "Method not found");
					}

					try {
						Log.v(TAG, "Method found: invoking...");
						// The cast to Object passes the array as one argument instead of spreading
						// it as varargs; the final catch also absorbs the exception thrown when
						// the method was not found.
						method.invoke(app, (Object) param);
					} catch (IllegalArgumentException ignored) {
					} catch (IllegalAccessException ignored) {
					} catch (InvocationTargetException ignored) {
					} catch (Exception ignored) {
					}
				}
			});

	}

	public static int mVideoCommand;

	/**
	 * Stores the command in mVideoCommand before launching a viewer for the video through
	 * startActivityForResult with request code 0.
	 */
	public static void play_fullscreen_video(final String fname, final int command) {
		app.mHandler.post(new Runnable() {
			public void run() {
				mVideoCommand = command;
				// http and https URLs go to the viewer as they are; any other name is treated as
				// an asset path.
				if (fname.startsWith("http://") || fname.startsWith("https://")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse(fname), "video/*");
					app.startActivityForResult(i, 0);
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse("file:///android_asset/"+fname), "video/*");
					app.startActivityForResult(i, 0);
				}
			}
		});
	}

	/**
	 * Only ids 1..5 have names; every other id, including the custom range 11..15, falls back to
	 * "Arial".
	 */
	public static String getFontNameFromId(int font) {
		String fontFamily = "Arial";
		switch (font)
		{
			case 1: fontFamily = "Helvetica"; break;
			case 2: fontFamily = "Lucida Console"; break;
			case 3: fontFamily = "Times New Roman"; break;
			case 4: fontFamily = "Arial"; break;
			case 5: fontFamily = "Roboto Thin"; break;
			default:
				fontFamily = "Arial";
		}
		return fontFamily;
	}

	/**
	 * Custom ids use the registered typeface, which ignores bold, or fall back to a system font
	 * that is not cached. Built-in ids are created once per id and bold combination, then cached.
	 */
	public static Typeface getTypeFace(int font, boolean bold)
	{
		if (mTypefacesMap == null) {
			mTypefacesMap = new HashMap<Integer, Typeface>();
		}
		Typeface tf = null;
		if (isCustomFont(font)) {  //Custom font
			// Font might be registered to current typeface map
			tf = (mTypefacesMap.get(font) == null) ?
					Typeface.create(getFontNameFromId(font), bold ? Typeface.BOLD : Typeface.NORMAL) :
					mTypefacesMap.get(font);
		} else {
			int fontId = font + (bold ? IS_BOLD : 0);
			if (mTypefacesMap.containsKey(fontId)) {
				// Font and style found on current typeface map
				tf = mTypefacesMap.get(fontId);
			} else {
				// Get name from font id and create
				tf = Typeface.create(getFontNameFromId(font), bold ? Typeface.BOLD : Typeface.NORMAL);
				mTypefacesMap.put(fontId, tf);
			}
		}
		return tf;
	}

	public static boolean isCustomFont(int font) {
		// Matches ids 1..5 as registered by font_register_with_id after the +10 offset.
		return font>=11 && font<=15;
	}

	/**
	 * A registration for an id replaces any earlier one; a load failure is logged and leaves the
	 * previous entry unchanged.
	 */
	public static void font_register_with_id(int id, String path) {
		if (mTypefacesMap == null) {
			mTypefacesMap = new HashMap<Integer, Typeface>();
		}
		int fontId = id + CUSTOM_FONT_OFFSET;
		try {
			if (basePath == null) {
				mTypefacesMap.put(fontId, Typeface.createFromAsset(assetManager, path));
			} else {
				mTypefacesMap.put(fontId, Typeface.createFromFile(normalizeFileName(path)));
			}
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}
	}

	public static float get_touch_slop()
	{
		// Values are scaled to this device's density, in pixels and pixels per second
		// respectively.
		return ViewConfiguration.get(app).getScaledTouchSlop();
	}

	public static float get_max_scroll_velocity()
	{
		return ViewConfiguration.get(app).getScaledMaximumFlingVelocity();
	}

	private static RequestQueue mRequestQueue;

	/**
	 * Created on first use with a disk cache under the app cache directory, HttpURLConnection for
	 * transport and 4 network threads, then started and reused for every later request.
	 */
	private static RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// Instantiate the cache
			File cacheDir = new File(app.getCacheDir(), "volley");

			// Set up the network to use HttpURLConnection as the HTTP client.
			BasicNetwork network = new BasicNetwork(new HurlStack());

			// Instantiate the request mRequestQueue with the cache and network.  Start the queue.
			mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), network, 4);
			mRequestQueue.start();
		}
		return mRequestQueue;
	}

	/**
	 * Sends an HTTP request and reports its outcome to native code exactly once, tagged with ptr:
	 * the status, the body and the headers as parallel arrays, or status -1 with nulls when no
	 * response arrived at all.
	 */
	public static void makeRequest(final long ptr, final String urlString, final String method,
								   final ByteBuffer data, final String[] keysString, final String[] valuesString) {
		final Map<String, String> headers = new HashMap<>();
		if (keysString != null && valuesString != null) {
			// Header pairs are matched by index and keysString's length drives the loop, so
			// valuesString must be at least as long.
			for (int i = 0; i < keysString.length; i++) {
				headers.put(keysString[i], valuesString[i]);
			}
		}

		int methodId = Request.Method.GET;
		// Any method string other than these four is sent as GET.
		switch (method) {
			case "GET":     methodId = Request.Method.GET     ; break;
			case "POST":    methodId = Request.Method.POST    ; break;
			case "PUT":     methodId = Request.Method.PUT     ; break;
			case "DELETE":  methodId = Request.Method.DELETE  ; break;
		}

		Request<byte[]> request = new Request<byte[]>(methodId, urlString, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (error.networkResponse != null) {
					// Deliver the error response with its headers
					String keys[] = new String[error.networkResponse.headers.size()];
					String values[] = new String[keys.length];
					Iterator<String> it = error.networkResponse.headers.keySet().iterator();
					for (int i = 0; i < keys.length; i++) {
						String _key = it.next();
						keys[i] = _key;
						values[i] = error.networkResponse.headers.get(_key);
					}
					nativeDeliverResponse_sync(ptr, error.networkResponse.statusCode, error.networkResponse.data, keys, values);
				} else {
					// No response at all
					nativeDeliverResponse_sync(ptr, -1, null, null, null);
				}
			}
		}) {
			@Override
			protected void deliverResponse(byte[] response) {
				// Data is delivered from parseNetworkResponse
			}

			@Override
			protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
				// Canceled requests are not delivered to the native side
				if (isCanceled()) {
					// A request cancelled by cancelRequest still yields a success object for
					// Volley, but nothing reaches native code.
					return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
				} else {
					// Deliver the response with its headers
					String keys[] = new String[response.headers.size()];
					String values[] = new String[keys.length];
					Iterator<String> it = response.headers.keySet().iterator();
					for (int i = 0; i < keys.length; i++) {
						String _key = it.next();
						keys[i] = _key;
						values[i] = response.headers.get(_key);
					}
					nativeDeliverResponse_sync(ptr, response.statusCode, response.data, keys, values);
					return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
				}
			}

			@Override
			public byte[] getBody() throws AuthFailureError
			{
				// array() sends the entire backing array, whatever the buffer's position and
				// limit, and needs a heap-backed buffer.
				return data != null ? data.array() : null;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				return headers;
			}
		};
		// The ptr tag is what cancelRequest matches on; caching is disabled, so every call reaches
		// the network.
		request.setTag(new Long(ptr));
		request.setShouldCache(false);
		getRequestQueue().add(request);
	}

	public static void cancelRequest(final long ptr) {
		// Find and cancel request. cancelAll(Object) matches tags by identity, so the tag is
		// compared by value.
		getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				// Compares by value with equals, because the Long created in makeRequest is a
				// distinct object from the one built here.
				return Long.valueOf(ptr).equals(request.getTag());
			}
		});
	}

	/**
	 * Hops from the Volley thread onto the GL view's queue, so nativeDeliverResponse is always
	 * called from there.
	 */
	private static void nativeDeliverResponse_sync(final long ptr, final int status, final byte[] buffer, final String[] keys, final String[] values) {
		app.getGLView().queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeDeliverResponse(ptr, status, buffer, keys, values);
			}
		});
	}

	private static native void nativeDeliverResponse(long ptr, int status, byte[] buffer, String[] keys, String[] values);

	/**
	 * Changes where every later file, sound, music and font load reads from; resources already
	 * loaded are unaffected. It always returns true.
	 */
	public static boolean set_resource_path(String path) {
		basePath = path;
		return true;
	}

	public static boolean restore_default_resource_path() {
		basePath = null;
		return true;
	}
}
