/*
 * Checks the wallpaper from the outside. Each test writes default shared preferences, starts a
 * WallpaperHost on a W x H frame, and then drives it with looper tasks, touches, offset changes,
 * resizes or visibility flips. It then checks pixels of host.frame or private engine fields read
 * through ReflectionHelpers. Several tests change preferences and then hide and show the host,
 * expecting the engine to read the new values on the next show.
 */
package com.zalvovio.valentinesdaycitylwp;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

// The jobs of the wallpaper, each through the engine as the host drives it, on the shipped art.
@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {

	/**
	 * A small portrait frame; most pixel checks are picked relative to these two sizes.
	 */
	static final int W = 90, H = 160;
	// the colours of the shipped placeholders
	static final int PORTRAIT1 = Color.rgb(200, 30, 60), PORTRAIT2 = Color.rgb(40, 60, 170),
			LANDSCAPE1 = Color.rgb(120, 40, 160), SIGN = Color.rgb(255, 140, 0);

	/**
	 * This is where the default shared preferences that every test writes come from, and also the
	 * register_url string.
	 */
	Application app = RuntimeEnvironment.getApplication();

	/**
	 * Returns a new editor on each call; callers chain puts and must commit before the host starts
	 * or is shown again.
	 */
	SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	// the background alone: no sprites and no overlay
	WallpaperHost plain() throws Exception {
		// These values are committed before start, so the engine's first read already sees them;
		// list values are stored as strings.
		prefs().putBoolean("animationsEnabled", false).putString("listOverlay", "-1").commit();
		return new WallpaperHost().start(W, H);
	}

	List<Sprite> sprites(WallpaperHost host) {
		// Reads the engine's private field by name, so renaming that field breaks every test that
		// counts sprites.
		return ReflectionHelpers.getField(host.engine, "sprites");
	}

	/**
	 * Returns 0 for an empty list.
	 */
	int count(List<Sprite> sprites, int layer) {
		int count = 0;
		for (Sprite sprite : sprites) {
			count += sprite.getLayerID() == layer ? 1 : 0;
		}
		return count;
	}

	@Test
	public void drawsWhileVisibleAndStopsWhenHidden() throws Exception {
		WallpaperHost host = plain();
		host.run(3);
		assertEquals(PORTRAIT1, host.frame.getPixel(W / 2, H / 2));
		host.show(false);
		// Erasing after the hide means any later draw would show as a non-zero centre pixel.
		host.frame.eraseColor(0);
		host.run(5);
		assertEquals(0, host.frame.getPixel(W / 2, H / 2));
	}

	@Test
	public void slideshowShowsTheNextImageAfterThePeriod() throws Exception {
		// The time check below expects the period value "1" to mean at least 1000 ms before the
		// next image.
		prefs().putString("period", "1").putString("transition", "2").commit();
		// Taken before the host starts, so the elapsed time includes startup and the 1000 ms check
		// is a lower bound.
		long start = System.currentTimeMillis();
		WallpaperHost host = plain();
		// a third image, whose disc shows at the right edge, so that a step back shows
		ReflectionHelpers.<List<String>>getField(host.engine, "imagePortraitList").add("background_landscape1");
		assertTrue(host.runUntil(() -> host.frame.getPixel(W / 2, H / 2) == PORTRAIT2, 10000));
		assertTrue(System.currentTimeMillis() - start >= 1000);
		// Stops on either outcome so the loop ends; the next assertion then requires the third
		// image rather than a return to the first.
		assertTrue(host.runUntil(() -> host.frame.getPixel(W - 5, H / 2) == LANDSCAPE1
				|| host.frame.getPixel(W / 2, H / 2) == PORTRAIT1, 10000));
		assertEquals(LANDSCAPE1, host.frame.getPixel(W - 5, H / 2));
	}

	@Test
	public void swipeBringsTheNextImageThenThePreviousOne() throws Exception {
		WallpaperHost host = plain();
		host.run(3);
		// A leftward drag from x = 85 to x = -20, 105 pixels, which is expected to bring the next
		// image.
		host.touch(ACTION_DOWN, W - 5, H / 2);
		host.touch(ACTION_UP, W - 110, H / 2);
		// until the slide is over and the image in
		assertTrue(host.runUntil(() -> host.frame.getPixel(W / 2, H / 2) == PORTRAIT2
				&& (boolean) ReflectionHelpers.getField(host.engine, "isDrawImageCircle"), 10000));
		// The mirror drag, from x = 5 to x = 110, is expected to go back to the first portrait.
		host.touch(ACTION_DOWN, 5, H / 2);
		host.touch(ACTION_UP, 110, H / 2);
		assertTrue(host.runUntil(() -> host.frame.getPixel(W / 2, H / 2) == PORTRAIT1, 10000));
	}

	@Test
	public void fixedBackgroundScrollsWithTheHomePages() throws Exception {
		prefs().putString("listBackground", "0").commit();
		WallpaperHost host = plain();
		host.run(3);
		assertEquals(Color.BLACK, host.frame.getPixel(W / 2, H / 2));
		// Arguments are xOffset 0.5, yOffset 0, xStep 0.5, yStep 0, xPixels -45, yPixels 0:
		// half-way across the home pages, which should put the landscape colour at the centre.
		host.engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -W / 2, 0);
		host.run(3);
		assertEquals(LANDSCAPE1, host.frame.getPixel(W / 2, H / 2));
	}

	@Test
	public void rotationShowsTheListOfTheOtherShape() throws Exception {
		WallpaperHost host = plain();
		host.run(3);
		assertEquals(PORTRAIT1, host.frame.getPixel(W / 2, H / 2));
		// The new surface is 160 x 90, so the centre checked is (80, 45).
		host.resize(H, W);
		host.run(3);
		assertEquals(LANDSCAPE1, host.frame.getPixel(H / 2, W / 2));
	}

	@Test
	public void spritesThatAreOnGetTheirCopiesOnTheirOwnLayers() throws Exception {
		// The expected counts follow Resources' sprite order: heart, rain, meteor, sign. With
		// seekBar1 unset, ten hearts are expected; seekBar2 gives two rain copies, and meteors are
		// off.
		prefs().putInt("seekBar2", 2).putBoolean("seekBarEnabled3", false).commit();
		WallpaperHost host = new WallpaperHost().start(W, H);
		List<Sprite> sprites = sprites(host);
		assertEquals(10, count(sprites, 0));
		assertEquals(2, count(sprites, 1));
		assertEquals(0, count(sprites, 2));
		assertEquals(1, count(sprites, 3));
		// rain falls on every frame; a heart may turn back to where it was
		Sprite rain = sprites.get(10);
		// Index 10 is taken as rain because the ten hearts are expected to come first in the list.
		float x = rain.getXPosition(), y = rain.getYPosition();
		host.run(3);
		assertTrue(x != rain.getXPosition() || y != rain.getYPosition());

		// the fixed sign alone, at its place on the background
		prefs().putBoolean("seekBarEnabled1", false).putBoolean("seekBarEnabled2", false).commit();
		// Hiding and then showing again is expected to rebuild the sprites from the new
		// preferences.
		host.show(false);
		host.show(true);
		host.run(3);
		// The sign's relative place 0.6, 0.3 on a 90 x 160 background gives a top-left corner of
		// (54, 48); the pixel 4 in from each edge falls inside its bitmap.
		assertEquals(SIGN, host.frame.getPixel(W * 6 / 10 + 4, H * 3 / 10 + 4));

		prefs().putBoolean("animationsEnabled", false).commit();
		host.show(false);
		host.show(true);
		// The list must be empty, not just left undrawn.
		assertEquals(0, sprites(host).size());
	}

	@Test
	public void tapPushesNearbyWanderingSpritesButNotRainOrMeteors() throws Exception {
		// Thirty wandering hearts make it likely that some lie near the tap.
		prefs().putInt("seekBar1", 30).commit();
		WallpaperHost host = new WallpaperHost().start(W, H);
		float x = 45.5f, y = 80.5f;
		// The area is 90 + 160 / 5 = 122: a heart whose centre is closer than this to the tap on
		// both axes must be pushed.
		int area = W + H / 5, pushed = 0;
		host.touch(ACTION_DOWN, x, y);
		for (Sprite sprite : sprites(host)) {
			int counter = ReflectionHelpers.getField(sprite, "tempCounter");
			boolean wanders = sprite.isTrajectoryRandom() && sprite.getSpriteType() == SpriteType.HEART;
			if (wanders && Math.abs(sprite.getXPosition() + sprite.getWidth() / 2 - x) < area
					&& Math.abs(sprite.getYPosition() + sprite.getHeight() / 2 - y) < area) {
				// Pushed hearts get a tempCounter of 20; rain, meteors and the fixed sign must
				// stay at 0, and distant hearts are not checked.
				assertEquals(20, counter);
				pushed++;
			} else if (!wanders) {
				assertEquals(0, counter);
			}
		}
		// This fails if no heart was near, since the loop would then have checked no push at all.
		assertTrue(pushed > 0);
	}

	@Test
	public void tapInTheMiddlePlaysASoundOnlyWithSoundsOn() throws Exception {
		WallpaperHost host = plain();
		// The pool belongs to the Resources singleton and is created only once, so this shadow
		// sees plays from any engine.
		ShadowSoundPool pool = shadowOf(Resources.getAnInstance().soundPool);
		// Clears earlier plays so the check sees only this tap.
		pool.clearPlayed();
		host.touch(ACTION_DOWN, W / 2, H / 2);
		assertTrue(pool.wasResourcePlayed(R.raw.tone_high) || pool.wasResourcePlayed(R.raw.tone_low));
		pool.clearPlayed();
		// No hide-and-show follows, so the engine is expected to read soundsEnabled at each tap.
		prefs().putBoolean("soundsEnabled", false).commit();
		host.touch(ACTION_DOWN, W / 2, H / 2);
		assertFalse(pool.wasResourcePlayed(R.raw.tone_high) || pool.wasResourcePlayed(R.raw.tone_low));
	}

	@Test
	public void overlayIsDrawnAtTheAnchorOfItsName() throws Exception {
		prefs().putBoolean("animationsEnabled", false).commit();
		WallpaperHost host = new WallpaperHost().start(W, H);
		host.run(3);
		// With no listOverlay stored, the top-anchored garland is expected, checked 2 rows below
		// the top edge.
		assertEquals(Color.rgb(255, 215, 0), host.frame.getPixel(W / 2, 2));
		prefs().putString("listOverlay", "1").commit();
		host.show(false);
		host.show(true);
		host.run(3);
		// Index 1 is the bottom-anchored hearts overlay, checked 3 rows above the bottom edge.
		assertEquals(Color.rgb(240, 240, 240), host.frame.getPixel(W / 2, H - 3));
		prefs().putString("listOverlay", "2").commit();
		host.show(false);
		host.show(true);
		host.run(3);
		// Index 2 has no anchor word in its name, so the centre is checked.
		assertEquals(Color.rgb(255, 180, 200), host.frame.getPixel(W / 2, H / 2));
	}

	@Test
	public void groundLayersAreScrolledOrCentredInPreview() throws Exception {
		WallpaperHost host = plain();
		// The ground is three frames wide: green, with a blue first third, so the colour at the
		// centre shows which part is drawn.
		Bitmap ground = Bitmap.createBitmap(3 * W, H, Bitmap.Config.ARGB_8888);
		ground.eraseColor(Color.GREEN);
		Canvas canvas = new Canvas(ground);
		canvas.clipRect(0, 0, W, H);
		canvas.drawColor(Color.BLUE);
		// Added directly to the shared list after start; the next frames are expected to draw it.
		Resources.getAnInstance().grounds.add(ground);
		host.run(3);
		assertEquals(Color.BLUE, host.frame.getPixel(W / 2, H / 2));
		// Marks the engine's wrapper as a preview; the centred ground's green middle is then
		// expected at the centre.
		ReflectionHelpers.setField(host.wallpaperEngine, "mIsPreview", true);
		host.run(3);
		assertEquals(Color.GREEN, host.frame.getPixel(W / 2, H / 2));
	}

	/**
	 * Sends two taps 120 ms apart at (40, 40), each held for 50 ms and timed from the given time,
	 * so separate calls can be kept far apart.
	 */
	void doubleTap(WallpaperHost host, long time) {
		for (long t : new long[] { 0, 120 }) {
			host.engine.onTouchEvent(MotionEvent.obtain(time, time + t, ACTION_DOWN, 40, 40, 0));
			host.engine.onTouchEvent(MotionEvent.obtain(time, time + t + 50, ACTION_UP, 40, 40, 0));
		}
	}

	@Test
	public void doubleTapOpensSettingsUnlessTurnedOff() throws Exception {
		WallpaperHost host = plain();
		doubleTap(host, 1000);
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		prefs().putBoolean("double_tap", false).commit();
		doubleTap(host, 5000);
		// getNextStartedActivity removes the intent it returns, so null means the second double
		// tap started nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void settingsScreenStoresWhatTheEngineReads() throws Exception {
		// setup() runs create, start and resume, which inflates the preferences.
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (String key : new String[] { "transition", "period", "listBackground", "listOverlay",
				"slidingEnabled", "animationsEnabled", "soundsEnabled", "double_tap", "volumeLevel",
				"seekBarEnabled1", "seekBarEnabled2", "seekBarEnabled3", "seekBarEnabled4",
				"seekBar1", "seekBar2", "seekBar3" }) {
			// The key is used as the message, naming the missing preference.
			assertNotNull(key, settings.findPreference(key));
		}
		SeekBarPreference hearts = (SeekBarPreference) settings.findPreference("seekBar1");
		((SeekBar) hearts.onCreateDialogView()).setProgress(3);
		// Closing as if with OK saves 3 under seekBar1, which a new host must turn into three
		// layer-0 copies.
		hearts.onDialogClosed(true);
		assertEquals(3, count(sprites(new WallpaperHost().start(W, H)), 0));
	}

	@Test
	public void engineRegistersThisInstallWithTheServer() throws Exception {
		URL url = new URL(app.getString(R.string.register_url));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
		BlockingQueue<String> queries = new LinkedBlockingQueue<String>();
		server.createContext(url.getPath(), exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			// Replies 200 with no body, since -1 means no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			new WallpaperHost().start(W, H);
			// Waits up to 10 s, because the request may arrive after start returns.
			String query = queries.poll(10, TimeUnit.SECONDS);
			// installID is read only after the request, by which time the install has been given
			// one.
			assertEquals("package=" + app.getPackageName() + "&id="
					+ PreferenceManager.getDefaultSharedPreferences(app).getString("installID", null), query);
		} finally {
			// Stopped without delay in finally, so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}
}
