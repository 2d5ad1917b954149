package com.zalvovio.valentinesdaycitylwp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import sun.misc.Unsafe;

/**
 * Android's part for the live wallpaper, here on Robolectric: creates LiveWallpaperService and its
 * engine, gives the engine a surface that draws into a Bitmap, shows it and runs its draw loop.
 * As the start, {@code mvn -q test -Dtest=WallpaperHost} shows the wallpaper on a portrait and then
 * a landscape screen and saves each frame under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

	WallpaperService.Engine engine;
	SurfaceHolder holder;
	Object wallpaperEngine;
	Bitmap frame;

	WallpaperHost start(int width, int height) throws Exception {
		LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
		engine = service.onCreateEngine();
		holder = engine.getSurfaceHolder();
		Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		// allocateInstance makes the wrapper without running any constructor, so its fields stay
		// null, false or 0, and isPreview reads false until a test sets mIsPreview.
		wallpaperEngine = ((Unsafe) unsafe.get(null)).allocateInstance(
				Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
		ReflectionHelpers.setField(engine, "mIWallpaperEngine", wallpaperEngine);
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		engine.onCreate(holder);
		resize(width, height);
		show(true);
		return this;
	}

	// a new surface of this size, as on rotation
	void resize(int width, int height) {
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Each frame draws into frame; posting does nothing, so frame keeps the last drawing.
		ReflectionHelpers.setField(holder, "mSurface", new Surface() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return new Canvas(frame);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
			}
		});
		// Not public, hence reflection; it makes the holder report the new size.
		ReflectionHelpers.callInstanceMethod(holder, "setSurfaceFrameSize",
				ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
	}

	void show(boolean visible) {
		// Both flags are set so that the engine's visibility agrees with the call that follows.
		ReflectionHelpers.setField(engine, "mVisible", visible);
		ReflectionHelpers.setField(engine, "mReportedVisible", visible);
		engine.onVisibilityChanged(visible);
	}

	// runs the main looper, and so the draw loop, a task at a time
	void run(int tasks) {
		for (int i = 0; i < tasks; i++) {
			// Each call runs one queued task.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	// runs frames until the condition holds or the time is up; tells whether it holds
	boolean runUntil(BooleanSupplier condition, long millis) {
		// Wall-clock limit; a condition that already holds runs no task.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			run(1);
		}
		return condition.getAsBoolean();
	}

	void touch(int action, float x, float y) {
		// Down time and event time are both 0.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void run() throws Exception {
		start(480, 800);
		// Never true: runs frames for the whole 3 seconds.
		runUntil(() -> false, 3000);
		save("wallpaper-portrait.png");
		resize(800, 480);
		runUntil(() -> false, 3000);
		save("wallpaper-landscape.png");
	}

	private void save(String name) throws IOException {
		// target/ must exist, as it does after a Maven build; otherwise the stream throws.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("frame: " + file.getAbsolutePath());
	}
}
