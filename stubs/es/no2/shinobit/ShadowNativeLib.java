/*
 * Each method appends its name, boxed arguments and thread to calls; LaunchedCase clears the list
 * before each test, and readers iterate it inside synchronized (calls), since a synchronized list
 * does not lock iteration by itself.
 */
package es.no2.shinobit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine, the native library "nativesrc" whose C++ core is not part of this
 * project. Registered as a Robolectric shadow of NativeLib (robolectric.properties), it receives
 * every native method of NativeLib and only keeps each call (name, arguments, thread) so that a
 * run or a test can read them. It has no game logic and answers nothing.
 */
@Implements(NativeLib.class)
public class ShadowNativeLib {

	/** One call the engine received. */
	public static class Call {
		public final String name;
		public final Object[] args;
		public final Thread thread;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
			this.thread = Thread.currentThread();
		}

		@Override
		public String toString() {
			return name + Arrays.deepToString(args) + " on " + thread.getName();
		}
	}

	public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

	private static void keep(String name, Object... args) {
		calls.add(new Call(name, args));
	}

	@Implementation protected static void destroy() { keep("destroy"); }
	@Implementation protected static void pause() { keep("pause"); }
	@Implementation protected static void resume() { keep("resume"); }
	@Implementation protected static void sendKeyDown(int keyCode, String keyChar, int modifiers, double time, boolean isRepeat) {
		keep("sendKeyDown", keyCode, keyChar, modifiers, time, isRepeat);
	}
	@Implementation protected static void sendKeyUp(int keyCode, String keyChar, int modifiers, double time, boolean isRepeat) {
		keep("sendKeyUp", keyCode, keyChar, modifiers, time, isRepeat);
	}
	@Implementation protected static void sendCommand(int command, int button, String value) { keep("sendCommand", command, button, value); }
	@Implementation protected static void frame() { keep("frame"); }
	@Implementation protected static void resize(int width, int height) { keep("resize", width, height); }
	@Implementation protected static void init() { keep("init"); }
	@Implementation protected static void bootstrap() { keep("bootstrap"); }
	@Implementation protected static void touchBegan(int id, float x, float y, double time) { keep("touchBegan", id, x, y, time); }
	@Implementation protected static void touchMoved(int id, float x, float y, double time) { keep("touchMoved", id, x, y, time); }
	@Implementation protected static void touchEnded(int id, float x, float y, double time) { keep("touchEnded", id, x, y, time); }
	@Implementation protected static void touchCancelled(int id, float x, float y, double time) { keep("touchCancelled", id, x, y, time); }
	@Implementation protected static void sendBackKey() { keep("sendBackKey"); }
	@Implementation protected static void sendMenuKey() { keep("sendMenuKey"); }
	@Implementation protected static void syncTextFieldText(String text) { keep("syncTextFieldText", text); }
	@Implementation protected static void returnTextField(boolean take_it) { keep("returnTextField", take_it); }
	@Implementation protected static void accelerometerEvent(float x, float y, float z) { keep("accelerometerEvent", x, y, z); }
	@Implementation protected static void notificationPost(String title, String message) { keep("notificationPost", title, message); }
	@Implementation protected static void nativeDeliverResponse(long ptr, int status, byte[] buffer, String[] keys, String[] values) {
		keep("nativeDeliverResponse", ptr, status, buffer, keys, values);
	}
}
