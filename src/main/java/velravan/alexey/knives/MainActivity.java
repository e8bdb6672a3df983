/*
 * Runs a two-player knife-drop game on one Android screen. onCreate measures the display, fills
 * two PlayerParams (index 1 from Storage, index 0 randomly split from the stored level), and
 * builds UI and Game, retrying at a coarser scale while building is slow. A touch on the field
 * goes through UI.Touch: DOWN starts a pulsing ring and a swinging knife, MOVE aims the swing, and
 * UP picks a random point inside the ring, shows the dropped knife and passes the point and angle
 * to Game.dropKnife. UI.drawGame paints Game.gameField one pixel per cell into a bitmap. A bonus
 * click on the screen from showWinScreen raises one stored skill, rebuilds both players and the
 * Game, then shows an ad or the one-time feedback prompt.
 */
package velravan.alexey.knives;

import static velravan.alexey.knives.UtilMetods.createBitmap;
import static velravan.alexey.knives.UtilMetods.getBitmap;
import static java.lang.Math.PI;
import static java.lang.Math.atan;
import static java.lang.Math.random;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import velravan.alexey.knifes.R;

import java.util.HashMap;

public class MainActivity extends Activity {

	/**
	 * Analytics property given to newTracker; every tracker cached in mTrackers is created for it.
	 */
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	FrameLayout mainFrame;

	/**
	 * Filled by getScreenSize in onCreate before any UI is built, because the UI constructor sizes
	 * every view from them.
	 */
	int screenW, screenH;
	UI ui;
	Game game;

	/**
	 * Index 1 holds the stored skills that the bonus buttons raise. Index 0 is rerolled by
	 * setRandom/setII with the same total level. Game.currentAttacker % 10 selects between them.
	 */
	PlayerParams[] playerParams = new PlayerParams[2];

	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
	}

	/**
	 * One tracker per TrackerName, created on first request by getTracker.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Lazily creates the tracker for this key and caches it, so later calls return the same
	 * instance. It is synchronized so two threads asking at once cannot both create one.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker(PROPERTY_ID);

			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	/**
	 * Reports a screen view under the given name on the shared app tracker.
	 */
	void sendAnalyticsScreen(String screen) {
		// Get tracker.
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName(screen);
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Reports a single event with the fixed category "Event" and the given string as its action.
	 */
	void sendAnalyticsEvent(String event) {
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder().setCategory("Event")
				.setAction(event).build());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or Android throws; the
		// fullscreen flag hides the status bar so screenH is all usable.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		mainFrame = (FrameLayout) findViewById(R.id.main);

		getScreenSize();

		// Both entries must exist before UI construction, because drawGame and drawUserParams read
		// them.
		playerParams[0] = new PlayerParams();
		playerParams[1] = new PlayerParams();
		playerParams[1].loadUserParams();
		// The opponent gets the same stored total level, split at random among its three skills.
		playerParams[0].setRandom(Storage.getInt(Storage.LEVEL, MainActivity.this));

		// Increase the scale until building the field takes less than a second.
		int scaleStep;
		// Each attempt times UI construction, Game construction and one drawGame together. Scale 1
		// means one field cell per pixel; scale 2 halves the cells per side. If no attempt
		// finishes within 1000 ms, the loop exits with scaleStep 4 while ui keeps scale 3.
		numbers: for (scaleStep = 1; scaleStep < 4; scaleStep++) {
			long start = System.currentTimeMillis();
			ui = new UI(scaleStep);
			game = new Game(MainActivity.this, ui.size);
			ui.drawGame();
			long end = System.currentTimeMillis();

			if (end - start < 1000) {
				break numbers;
			}
		}

		Log.d("create", "scaleStep" + scaleStep);

		// This runs after the loop, so the params panel is built only for the UI that was kept.
		ui.drawUserParams();
		game.nextDrop();
		loadAD();
	}

	/**
	 * Converts a length skill level into field cells: a third of the field plus 1% per level, in
	 * integer arithmetic. For example, size 720 and level 5 give 240 + 36 = 276 cells; callers
	 * multiply by scale for pixels.
	 */
	int getLenght(int level) {
		return ui.size / 3 + ui.size * level / 100;
	}

	/**
	 * On API 13 and above it uses Display.getSize; older devices fall back to the deprecated
	 * getWidth/getHeight. Both give the display size in pixels.
	 */
	@SuppressLint("NewApi")
	private void getScreenSize() {
		Point size = new Point();
		WindowManager w = getWindowManager();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			w.getDefaultDisplay().getSize(size);
			screenW = size.x;
			screenH = size.y;
		} else {
			Display d = w.getDefaultDisplay();
			screenW = d.getWidth();
			screenH = d.getHeight();
		}
	}

	/**
	 * Owns every view of the game screen. size is the number of field cells per side (screenW /
	 * scale), so one cell covers scale×scale screen pixels.
	 */
	class UI {
		int scale = 1;
		int size;
		int userParamsHeight;
		FrameLayout userParams;
		/**
		 * Replaced on every drop; earlier dropped knives stay in mainFrame.
		 */
		ImageView droppedKnife;

		RadiusAnimation radiusAnimation;
		KnifeAnimation knifeAnimation;
		/**
		 * Top offset of the square field view, which is also added to every overlay placed at
		 * field coordinates.
		 */
		int gvTop;

		ImageView gameView;
		Canvas gameCanvas;
		Paint paintPlayer0;
		Paint paintPlayer1;
		Paint paintExtra;
		Paint paintEraser;
		int user0Color = Color.parseColor("#60ff0000");
		int user1Color = Color.parseColor("#6000ff00");

		public UI(int newScale) {
			paintPlayer0 = new Paint();
			paintPlayer1 = new Paint();
			paintExtra = new Paint();
			paintEraser = new Paint();

			scale = newScale;
			size = screenW / scale;
			// The panel takes what is left below the field, capped at a third of the width. For
			// example, on 720×1280 at scale 1: min(1280 − 720, 240) = 240.
			userParamsHeight = Math.min(screenH - size, screenW / 3);
			// The background is added first, so FrameLayout draws all later children over it.
			addFon();
			userParams = new FrameLayout(MainActivity.this);
			// Two screens wide: player i's panel starts at x = screenW·i, and showParams slides
			// the frame to bring one panel into view.
			mainFrame.addView(userParams, screenW * 2, screenH);

			// Centres the screenW-square field in the space above the panel, e.g. (1280 − 720 −
			// 240) / 2 = 160.
			gvTop = (screenH - screenW - userParamsHeight) / 2;
			gameView = new ImageView(MainActivity.this);
			FrameLayout.LayoutParams gameViewParams = new FrameLayout.LayoutParams(
					screenW, screenW);
			gameViewParams.gravity = Gravity.TOP | Gravity.LEFT;
			gameViewParams.topMargin = gvTop;
			mainFrame.addView(gameView, gameViewParams);

			// Must exist before any animation is built, since both animation constructors read
			// touch.target to place their views.
			touch = new Touch();

			paintPlayer0.setStyle(Paint.Style.FILL);
			paintPlayer0.setColor(user0Color);

			paintExtra.setStyle(Paint.Style.FILL);
			paintExtra.setColor(Color.GREEN);

			paintEraser.setStyle(Paint.Style.FILL);
			// CLEAR transfer mode wipes pixels to fully transparent, which drawGame uses to reset
			// the bitmap.
			paintEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

			paintPlayer1.setStyle(Paint.Style.FILL);
			paintPlayer1.setColor(user1Color);

			addHelpButton();
		}

		/**
		 * Adds a square "?" at the frame's top-left, a tenth of the screen wide, that opens the
		 * Info activity.
		 */
		private void addHelpButton() {
			ReliefTextView help = new ReliefTextView(MainActivity.this);
			help.setTextColor(Color.WHITE);
			help.setText("?");
			help.setGravity(Gravity.CENTER);
			mainFrame
					.addView(help, screenW / 10, screenW / 10);
			help.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent infoIntent = new Intent(MainActivity.this, Info.class);
					MainActivity.this.startActivity(infoIntent);
					
				}
			});
		
		}

		/**
		 * Shifts the two-panel strip left by whole screen widths. For example, player 1 gives
		 * leftMargin −screenW, which shows the second panel. Only the last decimal digit of the
		 * player value is used.
		 */
		void showParams(int player) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) userParams
					.getLayoutParams();
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.leftMargin = -(screenW * (player % 10));
			userParams.setLayoutParams(params);
		}

		/**
		 * Ring diameter in pixels is size/5 (integer), reduced 5% per accuracy level, then times
		 * scale. For example, size 720 and accuracy 4 give (int)(144 × 0.8) × 1 = 115. The swing
		 * width is 60° minus 5° per dispersion level, so dispersion 4 gives a 40° arc.
		 */
		void startAnimation() {
			radiusAnimation = new RadiusAnimation(
					(int) (size / 5 * (1 - 0.05 * playerParams[game.currentAttacker % 10].accuracyLevel))
							* scale);
			knifeAnimation = new KnifeAnimation();
			knifeAnimation.delta = 60 - playerParams[game.currentAttacker % 10].dispersionLevel * 5;
		}

		/**
		 * Needs a prior startAnimation, since both animation fields are only set there.
		 */
		void removeAnimation() {
			radiusAnimation.remove();
			knifeAnimation.remove();
		}

		/**
		 * Builds a centred square at 80% of the screen width. Three bonus buttons, each a fifth of
		 * that width, sit halfway down at left margins of 1/10, 4/10 and 7/10 of the window,
		 * leaving equal 1/10 gaps between them.
		 */
		void showWinScreen() {
			final int windowSize = (int) (screenW * 0.8f);
			final FrameLayout window = new FrameLayout(MainActivity.this);
			FrameLayout.LayoutParams windowParams = new FrameLayout.LayoutParams(
					windowSize, windowSize);
			windowParams.topMargin = screenH / 2 - windowSize / 2;
			windowParams.leftMargin = screenW / 2 - windowSize / 2;
			windowParams.gravity = Gravity.TOP | Gravity.LEFT;
			window.setBackgroundResource(R.drawable.buttons_fon_dark);
			mainFrame.addView(window, windowParams);

			ReliefTextView pozdr = new ReliefTextView(MainActivity.this);
			pozdr.setTextColor(Color.YELLOW);
			pozdr.setText(getString(R.string.congratulations));
			pozdr.setGravity(Gravity.CENTER);
			window.addView(pozdr, windowSize, windowSize / 6);

			ReliefTextView select = new ReliefTextView(MainActivity.this);
			select.setTextColor(Color.YELLOW);
			select.setText(getString(R.string.selectBonus) + ":");
			select.setGravity(Gravity.CENTER);
			FrameLayout.LayoutParams selectParams = new FrameLayout.LayoutParams(
					windowSize, windowSize / 8);
			selectParams.topMargin = windowSize / 6;
			selectParams.gravity = Gravity.TOP | Gravity.LEFT;
			window.addView(select, selectParams);

			ImageView bonusLenght = new ImageView(MainActivity.this);
			bonusLenght.setBackgroundResource(R.drawable.button_fon_wight);
			bonusLenght.setImageBitmap(getBitmap(MainActivity.this,
					R.drawable.params_lenght, windowSize / 5,
					windowSize / 20, 0));
			FrameLayout.LayoutParams bonusLenghtParams = new FrameLayout.LayoutParams(
					windowSize / 5, windowSize / 5);
			bonusLenghtParams.topMargin = windowSize / 2;
			bonusLenghtParams.leftMargin = windowSize / 10;
			bonusLenghtParams.gravity = Gravity.TOP | Gravity.LEFT;
			bonusLenght.setPadding(0, windowSize / 15, 0, windowSize / 15);
			window.addView(bonusLenght, bonusLenghtParams);

			// Raises the stored length skill and the stored total level by one. It then reloads
			// player 1, rerolls the opponent from the new level, starts a fresh Game, and redraws
			// panels and field. drawGame comes after the new Game because it reads game.gameField.
			bonusLenght.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The check uses the in-memory value loaded before this click. At the limit,
					// only a toast is shown and nothing is stored.
					if (playerParams[1].cutLevel <= 10) {
						Storage.setInt(Storage.LENGHT, MainActivity.this,
								playerParams[1].cutLevel + 1);
						Storage.setInt(Storage.LEVEL, MainActivity.this,
								playerParams[1].level + 1);
						playerParams[1].loadUserParams();
						// setII reads Storage.LEVEL, so it must follow the setInt above to give
						// the opponent the raised total.
						setII();
						game = new Game(MainActivity.this, size);
						game.nextDrop();
						drawUserParams();
						mainFrame.removeView(window);
						drawGame();
						
						//Analytic.
						sendAnalyticsScreen("bones lenght");

						// The first bonus ever shows the feedback dialog, and askFeedback sets the
						// flag. Every later bonus goes to the interstitial instead.
						if (isFeedBackAscked()) {
							displayInterstitial();
						} else {
							askFeedback();
						}
					} else {
						Toast.makeText(MainActivity.this,
								getString(R.string.maximum), Toast.LENGTH_LONG)
								.show();
					}
				}
			});

			ImageView bonusAccuracy = new ImageView(MainActivity.this);
			bonusAccuracy.setBackgroundResource(R.drawable.button_fon_wight);
			bonusAccuracy.setImageBitmap(getBitmap(MainActivity.this,
					R.drawable.params_accuracy, windowSize / 5, windowSize / 5,
					0));
			FrameLayout.LayoutParams bonusAccuracyParams = new FrameLayout.LayoutParams(
					windowSize / 5, windowSize / 5);
			bonusAccuracyParams.topMargin = windowSize / 2;
			bonusAccuracyParams.leftMargin = windowSize * 2 / 10 + windowSize
					/ 5;
			bonusAccuracyParams.gravity = Gravity.TOP | Gravity.LEFT;
			window.addView(bonusAccuracy, bonusAccuracyParams);
			// Same sequence as the length bonus, applied to the accuracy skill, which shrinks the
			// aiming ring in startAnimation.
			bonusAccuracy.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (playerParams[1].accuracyLevel <= 10) {
						Storage.setInt(Storage.ACCURACY, MainActivity.this,
								playerParams[1].accuracyLevel + 1);
						Storage.setInt(Storage.LEVEL, MainActivity.this,
								playerParams[1].level + 1);
						playerParams[1].loadUserParams();
						setII();
						game = new Game(MainActivity.this, size);
						game.nextDrop();
						drawUserParams();
						mainFrame.removeView(window);
						drawGame();
						
						//Analytic.
						sendAnalyticsScreen("bones accuracy");
						
						if (isFeedBackAscked()) {
							displayInterstitial();
						} else {
							askFeedback();
						}
					} else {
						Toast.makeText(MainActivity.this,
								getString(R.string.maximum), Toast.LENGTH_LONG)
								.show();
					}
				}
			});

			ImageView bonusDispersion = new ImageView(MainActivity.this);
			bonusDispersion.setBackgroundResource(R.drawable.button_fon_wight);
			bonusDispersion.setImageBitmap(getBitmap(MainActivity.this,
					R.drawable.params_dispercy, windowSize / 5, windowSize / 5,
					0));
			FrameLayout.LayoutParams bonusDispersionParams = new FrameLayout.LayoutParams(
					windowSize / 5, windowSize / 5);
			bonusDispersionParams.topMargin = windowSize / 2;
			bonusDispersionParams.leftMargin = windowSize * 3 / 10 + windowSize * 2 / 5;
			bonusDispersionParams.gravity = Gravity.TOP | Gravity.LEFT;
			window.addView(bonusDispersion, bonusDispersionParams);
			// Same sequence again for the dispersion skill, which narrows the knife swing set in
			// startAnimation.
			bonusDispersion.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (playerParams[1].dispersionLevel <= 10) {
						Storage.setInt(Storage.DISPERSION, MainActivity.this,
								playerParams[1].dispersionLevel + 1);
						Storage.setInt(Storage.LEVEL, MainActivity.this,
								playerParams[1].level + 1);
						playerParams[1].loadUserParams();
						setII();
						game = new Game(MainActivity.this, size);
						game.nextDrop();
						drawUserParams();
						mainFrame.removeView(window);
						drawGame();
						
						//Analytic.
						sendAnalyticsScreen("bones dispersion");
						
						if (isFeedBackAscked()) {
							displayInterstitial();
						} else {
							askFeedback();
						}
					} else {
						Toast.makeText(MainActivity.this,
								getString(R.string.maximum), Toast.LENGTH_LONG)
								.show();
					}
				}
			});

		}

		/**
		 * Renders a view at its layout-params width and height into a new ARGB bitmap. Both must
		 * be explicit positive sizes: MATCH_PARENT or WRAP_CONTENT are negative and
		 * Bitmap.createBitmap rejects them.
		 */
		public Bitmap loadBitmapFromView(View v) {
			Bitmap b = Bitmap.createBitmap(v.getLayoutParams().width,
					v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
			v.draw(c);
			return b;
		}

		private void addFon() {
			ImageView fon = new ImageView(MainActivity.this);
			fon.setImageBitmap(getBitmap(MainActivity.this, R.drawable.fon,
					screenW, screenH, 0));
			mainFrame.addView(fon);
		}

		/**
		 * One bitmap pixel per field cell, then scaled up to the screenW-square view. Cells equal
		 * to 0 stay transparent. Any value other than PLAYER0 or PLAYER1 uses paintExtra, which is
		 * green after a successful drop and red otherwise.
		 */
		void drawGame() {
			final Bitmap bitmap = createBitmap(size, size, Bitmap.Config.ARGB_8888);
			gameCanvas = new Canvas(bitmap);
			gameCanvas.drawRect(0, 0, screenW, screenW, paintEraser);

			paintExtra.setColor(game.successDrop ? Color.GREEN : Color.RED);

			for (int x = 0; x < size; x++) {
				for (int y = 0; y < size; y++) {
					Paint paint = null;
					switch (game.gameField[x][y]) {
					case Game.PLAYER0:
						paint = paintPlayer0;
						break;
					case Game.PLAYER1:
						paint = paintPlayer1;
						break;
					default:
						paint = paintExtra;
						break;
					}
					if (game.gameField[x][y] != 0) {
						gameCanvas.drawPoint(x, y, paint);
					}
				}
			}
			// The bitmap is built on the calling thread, but the view is only updated on the UI
			// thread, as Android requires.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					gameView.setImageBitmap(bitmap);
				}
			});
		}

		Touch touch;

		/**
		 * Removes the listener so no new aim can begin until enableTouch is called again.
		 */
		private void desableTouch() {
			gameView.setOnTouchListener(null);
		}

		public void enableTouch() {
			gameView.setOnTouchListener(touch);
		}

		class Touch implements OnTouchListener {
			int[] target = new int[2];

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Coordinates are stored in field cells. DOWN must come first, since MOVE, UP and
				// CANCEL use the animations it creates.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Pixel positions are divided by scale into cell indices; for example, x = 251
					// at scale 2 gives cell 125.
					target[0] = (int) event.getX() / scale;
					target[1] = (int) event.getY() / scale;
					startAnimation();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					desableTouch();
					startDrop();
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					removeAnimation();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// atan of the finger's slope relative to the target gives −90..90 degrees. It
					// is shifted by 270 when the finger is to the right and by 90 otherwise,
					// covering a full turn. For example, a finger level with the target gives 270
					// on the right and 90 on the left.
					int direction = 0;
					if (event.getX() / scale > target[0]) {
						direction = (int) (360
								* atan((event.getY() / scale - target[1])
										/ (event.getX() / scale - target[0]))
								/ 2 / PI)
								+ 270;
					} else {
						direction = (int) (360
								* atan((event.getY() / scale - target[1])
										/ (event.getX() / scale - target[0]))
								/ 2 / PI)
								+ 90;
					}
					Log.d("direction", "direction=" + direction);
					knifeAnimation.setDirection(direction);
				}
				return true;
			}

			/**
			 * Picks the landing cell uniformly in a square centred on the target. For example,
			 * getRadius 60 px at scale 2 gives 30 cells, so around target x = 100 dropX falls in
			 * [85, 115). The pulse state is read before removeAnimation stops it.
			 */
			void startDrop() {
				int radius = radiusAnimation.getRadius() / scale;
				int dropX = (int) (target[0] - radius / 2 + radius
						* random());
				int dropY = (int) (target[1] - radius / 2 + radius
						* random());
				// The swing angle is captured before remove() resets the animation.
				final int rotation = knifeAnimation.getRotation();
				removeAnimation();

				droppedKnife = new ImageView(MainActivity.this);
				droppedKnife
						.setImageBitmap(getBitmap(MainActivity.this,
								R.drawable.knife_dropped,
								knifeAnimation.knifeSize[0],
								knifeAnimation.knifeSize[0] * 2, 0));
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						knifeAnimation.knifeSize[0],
						knifeAnimation.knifeSize[0] * 2);
				params.gravity = Gravity.TOP | Gravity.LEFT;
				// Places the knife image's top centre on the drop cell in screen pixels, matching
				// where the swinging knife hung.
				params.leftMargin = scale * dropX - knifeAnimation.knifeSize[0]
						/ 2;
				params.topMargin = scale * dropY + gvTop;

				// From and to are equal, and fillAfter keeps the final frame, so the image stays
				// turned to the captured angle about its top centre.
				RotateAnimation rotateAnimation = new RotateAnimation(rotation,
						rotation, knifeAnimation.knifeSize[0] / 2, 0);
				rotateAnimation.setFillAfter(true);
				rotateAnimation.setDuration(100);

				mainFrame.addView(droppedKnife, params);
				droppedKnife.startAnimation(rotateAnimation);

				// The game receives the cell and the swing angle offset by 90 degrees.
				game.dropKnife(dropX, dropY, rotation + 90);

			}
		}

		/**
		 * Swings the knife image between mFromDegrees and mToDegrees over 450 ms each way,
		 * reversing without end. degrees keeps the latest applied angle for getRotation. The field
		 * initializers below run before this constructor body, so the values it sets win.
		 */
		class KnifeAnimation extends Animation {
			private float mPivotX;
			private float mPivotY;
			long start;
			int duration = 450;
			public int[] knifeSize = new int[2];
			float degrees;
			int delta = 60;
			int from, to;
			ImageView knife;

			public KnifeAnimation() {
				mPivotXType = ABSOLUTE;
				mPivotYType = ABSOLUTE;
				// Pivot at the image's top centre: the knife is screenW/20 wide, so screenW/40 is
				// its middle, e.g. 18 px of 36 on a 720 px screen.
				mPivotXValue = screenW / 40;
				mPivotYValue = 0.0f;
				initializePivotPoint();

				setDuration(duration);
				setRepeatCount(Animation.INFINITE);
				setRepeatMode(Animation.REVERSE);

				knifeSize[0] = screenW / 20;
				knifeSize[1] = knifeSize[0] * 5;

				knife = new ImageView(MainActivity.this);
				knife.setImageBitmap(getBitmap(MainActivity.this,
						R.drawable.knife, knifeSize[0], knifeSize[1], 0));
				final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						knifeSize[0], knifeSize[1]);
				params.gravity = Gravity.TOP | Gravity.LEFT;
				// touch.target must already hold the DOWN cell, which is why onTouch sets it
				// before calling startAnimation.
				params.topMargin = touch.target[1] * scale + gvTop;
				params.leftMargin = touch.target[0] * scale - knifeSize[0] / 2;
				// The view is added and animated on the UI thread, because the constructor is
				// reached from touch handling.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mainFrame.addView(knife, params);
						knife.startAnimation(KnifeAnimation.this);
					}
				});

				setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						start = System.currentTimeMillis();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Detaching is posted rather than done inside the end callback, which runs
						// during the parent's drawing.
						knife.post(new Runnable() {
							@Override
							public void run() {
								((ViewGroup) knife.getParent())
										.removeView(knife);
							}
						});
					}
				});
			}

			private void initializePivotPoint() {
				if (mPivotXType == ABSOLUTE) {
					mPivotX = mPivotXValue;
				}
				if (mPivotYType == ABSOLUTE) {
					mPivotY = mPivotYValue;
				}
			}

			public int getRotation() {
				return (int) degrees;
			}

			private int mPivotXType = ABSOLUTE;
			private int mPivotYType = ABSOLUTE;
			private float mPivotXValue = 0.0f;
			private float mPivotYValue = 0.0f;

			private float mFromDegrees = -30;
			private float mToDegrees = 30;

			/**
			 * Linear interpolation of the angle. With direction 270 and delta 40, the range is
			 * 250..290, and interpolatedTime 0.5 gives 270. Reverse mode runs the time back from 1
			 * to 0 on alternate cycles.
			 */
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				degrees = mFromDegrees
						+ ((mToDegrees - mFromDegrees) * interpolatedTime);
				if ((mPivotX == 0.0) && (mPivotY == 0.0)) {
					t.getMatrix().setRotate(degrees);
				} else {
					t.getMatrix().setRotate(degrees, mPivotX, mPivotY);
				}

			}

			@Override
			public void initialize(int width, int height, int parentWidth,
					int parentHeight) {

				super.initialize(width, height, parentWidth, parentHeight);
				// resolveSize returns ABSOLUTE values unchanged, so the pivot stays in pixels.
				mPivotX = resolveSize(mPivotXType, mPivotXValue, width,
						parentWidth);
				mPivotY = resolveSize(mPivotYType, mPivotYValue, height,
						parentHeight);

			}

			/**
			 * Centres the swing arc on the aimed direction using integer halves; for example,
			 * delta 45 gives direction − 22 to direction + 22.
			 */
			void setDirection(int direction) {
				mFromDegrees = direction - delta / 2;
				mToDegrees = delta / 2 + direction;
			}

			/**
			 * Shrinks the view to 1×1 and sets the repeat count to 0 with a 1 ms duration. With
			 * that count the animation ends at its next cycle end, almost at once, and
			 * onAnimationEnd then detaches the view.
			 */
			void remove() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						knife.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
						setRepeatCount(0);
						setDuration(1);
					}
				});
			}

		}

		/**
		 * Pulses the ring image between full size and half size over one second each way,
		 * reversing without end. currentScale records the latest factor so getRadius reflects the
		 * pulse at release.
		 */
		class RadiusAnimation extends Animation {
			private float mPivotX;
			private float mPivotY;
			private int mFromXType = ABSOLUTE;
			private int mToXType = ABSOLUTE;
			private int mFromYType = ABSOLUTE;
			private int mToYType = ABSOLUTE;
			private int mFromXData = 0;
			private int mToXData = 0;
			private int mFromYData = 0;
			private int mToYData = 0;
			private int mPivotXType = ABSOLUTE;
			private int mPivotYType = ABSOLUTE;
			private float mPivotXValue = 0.0f;
			private float mPivotYValue = 0.0f;
			ImageView radiusImageView;
			float currentScale = 1;

			private final Resources mResources;
			private float mFrom;
			private float mTo;
			int maxRadius;

			public RadiusAnimation(int size) {
				// The constructor argument is the ring diameter in pixels.
				maxRadius = size / 2;
				mResources = null;
				mFrom = 1.0f;
				mTo = 1 - (1 / 2f);
				mPivotXType = ABSOLUTE;
				mPivotYType = ABSOLUTE;
				mPivotXValue = size / 2;
				mPivotYValue = size / 2;
				initializePivotPoint();

				setDuration(1000);
				setRepeatCount(Animation.INFINITE);
				setRepeatMode(Animation.REVERSE);

				radiusImageView = new ImageView(MainActivity.this);
				radiusImageView.setImageBitmap(getBitmap(MainActivity.this,
						R.drawable.radius, size, size, 0));
				final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						size, size);
				params.gravity = Gravity.TOP | Gravity.LEFT;
				// Centres the ring on the target cell in screen pixels, including the field's
				// vertical offset.
				params.topMargin = touch.target[1] * scale - size / 2 + gvTop;
				params.leftMargin = touch.target[0] * scale - size / 2;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mainFrame.addView(radiusImageView, params);
						radiusImageView.startAnimation(RadiusAnimation.this);
					}
				});

				setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						radiusImageView.post(new Runnable() {
							@Override
							public void run() {
								((ViewGroup) radiusImageView.getParent())
										.removeView(radiusImageView);
							}
						});
					}
				});
			}

			/**
			 * Current radius in pixels; for example, maxRadius 57 at scale 0.75 gives (int)42.75 =
			 * 42.
			 */
			int getRadius() {
				return (int) (maxRadius * currentScale);
			}

			public void remove() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						radiusImageView.setLayoutParams(new FrameLayout.LayoutParams(1,
								1));
						setRepeatCount(0);
						setDuration(1);
					}
				});
			}

			private void initializePivotPoint() {
				if (mPivotXType == ABSOLUTE) {
					mPivotX = mPivotXValue;
				}
				if (mPivotYType == ABSOLUTE) {
					mPivotY = mPivotYValue;
				}
			}

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				float sx = currentScale;
				float sy = currentScale;

				// mFrom is 1 and mTo is 0.5, so this branch always runs here. For example,
				// interpolatedTime 0.4 gives 1 − 0.2 = 0.8.
				if ((mFrom != 1.0f) || (mTo != 1.0f)) {
					sx = mFrom + ((mTo - mFrom) * interpolatedTime);
					sy = sx;
				}

				// Stored on every frame so startDrop reads the scale last drawn.
				currentScale = sx;

				if ((mPivotX == 0.0) && (mPivotY == 0.0)) {
					t.getMatrix().setScale(sx, sy);
				} else {
					t.getMatrix().setScale(sx, sy, mPivotX, mPivotY);
				}
			}

			/**
			 * Only fraction or dimension types are converted. ABSOLUTE matches neither, so here
			 * the scale passes through unchanged and mFrom and mTo keep 1.0 and 0.5.
			 */
			float resolveScale(float scale, int type, int data, int size,
					int psize) {
				float targetSize;
				if (type == TypedValue.TYPE_FRACTION) {
					targetSize = TypedValue.complexToFraction(data, size, psize);
				} else if (type == TypedValue.TYPE_DIMENSION) {
					targetSize = TypedValue.complexToDimension(data,
							mResources.getDisplayMetrics());
				} else {
					return scale;
				}
				return size == 0 ? 1 : (targetSize / (float) size);
			}

			
			@Override
			public void initialize(int width, int height, int parentWidth,
					int parentHeight) {
				super.initialize(width, height, parentWidth, parentHeight);
				mFrom = resolveScale(mFrom, mFromXType, mFromXData, width,
						parentWidth);
				mTo = resolveScale(mTo, mToXType, mToXData, width, parentWidth);
				mFrom = resolveScale(mFrom, mFromYType, mFromYData, height,
						parentHeight);
				mTo = resolveScale(mTo, mToYType, mToYData, height, parentHeight);
				mPivotX = resolveSize(mPivotXType, mPivotXValue, width,
						parentWidth);
				mPivotY = resolveSize(mPivotYType, mPivotYValue, height,
						parentHeight);
			}
		}

		/**
		 * Rebuilds both panels from scratch, so it must run after playerParams change. Panel i
		 * starts at x = screenW·i, with its background tinted blue for 0 and green for 1. Each
		 * skill gets an icon plus one small marker per level, stacked upward at half-marker steps.
		 */
		void drawUserParams() {

			userParams.removeAllViews();
			for (int i = 0; i < 2; i++) {

				ImageView paramsFon = new ImageView(MainActivity.this);
				paramsFon.setColorFilter((i == 0 ? Color.BLUE : Color.GREEN),
						Mode.MULTIPLY);
				paramsFon.setImageBitmap(getBitmap(MainActivity.this,
						R.drawable.params_fon, screenW, userParamsHeight, 0));

				FrameLayout.LayoutParams fonParams = new FrameLayout.LayoutParams(
						screenW, userParamsHeight);
				fonParams.gravity = Gravity.TOP | Gravity.LEFT;
				fonParams.topMargin = screenH - userParamsHeight;
				fonParams.leftMargin = screenW * i;
				userParams.addView(paramsFon, fonParams);

				int levelSize = userParamsHeight / 10;

				int lenghtY = screenH - userParamsHeight / 4;
				int lenghtX = screenW * i + userParamsHeight / 8;
				// Bar width in pixels matches the reach a knife of this length level has on the
				// field.
				int lenghtSizeX = getLenght(playerParams[i].cutLevel) * scale;

				int lenghtSizeY = userParamsHeight / 20;
				ImageView lenght = new ImageView(MainActivity.this);
				lenght.setImageBitmap(getBitmap(MainActivity.this,
						R.drawable.params_lenght, lenghtSizeX, lenghtSizeY, 0));
				FrameLayout.LayoutParams lenghtParams = new FrameLayout.LayoutParams(
						lenghtSizeX, lenghtSizeY);
				lenghtParams.gravity = Gravity.TOP | Gravity.LEFT;
				lenghtParams.topMargin = lenghtY;
				lenghtParams.leftMargin = lenghtX;
				userParams.addView(lenght, lenghtParams);

				for (int j = 0; j < playerParams[i].cutLevel; j++) {
					ImageView lenghtLevel = new ImageView(MainActivity.this);
					lenghtLevel.setImageBitmap(getBitmap(MainActivity.this,
							R.drawable.level, levelSize, levelSize, 0));
					FrameLayout.LayoutParams lenghtLevelParams = new FrameLayout.LayoutParams(
							levelSize, levelSize);
					lenghtLevelParams.gravity = Gravity.TOP | Gravity.LEFT;
					lenghtLevelParams.topMargin = lenghtY - levelSize
							- (levelSize / 2) * j;
					lenghtLevelParams.leftMargin = lenghtSizeX / 2 + lenghtX;
					userParams.addView(lenghtLevel, lenghtLevelParams);
				}

				int accuracySize = userParamsHeight / 2;
				// Centres the accuracy icon in the space right of the length bar. For example, on
				// 720 px with a 240 px panel and bar width 254 at x 30: (720 − 284)/2 − 120 = 98,
				// then 98/2 + 284 = 333.
				int accuracyX = (screenW * (i + 1) - lenghtX - lenghtSizeX) / 2
						- accuracySize;
				accuracyX = ((accuracyX / 2) + lenghtX + lenghtSizeX);
				int accuracyY = (int) (screenH - (accuracySize * 1.3));
				ImageView accuracy = new ImageView(MainActivity.this);
				accuracy.setImageBitmap(getBitmap(MainActivity.this,
						R.drawable.params_accuracy, accuracySize, accuracySize,
						0));

				FrameLayout.LayoutParams accuracyParams = new FrameLayout.LayoutParams(
						accuracySize, accuracySize);
				accuracyParams.gravity = Gravity.TOP | Gravity.LEFT;
				accuracyParams.topMargin = accuracyY;
				accuracyParams.leftMargin = accuracyX;
				userParams.addView(accuracy, accuracyParams);

				for (int j = 0; j < playerParams[i].accuracyLevel; j++) {
					ImageView accuracyLevel = new ImageView(MainActivity.this);
					accuracyLevel.setImageBitmap(getBitmap(MainActivity.this,
							R.drawable.level, levelSize, levelSize, 0));

					FrameLayout.LayoutParams accuracyLevelParams = new FrameLayout.LayoutParams(
							levelSize, levelSize);
					accuracyLevelParams.gravity = Gravity.TOP | Gravity.LEFT;
					accuracyLevelParams.topMargin = screenH
							- (levelSize / 2) * j - accuracySize / 2;
					accuracyLevelParams.leftMargin = accuracyX + accuracySize;
					userParams.addView(accuracyLevel, accuracyLevelParams);
				}

				int dispersionSize = userParamsHeight / 2;
				// Centres the dispersion icon and its marker column between the accuracy markers
				// and the panel's right edge. Continuing the example: 477 + (720 − 477 − 144)/2 =
				// 526.
				int dispersionX = accuracyX + accuracySize + levelSize
						+ ((screenW * (i + 1)) -
								(accuracyX + accuracySize + levelSize)
								- dispersionSize - levelSize) / 2;
				int dispersionY = (int) (screenH - (dispersionSize * 1.3));
				ImageView dispersion = new ImageView(MainActivity.this);
				dispersion.setImageBitmap(getBitmap(MainActivity.this,
						R.drawable.params_dispercy, dispersionSize,
						dispersionSize, 0));

				FrameLayout.LayoutParams dispersionParams = new FrameLayout.LayoutParams(
						dispersionSize, dispersionSize);
				dispersionParams.gravity = Gravity.TOP | Gravity.LEFT;
				dispersionParams.topMargin = dispersionY;
				dispersionParams.leftMargin = dispersionX;
				userParams.addView(dispersion, dispersionParams);

				for (int j = 0; j < playerParams[i].dispersionLevel; j++) {
					ImageView dispersionLevel = new ImageView(MainActivity.this);
					dispersionLevel.setImageBitmap(getBitmap(MainActivity.this,
							R.drawable.level, levelSize, levelSize, 0));

					FrameLayout.LayoutParams dispersionLevelParams = new FrameLayout.LayoutParams(
							levelSize, levelSize);
					dispersionLevelParams.gravity = Gravity.TOP | Gravity.LEFT;
					dispersionLevelParams.topMargin = screenH
							- (levelSize / 2) * j - dispersionSize / 2;
					dispersionLevelParams.leftMargin = dispersionX
							+ dispersionSize;
					userParams.addView(dispersionLevel, dispersionLevelParams);
				}
			}

			ReliefTextView text0 = new ReliefTextView(MainActivity.this);
			text0.setText(getString(R.string.enemyParams));
			text0.setGravity(Gravity.CENTER);
			text0.setTextColor(Color.BLACK);
			FrameLayout.LayoutParams params0 = new FrameLayout.LayoutParams(
					screenW / 2, screenW / 10);
			// Each caption is half a screen wide and centred on its own panel: a quarter in from
			// panel 0's left edge, and at 5/4 screen widths for panel 1.
			params0.topMargin = screenH - userParamsHeight;
			params0.leftMargin = screenW / 4;
			params0.gravity = Gravity.TOP | Gravity.LEFT;
			userParams.addView(text0, params0);
			
			ReliefTextView text1 = new ReliefTextView(MainActivity.this);
			text1.setText(getString(R.string.yourParams));
			text1.setGravity(Gravity.CENTER);
			text1.setTextColor(Color.BLACK);
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
					screenW / 2, screenW / 10);
			params1.topMargin = screenH - userParamsHeight;
			params1.leftMargin = screenW * 5 / 4;
			params1.gravity = Gravity.TOP | Gravity.LEFT;
			userParams.addView(text1, params1);
			
		}
	}

	/**
	 * Replaces interstitial with a fresh ad object and requests an ad. On close or on load
	 * failure, the listener calls loadAD again, so a new request is always pending after either
	 * event.
	 */
	void loadAD() {
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(adUnit);
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);

		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				loadAD();
				super.onAdClosed();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				loadAD();
				super.onAdFailedToLoad(errorCode);
			}
		});
	}

	InterstitialAd interstitial;
	String adUnit = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	/**
	 * Skill levels for one side; level is the sum of the other three.
	 */
	class PlayerParams {
		int level;
		int cutLevel;
		int accuracyLevel;
		int dispersionLevel;

		/**
		 * Reads the three stored skills; level is always their sum.
		 */
		void loadUserParams() {
			cutLevel = Storage.getInt(Storage.LENGHT, MainActivity.this);
			accuracyLevel = Storage.getInt(Storage.ACCURACY, MainActivity.this);
			dispersionLevel = Storage.getInt(Storage.DISPERSION, MainActivity.this);

			level = cutLevel + accuracyLevel + dispersionLevel;
		}

		/**
		 * Splits levels into three non-negative parts that sum to it, for levels ≥ 0. For example,
		 * levels 10 with draws 0.5 and 0.4 give cut (int)3.0 = 3, accuracy (int)(0.4 × 7) = 2, and
		 * dispersion 5. Cut never exceeds 60% of the total.
		 */
		void setRandom(int levels) {

			cutLevel = (int) (random() * levels * 0.6f);
			accuracyLevel = (int) (random() * (levels - cutLevel));
			dispersionLevel = levels - cutLevel - accuracyLevel;
		}

	}

	boolean isFeedBackAscked() {
		return Storage.getBoolean(Storage.FEEDBACK, MainActivity.this);
	}

	void askFeedback() {
		if (!(isFeedBackAscked())) {
			// The flag is stored before the dialog appears, so the prompt is offered once
			// whichever button is pressed or if it is dismissed.
			Storage.setBoolean(Storage.FEEDBACK, MainActivity.this, true);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final AlertDialog alert;

			builder.setMessage(getResources().getString(R.string.feedback2))
					.setCancelable(true)
					.setIcon(R.drawable.enot)
					.setTitle(R.string.feedback1)
					.setPositiveButton(
							getResources().getString(R.string.feedback),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									try {
										String appPackageName = getPackageName();
										Intent marketIntent = new Intent(
												Intent.ACTION_VIEW, Uri
														.parse("market://details?id="
																+ appPackageName));
										// Opens the store page in its own task and keeps it out of
										// the history. Any exception, such as no app handling the
										// market link, is caught and reported as an analytics
										// event.
										marketIntent
												.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
														| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

										Storage.setBoolean(Storage.FEEDBACK,
												MainActivity.this, true);
										Tracker t = getTracker(TrackerName.APP_TRACKER);
										if (t != null) {
											t.send(new HitBuilders.EventBuilder()
													.setCategory("Feedback")
													.setAction("yes").build());
										}
										startActivity(marketIntent);
									} catch (Exception e) {
										Tracker t = getTracker(TrackerName.APP_TRACKER);
										if (t != null) {
											t.send(new HitBuilders.EventBuilder()
													.setCategory("Exeption 01")
													.build());
										}
									} catch (Error e) {
										Tracker t = getTracker(TrackerName.APP_TRACKER);
										if (t != null) {
											t.send(new HitBuilders.EventBuilder()
													.setCategory("Error 01")
													.build());
										}
									}
								}

							})
					.setNegativeButton(
							getResources().getString(R.string.close),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Tracker t = getTracker(TrackerName.APP_TRACKER);
									if (t != null) {
										t.send(new HitBuilders.EventBuilder()
												.setCategory("Feedback")
												.setAction("no").build());
									}
								}
							});

			alert = builder.create();
			Tracker t = getTracker(TrackerName.APP_TRACKER);
			if (t != null) {
				t.send(new HitBuilders.EventBuilder().setCategory("Feedback")
						.setAction("ask").build());
			}

			alert.show();
		}
	}

	
	/**
	 * Logs whether an ad is ready and shows it only in that case. A missing ad just skips the
	 * show, since loadAD keeps requesting.
	 */
	public void displayInterstitial() {
		if(interstitial != null){
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Tracker t = getTracker(TrackerName.APP_TRACKER);
					t.send(new HitBuilders.EventBuilder().setCategory("AD")
							.setAction("interstitial.isLoaded():" + interstitial.isLoaded()).build());
					if(interstitial.isLoaded()){
						interstitial.show();
					}
				}
			});
		}
	}

	/**
	 * Rerolls the opponent's skills from the current stored level, keeping both sides at the same
	 * total.
	 */
	public
	void setII(){
		playerParams[0].setRandom(Storage.getInt(Storage.LEVEL,
				MainActivity.this));
		
	}

}
