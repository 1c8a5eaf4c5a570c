/*
 * Builds the roulette screen from the launching intent's digit count and maximum, creating one
 * panel ImageView per digit in the layout_keta row. It hands itself and the digit count to the
 * RouletteView, so that the view can call setRouletteNo to swap a panel for a digit image. The
 * start button asks the view for a spin of ROULETTE_ROTATION_NORMAL. On the first window focus,
 * panels are narrowed so that m_lotMax of them fit across the row. Pause and restart forward to
 * the view's drum-sound calls, and the exit item replies RESULT_CLOSE so the menu closes too.
 */
package jp.co.lansalix.roulette.view;

import android.app.Activity;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.lansalix.roulette.R;
import jp.co.lansalix.roulette.StartActivity;

public class RouletteActivity extends Activity implements GestureOverlayView.OnGesturePerformedListener {

	//	終了結果定義
	public static final int RESULT_CLOSE = 1;

	//	ログ出力用定義
	public static final String LOG_TAG = "MLJ_LOT";

	//	ルーレット空回転数定義
	protected static final int ROULETTE_ROTATION_NORMAL	= 5;
	protected static final int ROULETTE_ROTATION_SHORT	= 2;
	protected static final int ROULETTE_ROTATION_LONG	= 10;

	//	画像リソースID
	private int[] m_drawNoId = null;

	/**
	 * Index 0 is the rightmost panel and index m_lotNum-1 the leftmost, because of the reversed
	 * fill in onCreate.
	 */
	public ImageView[] m_ketaPanelList = null;

	//	インテントより取得したルーレット抽選関連情報
	protected int	m_lotNum	= 0;
	/**
	 * m_lotNum sets how many panels exist, while m_lotMax is used only for width fitting; both
	 * default to 1 when the extra is absent.
	 */
	protected int	m_lotMax	= 0;

	//	ルーレット表示中View
	private RouletteView	m_rouletteView	= null;

	//	初回描画フラグ(TRUE:初回処理済み FALSE:未描画)
	private boolean	m_isFirstDrawDone	= false;

	//	ジェスチャーライブラリ
	private GestureLibrary m_gestureLib = null;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roulette);

		//	桁数と最大値をインテントから取得
		m_lotNum	= getIntent().getIntExtra(StartActivity.EXTRA_ROULETTE_NUM, 1);
		m_lotMax	= getIntent().getIntExtra(StartActivity.EXTRA_ROULETTE_MAX, 1);
		Log.d(LOG_TAG, "抽選回数" + m_lotNum);

		//	数字表示部ViewGroupを取得
		LinearLayout llLayoutTmp = findViewById(R.id.layout_keta);

		// The panel bitmap is decoded only for its natural size, which sets the row height and
		// each panel's starting size.
		Bitmap	bmp = BitmapFactory.decodeResource(getResources(), R.drawable.panel);
		int		panelWidth	= bmp.getWidth();
		int		panelHeight	= bmp.getHeight();

		//	数字表示部ViewGroup(LinearLayout)に設定されたレイアウト情報で新たに設定
		LinearLayout.LayoutParams params = createParam(LinearLayout.LayoutParams.FILL_PARENT, panelHeight);
		// The row's width fills the parent and its height is fixed to one panel's height.
		llLayoutTmp.setLayoutParams(params);

		//	桁数分のパネルImageViewを確保
		m_ketaPanelList = new ImageView[m_lotNum];

		//	ImageViewの動的生成
		for(int i=0; i < m_lotNum; i++) {
			//	ルーレット元画像を順次設定
			m_ketaPanelList[m_lotNum-i-1] = new ImageView(this);
			// The array is filled from the end: with m_lotNum 3, i=0 writes index 2 and adds it to
			// the row first, so index 2 sits leftmost and index 0 rightmost.
			m_ketaPanelList[m_lotNum-i-1].setImageResource(R.drawable.panel);

			//	レイアウトを設定して数字表示部Viewに追加
			llLayoutTmp.addView(m_ketaPanelList[m_lotNum-i-1], createParam(panelWidth, panelHeight));
		}

		m_rouletteView = findViewById(R.id.rouletterview);
		m_rouletteView.setActivity(this);
		// Must equal the length of m_ketaPanelList, since the view addresses panels by index through
		// setRouletteNo.
		m_rouletteView.setRouletteCntMax(m_lotNum);

		//	画像リソースID格納配列を作成
		int i=0;
		// Each slot's index equals its digit, e.g. m_drawNoId[7] holds no7, which setRouletteNo
		// depends on.
		m_drawNoId = new int[10];
		m_drawNoId[i++] = R.drawable.no0;
		m_drawNoId[i++] = R.drawable.no1;
		m_drawNoId[i++] = R.drawable.no2;
		m_drawNoId[i++] = R.drawable.no3;
		m_drawNoId[i++] = R.drawable.no4;
		m_drawNoId[i++] = R.drawable.no5;
		m_drawNoId[i++] = R.drawable.no6;
		m_drawNoId[i++] = R.drawable.no7;
		m_drawNoId[i++] = R.drawable.no8;
		m_drawNoId[i++] = R.drawable.no9;

		Log.d(LOG_TAG, "画像ID読み込み完了");

		// Cleared so that the first focus gain resizes the panels once the row has a measured
		// width.
		m_isFirstDrawDone = false;

		//	「ルーレット開始」ボタン押下時に空回転を実行
		findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_rouletteView.rouletteRotation(ROULETTE_ROTATION_NORMAL);
			}
		});

		m_gestureLib = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// A load failure is only logged; the overlay listener is still registered below.
		if(m_gestureLib.load() == false) {
			Log.e(LOG_TAG, "ジェスチャーライブラリの読み込みに失敗しました。");
		}
		GestureOverlayView gestureOverlayView = findViewById(R.id.gestures);
		gestureOverlayView.addOnGesturePerformedListener(this);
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
			setResult(RESULT_CLOSE);
			finish();
			bRet = true;
			break;
		default:
			break;
		}

		return bRet;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "onPause call!");
		// onRestart follows only onStop, so a pause that ends without a stop does not call
		// startDramSound again.
		m_rouletteView.pauseDramSound();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(LOG_TAG, "onRestart call!");
		m_rouletteView.startDramSound();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "onStart call!");
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(LOG_TAG, "onStop call!");
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Sizing waits for focus because the row's width is still 0 during onCreate; the flag
		// keeps later focus changes from redoing it.
		if(m_isFirstDrawDone == false) {
			LinearLayout ll = findViewById(R.id.layout_keta);

			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.panel);
			Log.d(LOG_TAG, "画像リソース展開完了");
			Log.d(LOG_TAG, "レイアウト幅 " + ll.getWidth());
			Log.d(LOG_TAG, "画像幅       " + bmp.getWidth());
			// Example: a 100 px panel, m_lotMax 4 and a 300 px row give 400 > 300, so width
			// becomes 300/4 = 75, and integer division drops any remainder.
			int width	= bmp.getWidth();
			int height	= bmp.getHeight();
			Log.d(LOG_TAG, "画像幅：高さ " + width + ":" + height);
			//	全ルーレット表示可能か判定
			if(width * m_lotMax > ll.getWidth()) {
				//	可能な幅に置き換え
				width	= ll.getWidth() / m_lotMax;
			}
			Log.d(LOG_TAG, "補正後画像幅 "	+ width);

			for(int i=0; i < m_lotNum; i++) {
				// Only the width can shrink; every panel keeps the bitmap's height.
				ll.updateViewLayout(m_ketaPanelList[i], createParam(width, height));
			}

			//	初回処理済フラグを立てる
			m_isFirstDrawDone = true;
		}
	}

	/**
	 * 引数に沿ったLayoutParamを作成
	 * @param w		画像幅
	 * @param h		画像高さ
	 * @return		LayoutParams
	 */
	private LinearLayout.LayoutParams createParam(int w, int h){
		return new LinearLayout.LayoutParams(w, h);
	}

	/**
	 * 数字表示パネルに画像を設定する
	 *
	 * @param target	対象数字パネル
	 * @param num		表示数字
	 */
	public void setRouletteNo(int target, int num) {
		// target must lie in 0..m_lotNum-1 and num in 0..9, or array indexing throws
		// ArrayIndexOutOfBoundsException.
		m_ketaPanelList[target].setImageResource(m_drawNoId[num]);
	}

	/* (非 Javadoc)
	 * @see android.gesture.GestureOverlayView.OnGesturePerformedListener#onGesturePerformed(android.gesture.GestureOverlayView, android.gesture.Gesture)
	 */
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
	}
}
