/*
 * Drives the whole game under Robolectric through its launcher activity. It touches views with
 * built motion events and reads ViewAClue's private players, clue list and audio thread by
 * reflection. Two clocks matter: idle advances the main looper, which runs animations, delays and
 * sound endings, while the audio thread starts sounds on its own. For that reason playing polls in
 * real time until the expected sound is heard. Most tests follow one order: start a round, wait
 * for a sound, tap a clue, then idle past the sound's length.
 */
package com.belnonia.viewaclue.spencerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts ViewAClue as Android does, from the manifest's launcher activity. Robolectric
 * decodes no sound: every sound lasts LENGTH on the main looper's clock, and a sound's data
 * source is named by its offset in the resource package, so the test can tell which one plays.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewAClueTest
{
	/**
	 * Length in ms given to every sound; hear idles this long to finish one.
	 */
	private static final int LENGTH = 3000;
	private static final int REWARD_DELAY = 250;
	/**
	 * 250 + 2000 = 2250 ms. This is less than LENGTH, so a test can stop after the flight but
	 * before the sound that started with it ends.
	 */
	private static final int FLIGHT = REWARD_DELAY + 2000;
	/**
	 * Clue i of the current scene has view id ITEM_BASE + i.
	 */
	private static final int ITEM_BASE = 1000;

	private ActivityController<? extends Activity> controller;
	private ViewAClue app;

	@Before
	public void launch() throws Exception
	{
		// Each sound's data source becomes "asset at" plus its offset, the same string source()
		// builds, so the two compare equal.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// Every sound lasts LENGTH ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		Application context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class is read from the manifest's launcher intent, so the cast below also
		// requires ViewAClue to be the launcher.
		controller = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
		app = (ViewAClue) controller.get();
	}

	@After
	public void close()
	{
		// A test that destroys the activity itself must not have it torn down a second time.
		if (!app.isDestroyed())
		{
			controller.pause().stop().destroy();
		}
	}

	// --- the start and the title screen

	@Test
	public void launcherStartsTitleScreen() throws Exception
	{
		assertTrue(music().isPlaying());
		assertEquals(source("bg.mp3"), shadowOf(music()).getDataSource());
		View startup = view(R.id.startup_layout);
		// 3000 ms of looper time lets the start-up animation run to its end.
		idle(3000);
		assertTrue(startup.getAnimation().hasEnded());
		assertTrue("start-up screen stays gone", startup.getAnimation().getFillAfter());
		for (int id : new int[] { R.id.main_layout, R.id.main, R.id.play, R.id.info, R.id.buy })
		{
			assertEquals(View.VISIBLE, view(id).getVisibility());
		}
		for (int id : new int[] { R.id.play, R.id.info, R.id.buy })
		{
			assertNotNull(image(id).getDrawable());
			// The activity itself is the touch listener of each title button.
			assertSame(app, shadowOf(view(id)).getOnTouchListener());
		}
		assertEquals(View.INVISIBLE, view(R.id.scene_layout).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.info_layout).getVisibility());
	}

	@Test
	public void infoShowsPanelAndDoneHidesIt()
	{
		tap(view(R.id.info));
		assertEquals(View.VISIBLE, view(R.id.info_layout).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.info).getVisibility());
		// While the panel is up the info button has no listener, so tapping it again does nothing.
		assertNull(shadowOf(view(R.id.info)).getOnTouchListener());
		tap(view(R.id.done));
		assertEquals(View.INVISIBLE, view(R.id.info_layout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.info).getVisibility());
		assertSame(app, shadowOf(view(R.id.info)).getOnTouchListener());
	}

	@Test
	public void buyOpensMarketLink()
	{
		tap(view(R.id.buy));
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.cluegame.full", market.getDataString());
	}

	@Test
	public void buttonActsOnlyWhenLiftedInside()
	{
		ImageView play = image(R.id.play);
		touch(play, MotionEvent.ACTION_DOWN, 5, 5);
		assertNotNull("pressing tints", play.getColorFilter());
		// x = -50 lies left of the view, so this move leaves its bounds.
		touch(play, MotionEvent.ACTION_MOVE, -50, 5);
		assertNull("moving out clears the tint", play.getColorFilter());
		// Lifting outside the button, and the cancel below, must both leave the game on the title
		// screen.
		touch(play, MotionEvent.ACTION_UP, -50, 5);
		touch(play, MotionEvent.ACTION_DOWN, 5, 5);
		touch(play, MotionEvent.ACTION_CANCEL, 5, 5);
		assertNull(play.getColorFilter());
		assertEquals("no scene started", View.INVISIBLE, view(R.id.scene_layout).getVisibility());
		tap(play);
		assertEquals(View.VISIBLE, view(R.id.scene_layout).getVisibility());
	}

	// --- the scene's scroller

	@Test
	public void sceneStandsAtBottomLeftAndDragStopsAtEdges()
	{
		tap(view(R.id.play));
		idle(REWARD_DELAY);
		TwoDScrollView scroller = (TwoDScrollView) view(R.id.scene_scroller);
		// Scroll range on each axis is the container's size less the scroller's.
		int bottom = view(R.id.scene_container).getHeight() - scroller.getHeight();
		int right = view(R.id.scene_container).getWidth() - scroller.getWidth();
		assertTrue(bottom > 0 && right > 0);
		assertEquals(0, scroller.getScrollX());
		assertEquals(bottom, scroller.getScrollY());
		// The finger travels (-100,+60) from (200,200) to (100,260), so the view scrolls
		// (+100,-60): x to 100, y from bottom to bottom - 60.
		drag(scroller, 200, 200, 100, 260);
		assertEquals(100, scroller.getScrollX());
		assertEquals(bottom - 60, scroller.getScrollY());
		// x would grow by 5300 and y fall by 4990. Both are clamped, to the right edge and to the
		// top.
		drag(scroller, 300, 10, -5000, 5000);
		assertEquals(right, scroller.getScrollX());
		assertEquals(0, scroller.getScrollY());
	}

	@Test
	public void tapInScrolledSceneReachesClue() throws Exception
	{
		startRound(1);
		TwoDScrollView scroller = (TwoDScrollView) view(R.id.scene_scroller);
		ImageView clue = image(ITEM_BASE);
		// Scrolls so the clue's corner sits inside the visible area. The touch point below is then
		// 5 px inside the clue, counted in the scroller's coordinates.
		scroller.scrollTo(clue.getLeft() - 20, clue.getTop() - 30);
		float x = clue.getLeft() - scroller.getScrollX() + 5;
		float y = clue.getTop() - scroller.getScrollY() + 5;
		// Down and up at the same point never pass the touch slop, so the scroller leaves the tap
		// to the clue.
		touch(scroller, MotionEvent.ACTION_DOWN, x, y);
		assertNotNull(clue.getColorFilter());
		touch(scroller, MotionEvent.ACTION_UP, x, y);
		assertNull("the clue took the tap", shadowOf(clue).getOnTouchListener());
		assertSame(app, shadowOf(view(ITEM_BASE + 1)).getOnTouchListener());
	}

	// --- the game

	@Test
	public void playShowsSceneOneAndEnablesFirstClue() throws Exception
	{
		MediaPlayer title = music();
		tap(view(R.id.play));
		assertEquals("the title music is let go", ShadowMediaPlayer.State.END, shadowOf(title).getState());
		assertEquals(source("level1.mp3"), shadowOf(music()).getDataSource());
		assertTrue(music().isPlaying());
		List<ViewAClue.LogicRecord> clues = clues();
		Set<Integer> shown = new HashSet<>();
		// Four ticks of REWARD_DELAY sample the question image. Drawables are compared by
		// intrinsic width, because each decode yields a new object.
		for (int i = 0; i < 4; i++)
		{
			idle(REWARD_DELAY);
			shown.add(width(image(R.id.question)));
		}
		assertEquals("the question mark alternates with the first clue", Set.of(width("question1.png"), width(clues.get(0).image)), shown);
		assertEquals(1200, image(R.id.scene_background).getDrawable().getIntrinsicHeight());
		assertEquals(3, clues.size());
		for (int i = 0; i < 3; i++)
		{
			assertEquals(clues.get(i).left, view(ITEM_BASE + i).getLeft());
			assertEquals(clues.get(i).top, view(ITEM_BASE + i).getTop());
		}
		assertEquals(151, image(R.id.protag).getDrawable().getIntrinsicHeight());
		assertEquals(191, image(R.id.reward_bubble).getDrawable().getIntrinsicHeight());
		// The opening sound must end before the first clue is shown and enabled.
		hear("open1.mp3");
		idle(REWARD_DELAY);
		assertEquals(width(clues.get(0).image), width(image(R.id.reward)));
		assertSame(app, shadowOf(view(ITEM_BASE)).getOnTouchListener());
		assertNull(shadowOf(view(ITEM_BASE + 1)).getOnTouchListener());
		assertNull(shadowOf(view(ITEM_BASE + 2)).getOnTouchListener());
		// With the first clue enabled, that clue's cue sound plays.
		playing(clues.get(0).audioCue);
	}

	@Test
	public void tappedClueRewardsAndEnablesNext() throws Exception
	{
		List<ViewAClue.LogicRecord> clues = startRound(1);
		Object shown = image(R.id.reward).getDrawable();
		// Clue 1 has no listener yet, so this tap reaches nothing.
		tap(view(ITEM_BASE + 1));
		assertSame("a clue not yet enabled changes nothing", shown, image(R.id.reward).getDrawable());
		tap(view(ITEM_BASE));
		playing(clues.get(0).audioReward);
		assertEquals(width(clues.get(1).image), width(image(R.id.reward)));
		assertTrue(view(R.id.reward).getAnimation() instanceof ViewAClue.MoveAnimation);
		assertNull(shadowOf(view(ITEM_BASE)).getOnTouchListener());
		assertSame(app, shadowOf(view(ITEM_BASE + 1)).getOnTouchListener());
	}

	@Test
	public void lastClueOpensNextSceneOnceFlightAndClosingSoundEnd() throws Exception
	{
		findAllClues(1);
		assertEquals(width("1-reward.png"), width(image(R.id.reward)));
		playing("close1.mp3");
		// After FLIGHT the closing sound still has 3000 - 2250 = 750 ms to run, and the scene
		// changes only when it ends.
		idle(FLIGHT);
		assertEquals("the closing sound still plays", 1, app.getScene());
		idle(LENGTH - FLIGHT);
		assertEquals(2, app.getScene());
		assertEquals(source("level2.mp3"), shadowOf(music()).getDataSource());
		hear("open2.mp3");
	}

	@Test
	public void lastSceneEndsWithMovieAndPlayAgainRestarts() throws Exception
	{
		// Each scene's closing sound is heard in full. It opens the next scene or, after scene 5,
		// the end screen.
		for (int scene = 1; scene <= 5; scene++)
		{
			findAllClues(scene);
			hear("close" + scene + ".mp3");
		}
		idle(1000);
		assertEquals(View.VISIBLE, view(R.id.main_layout).getVisibility());
		assertEquals(width(R.drawable.final_scene), width(image(R.id.main)));
		assertEquals(width(R.drawable.play_again), width(image(R.id.play)));
		assertEquals(View.VISIBLE, view(R.id.buy).getVisibility());
		MediaPlayer movie = ReflectionHelpers.getField(app, "endPlayer");
		assertTrue(movie.isPlaying());
		tap(view(R.id.play));
		assertEquals(1, app.getScene());
		assertEquals(source("level1.mp3"), shadowOf(music()).getDataSource());
		hear("open1.mp3");
	}

	@Test
	public void leavingPausesSoundsAndComingBackResumesThem() throws Exception
	{
		List<ViewAClue.LogicRecord> clues = startRound(1);
		playing(clues.get(0).audioCue);
		// Pausing and stopping must pause both the music and the current sound.
		controller.pause().stop();
		assertTrue(!music().isPlaying() && !player().isPlaying());
		controller.restart().resume();
		assertTrue(music().isPlaying() && player().isPlaying());
		// The cue runs out its LENGTH, so the pause and resume below act on a sound already
		// finished.
		idle(LENGTH);
		assertFalse(player().isPlaying());
		controller.pause().stop().restart().resume();
		assertFalse("a finished sound stays finished", player().isPlaying());
	}

	@Test
	public void backingOutEndsTheAudioThreadAndReleasesTheMusic() throws Exception
	{
		Thread audio = ReflectionHelpers.getField(app, "mAudioThread");
		List<Throwable> uncaught = new ArrayList<>();
		// Anything the audio thread throws while shutting down is collected here, and the list
		// must stay empty.
		audio.setUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
		MediaPlayer music = music();
		controller.pause().stop().destroy();
		// Waits at most 5000 ms of real time for the audio thread to exit after destroy.
		audio.join(5000);
		assertFalse(audio.isAlive());
		assertEquals(List.of(), uncaught);
		// END means the music player was released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
	}

	// --- the rules the game rests on

	@Test
	public void onlyClosingSoundOpensNextScene() throws Exception
	{
		findAllClues(1);
		playing("close1.mp3");
		idle(FLIGHT);
		ViewAClue.AudioThread audio = ReflectionHelpers.getField(app, "mAudioThread");
		// Sets the name of the file the thread last played, then fires completion by hand without
		// waiting for the player.
		ReflectionHelpers.setField(audio, "mAudioFile", "found3.mp3");
		audio.onCompletion(player());
		assertEquals(1, app.getScene());
		ReflectionHelpers.setField(audio, "mAudioFile", "close1.mp3");
		audio.onCompletion(player());
		assertEquals(2, app.getScene());
	}

	@Test
	public void unreadableRowIsDroppedAndTheRestLoad()
	{
		List<ViewAClue.LogicRecord> logics = ReflectionHelpers.getField(app, "mLogics");
		// Every record that loads must carry a scene number from 1 to 5.
		assertEquals("all rows but the header", 30, logics.size());
		for (ViewAClue.LogicRecord record : logics)
		{
			assertTrue(record.scene >= 1 && record.scene <= 5);
		}
	}

	// --- helpers

	/** PLAY, then the scene's opening cue to its end: the first clue is enabled. */
	private List<ViewAClue.LogicRecord> startRound(int scene) throws Exception
	{
		// Only scene 1 starts with PLAY. Later scenes start by themselves once the previous
		// closing sound ends, which is where findAllClues leaves them.
		if (scene == 1)
		{
			tap(view(R.id.play));
		}
		hear("open" + scene + ".mp3");
		// REWARD_DELAY of looper time lets the first clue be shown and enabled after the opening
		// sound.
		idle(REWARD_DELAY);
		return clues();
	}

	/** Taps the scene's clues in order, each while the sound before it plays. */
	private void findAllClues(int scene) throws Exception
	{
		List<ViewAClue.LogicRecord> clues = startRound(scene);
		// Before each tap the test waits for a sound: the first clue's cue, then the previous
		// clue's reward sound.
		String sound = clues.get(0).audioCue;
		for (int i = 0; i < clues.size(); i++)
		{
			playing(sound);
			tap(view(ITEM_BASE + i));
			sound = clues.get(i).audioReward;
		}
	}

	/** Waits, in real time, until the audio thread plays the sound, then lets it end. */
	private void hear(String sound) throws Exception
	{
		playing(sound);
		idle(LENGTH);
	}

	private void playing(String sound) throws Exception
	{
		DataSource wanted = source(sound);
		// Polls every 10 ms, for up to 5000 ms of real time, until the player is playing this
		// exact source. Both checks are needed because the same player holds each sound in turn.
		for (int waited = 0; !(player().isPlaying() && wanted.equals(shadowOf(player()).getDataSource())); waited += 10)
		{
			assertTrue(sound + " does not play", waited < 5000);
			Thread.sleep(10);
		}
	}

	private DataSource source(String asset) throws Exception
	{
		// openFd gives the asset's offset inside the package, the value the transform in launch
		// puts into each data source.
		try (AssetFileDescriptor afd = app.getAssets().openFd(asset))
		{
			return DataSource.toDataSource("asset at " + afd.getStartOffset());
		}
	}

	private MediaPlayer player()
	{
		return ReflectionHelpers.getField(app, "mMediaPlayer");
	}

	private MediaPlayer music()
	{
		return ReflectionHelpers.getField(app, "ambientmp");
	}

	private List<ViewAClue.LogicRecord> clues()
	{
		return ReflectionHelpers.getField(app, "mClues");
	}

	private int width(String asset) throws Exception
	{
		// Decodes the asset to read its pixel width, for comparing with what a view shows.
		return BitmapFactory.decodeStream(app.getAssets().open(asset)).getWidth();
	}

	private int width(int drawable)
	{
		return app.getResources().getDrawable(drawable, null).getIntrinsicWidth();
	}

	private static int width(ImageView view)
	{
		return view.getDrawable().getIntrinsicWidth();
	}

	private View view(int id)
	{
		return app.findViewById(id);
	}

	private ImageView image(int id)
	{
		return (ImageView) app.findViewById(id);
	}

	private static void idle(long millis)
	{
		// Advances only the main looper's clock, which the audio thread does not follow.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void tap(View view)
	{
		// (5,5) is in the view's own coordinates, inside any view larger than 5 px.
		touch(view, MotionEvent.ACTION_DOWN, 5, 5);
		touch(view, MotionEvent.ACTION_UP, 5, 5);
	}

	private static void drag(View view, float x, float y, float toX, float toY)
	{
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		// The midpoint move lets interception start the drag, so the final move completes the
		// scroll from the down point.
		touch(view, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2);
		touch(view, MotionEvent.ACTION_MOVE, toX, toY);
		touch(view, MotionEvent.ACTION_UP, toX, toY);
	}

	private static void touch(View view, int action, float x, float y)
	{
		// Down time and event time are both 0; the event is recycled once dispatched.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
