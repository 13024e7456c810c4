/*
 * Checks what launching, drawing, the life cycle and close_app pass to the engine and leave in
 * NativeLib's static fields, reading the recorded engine calls and, for close_app, the exit
 * status.
 */
package es.no2.shinobit;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import java.security.Permission;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

import javax.microedition.khronos.opengles.GL10;

public class LaunchTest extends LaunchedCase {

	@Test
	public void launchBootstrapsTheEngineAndLaysOutTheViews() {
		// Launching alone makes only two engine calls, bootstrap then resume.
		assertEquals(Arrays.asList("bootstrap[]", "resume[]"), got());
		assertSame(activity, NativeLib.app);
		assertSame(activity.getAssets(), NativeLib.assetManager);
		assertSame(activity.findViewById(R.id.gl_view), view);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(content, NativeLib.absoluteLayout.getParent());
		// absoluteLayout is added as the last child of the content view, so it lies over the GL
		// view.
		assertSame(NativeLib.absoluteLayout, content.getChildAt(content.getChildCount() - 1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

		// The flag is read when an activity is created, so it is set before the second one is
		// built.
		NativeLib.landscape = true;
		GameActivity landscape = Robolectric.buildActivity(GameActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, landscape.getRequestedOrientation());
	}

	@Test
	public void surfaceReachesTheEngineOnTheGlThread() {
		GL10 gl = Start.surface(view, 800, 480);
		// Drawing a frame on the GL thread follows init and resize, and all three run on that same
		// thread.
		Start.onGlThread(view, () -> view.mRenderer.onDrawFrame(gl));
		assertSame(gl, NativeLib.glContext);
		assertEquals(Arrays.asList("init[]", "resize[800, 480]", "frame[]"), got().subList(2, 5));
		assertTrue(threadOf("init").startsWith("GLThread"));
		assertEquals(threadOf("init"), threadOf("frame"));
	}

	@Test
	public void lifeCycleReachesTheEngineAndOnlyFinishingDestroys() {
		controller.pause().resume();
		assertEquals(Arrays.asList("pause[]", "resume[]"), got().subList(2, 4));
		// Recreating without finishing must not destroy the engine; the view is reread from the
		// new activity for later idles.
		controller.recreate();
		view = controller.get().getGLView();
		assertFalse(got().contains("destroy[]"));
		// Sets up a player, sound pool, typeface cache and battery receiver, so that destroy can
		// be seen to clear each of them.
		NativeLib.mediaPlayer = new MediaPlayer();
		NativeLib.init_pool();
		NativeLib.getTypeFace(1, false);
		NativeLib.start_battery_monitoring();
		controller.get().finish();
		controller.pause().stop().destroy();
		assertEquals("destroy", ShadowNativeLib.calls.get(ShadowNativeLib.calls.size() - 1).name);
		assertNull(NativeLib.mediaPlayer);
		assertNull(NativeLib.mSoundPool);
		assertTrue(NativeLib.mTypefacesMap.isEmpty());
		assertNull(NativeLib.batteryLevelReceiver);
	}

	@Test
	public void closeAppFinishesAndExitsWithStatusZero() {
		// Records the exit status and refuses the exit, so that the test JVM lives on.
		boolean[] finishingAtExit = new boolean[1];
		int[] status = { -1 };
		// The empty checkPermission allows every other check, including resetting the manager in
		// the finally block.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				finishingAtExit[0] = activity.isFinishing();
				// Throwing stops System.exit; the exception leaves idle() and is swallowed below.
				throw new SecurityException("exit " + code);
			}
		});
		try {
			NativeLib.close_app();
			idle();
		} catch (SecurityException refused) {
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		// finish must already be under way when exit is called.
		assertTrue(finishingAtExit[0]);
	}
}
