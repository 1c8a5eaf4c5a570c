/*
 * Shows the start menu and launches the roulette screen with two int extras: the digit count,
 * parsed from the checked radio button's label, and the maximum, taken from the radio group's
 * child count. It starts that screen for a result, so that a RESULT_CLOSE reply finishes this menu
 * as well. The options-menu exit item finishes the menu directly.
 */
package jp.co.lansalix.roulette;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.lansalix.roulette.view.RouletteActivity;

/**
 * メニュー画面
 * 
 */
public class StartActivity extends Activity {

	//	ログ出力用定義
	public static final String LOG_TAG = RouletteActivity.LOG_TAG;

	//	インテントキー用定義
	public static final String EXTRA_ROULETTE_NUM = "ROULETTE_NUM";
	public static final String EXTRA_ROULETTE_MAX = "ROULETTE_MAX";

	/**
	 * 初回呼び出し
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);

		// 「ルーレット開始」ボタン 押下リスナ
		findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//	選択された桁数を取得
				RadioGroup rg = findViewById(R.id.ketaGroup);
				// This relies on one button being checked: with none checked, the id is -1,
				// findViewById returns null and getText throws.
				RadioButton checkRB = findViewById(rg.getCheckedRadioButtonId());
				Log.d(LOG_TAG,"選択桁数"+checkRB.getText());

				Intent intent = new Intent(StartActivity.this, RouletteActivity.class);
				// The label must parse as an integer, e.g. a label "3" sends 3; a non-numeric
				// label makes parseInt throw NumberFormatException.
				intent.putExtra(EXTRA_ROULETTE_NUM, Integer.parseInt(checkRB.getText().toString()));
				// The maximum counts the group's children rather than reading a label, e.g. four
				// radio buttons send 4.
				intent.putExtra(EXTRA_ROULETTE_MAX, rg.getChildCount());
				// Request code 1 is never checked; onActivityResult looks only at resultCode.
				startActivityForResult(intent, 1);
			}
		});
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);

		return true;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean bRet = false;

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.exit:

			// 終了
			finish();
			bRet = true;
			break;
		default:
			break;
		}

		// Returning false for other items leaves them to the framework's default handling.
		return bRet;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other code, such as RESULT_CANCELED from the back key, keeps the menu open for
		// another run.
		switch (resultCode) {
			case RouletteActivity.RESULT_CLOSE: //	ルーレット画面からの終了要求
				finish();
				break;

			default:
				break;
		}
	}
}
