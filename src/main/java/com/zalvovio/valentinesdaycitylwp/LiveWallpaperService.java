/*
 * Runs an animated Android live wallpaper whose ImageEngine redraws the surface in a loop: it
 * posts one Runnable to a Handler, and each draw() call posts it again while the wallpaper is
 * visible. Frames come from one of two sources. If the Resources object supplies ground bitmaps,
 * they are stacked layer by layer with sprite layers between them. Otherwise a slideshow of
 * drawables is picked by name as portrait or landscape images, and it switches between a still
 * phase and a fade or slide transition phase. Sprites and an optional overlay are drawn on top.
 * Touches play sounds, push nearby sprites, swipe through images or open settings.
 * onSurfaceChanged fills in the display size and imageList that drawing and image loading rely on.
 */
package com.zalvovio.valentinesdaycitylwp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/**
 * The service only creates engines; all state lives in each ImageEngine.
 */
public class LiveWallpaperService extends WallpaperService {
	
	@Override
	public Engine onCreateEngine() {
		return new ImageEngine(this);
	}

	/**
	 * Holds the whole wallpaper state. The lifecycle callbacks, touch handling and the Handler
	 * loop all read and write these fields on the thread that owns the Handler.
	 */
	class ImageEngine extends Engine {

		private Context context;
		private SharedPreferences prefs;
		private AudioManager audioManager;

		/**
		 * Points at either imagePortraitList or imageLandscapeList, and is chosen again in
		 * onSurfaceChanged. Because it is the same list object, not a copy, nextID indexes
		 * whichever list is active.
		 */
		private ArrayList<String> imageList;
		private ArrayList<String> imagePortraitList;
		private ArrayList<String> imageLandscapeList;
		/**
		 * imageCurrent is the slide on screen and imageNext is the slide prefetched for the next
		 * transition. overlayBitmap is drawn last, over everything.
		 */
		private Bitmap imageCurrent, imageNext, overlayBitmap;
		private ArrayList<Sprite> sprites;

		private Resources resources;
		private GestureDetector gestureDetector;

		/**
		 * Stream ID returned by the sound pool, kept so the sound can be stopped when the
		 * wallpaper is hidden or destroyed.
		 */
		private int soundCurrent;

		/**
		 * Fraction from onOffsetsChanged, used to scroll wide bitmaps: the bitmap is shifted left
		 * by xOffset times (bitmap width minus screen width).
		 */
		private float xOffset;
		private float lastTouchX;
		/**
		 * Pixel offset from onOffsetsChanged. Touch handling negates it to turn screen x into
		 * wallpaper x, and random-trajectory sprites are rendered with it.
		 */
		private int xPixelOffset;
		/**
		 * moved is cleared on each touch down and set after a swipe is handled. resourcesLoaded
		 * guards every use of the sound pool.
		 */
		private boolean moved, resourcesLoaded;

		private int displayWidth, displayHeight;
		/**
		 * Transition kind: 1 is fade, 2 is slide from the right, 3 is slide from the left, and any
		 * other value falls back to fade. Swipes overwrite it until the transition ends.
		 */
		private int TRANSITION;
		/**
		 * Length of the still phase in milliseconds. A swipe sets it to 0 so the next drawImage
		 * starts a transition at once.
		 */
		private int CHANGE_PERIOD;
		/**
		 * Index in imageList of the image currently shown. The next image is at nextID + 1,
		 * wrapping to 0.
		 */
		private int nextID = 0;

		/**
		 * true means the still phase (drawImage), and false means a transition is in progress
		 * (drawTransition).
		 */
		private boolean isDrawImageCircle = true;

		/**
		 * Start time of the current still phase, compared with CHANGE_PERIOD in drawImage.
		 */
		private long startDraw;
		/**
		 * Milliseconds added up only from the time spent inside the transition drawing methods,
		 * not wall-clock time between frames. The transition's progress is derived from this
		 * value.
		 */
		private long transitionTime = 0;
		/**
		 * speedChange is alpha units per accumulated millisecond, so a fade takes 255 / 0.125 =
		 * 2040 ms to complete. speedSlideChange is pixels per millisecond, so a 1080 px screen
		 * slides in 360 ms.
		 */
		private float speedChange = 0.125f, speedSlideChange = 3;
		private Random randomGenerator = new Random();
		/**
		 * Fields of R.drawable, read by reflection so that images are found by their resource
		 * names.
		 */
		private Field[] fields;
		/**
		 * Background task that is still running, or null once it has finished. onDestroy cancels
		 * it if it is still set.
		 */
		private AsyncTask<Void, Void, Void> registerTask;

		private final Handler handler = new Handler();
		/**
		 * One shared Runnable. Callers always remove it before posting it again, so at most one
		 * frame stays queued.
		 */
		private final Runnable iteration = new Runnable() {
			@Override
			public void run() {
				draw();
			}
		};

		public ImageEngine(Context context) {
			super();

			this.context = context;
			imageList = new ArrayList<String>();
			imagePortraitList = new ArrayList<String>();
			imageLandscapeList = new ArrayList<String>();

			prefs = PreferenceManager
					.getDefaultSharedPreferences(LiveWallpaperService.this);

			// The preferences store numbers as strings. "period" is in seconds and is turned into
			// milliseconds, so the default "10" gives 10000.
			TRANSITION = Integer.valueOf(prefs.getString("transition", "1"));
			CHANGE_PERIOD = Integer
					.valueOf(prefs.getString("period", "10")) * 1000;

			resources = Resources.getAnInstance();
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			fields = R.drawable.class.getFields();
			
			// Sorts drawables whose names contain "ground" into portrait or landscape lists by
			// name. blank_stub entries are skipped, and names with neither word are ignored.
			for (int i = 0; i < fields.length; i++) {

				if (fields[i].getName().contains("ground")
						&& !fields[i].getName().contains("blank_stub")) {
					if (fields[i].getName().contains("portrait")) {
						imagePortraitList.add(fields[i].getName());
					} else if (fields[i].getName().contains("landscape")) {
						imageLandscapeList.add(fields[i].getName());
					}
				}
			}

			// If no name matched, the slideshow is turned off by storing listBackground "0". All
			// "ground" drawables, this time including blank_stub, are then treated as landscape
			// images, so the lists are not left empty.
			if ((imagePortraitList.size() == 0)
					&& (imageLandscapeList.size() == 0)) {
				
				SharedPreferences.Editor prefEditor = prefs
						.edit();
				prefEditor.putString("listBackground", "0");
				prefEditor.commit();
				
				for (int i = 0; i < fields.length; i++) {
					try {
						if (fields[i].getName().contains("ground")) {
							imageLandscapeList.add(fields[i].getName());
						}
					} catch (Exception e) {
					}
				}
			}
			
			
			// Starts the first still phase's timer.
			startDraw = System.currentTimeMillis();
			
			// Needed so that onTouchEvent receives touches at all.
			setTouchEventsEnabled(true);
		}
		
		private void Initialize() {
			// Runs Utilities.register off the main thread. onPostExecute clears the field so
			// onDestroy will not cancel a task that has already finished.
			registerTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					Utilities.register(context);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					registerTask = null;
				}

			};

			registerTask.execute((Void)null, (Void)null, (Void)null);
			
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			
			// The frame loop starts here, before the gesture detector exists. onTouchEvent needs
			// gestureDetector, so it must be created before the first touch arrives.
			Initialize();
			this.handler.post(this.iteration);

			
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			    @Override
			    public boolean onDoubleTap(MotionEvent e) {

			        // A double tap opens SettingsActivity unless the double_tap preference is off.
			        // NEW_TASK is required because the start comes from a service context. The tap
			        // is always reported as handled.
			        if(prefs.getBoolean("double_tap", true)){
			        	
			        	Intent intent = new Intent(context, SettingsActivity.class);
				    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    	context.startActivity(intent);
			        }
			        
			     	return true;
			    }
			});
			
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			int eventAction = event.getAction();
			
			Sprite currentSprite;
			
			// Touches are ignored while the wallpaper is hidden, apart from being passed on to the
			// superclass at the end.
			if(isVisible()){
				
				gestureDetector.onTouchEvent(event);
								
				switch (eventAction) {
				case MotionEvent.ACTION_DOWN:
					
					float left;
					// Half-size of the square around the touch in which sprites react. For a
					// 1080x1920 screen it is 1080 + 384 = 1464 px.
					int area = displayWidth + displayHeight/5;
					
					// Sprite positions are in wallpaper coordinates, so the touch x is shifted by
					// the negated pixel offset before comparing.
					left = -xPixelOffset;

					//voice
					if(event.getX() > displayWidth/3 && event.getX() < displayWidth*0.6
							&& event.getY() > displayHeight/3 && event.getY() < displayHeight*0.6){
						// A tap in the middle band of the screen, between 1/3 and 0.6 of each
						// dimension, plays a random sound.
						if(prefs.getBoolean("soundsEnabled", true)){
							float volumeMax = audioManager
									.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
							// volumeLevel is divided by 10 in integer arithmetic first. For
							// example, 50 gives 5, and with a maximum volume of 15 the result is 5
							// * 15 / 100 = 0.75. Values 50 to 59 give the same result.
							float volumeCurrent = ((prefs
									.getInt("volumeLevel", 50) / 10) * volumeMax)
									/ 100f;

							if (resourcesLoaded) {
								soundCurrent = resources.soundPool.play(
										resources.soundsIDs[randomGenerator
												.nextInt(resources.soundsIDs.length)],
												volumeCurrent, volumeCurrent, 1, 0, 1f);
							}
						}
					}

					//"clapping"
					moved = false;
					// Kept so that ACTION_UP can measure the horizontal swipe distance.
					lastTouchX = event.getX();
					if (sprites != null) {
						if (sprites.size() > 0) {
							for (Iterator<Sprite> it = sprites.iterator(); it
									.hasNext();) {

								currentSprite = it.next();
								// Only free-moving sprites react, and rain and meteor types are
								// left alone. Each sprite's centre is tested against the four
								// quadrants around the touch point. A centre lying exactly on the
								// touch x or y matches none of them.
								if (currentSprite.isTrajectoryRandom()
										&& currentSprite.getSpriteType() != SpriteType.RAIN
										&& !currentSprite.getSpriteType().equals(
												SpriteType.METEOR)) {
									//4 cases
									//first case - up left
									if (currentSprite.getXPosition()
											+ currentSprite.getWidth()
											/ 2 > event.getX() + left - area
											&& currentSprite.getXPosition()
											+ currentSprite.getWidth()
											/ 2 < event.getX() + left
											&& currentSprite.getYPosition()
											+ currentSprite.getHeight()
											/ 2 > event.getY() - area
											&& currentSprite.getYPosition()
											+ currentSprite.getHeight()
											/ 2 < event.getY()) {
										
										// The sprite centre is up and to the left of the touch, so
										// it is pushed further up-left for 20 counter steps.
										currentSprite.setTempCounter(20);
										currentSprite.setTempYDirection(-1);
										currentSprite.setTempXDirection(-1);
									}
									//second case - up right
									else if (currentSprite
											.getXPosition()
											+ currentSprite.getWidth()
											/ 2 < event.getX() + left + area
											&& currentSprite
													.getXPosition()
													+ currentSprite.getWidth()
													/ 2 > event.getX() + left
											&& currentSprite
													.getYPosition()
													+ currentSprite.getHeight()
													/ 2 > event.getY() - area
											&& currentSprite
													.getYPosition()
													+ currentSprite.getHeight()
													/ 2 < event.getY()) {

										// Up-right quadrant, so the sprite is pushed up and to the
										// right.
										currentSprite.setTempCounter(20);
										currentSprite.setTempYDirection(-1);
										currentSprite.setTempXDirection(1);

									}
									//thrid case - down right
									else if (currentSprite
											.getXPosition()
											+ currentSprite.getWidth()
											/ 2 < event.getX() + left + area
											&& currentSprite
													.getXPosition()
													+ currentSprite.getWidth()
													/ 2 > event.getX() + left
											&& currentSprite
													.getYPosition()
													+ currentSprite.getHeight()
													/ 2 < event.getY() + 200
											&& currentSprite
													.getYPosition()
													+ currentSprite.getHeight()
													/ 2 > event.getY()) {

										// The downward reach here is a fixed 200 px rather than
										// area. The sprite is pushed down and to the right.
										currentSprite.setTempCounter(20);
										currentSprite.setTempYDirection(1);
										currentSprite.setTempXDirection(1);
									}
									//fourth case - down left
									else if (currentSprite
											.getXPosition()
											+ currentSprite.getWidth()
											/ 2 > event.getX() + left - area
											&& currentSprite
													.getXPosition()
													+ currentSprite.getWidth()
													/ 2 < event.getX() + left
											&& currentSprite
													.getYPosition()
													+ currentSprite.getHeight()
													/ 2 < event.getY() + area
											&& currentSprite
													.getYPosition()
													+ currentSprite.getHeight()
													/ 2 > event.getY()) {

										// Down-left quadrant, so the sprite is pushed down and to
										// the left.
										currentSprite.setTempCounter(20);
										currentSprite.setTempYDirection(1);
										currentSprite.setTempXDirection(-1);

									}
								}
							}
						}
					}
					break;

				case MotionEvent.ACTION_UP:
					
					//detecting sliding to the side
					int id = Integer.valueOf(prefs.getString("listBackground", "-1"));
					
					// Swiping only applies to the slideshow: listBackground must be negative (no
					// fixed image chosen), sliding must be enabled, and this gesture must not have
					// been handled yet.
					if ((id  < 0)  && prefs.getBoolean("slidingEnabled", true)
							&& !moved) {
						
						// Swipes are only acted on when portrait images exist.
						if(imagePortraitList.size() != 0){
						
							//right
							if (event.getX() - lastTouchX < -100) {
		
								// The queued frame is removed so that imageNext and the transition
								// fields are not read halfway through being set.
								handler.removeCallbacks(iteration);
		
								// Requested width: with portrait images only, the smaller screen
								// side; with landscape images only, twice the screen width for
								// scrolling; with both, the screen width. The height is always the
								// screen height.
								imageNext = resources.getBitmap(
										context,
										imageList.get((nextID + 1) % imageList.size()),
										
										imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight : displayWidth) :
											(imagePortraitList.size() == 0 ? displayWidth * 2 : displayWidth), displayHeight);

								TRANSITION = 2;
								moved = true;
								isDrawImageCircle = true;
								// Forces drawImage to end the still phase on the next frame.
								// draw() restores the preference values once the transition ends.
								CHANGE_PERIOD = 0;
		
								
								handler.post(iteration);
		
								//left
							} else if (event.getX() - lastTouchX > 100) {
		
								handler.removeCallbacks(iteration);
		
								//trick to moves through images back
								if ((nextID - 2) < 0) {
									// Moves back two places so that nextID + 1 is the previous
									// image. For example, with 5 images and nextID 1, nextID
									// becomes 5 + (1 - 2) = 4, and image (4 + 1) % 5 = 0 is
									// loaded.
									nextID = imageList.size() + (nextID - 2);
								} else {
									nextID = nextID - 2;
								}
		
								imageNext = resources.getBitmap(
										context,
										imageList.get((nextID + 1) % imageList.size()),
										
										imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight : displayWidth) :
											(imagePortraitList.size() == 0 ? displayWidth * 2 : displayWidth), displayHeight);
		
								// Left slide. After it finishes, draw() advances nextID by one, so
								// the previous image becomes the current one.
								TRANSITION = 3;
								moved = true;
								isDrawImageCircle = true;
								CHANGE_PERIOD = 0;

								handler.post(iteration);
							}
						}
					}
					break;

				}
			}
			super.onTouchEvent(event);

		}

		private void draw() {
			Canvas c = null;
			SurfaceHolder holder = getSurfaceHolder();
			try {
				// lockCanvas may return null, for example while the surface is not ready. In that
				// case the frame is skipped but the loop still posts itself again.
				c = holder.lockCanvas();
				if (c != null) {
					c.drawColor(Color.BLACK);
					// No ground layers, so the background comes from the drawable images instead.
					if (resources.grounds.size() == 0) {
						// A non-negative listBackground selects one fixed image, with no
						// slideshow.
						if(Integer.valueOf(prefs.getString("listBackground", "-1")) > (-1)){
													
							//portrait
							if (imageLandscapeList.size() == 0) {
								
								// A portrait image on a landscape screen is centred horizontally.
								// Otherwise it scrolls with xOffset.
								if(displayWidth > displayHeight){
									c.drawBitmap(imageCurrent, (displayWidth - imageCurrent.getWidth())/2, 0, null);
								}else{
									c.drawBitmap(imageCurrent, -(xOffset * (imageCurrent
											.getWidth() - displayWidth)), 0, null);
								}
								

								// landscape
							} else {
								c.drawBitmap(imageCurrent, -(xOffset * (imageCurrent
										.getWidth() - displayWidth)), 0, null);
							}
							
							
						}else{
							
							// Transition phase: when it reports completion, the prefetched image
							// becomes current and the image after it is loaded.
							if (!isDrawImageCircle) {
					
								if (drawTransition(c)) {
									transitionTime = 0;
									isDrawImageCircle = true;
									imageCurrent = imageNext;
									// nextID has not been advanced yet, so nextID + 2 is the image
									// after the new current one.
									imageNext = resources.getBitmap(
											context,
											imageList.get((nextID + 2) % imageList.size()),
											imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight : displayWidth) :
												(imagePortraitList.size() == 0 ? displayWidth * 2 : displayWidth), displayHeight);
					
									// Advances nextID with wrap-around, keeping it equal to the
									// index of imageCurrent.
									if (nextID + 1 == imageList.size()) {
										nextID = 0;
									} else {
										nextID = nextID + 1;
									}
									
									// Undoes any swipe override of the transition kind and the
									// period.
									TRANSITION = Integer.valueOf(prefs.getString("transition", "1"));
									CHANGE_PERIOD = Integer
											.valueOf(prefs.getString("period", "10")) * 1000;
								}
					
							} else {
								drawImage(c);
							}	
						}
						
						// Sprite layers are drawn over the single background, in order of layer
						// index.
						for (int i = 0; i < this.resources.sprites.size(); i++) {
							if(i < this.resources.sprites.size()){
								renderLayer(c, i);
							}
						}

						
					} else {
						// Loops up to the larger of the two counts, drawing ground i and then
						// sprite layer i, so that sprites of layer i sit above ground i and below
						// ground i + 1.
						for (int i = 0; i < (this.resources.grounds.size() > this.resources.sprites
								.size() ? this.resources.grounds.size()
								: this.resources.sprites.size()); i++) {
							if(i < this.resources.grounds.size()){
														
								// The preview shows the ground centred on both axes. On the home
								// screen it scrolls horizontally with xOffset and stays centred
								// vertically.
								if(isPreview()){
									
									c.drawBitmap(this.resources.grounds.get(i), -(this.resources.grounds
											.get(i).getWidth() - displayWidth) / 2,
											-(this.resources.grounds.get(i).getHeight() - displayHeight) / 2,
											null);
								}else{
									c.drawBitmap(this.resources.grounds.get(i), -(int) (xOffset * (this.resources.grounds
											.get(i).getWidth() - displayWidth)),
											-(this.resources.grounds.get(i).getHeight() - displayHeight) / 2,
											null);
								}
								
							}
							if(i < this.resources.sprites.size()){
								renderLayer(c, i);
							}
							
						}
					}
						// The overlay preference index selects a name, and the name decides the
						// vertical placement: "_top" is top-aligned, "_bottom" is bottom-aligned,
						// and anything else is centred. The overlay is always centred
						// horizontally.
						if(Integer.valueOf(prefs
								.getString("listOverlay", "0")) > -1){
							if (this.resources.overlays.size() > 0) {
	
								if (this.resources.overlays
										.get(Integer.valueOf(prefs
												.getString("listOverlay", "0")))
										.contains("_top")) {
									c.drawBitmap(overlayBitmap, -(overlayBitmap.getWidth() - displayWidth)/2, 0, null);
								} else if (this.resources.overlays
										.get(Integer.valueOf(prefs
												.getString("listOverlay", "0")))
										.contains("_bottom")) {
									c.drawBitmap(overlayBitmap, -(overlayBitmap.getWidth() - displayWidth)/2,
											displayHeight - overlayBitmap.getHeight(), null);
								} else {
									c.drawBitmap(overlayBitmap, -(overlayBitmap.getWidth() - displayWidth)/2,
											-(overlayBitmap.getHeight() - displayHeight)/2, null);
								}
							}
						}
								
				}
			} finally {
				// The canvas is posted even if drawing threw. An error from posting is only
				// printed.
				if (c != null){
					try{
						holder.unlockCanvasAndPost(c);
					}
					 catch(Exception e) {
					    e.printStackTrace();
					 }
				}
					
			}
			// Removing the callback first keeps only one frame queued. Posting with no delay makes
			// frames run back to back, and the loop stops once the wallpaper is hidden.
			handler.removeCallbacks(iteration);
			if (isVisible()) {
				handler.post(iteration);
			}

		}

		/**
		 * Renders every sprite whose layer ID equals the given layer. Sprites on a fixed path get
		 * the same horizontal offset as the background they belong to, so they stay anchored to it
		 * while scrolling.
		 */
		private void renderLayer(Canvas c, int layer) {
			if (sprites != null) {
				for (Iterator<Sprite> it = sprites.iterator(); it.hasNext();) {
					Sprite sprite = it.next();
					if (sprite.getLayerID() == layer) {
						// Free-moving sprites move across the whole wallpaper width and take the
						// raw pixel offset.
						if (sprite.isTrajectoryRandom()) {
							sprite.render(c, xPixelOffset);
						} else  {	
							// Same offset formulas as the background drawing in draw():
							// imageCurrent when there are no grounds, otherwise ground 0, centred
							// in preview.
							if (resources.grounds.size() == 0) {
								sprite.render(
										c,
										-(int) (xOffset * (imageCurrent.getWidth() - displayWidth)));
							} else {
								if(isPreview()){
									sprite.render(
											c,
											-(resources.grounds.get(0
													).getWidth() - displayWidth) / 2);
								}else{
									sprite.render(
											c,
											-(int) (xOffset * (resources.grounds
													.get(0).getWidth() - displayWidth)));
								}
								
							}
						} 
					}
				}
			}
		}

		/**
		 * Rebuilds the sprite list from scratch, so changed counts and switches in the preferences
		 * apply. Preference keys are 1-based: sprite index 0 uses seekBarEnabled1 and seekBar1.
		 */
		private void addObjects() {
			sprites = new ArrayList<Sprite>();

			for (int i = 0; i < resources.sprites.size(); i++) {
				if (prefs.getBoolean("seekBarEnabled" + (i + 1), true)) {
					if (resources.spritesParameters.get(i)
							.isTrajectoryRandom()) {
						//random-trajectory sprites get as many instances as set in preferences
						for (int j = 0; j < prefs.getInt("seekBar" + (i + 1), 10); j++) {
							// One instance is created per count set in seekBar preferences, with a
							// default of 10. Each instance gets an area twice the screen width.
							sprites.add(new Sprite(context, i,
									resources.sprites.get(i),
									resources.spritesParameters.get(i),
									displayWidth * 2, displayHeight, 0, 0, 0));
						}
					} else {
						// A fixed-path sprite gets exactly one instance, sized against the
						// background it is drawn over.
						if (resources.grounds.size() == 0) {
							sprites.add(new Sprite(context, i,
									resources.sprites.get(i),
									resources.spritesParameters.get(i),
									displayWidth * 2, displayHeight, 0,
									imageCurrent.getWidth(), imageCurrent
											.getHeight()));
						} else {
							sprites.add(new Sprite(context, i,
									resources.sprites.get(i),
									resources.spritesParameters.get(i),
									displayWidth * 2, displayHeight, 0, resources.grounds
											.get(0).getWidth(), resources.grounds
											.get(0).getHeight()));
						}
					}
				}
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				// Preferences are read again on every show, so settings changed while the
				// wallpaper was hidden take effect.
				prefs = PreferenceManager
						.getDefaultSharedPreferences(LiveWallpaperService.this);
				
				TRANSITION = Integer.valueOf(prefs.getString(
						"transition", "1"));
				
				
				if (resources.grounds.size() == 0) {
					
					// Fixed-image mode: the index selects from imageList when there are only
					// portrait images, and from the landscape list otherwise. On a portrait screen
					// the requested width is double the screen width so the image can scroll.
					if(Integer.valueOf(prefs.getString("listBackground", "-1")) > (-1)){
						imageCurrent = resources.getBitmap(
								context,
								imageLandscapeList.size() == 0 ? imageList
										.get(Integer.valueOf(prefs.getString("listBackground", "-1"))) : 
											imageLandscapeList
										.get(Integer.valueOf(prefs.getString("listBackground", "-1"))),
										
										imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight : displayWidth) :
											(displayHeight > displayWidth ? displayWidth * 2 : displayWidth), displayHeight);
					}else{
						// Slideshow mode: the current image is loaded from nextID and the
						// following one is prefetched, wrapping to index 0 after the last image.
						imageCurrent = resources.getBitmap(
								getApplicationContext(),
								imageList.get(nextID),
								imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight : displayWidth) :
									(imagePortraitList.size() == 0 ? displayWidth * 2 : displayWidth), displayHeight);

						//sets a "next" image
						imageNext = resources.getBitmap(context,
								imageList.get((nextID + 1 == imageList
										.size() ? 0 : nextID + 1)),
										
										imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight : displayWidth) :
											(imagePortraitList.size() == 0 ? displayWidth * 2 : displayWidth), displayHeight);

					}
				
					
				}
				
				// An overlay value of -1 means no overlay. In that case any earlier overlayBitmap
				// is kept.
				if(Integer.valueOf(prefs.getString("listOverlay", "0"))!=(-1)){
					overlayBitmap = resources.getOverlay(getApplicationContext(),
							Integer.valueOf(prefs.getString("listOverlay", "0")),
							displayWidth*2, displayHeight);
				}

				if (prefs.getBoolean("animationsEnabled", true)) {
					
					// Loads resources only if they are missing, for example if the surface-change
					// load did not happen.
					if(resources.sprites == null){
						resourcesLoaded = resources.LoadResources(
								getApplicationContext(), displayWidth,
								displayHeight);
					}

					// Sprites are rebuilt on every show, which resets their positions.
					addObjects();

				} else {
					if (sprites != null) {
						sprites.clear();
					}
				}

				handler.post(iteration);
			} else {
				// Stops the last sound and the frame loop while hidden. onVisibilityChanged posts
				// the loop again when the wallpaper is shown.
				if (resourcesLoaded) {
					resources.soundPool.stop(soundCurrent);
				}

				handler.removeCallbacks(iteration);
			}
		}

		//called every time on scroll
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// Only stored here. The next frame picks these values up.
			this.xPixelOffset = xPixelOffset;
			this.xOffset = xOffset;
		}

		//called on rotation
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {

			displayWidth = width;
			displayHeight = height;

			// Resources are reloaded on every size change, such as a rotation, so that they match
			// the new dimensions.
			resourcesLoaded = resources.LoadResources(getApplicationContext(),
					displayWidth, displayHeight);

			prefs = PreferenceManager
					.getDefaultSharedPreferences(LiveWallpaperService.this);

			TRANSITION = Integer.valueOf(prefs.getString(
					"transition", "1"));

			// Uses the only list that is non-empty. If both exist, the list matching the
			// orientation is used: portrait when width is less than height.
			if (imagePortraitList.size() == 0) {
				imageList = imageLandscapeList;
			} else {
				if (imageLandscapeList.size() == 0) {
					imageList = imagePortraitList;
				} else {
					if (width < height) {
						imageList = imagePortraitList;
					} else {
						imageList = imageLandscapeList;
					}
				}
			}

			prefs = PreferenceManager
					.getDefaultSharedPreferences(LiveWallpaperService.this);

			TRANSITION = Integer.valueOf(prefs.getString(
					"transition", "1"));

			// Loads the same images as onVisibilityChanged, now sized for the new surface.
			if (resources.grounds.size() == 0) {
				if(Integer.valueOf(prefs.getString("listBackground", "-1")) > (-1)){
					imageCurrent = resources.getBitmap(
							context,
							imageLandscapeList.size() == 0 ? imageList
									.get(Integer.valueOf(prefs.getString("listBackground", "-1"))) : 
										imageLandscapeList
									.get(Integer.valueOf(prefs.getString("listBackground", "-1"))),
									
									imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight : displayWidth) :
										(displayHeight > displayWidth ? displayWidth * 2 : displayWidth), displayHeight);
				}else{
					// nextID is kept across the change of list, so the same index is used in the
					// newly chosen list.
					imageCurrent = resources.getBitmap(
							getApplicationContext(),
							imageList.get(nextID),
							imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight : displayWidth) :
								(imagePortraitList.size() == 0 ? displayWidth * 2 : displayWidth), displayHeight);

					//sets a "next" image
					imageNext = resources.getBitmap(context,
							imageList.get((nextID + 1 == imageList
									.size() ? 0 : nextID + 1)),
									
									imageLandscapeList.size() == 0 ? (displayHeight < displayWidth ? displayHeight : displayWidth) :
										(imagePortraitList.size() == 0 ? displayWidth * 2 : displayWidth), displayHeight);

				}
			}
			
			if(Integer.valueOf(prefs.getString("listOverlay", "0"))!=(-1)){
				overlayBitmap = resources.getOverlay(getApplicationContext(),
						Integer.valueOf(prefs.getString("listOverlay", "0")),
						displayWidth*2, displayHeight);
			}

			
			// Sprites are only cleared here. They are created in onVisibilityChanged.
			if (!prefs.getBoolean("animationsEnabled", true)) {
				if (sprites != null) {
					sprites.clear();
				}
			}

			// Restarts the frame loop so the new size is drawn.
			handler.post(iteration);

			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// The sound is stopped and the loop removed, because the surface can no longer be
			// drawn on.
			if (resourcesLoaded) {
				resources.soundPool.stop(soundCurrent);
			}

			handler.removeCallbacks(iteration);
		}

		@Override
		public void onDestroy() {
			if (resourcesLoaded) {
				resources.soundPool.stop(soundCurrent);
			}

			System.gc();

			handler.removeCallbacks(iteration);
			
			// Cancels the background task only if it is still running.
			if(registerTask!=null){
				registerTask.cancel(true);
			}
		
		}

		/**
		 * Draws the still image and, once CHANGE_PERIOD has passed, switches to the transition
		 * phase for the next frame.
		 */
		private void drawImage(Canvas c) {
			

			//no portrait images - scrolled with the offset
			if (imagePortraitList.size() == 0) {
				// Landscape-only images scroll with xOffset and are centred vertically.
				c.drawBitmap(imageCurrent, -(xOffset * (imageCurrent
						.getWidth() - displayWidth)), -(imageCurrent.getHeight() - displayHeight)/2, null);
				
			} else{

				//only portrait images on a landscape screen - centered
				if(imageLandscapeList.size() == 0 && displayWidth > displayHeight){
					// Portrait images on a landscape screen are centred horizontally.
					c.drawBitmap(imageCurrent, (displayWidth - imageCurrent.getWidth())/2, 0, null);
					
				//in other cases
				} else{
					c.drawBitmap(imageCurrent, 0, 0, null);
				}
			}
			
			
			long currentTime = System.currentTimeMillis();
			
			// This check is strictly greater than, so a CHANGE_PERIOD of 0 starts the transition
			// as soon as at least 1 ms has passed. With the default of 10000, the image stays for
			// just over 10 s.
			if ((currentTime - startDraw) > CHANGE_PERIOD) {
				startDraw = currentTime;
				isDrawImageCircle = false;
			}
		}

		private boolean drawTransition(Canvas c) {
			boolean result = true;

			// Returns true when the transition has finished, which tells draw() to swap the
			// images.
			switch (TRANSITION) {
			case 1:
				result = drawFadeTransition(c);
				break;
			case 2:
				result = drawRightSlideTransition(c);
				break;
			case 3:
				result = drawLeftSlideTransition(c);
				break;
			default:
				result = drawFadeTransition(c);
				break;
			}

			return result;
		}

		private boolean drawFadeTransition(Canvas c) {
			long currentTime = System.currentTimeMillis();
			// Alpha grows with the drawing time accumulated so far. For example, 800 ms gives
			// ceil(800 * 0.125) = 100. The first frame starts at 0 because transitionTime was
			// reset.
			int alphaNext = (int) Math.ceil(transitionTime * speedChange);

			// The value is capped so that completion can be detected by exact equality with 255.
			if (alphaNext > 255)
				alphaNext = 255;

			Paint paintCurrent = new Paint();
			// The current image fades out as the next one fades in, and the two alphas always add
			// up to 255.
			paintCurrent.setAlpha(255 - alphaNext);

			Paint paintNext = new Paint();
			paintNext.setAlpha(alphaNext);
			
			//only portrait images on a landscape screen - centered
			if(imageLandscapeList.size() == 0 && displayWidth > displayHeight){
				// Both images are placed using imageCurrent's width.
				c.drawBitmap(imageCurrent, (displayWidth - imageCurrent.getWidth())/2, 0, paintCurrent);
				c.drawBitmap(imageNext,(displayWidth - imageCurrent.getWidth())/2, 0, paintNext);
			
			} else {
				
				//no portrait images - scrolled with the offset
				if (imagePortraitList.size() == 0) {
					c.drawBitmap(imageCurrent, -(xOffset * (imageCurrent
							.getWidth() - displayWidth)), -(imageCurrent.getHeight() - displayHeight)/2, paintCurrent);
					c.drawBitmap(imageNext, -(xOffset * (imageNext.getWidth() - displayWidth)), -(imageNext.getHeight() - displayHeight)/2, paintNext);
	
				} else{
					c.drawBitmap(imageCurrent, 0, 0, paintCurrent);
					c.drawBitmap(imageNext, 0, 0, paintNext);
				}
			}
			
			// Only the time spent in this method is added, so the fade's speed depends on drawing
			// cost rather than the wall clock.
			transitionTime = transitionTime
					+ (System.currentTimeMillis() - currentTime);

			// Completes on the frame where alpha reaches 255.
			return alphaNext == 255;
		}

		private boolean drawRightSlideTransition(Canvas c) {
			boolean result = true;
			long currentTime;
			int currentPosition;
			
			//only portrait images on a landscape screen - centered
			if(imageLandscapeList.size() == 0 && displayWidth > displayHeight){
				// Here the next image is drawn centred once and result stays true, so the slide
				// finishes in a single frame.
				c.drawBitmap(imageNext, (displayWidth - imageCurrent.getWidth())/2, 0, null);
				
			}else{
				//no portrait images - scrolled with the offset
				if (imagePortraitList.size() == 0) {
					// With landscape images only, no slide is drawn: result stays true and the
					// images swap on the next frame.
					c.drawBitmap(imageCurrent, -(xOffset * (imageCurrent
							.getWidth() - displayWidth)), -(imageCurrent.getHeight() - displayHeight)/2, null);
		
				} else {
					currentTime = System.currentTimeMillis();
					// Slide distance in pixels from the accumulated drawing time, for example
					// ceil(100 * 3) = 300 px after 100 ms.
					currentPosition = (int) Math.ceil(transitionTime * speedSlideChange);
					
					// The distance is capped at the screen width, and that frame reports
					// completion.
					if (currentPosition >= displayWidth) {
						result = true;
						currentPosition = displayWidth;
	
					} else {
						result = false;
					}
					c.drawBitmap(imageCurrent, 0, 0, null);
					// The next image enters from the right edge. Its left side sits at
					// displayWidth - position, so it reaches 0 when complete.
					c.drawBitmap(imageNext, displayWidth - currentPosition, 0, null);
	
					transitionTime = transitionTime
							+ (System.currentTimeMillis() - currentTime);
				}
			}
			
			return result;
		}
		
		private boolean drawLeftSlideTransition(Canvas c) {
			boolean result = true;
			long currentTime;
			int currentPosition;
			
			//only portrait images on a landscape screen - centered
			if(imageLandscapeList.size() == 0 && displayWidth > displayHeight){
				// Same single-frame case as in the right slide.
				c.drawBitmap(imageNext, (displayWidth - imageCurrent.getWidth())/2, 0, null);
				
			}else{
				//no portrait images - scrolled with the offset
				if (imagePortraitList.size() == 0) {
					c.drawBitmap(imageCurrent, -(xOffset * (imageCurrent
							.getWidth() - displayWidth)), -(imageCurrent.getHeight() - displayHeight)/2, null);
		
				} else {
					currentTime = System.currentTimeMillis();
					// Same timing as the right slide: 3 px per accumulated millisecond, capped at
					// the screen width.
					currentPosition = (int) Math.ceil(transitionTime * speedSlideChange);
					
					if (currentPosition >= displayWidth) {
						result = true;
						currentPosition = displayWidth;
	
					} else {
						result = false;
					}
					c.drawBitmap(imageCurrent, 0, 0, null);
					// The next image enters from the left. Its left side starts at -displayWidth
					// and reaches 0 when complete.
					c.drawBitmap(imageNext, -displayWidth + currentPosition, 0, null);
	
					transitionTime = transitionTime
							+ (System.currentTimeMillis() - currentTime);
				}
			}
			
			return result;
		}
	}

}
