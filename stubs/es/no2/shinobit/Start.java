package es.no2.shinobit;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import javax.microedition.khronos.opengles.GL10;

/**
 * The start command (see README): Robolectric, standing in for the device, launches the
 * manifest's launcher activity; this runner then does the host's part (the GL surface created with
 * the GL stand-in, sized and drawn, a touch, a key, pause, resume, finish) and prints what the
 * engine stand-in received, one call a line. onGlThread is the host's GL thread for tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Runs r on the view's GL thread, as the device would, and waits until it has run. */
	public static void onGlThread(MainGLSurfaceView view, Runnable r) {
		final CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(() -> {
			try {
				r.run();
			} finally {
				done.countDown();
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("GL thread does not run");
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The device's part when the surface is made: created, then sized, with the GL stand-in. */
	public static GL10 surface(MainGLSurfaceView view, int width, int height) {
		GL10 gl = StubGL10.create();
		onGlThread(view, () -> {
			view.mRenderer.onSurfaceCreated(gl, null);
			view.mRenderer.onSurfaceChanged(gl, width, height);
		});
		return gl;
	}

	@Test
	public void start() {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = controller.get();
		MainGLSurfaceView view = activity.getGLView();
		GL10 gl = surface(view, 800, 480);
		onGlThread(view, () -> view.mRenderer.onDrawFrame(gl));

		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 240, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 400, 240, 0));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
		onGlThread(view, () -> view.mRenderer.onDrawFrame(gl));

		controller.pause().resume();
		activity.finish();
		controller.pause().stop().destroy();

		List<ShadowNativeLib.Call> received;
		synchronized (ShadowNativeLib.calls) {
			received = new ArrayList<>(ShadowNativeLib.calls);
		}
		System.out.println("The engine received:");
		for (ShadowNativeLib.Call call : received) {
			System.out.println("  " + call);
		}
	}
}
