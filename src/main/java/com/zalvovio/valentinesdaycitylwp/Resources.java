package com.zalvovio.valentinesdaycitylwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;

// The wallpaper's art and sounds, one instance for every engine, loaded again for each screen size.
public class Resources {

	/**
	 * One instance shared by every engine; getAnInstance is synchronized so two engines asking at
	 * once still get the same one.
	 */
	private static Resources instance;

	public SoundPool soundPool;
	public int[] soundsIDs;
	// Ground layers of a layered scene: the drawables layer0, layer1, ... (none are shipped).
	public ArrayList<Bitmap> grounds = new ArrayList<Bitmap>();
	public ArrayList<Bitmap> sprites;
	public ArrayList<SpriteParameters> spritesParameters;
	// Overlay drawables: "_top" or "_bottom" in a name anchors it there, any other is centred.
	public ArrayList<String> overlays = new ArrayList<String>();

	private Resources() {
		overlays.add("overlay_garland_top");
		overlays.add("overlay_hearts_bottom");
		overlays.add("overlay_message");
	}

	public static synchronized Resources getAnInstance() {
		if (instance == null) {
			instance = new Resources();
		}
		return instance;
	}

	// Loads the grounds and sprites for a width x height screen, and the sounds once.
	public boolean LoadResources(Context context, int width, int height) {
		// Cleared first so that loading for a new screen size replaces the layers rather than
		// adding a second set.
		grounds.clear();
		// getIdentifier gives 0 for an unknown name, so the loop stops at the first missing
		// layerN: with layer0 and layer2 only layer0 loads.
		for (int i = 0; getID(context, "layer" + i) != 0; i++) {
			// Twice the screen width, so there is room to scroll: a 480x800 screen gives layers
			// that cover 960x800.
			grounds.add(getBitmap(context, "layer" + i, width * 2, height));
		}

		// sprites and spritesParameters share their indexes; addSprite always adds to both
		// together.
		sprites = new ArrayList<Bitmap>();
		spritesParameters = new ArrayList<SpriteParameters>();
		addSprite(context, "sprite_heart", new SpriteParameters(SpriteType.HEART, true, 2, 0, 0));
		addSprite(context, "sprite_rain", new SpriteParameters(SpriteType.RAIN, true, 6, 0, 0));
		addSprite(context, "sprite_meteor", new SpriteParameters(SpriteType.METEOR, true, 8, 0, 0));
		// The sign is a HEART with no random trajectory: speed 0, kept at 60% across and 30% down
		// the background.
		addSprite(context, "sprite_sign", new SpriteParameters(SpriteType.HEART, false, 0, 0.6f, 0.3f));

		// The pool and its sound ids are made only on the first load and kept for later ones.
		if (soundPool == null) {
			soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
			soundsIDs = new int[] { soundPool.load(context, R.raw.tone_high, 1),
					soundPool.load(context, R.raw.tone_low, 1) };
		}
		return true;
	}

	private void addSprite(Context context, String drawableName, SpriteParameters parameters) {
		sprites.add(BitmapFactory.decodeResource(context.getResources(), getID(context, drawableName)));
		spritesParameters.add(parameters);
	}

	// A background, scaled with its aspect ratio kept to cover width x height.
	public Bitmap getBitmap(Context context, String drawableName, int width, int height) {
		return scale(context, drawableName, width, height, true);
	}

	// The overlay at that index, scaled with its aspect ratio kept to fit in width x height.
	public Bitmap getOverlay(Context context, int index, int width, int height) {
		return scale(context, overlays.get(index), width, height, false);
	}

	private Bitmap scale(Context context, String drawableName, int width, int height, boolean cover) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), getID(context, drawableName));
		// Example: a 100x200 drawable for 960x800 gives ratios 9.6 and 4; cover takes 9.6
		// (960x1920), fit takes 4 (400x800).
		float xRatio = (float) width / bitmap.getWidth(), yRatio = (float) height / bitmap.getHeight();
		float ratio = cover ? Math.max(xRatio, yRatio) : Math.min(xRatio, yRatio);
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
				Math.round(bitmap.getHeight() * ratio), true);
	}

	private int getID(Context context, String drawableName) {
		return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
	}
}
