/*
 * Drives the roulette screen the way a user reaches it: open() builds the menu screen, checks a
 * digit count, presses start and keeps the launched intent, then show() builds the roulette
 * activity from that intent. Tests press start, let the main looper run, and compare each panel's
 * drawable resource with the digit the wheel's last rotation left under the arrow. The two media
 * players are read from the wheel view's private fields so their playing state and final state can
 * be checked.
 */
package jp.co.lansalix.roulette.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import jp.co.lansalix.roulette.R;
import jp.co.lansalix.roulette.StartActivity;

/**
 * ルーレット画面のテスト: メニュー画面が出すインテントで開く
 */
@RunWith(RobolectricTestRunner.class)
public class RouletteActivityTest {

	/**
	 * Indexed by the slot number digitAtTop() returns, so DIGITS[k] is the drawable expected on a
	 * panel once slot k stops at the top.
	 */
	private static final int[] DIGITS = {
		R.drawable.no0, R.drawable.no1, R.drawable.no2, R.drawable.no3, R.drawable.no4,
		R.drawable.no5, R.drawable.no6, R.drawable.no7, R.drawable.no8, R.drawable.no9,
	};

	private StartActivity m_start;
	private Intent m_intent;
	/**
	 * Kept so tests can drive later lifecycle steps on the same roulette activity.
	 */
	private ActivityController<RouletteActivity> m_controller;
	private RouletteActivity m_activity;
	private View m_wheel;

	@Before
	public void setUp() {
		// MediaPlayer.create gives null under Robolectric until the host knows the sources
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	// メニュー画面で桁数を選び「ルーレット開始」でルーレット画面を開く
	private void open(int digits) {
		m_start = Robolectric.buildActivity(StartActivity.class).setup().get();
		RadioGroup group = m_start.findViewById(R.id.ketaGroup);
		// Buttons are ordered 1 to 6, so open(3) checks child index 2.
		group.check(group.getChildAt(digits - 1).getId());
		m_start.findViewById(R.id.start).performClick();
		// Kept so tests can return the roulette result to m_start under the same request intent.
		m_intent = shadowOf(m_start).getNextStartedActivityForResult().intent;
		show(m_intent);
	}

	private void show(Intent intent) {
		m_controller = Robolectric.buildActivity(RouletteActivity.class, intent).setup().windowFocusChanged(true);
		m_activity = m_controller.get();
		m_wheel = m_activity.findViewById(R.id.rouletterview);
	}

	private void press() {
		m_activity.findViewById(R.id.start).performClick();
	}

	// 回転一回分が終わるまで進める
	private static void idle() {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private int shown(int panel) {
		// Compares panels by the resource id their drawable was created from.
		return shadowOf(m_activity.m_ketaPanelList[panel].getDrawable()).getCreatedFromResId();
	}

	private MediaPlayer player(String name) {
		return ReflectionHelpers.getField(m_wheel, name);
	}

	// 最後の回転が矢印の下(270°)に止めた当たりの数字
	private int digitAtTop() {
		Animation anime = m_wheel.getAnimation();
		Transformation t = new Transformation();
		// Evaluates the animation at its end time and maps the unit x vector through its matrix;
		// atan2 of the result gives the final rotation in degrees.
		anime.getTransformation(anime.getStartTime() + anime.getDuration(), t);
		float[] v = {1, 0};
		t.getMatrix().mapVectors(v);
		double rotation = Math.toDegrees(Math.atan2(v[1], v[0]));
		// The angle from the rotation to 270° is normalized into 0 to 359 and split into ten 36°
		// slots; rotation 90 gives 180 / 36 = 5, rotation -90 gives 360 mod 360 = 0.
		return (int) ((((270 - rotation) % 360 + 360) % 360) / 36);
	}

	@Test
	public void opensWithOneBlankPanelPerDigitAndZeroAtTop() {
		open(3);

		LinearLayout row = m_activity.findViewById(R.id.layout_keta);
		assertEquals(3, row.getChildCount());
		// Panel index 0 is the rightmost child of the row.
		assertSame(row.getChildAt(2), m_activity.m_ketaPanelList[0]);
		for (int i = 0; i < 3; i++) {
			assertEquals(R.drawable.panel, shown(i));
		}
		// Before any spin, the wheel's animation leaves slot 0 under the arrow.
		assertEquals(0, digitAtTop());
	}

	@Test
	public void withoutExtrasShowsOnePanel() {
		// An intent with no extras still yields one panel.
		show(new Intent(RuntimeEnvironment.getApplication(), RouletteActivity.class));

		assertEquals(1, ((LinearLayout) m_activity.findViewById(R.id.layout_keta)).getChildCount());
	}

	@Test
	public void panelWidthFitsMaxPanelsInRow() {
		open(2);

		LinearLayout row = m_activity.findViewById(R.id.layout_keta);
		int image = BitmapFactory.decodeResource(m_activity.getResources(), R.drawable.panel).getWidth();
		// The expected width is the panel bitmap width capped at a sixth of the row, six being the
		// most digits the menu offers; a 600 px row caps it at 100.
		int width = Math.min(image, row.getWidth() / 6);
		for (ImageView panel : m_activity.m_ketaPanelList) {
			assertEquals(width, panel.getLayoutParams().width);
		}
	}

	@Test
	public void spinRollsDrumAndShowsDigitStoppedAtTop() {
		open(3);
		MediaPlayer doram = player("m_doramPlayer");
		MediaPlayer cymbal = player("m_cymbalPlayer");

		// With the choreographer paused the spin is held before it ends, so the state mid-spin can
		// be checked.
		ShadowChoreographer.setPaused(true);
		press();
		idle();
		assertTrue(doram.isPlaying());
		assertTrue(doram.isLooping());
		Animation spin = m_wheel.getAnimation();
		assertEquals(3000, spin.getDuration());
		// A press mid-spin must neither replace the animation nor fill a panel.
		press();
		assertSame(spin, m_wheel.getAnimation());
		assertEquals(R.drawable.panel, shown(0));

		// Letting the spin finish stops the drum roll, plays the cymbal and fills only panel 0.
		ShadowChoreographer.setPaused(false);
		idle();
		assertFalse(doram.isPlaying());
		assertTrue(cymbal.isPlaying());
		assertEquals(DIGITS[digitAtTop()], shown(0));
		assertEquals(R.drawable.panel, shown(1));
	}

	@Test
	public void panelsFillFromIndexZeroOnePerSpin() {
		open(3);

		press();
		idle();
		int first = DIGITS[digitAtTop()];
		press();
		idle();
		// The second spin fills panel 1 and leaves panel 0 with the first digit.
		assertEquals(first, shown(0));
		assertEquals(DIGITS[digitAtTop()], shown(1));
		assertEquals(R.drawable.panel, shown(2));
	}

	@Test
	public void pressAfterLastPanelShowsEndMessage() {
		open(1);
		press();
		idle();
		int drawn = shown(0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With one digit, the second press finds no blank panel left, so it shows EndRouletteMsg
		// and leaves panel 0 unchanged.
		press();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(m_activity.getString(R.string.EndRouletteMsg), shadowOf(dialog).getMessage().toString());
		assertEquals(drawn, shown(0));
	}

	@Test
	public void exitMenuClosesBothScreens() {
		open(1);

		assertTrue(shadowOf(m_activity).clickMenuItem(R.id.exit));
		assertTrue(m_activity.isFinishing());
		// Handing the roulette's result code back to the menu screen must finish it too;
		// destroying the roulette activity then leaves both players in the END state.
		shadowOf(m_start).receiveResult(m_intent, shadowOf(m_activity).getResultCode(), null);
		assertTrue(m_start.isFinishing());
		m_controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player("m_doramPlayer")).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player("m_cymbalPlayer")).getState());
	}

	@Test
	public void backReturnsToStartScreen() {
		open(1);

		m_activity.onBackPressed();
		assertTrue(m_activity.isFinishing());
		// Back yields RESULT_CANCELED, which the menu screen must not treat as exit.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(m_activity).getResultCode());
		shadowOf(m_start).receiveResult(m_intent, shadowOf(m_activity).getResultCode(), null);
		assertFalse(m_start.isFinishing());
	}

	@Test
	public void drumRollPausesWhenLeftAndResumesOnlyMidSpin() {
		open(1);
		MediaPlayer doram = player("m_doramPlayer");

		ShadowChoreographer.setPaused(true);
		press();
		idle();
		// Leaving mid-spin stops the drum roll and returning resumes it; once the spin has
		// finished, returning must not start it again.
		m_controller.pause().stop();
		assertFalse(doram.isPlaying());
		m_controller.restart().resume();
		assertTrue(doram.isPlaying());

		ShadowChoreographer.setPaused(false);
		idle();
		m_controller.pause().stop().restart().resume();
		assertFalse(doram.isPlaying());
	}
}
