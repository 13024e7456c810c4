package es.no2.shinobit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches the launcher activity with a fresh engine stand-in and NativeLib state. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedCase {
	ActivityController<GameActivity> controller;
	GameActivity activity;
	MainGLSurfaceView view;

	@Before
	public void launch() {
		ShadowNativeLib.calls.clear();
		NativeLib.landscape = false;
		NativeLib.basePath = null;
		NativeLib.mediaPlayer = null;
		NativeLib.mSoundPool = null;
		NativeLib.mTypefacesMap = null;
		NativeLib.mSensorManager = null;
		NativeLib.mAccelerometer = null;
		NativeLib.batteryLevelReceiver = null;
		NativeLib.batteryLevel = -1;
		NativeLib.currentEditText = null;
		NativeLib.musicVolume = NativeLib.soundVolume = 1;
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		view = activity.getGLView();
	}

	/** Runs what the main looper, then the GL thread, have queued. */
	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Start.onGlThread(view, () -> { });
	}

	/** The engine's calls so far, each as name[arguments]. */
	List<String> got() {
		idle();
		List<String> got = new ArrayList<>();
		synchronized (ShadowNativeLib.calls) {
			for (ShadowNativeLib.Call c : ShadowNativeLib.calls) got.add(c.name + Arrays.deepToString(c.args));
		}
		return got;
	}

	/** The thread of the engine's last call of that name. */
	String threadOf(String name) {
		idle();
		String thread = null;
		synchronized (ShadowNativeLib.calls) {
			for (ShadowNativeLib.Call c : ShadowNativeLib.calls) if (c.name.equals(name)) thread = c.thread.getName();
		}
		return thread;
	}
}
