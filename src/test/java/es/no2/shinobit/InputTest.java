/*
 * Drives touch, key, sensor, command, text-field, alert and video input through the activity and
 * view, and checks which engine calls ShadowNativeLib recorded and on which thread. Each got()
 * list starts with bootstrap and resume, plus init and resize once a surface is set up, which is
 * why assertions take subLists from index 2 or 4. Widgets are created by posted work, so idle()
 * runs the main looper and the GL thread before the widgets are read.
 */
package es.no2.shinobit;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

public class InputTest extends LaunchedCase {

	/** An event at 1.5 s with one pointer a pair of coordinates, ids first, first + 1, ... */
	static MotionEvent touch(int action, int first, float... xy) {
		// Coordinates come in x, y pairs; an odd last value is ignored.
		int n = xy.length / 2;
		int[] ids = new int[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = first + i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time 0 and event time 1500 ms appear as 1.5 in every touch call; meta state is 0
		// and both precisions are 1.
		return obtain(0, 1500, action, n, ids, coords, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineNormalisedToTheSurface() {
		// On an 800 by 400 surface, a touch at (400, 100) is sent as 400/800 = 0.5 and 100/400 =
		// 0.25.
		Start.surface(view, 800, 400);
		// Shifting by ACTION_POINTER_INDEX_SHIFT puts pointer index 1 into the action, so second
		// names the second pointer.
		int second = 1 << ACTION_POINTER_INDEX_SHIFT;
		view.onTouchEvent(touch(ACTION_DOWN, 0, 400, 100));
		// A pointer-down reports only the new pointer, id 1 at (200, 200), which becomes 0.25,
		// 0.5.
		view.onTouchEvent(touch(ACTION_POINTER_DOWN | second, 0, 400, 100, 200, 200));
		view.onTouchEvent(touch(ACTION_POINTER_DOWN | 2 * second, 0, 400, 100, 200, 200, 0, 0));
		// Finger 0 lifts: fingers 1 and 2 now stand at indexes 0 and 1.
		view.onTouchEvent(touch(ACTION_POINTER_UP, 0, 400, 100, 200, 200, 0, 0));
		// ACTION_MOVE reports every pointer: id 1 at (400, 200) becomes 0.5, 0.5 and id 2 at (800,
		// 0) becomes 1.0, 0.0.
		view.onTouchEvent(touch(ACTION_MOVE, 1, 400, 200, 800, 0));
		// Index 1 in this event holds id 2, so id 2 ends.
		view.onTouchEvent(touch(ACTION_POINTER_UP | second, 1, 400, 200, 800, 0));
		view.onTouchEvent(touch(ACTION_UP, 1, 0, 0));
		// A cancel at (0, 400) is sent as 0.0, 1.0.
		view.onTouchEvent(touch(ACTION_CANCEL, 0, 0, 400));
		assertEquals(Arrays.asList("touchBegan[0, 0.5, 0.25, 1.5]", "touchBegan[1, 0.25, 0.5, 1.5]",
				"touchBegan[2, 0.0, 0.0, 1.5]", "touchEnded[0, 0.5, 0.25, 1.5]", "touchMoved[1, 0.5, 0.5, 1.5]",
				"touchMoved[2, 1.0, 0.0, 1.5]", "touchEnded[2, 1.0, 0.0, 1.5]", "touchEnded[1, 0.0, 0.0, 1.5]",
				"touchCancelled[0, 0.0, 1.0, 1.5]"), got().subList(4, 13));
		assertTrue(threadOf("touchMoved").startsWith("GLThread"));
	}

	@Test
	public void keysReachTheEngineAndOthersGoToTheDefaultHandling() {
		for (int code : new int[] { KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_Z }) {
			// Repeat count 1 on the down event is sent as isRepeat true, and count 0 on the up
			// event as false; times go as milliseconds, 2000.0.
			assertTrue(activity.onKeyDown(code, new KeyEvent(0, 2000, KeyEvent.ACTION_DOWN, code, 1)));
			assertTrue(activity.onKeyUp(code, new KeyEvent(0, 3000, KeyEvent.ACTION_UP, code, 0)));
		}
		for (int code : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU }) {
			assertTrue(activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
			assertTrue(activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code)));
		}
		int volume = KeyEvent.KEYCODE_VOLUME_UP;
		// Volume keys are left to the default handling, so nothing reaches the engine, which the
		// size of 10 below confirms.
		assertFalse(activity.onKeyDown(volume, new KeyEvent(KeyEvent.ACTION_DOWN, volume)));
		// The D-pad key has no printable character and is sent as "\0", while 7 and z go as their
		// characters.
		assertEquals(Arrays.asList("sendKeyDown[19, \0, 0, 2000.0, true]", "sendKeyUp[19, \0, 0, 3000.0, false]",
				"sendKeyDown[14, 7, 0, 2000.0, true]", "sendKeyUp[14, 7, 0, 3000.0, false]",
				"sendKeyDown[54, z, 0, 2000.0, true]", "sendKeyUp[54, z, 0, 3000.0, false]",
				"sendBackKey[]", "sendMenuKey[]"), got().subList(2, 10));
		assertEquals(10, got().size());
		assertTrue(threadOf("sendBackKey").startsWith("GLThread"));
	}

	@Test
	public void accelerometerSendsGMappedToTheScreenWhileRegistered() {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		NativeLib.start_accelerometer();
		assertTrue(shadowOf(sensors).hasListener(activity));
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// 9.80665 is standard gravity, so the readings are 1, 2 and 0.5 g; at ROTATION_90 the
		// engine gets -2 (minus y), -1 (minus x) and 0.5.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(NativeLib.mAccelerometer).setValues(new float[] { 9.80665f, 19.6133f, 4.903325f }).build());
		assertEquals("accelerometerEvent[-2.0, -1.0, 0.5]", got().get(2));
		// While the accelerometer is started, pause unregisters the listener and resume registers
		// it again.
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(activity));
		controller.resume();
		assertTrue(shadowOf(sensors).hasListener(activity));
		NativeLib.stop_accelerometer();
		// After stop_accelerometer, a resume no longer registers it.
		controller.pause().resume();
		assertFalse(shadowOf(sensors).hasListener(activity));
	}

	@Test
	public void commandsPassStringsOnly() {
		// Without a button, 0 is sent; a value that is not a String (42) arrives as null.
		activity.sendCommand(5);
		activity.sendCommand(5, 1);
		activity.sendCommand(5, 2, "x");
		activity.sendCommand(5, 3, 42);
		activity.notificationPost("t", "{}");
		assertEquals(Arrays.asList("sendCommand[5, 0, null]", "sendCommand[5, 1, null]", "sendCommand[5, 2, x]",
				"sendCommand[5, 3, null]", "notificationPost[t, {}]"), got().subList(2, 7));
		assertTrue(threadOf("notificationPost").startsWith("GLThread"));
	}

	@Test
	public void textFieldEditsReachTheEngineUntilHidden() {
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Two boxes in a row leave one field showing "hi", so the second replaces the first.
		NativeLib.create_editbox(10, 20, 300, 40, 16, 1, 0, 0, 1, "old", 1, 1, false);
		NativeLib.create_editbox(10, 20, 300, 40, 16, 1, 0, 0, 1, "hi", 3, 0.5f, true);
		idle();
		assertEquals(1, NativeLib.absoluteLayout.getChildCount());
		EditText field = (EditText) NativeLib.absoluteLayout.getChildAt(0);
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) field.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 300, 40), Arrays.asList(place.leftMargin, place.topMargin, place.width, place.height));
		assertEquals("hi", field.getText().toString());
		// The test expects Color.RED from the color arguments 1, 0, 0, 1.
		assertEquals(Color.RED, field.getCurrentTextColor());
		assertEquals(16, field.getTextSize(), 0);
		assertSame(NativeLib.getTypeFace(3, true), field.getTypeface());
		assertTrue(field.hasFocus());
		assertNotNull(field.getAnimation());
		assertTrue(shadowOf(keyboard).isSoftInputVisible());

		field.setText("hey");
		// Both the text change and the DONE action reach the engine, the latter as returnTextField
		// true.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Arrays.asList("syncTextFieldText[hey]", "returnTextField[true]"), got().subList(2, 4));
		assertTrue(threadOf("returnTextField").startsWith("GLThread"));

		// sync_editbox moves and resizes the open field, which is read back after the posted work
		// runs.
		NativeLib.sync_editbox(1, 2, 3, 4, 1);
		idle();
		place = (RelativeLayout.LayoutParams) field.getLayoutParams();
		assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(place.leftMargin, place.topMargin, place.width, place.height));
		NativeLib.hide_editbox();
		idle();
		// Hiding removes the field from the layout and closes the soft keyboard.
		assertEquals(0, NativeLib.absoluteLayout.getChildCount());
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void alertButtonsSendTheirNumberAndNullButtonsAreLeftOut() {
		int[] buttons = { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL };
		// Negative, positive and neutral buttons send 0, 1 and 2 as the button of command 7.
		for (int button : buttons) {
			NativeLib.show_alert("T", "text", 7, "No", "Yes", "Maybe");
			idle();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertFalse(shadowOf(dialog).isCancelable());
			dialog.getButton(button).performClick();
		}
		assertEquals(Arrays.asList("sendCommand[7, 0, null]", "sendCommand[7, 1, null]", "sendCommand[7, 2, null]"),
				got().subList(2, 5));
		// A null label hides that button; the one label "Ok" goes on the negative button.
		NativeLib.show_alert("T", "text", 7, "Ok", null, null);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
	}

	@Test
	public void videoOpensAViewerAndItsResultSendsTheCommand() {
		NativeLib.play_fullscreen_video("https://127.0.0.1/v.mp4", 7);
		NativeLib.play_fullscreen_video("intro.mp4", 9);
		NativeLib.play_fullscreen_video("http://127.0.0.1/v.mp4", 8);
		idle();
		// getNextStartedActivity returns the latest start first, so web is the http video, started
		// last.
		Intent web = shadowOf(activity).getNextStartedActivity();
		Intent asset = shadowOf(activity).getNextStartedActivity();
		assertEquals("file:///android_asset/intro.mp4", asset.getDataString());
		assertEquals("video/*", asset.getType());
		assertEquals("http://127.0.0.1/v.mp4", web.getDataString());
		assertEquals("https://127.0.0.1/v.mp4", shadowOf(activity).getNextStartedActivity().getDataString());
		// A result with request code 1 that was not asked for sends nothing, so only the two
		// launch calls remain.
		activity.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(2, got().size());
		// Even a cancelled result for the http video sends its command 8, with button 0.
		shadowOf(activity).receiveResult(web, Activity.RESULT_CANCELED, null);
		List<String> got = got();
		assertEquals("sendCommand[8, 0, null]", got.get(2));
	}
}
