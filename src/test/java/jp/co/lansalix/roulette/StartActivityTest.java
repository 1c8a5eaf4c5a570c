/*
 * Checks the menu screen under Robolectric: the digit-count radio group offers 1 to 6, pressing
 * start launches the roulette screen for a result with the chosen count and the maximum, and the
 * exit menu item finishes the activity. Each test gets a fresh, fully set-up activity from setUp.
 */
package jp.co.lansalix.roulette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.lansalix.roulette.view.RouletteActivity;

/**
 * メニュー画面のテスト
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private StartActivity m_activity;

	@Before
	public void setUp() {
		m_activity = Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	// 桁数1～6から選んだ値と選択肢の数でルーレット画面を開く
	@Test
	public void startOpensRouletteWithCheckedDigitCount() {
		RadioGroup group = m_activity.findViewById(R.id.ketaGroup);
		// Six buttons whose labels run 1 to 6 in child order, so child i reads i + 1.
		assertEquals(6, group.getChildCount());
		for (int i = 0; i < group.getChildCount(); i++) {
			assertEquals(String.valueOf(i + 1), ((RadioButton) group.getChildAt(i)).getText().toString());
		}
		assertTrue(group.getCheckedRadioButtonId() != -1);

		group.check(R.id.radio4);
		m_activity.findViewById(R.id.start).performClick();

		// The launch is read as started for a result, which lets the roulette screen's result
		// reach this activity later.
		Intent intent = shadowOf(m_activity).getNextStartedActivityForResult().intent;
		assertEquals(RouletteActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(4, intent.getIntExtra(StartActivity.EXTRA_ROULETTE_NUM, 0));
		// The maximum equals the number of choices in the group, 6, not the checked count 4.
		assertEquals(6, intent.getIntExtra(StartActivity.EXTRA_ROULETTE_MAX, 0));
	}

	// メニュー「終了」でアプリを閉じる
	@Test
	public void exitMenuClosesApp() {
		// The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
		Menu menu = new PopupMenu(m_activity, m_activity.findViewById(R.id.start)).getMenu();
		assertTrue(m_activity.onCreateOptionsMenu(menu));
		MenuItem exit = menu.findItem(R.id.exit);
		assertEquals(m_activity.getString(R.string.menu_exit), exit.getTitle().toString());

		assertTrue(m_activity.onOptionsItemSelected(exit));
		assertTrue(m_activity.isFinishing());
	}
}
