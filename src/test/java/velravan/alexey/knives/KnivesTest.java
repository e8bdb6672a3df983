/*
 * Robolectric tests that launch the main activity through the package's launcher intent and drive
 * a game by touches on its board view or by direct calls on the game. Helpers rewrite the board to
 * force a win or a loss, wait on worker threads while draining the main looper, and find the
 * round-won window among the main frame's children. Stats are seeded through Storage before
 * launch, since the launched activity picks them up, and checked again after bonuses. Ad and
 * analytics behaviour is checked only through log lines under the InterstitialAd and Tracker tags.
 */
package velravan.alexey.knives;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static velravan.alexey.knives.Game.PLAYER0;
import static velravan.alexey.knives.Game.PLAYER1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import velravan.alexey.knifes.R;

@RunWith(RobolectricTestRunner.class)
public class KnivesTest {

	/**
	 * Package whose launcher intent starts the app; the rating test also expects it in the store
	 * link.
	 */
	static final String PACKAGE = "velravan.alexey.knifes";

	Context context = RuntimeEnvironment.getApplication();

	/**
	 * setup runs the activity through create, start and resume, so its views and its game exist
	 * when this returns.
	 */
	MainActivity launch() {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(PACKAGE);
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	/** Lets worker threads run and the main looper take what they post, until done. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// The deadline is checked before each pass, so a condition that never becomes true
			// fails with "timed out" instead of hanging the run.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void touch(MainActivity activity, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant; the event goes through the board view's
		// dispatch, so it reaches whichever touch listener the view holds at that moment.
		activity.ui.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Gives every owned cell to other, then a 40 by 40 block in the top half to owner. */
	static void patch(Game game, int owner, int other) {
		// Only nonzero cells change, so the cells outside the round board, which start as 0, stay
		// off the board.
		for (int x = 0; x < game.size; x++)
			for (int y = 0; y < game.size; y++)
				if (game.gameField[x][y] != 0)
					game.gameField[x][y] = other;
		// For a size of 200 the block covers x 80 to 119 and y 30 to 69, overwriting whatever
		// those cells held; a size below 80 would give negative indices.
		for (int x = game.size / 2 - 20; x < game.size / 2 + 20; x++)
			for (int y = game.size / 4 - 20; y < game.size / 4 + 20; y++)
				game.gameField[x][y] = owner;
	}

	static int[][] copy(int[][] field) {
		// Each column array is cloned, so later writes to the game's field don't show in the
		// snapshot.
		int[][] result = new int[field.length][];
		for (int x = 0; x < field.length; x++)
			result[x] = field[x].clone();
		return result;
	}

	static int count(int[][] field, int value) {
		int result = 0;
		for (int[] column : field)
			for (int cell : column)
				if (cell == value)
					result++;
		return result;
	}

	/** Leaves the opponent a small block and throws your knife into it. */
	static void throwIntoLastBlock(MainActivity activity) {
		patch(activity.game, PLAYER0, PLAYER1);
		// The block's centre cell, size/2 by size/4, scaled by ui.scale into touch coordinates;
		// down then up at one point throws without a drag.
		int x = activity.ui.size / 2 * activity.ui.scale;
		int y = activity.ui.size / 4 * activity.ui.scale;
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, MotionEvent.ACTION_UP, x, y);
	}

	static FrameLayout winRound(MainActivity activity) throws InterruptedException {
		throwIntoLastBlock(activity);
		waitUntil(() -> winWindow(activity) != null);
		return winWindow(activity);
	}

	static FrameLayout winWindow(MainActivity activity) {
		for (int i = 0; i < activity.mainFrame.getChildCount(); i++) {
			View child = activity.mainFrame.getChildAt(i);
			// The stats panel is a FrameLayout child too, so it is skipped; any other FrameLayout
			// child is taken as the win window, and null means none is shown.
			if (child instanceof FrameLayout && child != activity.ui.userParams)
				return (FrameLayout) child;
		}
		return null;
	}

	static boolean logged(String tag, String text) {
		// Looks only at messages under the given tag and matches by substring, so other fields in
		// the message don't matter.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	@Test
	public void startShowsBoardStatsAndYourTurn() throws InterruptedException {
		// The "lenght" value comes back as your cutLevel, "accuracy" as accuracyLevel and
		// "dispersion" as dispersionLevel; "level" 6 is the total the opponent's three stats must
		// add up to.
		Storage.setInt("lenght", context, 2);
		Storage.setInt("accuracy", context, 1);
		Storage.setInt("dispersion", context, 3);
		Storage.setInt("level", context, 6);
		MainActivity activity = launch();

		Game game = activity.game;
		int half = game.size / 2;
		for (int x = 0; x < game.size; x++)
			for (int y = 0; y < game.size; y++) {
				// The start board is a disc of radius size/2 around the centre: cells at that
				// distance or more are 0, the upper half belongs to PLAYER0 and the lower to
				// PLAYER1. For a size of 200, cell (100, 0) is exactly 100 away, so 0, and cell
				// (100, 50) is PLAYER0.
				int expected = Math.hypot(x - half, y - half) >= half ? 0 : y < half ? PLAYER0 : PLAYER1;
				assertEquals(expected, game.gameField[x][y]);
			}
		// Index 1 holds your stats and index 0 the opponent's; your cuts give cells to PLAYER1.
		MainActivity.PlayerParams you = activity.playerParams[1];
		MainActivity.PlayerParams enemy = activity.playerParams[0];
		assertEquals(2, you.cutLevel);
		assertEquals(1, you.accuracyLevel);
		assertEquals(3, you.dispersionLevel);
		assertEquals(6, enemy.cutLevel + enemy.accuracyLevel + enemy.dispersionLevel);
		// Two panels of background, bar and two icons, one marker a level, and the two labels.
		assertEquals(2 * 4 + 6 + 6 + 2, activity.ui.userParams.getChildCount());

		// At the start it is your turn: the board uses the ui's touch handler and the stats panel
		// sits one screen width to the left, off screen.
		assertSame(activity.ui.touch, shadowOf(activity.ui.gameView).getOnTouchListener());
		assertEquals(-activity.screenW,
				((FrameLayout.LayoutParams) activity.ui.userParams.getLayoutParams()).leftMargin);

		// An image the decoder can't read, here an XML drawable, gives null instead of a hang.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Preset to a real bitmap, so the null check below proves getBitmap returned null rather
		// than never writing.
		Bitmap[] undecodable = {Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)};
		Thread decode = new Thread(() -> undecodable[0] =
				UtilMetods.getBitmap(activity, android.R.drawable.btn_default, 10, 10, 0));
		// Daemon thread with a 5 second join, so a hanging decode fails the isAlive check instead
		// of blocking the test run.
		decode.setDaemon(true);
		decode.start();
		decode.join(5000);
		assertFalse(decode.isAlive());
		assertNull(undecodable[0]);
	}

	@Test
	public void yourThrowDropsKnifeAndStartsOpponentsTurn() throws InterruptedException {
		MainActivity activity = launch();
		Game game = activity.game;
		int[][] before = copy(game.gameField);

		// Press, drag 40 pixels right and release near the top of the screen to throw your knife;
		// drops reaching 2 marks your throw as done and 3 the opponent's, as the waits here
		// expect.
		int x = activity.screenW / 2;
		int y = activity.screenW / 5;
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, MotionEvent.ACTION_MOVE, x + 40, y);
		touch(activity, MotionEvent.ACTION_UP, x + 40, y);
		waitUntil(() -> game.drops == 2);

		assertNull(activity.ui.droppedKnife.getParent());
		// Where the knife lands isn't fixed by the test, so both outcomes pass: a successful cut
		// takes cells from PLAYER0, a failed one leaves the board as it was.
		if (game.successDrop)
			assertTrue(count(game.gameField, PLAYER0) < count(before, PLAYER0));
		else
			assertArrayEquals(before, game.gameField);
		// After your throw the opponent attacks, the stats panel slides in to margin 0 and the
		// board has no touch listener.
		assertEquals(PLAYER0, game.currentAttacker);
		assertEquals(0, ((FrameLayout.LayoutParams) activity.ui.userParams.getLayoutParams()).leftMargin);
		assertNull(shadowOf(activity.ui.gameView).getOnTouchListener());
		// The opponent's throw, still to come, must not run into the next test.
		waitUntil(() -> game.drops == 3);
	}

	@Test
	public void cutRules() throws InterruptedException {
		MainActivity activity = launch();
		Game game = activity.game;
		int size = game.size;
		int[][] start = copy(game.gameField);

		// Straight up from a quarter of the board to its top: longer than your limit, refused.
		drop(activity, size / 2, size / 4);
		assertFalse(game.successDrop);
		assertArrayEquals(start, game.gameField);

		// A short cut near the left edge: the sliver left of it and the line become yours.
		drop(activity, 12, size * 3 / 8);
		assertTrue(game.successDrop);
		// For a size of 160 the drop is at (12, 60); on row 70 the cell at x 6, left of the line,
		// turns PLAYER1, as does the drop cell itself, while x 30 stays PLAYER0.
		assertEquals(PLAYER1, game.gameField[6][size * 7 / 16]);
		assertEquals(PLAYER1, game.gameField[12][size * 3 / 8]);
		assertEquals(PLAYER0, game.gameField[30][size * 7 / 16]);

		// The same near the right edge, where the sliver is on the other side of the line.
		drop(activity, size - 13, size * 3 / 8);
		// size - 13 is as far from the last column as 12 is from the first, so x size - 7 lies in
		// the sliver and x size - 31 outside it.
		assertEquals(PLAYER1, game.gameField[size - 7][size * 7 / 16]);
		assertEquals(PLAYER0, game.gameField[size - 31][size * 7 / 16]);
		for (int mark : new int[] {Game.LINE, Game.FIELD0, Game.FIELD1})
			assertEquals(0, count(game.gameField, mark));
	}

	/** Your knife dropped at a cell, blade turned so that the cut runs up and down. */
	static void drop(MainActivity activity, int x, int y) throws InterruptedException {
		Game game = activity.game;
		// Without the opponent's throws, so that each cut is yours.
		game.sp = false;
		// drops, target and attacker are put back after the wait, so each call starts from the
		// same turn and the next drop is yours again.
		int drops = game.drops;
		// A fresh knife view is attached because a finished drop leaves ui.droppedKnife detached
		// from its parent, as the throw test checks.
		activity.ui.droppedKnife = new ImageView(activity);
		activity.mainFrame.addView(activity.ui.droppedKnife);
		game.dropKnife(x, y, 0);
		waitUntil(() -> game.drops > drops);
		game.drops = drops;
		game.currentTarget = PLAYER0;
		game.currentAttacker = PLAYER1;
	}

	@Test
	public void opponentsThrowReturnsTurnToYou() throws InterruptedException {
		MainActivity activity = launch();
		Game game = activity.game;
		// Calling nextDrop directly passes the turn to the opponent without a throw of yours; once
		// drops reaches 3 the turn, the touch handler and the off-screen panel are back.
		game.nextDrop();
		assertEquals(PLAYER0, game.currentAttacker);

		waitUntil(() -> game.drops == 3);
		assertEquals(PLAYER1, game.currentAttacker);
		assertSame(activity.ui.touch, shadowOf(activity.ui.gameView).getOnTouchListener());
		assertEquals(-activity.screenW,
				((FrameLayout.LayoutParams) activity.ui.userParams.getLayoutParams()).leftMargin);
	}

	@Test
	public void helpButtonOpensRules() {
		MainActivity activity = launch();
		// Clicks each ReliefTextView labelled "?", which is the help button.
		for (int i = 0; i < activity.mainFrame.getChildCount(); i++) {
			View child = activity.mainFrame.getChildAt(i);
			if (child instanceof ReliefTextView && "?".contentEquals(((TextView) child).getText()))
				child.performClick();
		}
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Info.class.getName(), started.getComponent().getClassName());
		// Resolving the intent checks that Info is declared as an activity and not only named in
		// the intent.
		assertNotNull(context.getPackageManager().resolveActivity(started, 0));

		Info info = Robolectric.buildActivity(Info.class, started).setup().get();
		ViewGroup content = info.findViewById(android.R.id.content);
		// Info's content root holds the ScrollView, whose one child is the rules text view.
		TextView rules = (TextView) ((ScrollView) content.getChildAt(0)).getChildAt(0);
		assertEquals(info.getString(R.string.rules), rules.getText().toString());
	}

	@Test
	public void roundWonOffersBonusesOrStartsNewRoundAtMaximum() throws InterruptedException {
		MainActivity activity = launch();
		FrameLayout window = winRound(activity);
		int buttons = 0;
		for (int i = 0; i < window.getChildCount(); i++)
			if (window.getChildAt(i) instanceof ImageView)
				buttons++;
		// A won round shows three image buttons, the bonus choices; the bonus tests click them as
		// children 2, 3 and 4.
		assertEquals(3, buttons);
		activity.mainFrame.removeView(window);

		MainActivity strongest = launch();
		MainActivity.PlayerParams you = strongest.playerParams[1];
		// At 11 all three stats are at the maximum, so a win skips the window and starts a new
		// game at once, with the lower half, cell size/2 by size*3/4, given back to PLAYER1.
		you.cutLevel = you.accuracyLevel = you.dispersionLevel = 11;
		Game old = strongest.game;
		throwIntoLastBlock(strongest);
		waitUntil(() -> strongest.game != old);
		assertNull(winWindow(strongest));
		assertEquals(PLAYER1, strongest.game.gameField[old.size / 2][old.size * 3 / 4]);
	}

	@Test
	public void bonusRaisesStatAndLevelUntilMaximum() throws InterruptedException {
		// Accuracy starts at its maximum of 11, so its bonus will be refused, while level 11 can
		// still rise to 12.
		Storage.setInt("accuracy", context, 11);
		Storage.setInt("level", context, 11);
		MainActivity activity = launch();
		FrameLayout window = winRound(activity);
		Game old = activity.game;

		// Child 2 raises "lenght" from 0 to 1, lifts level to 12, spreads 12 over the opponent's
		// stats and starts a new game where you attack first; a second launch reads the raised
		// stat back from Storage.
		window.getChildAt(2).performClick();
		assertEquals(1, Storage.getInt("lenght", context));
		assertEquals(12, Storage.getInt("level", context));
		assertEquals(1, activity.playerParams[1].cutLevel);
		MainActivity.PlayerParams enemy = activity.playerParams[0];
		assertEquals(12, enemy.cutLevel + enemy.accuracyLevel + enemy.dispersionLevel);
		assertNotSame(old, activity.game);
		assertEquals(PLAYER1, activity.game.currentAttacker);
		assertNull(window.getParent());
		assertEquals(1, launch().playerParams[1].cutLevel);

		window = winRound(activity);
		// Child 3 is the accuracy bonus: at 11 it only shows the maximum toast, changes no stored
		// value and leaves the window in the frame.
		window.getChildAt(3).performClick();
		assertEquals(activity.getString(R.string.maximum), ShadowToast.getTextOfLatestToast());
		assertEquals(11, Storage.getInt("accuracy", context));
		assertEquals(12, Storage.getInt("level", context));
		assertSame(activity.mainFrame, window.getParent());
	}

	@Test
	public void firstBonusAsksForRatingOnceThenTriesInterstitial() throws InterruptedException {
		MainActivity activity = launch();
		// The first bonus click sets the "feedback" flag and shows a rating dialog whose positive
		// button opens the app's store page.
		winRound(activity).getChildAt(4).performClick();
		assertTrue(Storage.getBoolean("feedback", context));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + PACKAGE, store.getDataString());

		// Cleared, so the interstitial line checked below must come from the second bonus click,
		// which shows no new rating dialog.
		ShadowLog.clear();
		winRound(activity).getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(logged("Tracker", "interstitial.isLoaded():false"));
	}

	@Test
	public void roundLostStartsNewRoundWithGameOverText() throws InterruptedException {
		MainActivity activity = launch();
		List<String> added = new ArrayList<>();
		List<String> removed = new ArrayList<>();
		// Records the text of each ReliefTextView added to or removed from the frame, to see the
		// game-over label come and go exactly once.
		activity.mainFrame.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				if (child instanceof ReliefTextView)
					added.add(((TextView) child).getText().toString());
			}

			public void onChildViewRemoved(View parent, View child) {
				if (child instanceof ReliefTextView)
					removed.add(((TextView) child).getText().toString());
			}
		});
		Game old = activity.game;
		// You keep only the block and the opponent gets every other cell; the opponent's throw
		// then ends the round as your loss.
		patch(old, PLAYER1, PLAYER0);
		old.nextDrop();
		waitUntil(() -> activity.game != old);
		// One more idle runs what the main looper still holds, so the label's removal is recorded
		// before the lists are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PLAYER1, activity.game.currentAttacker);
		// On the fresh board the centre of the top half is PLAYER0 again and you attack first.
		assertEquals(PLAYER0, activity.game.gameField[old.size / 2][old.size / 4]);
		String gameOver = activity.getString(R.string.gameOver);
		assertEquals(List.of(gameOver), added);
		assertEquals(List.of(gameOver), removed);
		assertTrue(logged("Tracker", "interstitial.isLoaded():false"));
		assertNull(winWindow(activity));
	}

	@Test
	public void startLoadsAdAndSendsScreenHit() {
		launch();
		// Launching alone must request an interstitial and send a "new game" screen hit, both seen
		// only as log lines.
		assertTrue(logged("InterstitialAd", "loadAd"));
		assertTrue(logged("Tracker", "screen=new game"));
	}
}
