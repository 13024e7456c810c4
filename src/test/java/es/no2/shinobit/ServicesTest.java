/*
 * Tests NativeLib's services: music and sounds against the Robolectric media shadows, battery
 * broadcasts, saved values, files from the assets or the resource path, device facts, URLs, and
 * the custom methods and hooks a game activity can add. resources points the resource path at a
 * cache folder holding its own text.txt; restore_default_resource_path goes back to the assets.
 */
package es.no2.shinobit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class ServicesTest extends LaunchedCase {

	/** A game's activity with its own methods and hooks; each call is kept with its thread. */
	public static class HookedActivity extends GameActivity {
		/**
		 * Each entry holds the thread's name, so the test can check the hooks ran on the UI
		 * thread.
		 */
		final List<String> seen = new ArrayList<>();

		void see(String what) { seen.add(what + " on " + Thread.currentThread().getName()); }
		public void ping() { see("ping"); }
		public void echo(String s) { see("echo " + s); }
		/**
		 * The Object[] arrives as one argument, so its length 2 is what is recorded.
		 */
		public void many(Object[] a) { see("many " + a.length); }
		public String upper(String s) { return s.toUpperCase(); }
		@Override public void showBanner() { see("showBanner"); }
		@Override public void hideBanner() { see("hideBanner"); }
		@Override public void preloadFullScreen() { see("preloadFullScreen"); }
		@Override public void statsReportPageView(String page) { see("page " + page); }
		@Override public void statsReportLogEvent(String name) { see("event " + name); }
	}

	File resources() throws Exception {
		File dir = new File(activity.getCacheDir(), "res");
		dir.mkdirs();
		Files.write(new File(dir, "text.txt").toPath(), "from folder".getBytes());
		NativeLib.set_resource_path(dir.getPath());
		return dir;
	}

	@Test
	public void musicPlaysFromAssetsOrResourcePathAndFollowsTheLifeCycle() throws Exception {
		// Gives every data source default media info, so the shadow player can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// A volume set before playing is applied to the new player.
		NativeLib.setMusicVolume(0.5f);
		NativeLib.play_music("music.mp3", false);
		ShadowMediaPlayer player = shadowOf(NativeLib.mediaPlayer);
		assertEquals(State.STARTED, player.getState());
		assertEquals(0.5f, player.getLeftVolume(), 0);
		assertFalse(NativeLib.mediaPlayer.isLooping());
		NativeLib.setMusicVolume(0.25f);
		assertEquals(0.25f, player.getLeftVolume(), 0);
		assertEquals(0.25f, NativeLib.getMusicVolume(), 0);
		// The player follows the activity: paused on pause, started again on resume.
		controller.pause();
		assertEquals(State.PAUSED, player.getState());
		controller.resume();
		assertEquals(State.STARTED, player.getState());

		File dir = resources();
		NativeLib.play_music("song.ogg", true);
		// With a resource path set, the player reads the file from that folder rather than from
		// the assets.
		assertEquals(DataSource.toDataSource(dir + "/song.ogg"), player.getDataSource());
		assertTrue(NativeLib.mediaPlayer.isLooping());
		NativeLib.stop_music();
		// stop_music releases the player (END) and clears the field.
		assertEquals(State.END, player.getState());
		assertNull(NativeLib.mediaPlayer);

		NativeLib.restore_default_resource_path();
		NativeLib.play_music("missing.mp3", false);
		// A missing file leaves the new player IDLE, yet the last music volume, 0.25, is still
		// applied.
		assertEquals(State.IDLE, shadowOf(NativeLib.mediaPlayer).getState());
		assertEquals(0.25f, shadowOf(NativeLib.mediaPlayer).getLeftVolume(), 0);
	}

	@Test
	public void soundsPlayAtTheirVolumeTimesTheSoundVolume() throws Exception {
		String path = resources() + "/shot.wav";
		NativeLib.setSoundVolume(0.5f);
		// Playing a sound that was never preloaded does nothing and creates no pool.
		NativeLib.play_sound("shot.wav", 0);
		assertNull(NativeLib.mSoundPool);
		NativeLib.preload_sound("shot.wav");
		NativeLib.play_sound("shot.wav", 0.8f);
		// The sound's own volume times the sound volume: 0.8 × 0.5 = 0.4.
		assertEquals(0.4f, shadowOf(NativeLib.mSoundPool).getPathPlaybacks(path).get(0).leftVolume, 1e-6);
		assertEquals(0.5f, NativeLib.getSoundVolume(), 0);
		NativeLib.unload_sound("shot.wav");
		assertFalse(NativeLib.mSoundPoolMap.containsKey("shot.wav"));
		NativeLib.restore_default_resource_path();
		// A missing sound must not throw.
		NativeLib.play_sound("missing.wav", 1);
	}

	@Test
	public void batteryBroadcastsFillTheReadingsUntilMonitoringStops() {
		NativeLib.start_battery_monitoring();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100)
				.putExtra("status", 2).putExtra("temperature", 310).putExtra("voltage", 4100).putExtra("health", 2);
		activity.sendBroadcast(battery);
		idle();
		// level 45 over scale 100 gives 0.45.
		assertEquals(0.45f, NativeLib.get_battery_level(), 1e-6);
		assertEquals(Arrays.asList(2, 310, 4100, 2), Arrays.asList(NativeLib.get_battery_status(),
				NativeLib.get_battery_temperature(), NativeLib.get_battery_voltage(), NativeLib.get_battery_health()));
		// With no scale, the level stays at 0.45, while a missing voltage reads back as -1.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10));
		idle();
		assertEquals(0.45f, NativeLib.get_battery_level(), 1e-6);
		assertEquals(-1, NativeLib.get_battery_voltage());
		NativeLib.stop_battery_monitoring();
		// After monitoring stops, level 90 is no longer read.
		activity.sendBroadcast(battery.putExtra("level", 90));
		idle();
		assertEquals(0.45f, NativeLib.get_battery_level(), 1e-6);
	}

	@Test
	public void savedValuesComeBackAndMissingOnesAreZeroOrNull() {
		NativeLib.save_value("score", 12);
		NativeLib.save_string_value("name", "ana");
		assertEquals(12, NativeLib.load_value("score"));
		assertEquals("ana", NativeLib.load_string_value("name"));
		// A key never saved loads as 0, or as null for strings.
		assertEquals(0, NativeLib.load_value("none"));
		assertNull(NativeLib.load_string_value("none"));
	}

	@Test
	public void filesComeFromTheAssetsOrTheResourcePath() throws Exception {
		assertEquals("hello", NativeLib.load_text_file("text.txt"));
		assertArrayEquals("hello".getBytes(), NativeLib.load_file("text.txt"));
		assertFalse(NativeLib.resource_exists("none.txt"));
		assertNull(NativeLib.load_file("none.txt"));
		File copy = new File(NativeLib.get_documents_path(), "a/b/copy.txt");
		// The copy succeeds even though its folders a/b do not exist yet.
		assertTrue(NativeLib.copy_file_from_assets("text.txt", copy.getPath()));
		assertEquals("hello", new String(Files.readAllBytes(copy.toPath())));

		File dir = resources();
		// A file in the resource folder takes the place of the asset of the same name, and while
		// that folder is set an asset-only file such as music.mp3 is not found.
		assertEquals("from folder", NativeLib.load_text_file("text.txt"));
		assertFalse(NativeLib.resource_exists("music.mp3"));
		// A full path is read as is, whatever the resource path.
		assertEquals("hello", NativeLib.load_text_file(copy.getPath()));
		NativeLib.restore_default_resource_path();
		assertTrue(NativeLib.resource_exists("music.mp3"));
		assertEquals(activity.getFilesDir().getAbsolutePath(), NativeLib.get_documents_path());
		// The cache path is the parent of the res folder that resources made.
		assertEquals(dir.getParent(), NativeLib.get_cache_path());
	}

	@Test
	public void deviceFactsComeFromTheDevice() {
		Locale before = Locale.getDefault();
		Locale.setDefault(new Locale("es", "ES"));
		assertEquals("es", NativeLib.get_current_language());
		Locale.setDefault(before);
		// These values come from Robolectric's default device and configuration.
		assertEquals("robolectric", NativeLib.get_device_model());
		assertFalse(NativeLib.is_tablet_device());
		assertEquals(16, NativeLib.get_touch_slop(), 0);
		assertEquals(8000, NativeLib.get_max_scroll_velocity(), 0);
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp")
	public void aScreenOfSixInchesIsATablet() {
		assertTrue(NativeLib.is_tablet_device());
	}

	@Test
	public void openUrlStartsAViewerAndIgnoresWhenNoneTakesIt() {
		NativeLib.open_url("http://127.0.0.1/page");
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("http://127.0.0.1/page", viewer.getDataString());
		// With activity checks on, startActivity throws when no activity resolves the intent, so
		// open_url must absorb that and start nothing.
		shadowOf(activity.getApplication()).checkActivities(true);
		NativeLib.open_url("nothing:here");
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void customMethodsAndHooksRunOnTheUiThread() {
		// Building this activity makes it the one NativeLib calls into; view is switched so idle()
		// runs its GL thread.
		HookedActivity game = Robolectric.buildActivity(HookedActivity.class).setup().get();
		view = game.getGLView();
		NativeLib.call_custom_method_void("ping");
		NativeLib.call_custom_method_void("echo", "hi");
		NativeLib.call_custom_method_void("many", new Object[] { 1, "2" });
		// Unknown names, with or without arguments, are ignored without a throw.
		NativeLib.call_custom_method_void("unknown");
		NativeLib.call_custom_method_void("unknown", new Object[0]);
		NativeLib.show_banner();
		NativeLib.hide_banner();
		// refresh_banner is recorded as a second showBanner.
		NativeLib.refresh_banner();
		NativeLib.preloadFullScreen();
		NativeLib.stats_pageview("menu");
		NativeLib.stats_log_event("win");
		// showFullScreen(4) reaches the engine as command 4 with button 0, not as a hook.
		NativeLib.showFullScreen(4);
		assertEquals("A", NativeLib.call_custom_method_string("upper", "a"));
		assertNull(NativeLib.call_custom_method_string("unknown", "a"));
		// Still empty because the calls are posted to the main looper; got() below runs them.
		assertTrue(game.seen.isEmpty());
		assertEquals("sendCommand[4, 0, null]", got().get(got().size() - 1));
		// Robolectric runs the test on the main thread, so its name is the UI thread's name.
		String ui = " on " + Thread.currentThread().getName();
		assertEquals(Arrays.asList("ping" + ui, "echo hi" + ui, "many 2" + ui, "showBanner" + ui, "hideBanner" + ui,
				"showBanner" + ui, "preloadFullScreen" + ui, "page menu" + ui, "event win" + ui), game.seen);
	}
}
