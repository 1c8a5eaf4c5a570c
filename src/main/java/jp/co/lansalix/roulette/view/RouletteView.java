/*
 * Draws a ten-slice roulette wheel once into an offscreen bitmap, then spins the whole view with
 * RotateAnimation so that a randomly chosen slice stops at the top (270°). The first window focus
 * builds the bitmap and snaps slice 0 to the top with a zero-length animation. Each later
 * rouletteRotation call picks a number, computes an absolute target angle and animates from the
 * last resting angle kept in m_beforeAngle. An animation listener loops the drum roll during the
 * spin, plays the cymbal at the end, reports the hit to the activity and advances the spin counter
 * up to the limit set by setRouletteCntMax.
 */
package jp.co.lansalix.roulette.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import java.util.Random;

import jp.co.lansalix.roulette.R;

// ルーレットビュー
class RouletteView extends View {

	// ルーレットの回転時間(秒)
	private static final int ROULETTE_ROTATION_SEC = 3;

	// ルーレットの数字の数
	private static final int ROULETTE_NUMBERS = 10;

	// 回転モーションの数
	private static final int ROULETTE_ROTATIONS = 5;

	// 線の太さ
	private static final int LINE_BOLD_SIZE = 2;

	// ログ
	public static final String LOG_TAG = RouletteActivity.LOG_TAG;

	// 親アクティビティークラスのインスタンス
	private RouletteActivity m_activity = null;

	// ルーレットカウンタ
	private int m_rouletteCnt = 0;

	// ルーレットカウンタ最大値
	private int m_rouletteCntMax = 0;

	// ルーレット動作中フラグ
	private boolean m_isRotate;

	// ビットマップ
	private Bitmap m_bmp = null;

	// ビットマップキャンバス
	private Canvas m_bmpCanvas = null;

	// ルーレットの中心座標X
	private float m_centerX;

	// ルーレットの中心座標Y
	private float m_centerY;

	// ルーレットの半径
	private float m_radius;

	// ルーレットの角度
	private float m_angle;

	// 初期描画済みフラグ
	private boolean m_isFirstDrawDone;
	
	// 前回のルーレットの角度
	private float m_beforeAngle;

	// 前回のオフセット角度
	private float m_beforeOffsetAngle;	
	
	// 各あたりの開始角度＋角度
	private float[] m_endDegrees;	

	// ドラムロール再生用Player
	private MediaPlayer m_doramPlayer = null;

	// ジャンッ！再生用Player
	private MediaPlayer m_cymbalPlayer = null;
	
	// あたり番号
	private int m_hitNo;

	// コンストラクタ
	public RouletteView(Context context, AttributeSet set) {
		super(context, set);

		// Both media players are created through initData here and live until onDetachedFromWindow
		// releases them.
		requestFocus();
		setClickable( true );

		// ルーレットフィールドの初期化
		initData();

	}

	// アクティビティークラスの参照設定
	public void setActivity(RouletteActivity activity) {
		// The constructor's initData sets m_activity to null, so this must be called after
		// construction and before a spin ends or the limit dialog is shown, since both use the
		// activity.
		this.m_activity = activity;

	}

	// ルーレットカウンタ最大値設定
	public void setRouletteCntMax(int cnt) {
		// With the default of 0, the check m_rouletteCnt < m_rouletteCntMax fails at once, so
		// every spin shows the limit dialog until this is set.
		this.m_rouletteCntMax = cnt;

	}
	
	// ウィンドウフォーカス変更時の表示設定
	@Override 
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	// The bitmap needs the view's real size, which is known once the window gains focus. The flag
	// limits this to the first focus gain, and onSizeChanged does not rebuild the wheel.
	if (!m_isFirstDrawDone) {
		// With 36° slices, slice 0 ends at 36 and the offset is still 0, so toAngle is
		// 270-36+36-18 = 252. The zero-duration animation with fillAfter snaps the view straight
		// there, and 252 becomes the start of the first spin.
		Log.d(LOG_TAG, "画像作成");
		// ルーレットを作成する
		// 初期状態はあたり0から描画する
		createRoulette(this.getWidth(), this.getHeight(), 0);

		// 描画したあたりの角度をオフセット込みの終了角度とする
		float toAngle = 270 - m_endDegrees[0] + m_angle - (m_angle / 2) + m_beforeOffsetAngle;


		// アニメーションセット
		RotateAnimation anime = new RotateAnimation(m_beforeAngle, toAngle,Animation.ABSOLUTE,m_centerX, Animation.ABSOLUTE,m_centerY);

		// 次回の開始角度として360の剰余を保持する
		m_beforeAngle = (toAngle % 360);

		// 移動時間
		anime.setDuration(0);

		// 繰り返し
		anime.setRepeatCount(0);

		// アニメーション後の状態を保持する
		anime.setFillAfter(true);

		// アニメ開始
		startAnimation(anime);

		Log.d(LOG_TAG, "画像作成完了");

		m_isFirstDrawDone = true;
	}

  }

	// ルーレットフィールドの初期化
	private void initData() {
		m_activity = null;
		m_rouletteCnt = 0;
		m_centerX = 0;
		m_centerY = 0;
		m_radius = 0;
		m_angle = 0;
		m_bmp = null;
		m_bmpCanvas = null;
		m_isFirstDrawDone = false;
		m_beforeAngle = 0;
		m_beforeOffsetAngle = 0;
		m_endDegrees = null;
		m_rouletteCnt = 0;
		m_rouletteCntMax = 0;

		// MediaPlayer.create returns an already prepared player, so seekTo and start can be called
		// without prepare.
		m_doramPlayer = MediaPlayer.create(getContext(), R.raw.doram);
		m_doramPlayer.seekTo(0);

		m_cymbalPlayer = MediaPlayer.create(getContext(), R.raw.cymbal);
		m_cymbalPlayer.seekTo(0);

		m_isRotate = false;
	}


	// サイズ変更時の処理
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
	}

	// ルーレット画像作成
	private void createRoulette(int x, int y, int columnNo) {

		Log.d(LOG_TAG, "x:y"+x+":"+y);

		// ビットマップからキャンバスを作成
		m_bmp = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
		// The bitmap covers the whole view, and onDraw copies it to the screen at the origin.
		m_bmpCanvas = new Canvas(m_bmp);

		// ルーレットを描画する
		// 指定した列の値を描画する
		drawRoulette(m_bmpCanvas, columnNo);
	}

	// フォーカス変更時の処理
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {

		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	// 描画処理
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// m_bmp stays null until the first window focus, so earlier draws show nothing. Spins
		// never redraw the bitmap; the view's RotateAnimation turns the finished image.
		if (m_bmp != null) {
			canvas.drawBitmap(m_bmp, 0, 0, null);
		}
	}

	// ルーレット描画
	private void drawRoulette(Canvas canvas, int startIdx){

		// 描画幅取得
		float width=canvas.getWidth();
		float height=canvas.getHeight();

		// 中心座標の設定
		this.m_centerX = width / 2;
		this.m_centerY = height / 2;

		// 半径の設定
		if (width > height){
			// Half the shorter side, less the line width, lets the wheel fit on both axes.
			m_radius = m_centerY - LINE_BOLD_SIZE;
		} else {
			m_radius = m_centerX - LINE_BOLD_SIZE;
		}

		// ペイントに詳細設定
		Paint pnt = new Paint();
		pnt.setColor(getResources().getColor(R.color.black));
		pnt.setStrokeWidth(LINE_BOLD_SIZE);
		pnt.setStyle(Paint.Style.FILL_AND_STROKE);
		pnt.setAntiAlias(true);

		Log.d(LOG_TAG,"幅=" + width + ", 高=" + height + ", 中心座標X=" + m_centerX + ", 中心座標Y=" + m_centerY + ", 半径=" + m_radius);

		// 横長か縦長か
		RectF r = null;
		if (width > height) {
			Log.d(LOG_TAG,"横長レイアウト");
			float centerOffsetX = m_centerX - m_radius;
			r = new RectF(LINE_BOLD_SIZE + centerOffsetX, LINE_BOLD_SIZE,
							centerOffsetX + height - LINE_BOLD_SIZE, height - LINE_BOLD_SIZE);
		} else {
			Log.d(LOG_TAG,"縦長レイアウト");
			// Example for a 600x800 view: the centre is (300,400), the radius is 298 and the
			// offset is 102, so the oval spans (2,102)-(598,698), a square 596 wide centred on the
			// view.
			float centerOffsetY = m_centerY - m_radius;
			r = new RectF(LINE_BOLD_SIZE,
				centerOffsetY, width - LINE_BOLD_SIZE, width + centerOffsetY - LINE_BOLD_SIZE * 2);
		}


		// ルーレットの円を書く
		// 角度
		int color = 0;
		float startDig = 0;

		// ルーレットの角度
		// 360÷ROULETTE_NUMBERS(まずは固定)
		m_angle=360/ROULETTE_NUMBERS;

		// あたり初期化
		m_endDegrees = new float[ROULETTE_NUMBERS];

		// あたりの数だけ繰り返し
		for (int i = 0; i < ROULETTE_NUMBERS; i++) {
			// m_angle is 360/10 in integer math, so 36. Slice i spans 36i to 36i+36, measured
			// clockwise from 3 o'clock. m_endDegrees keeps the end angle, which the label and
			// spin steps read, so this loop must run first.
			startDig = i * m_angle;

			// 色設定
			color = getResources().getColor(R.color.no1);
			switch (i) {
				case 0:
					color = getResources().getColor(R.color.no0);
					break;

				case 1:
					color = getResources().getColor(R.color.no1);
					break;

				case 2:
					color = getResources().getColor(R.color.no2);
					break;

				case 3:
					color = getResources().getColor(R.color.no3);
					break;

				case 4:
					color = getResources().getColor(R.color.no4);
					break;

				case 5:
					color = getResources().getColor(R.color.no5);
					break;

				case 6:
					color = getResources().getColor(R.color.no6);
					break;

				case 7:
					color = getResources().getColor(R.color.no7);
					break;

				case 8:
					color = getResources().getColor(R.color.no8);
					break;

				case 9:
					color = getResources().getColor(R.color.no9);
					break;

				default:
					break;
			}
			pnt.setColor(color);

			// arcを書く
			canvas.drawArc(r, startDig, m_angle, true, pnt);

			// あたりの開始角度＋角度を保持（回転での移動先計算に使う）
			m_endDegrees[i] = startDig + m_angle;
			Log.d(LOG_TAG,"角度:" + startDig);
		}


		Paint pntText = new Paint(Paint.ANTI_ALIAS_FLAG);
		pntText.setTextSize(45);
		pntText.setColor(getResources().getColor(R.color.black));
		pntText.setAntiAlias(true);

		float txtWidth = 0;
		float txtHeight = 0;

		// テキスト（数字）の座標
		Paint.FontMetrics fm = pntText.getFontMetrics();

		// 数字を書いていく
		float x = m_centerX + (float)(m_radius * Math.cos(Math.toRadians(270))) * 0.8F;
		// x,y is the point straight above the centre, at 80% of the radius. Every label is drawn
		// there, and the canvas is rotated about the centre to carry it into its slice.
		float y = m_centerY + (float)(m_radius * Math.sin(Math.toRadians(270))) * 0.8F;
		Log.d(LOG_TAG, "x:y"+x+":"+y);

		for (int i = 0; i < ROULETTE_NUMBERS; i++) {
			// 数を書く
			String newValue = Integer.toString(startIdx);
			Log.d(LOG_TAG, "書く文字:"+newValue);
			txtWidth = pntText.measureText(newValue);
			// ascent is negative, so this sum is negative. Subtracting half of it moves the
			// baseline down to centre the text vertically on y.
			txtHeight = fm.descent + fm.ascent;
			// save and restore keep each label's rotation from adding to the next label's.
			canvas.save();

			// 次のルーレットの描画に備えて元の設定に戻しておく
			// 書くテキストの座標
			float newX = x - (txtWidth / 2);
			float newY = y - (txtHeight / 2);
	
			// 曲がらないよう回転させて書きこむ
			// 270になる角度だけはちょっと特別
			float angle = 0;
			// Both branches agree modulo 360. For slice 0, 90+18 = 108 turns the top point from
			// 270 to 378, which is 18°, the slice's centre. For slice 7, 288-270-36 = -18, and
			// adding 18 gives 0, leaving the label at 270, the centre of 252..288.
			if (m_endDegrees[startIdx] > 270) {
				angle = m_endDegrees[startIdx] - 270 - m_angle;
			}
			else {
				angle = (m_angle * startIdx) + 90;
			}
			canvas.rotate(angle + (m_angle / 2), m_centerX, m_centerY);
			canvas.drawText(newValue, newX, newY, pntText);
			canvas.restore();	

			startIdx++;

			// 配列外にならないように
			startIdx = startIdx >= ROULETTE_NUMBERS ? 0 : startIdx;
		}
	}	

	// ルーレットを回転させる
	public void rouletteRotation(int rotations) {
		// ルーレット動作中の場合は以降処理しない
		if (m_isRotate) {
			// m_isRotate is set before the animation starts and cleared only in onAnimationEnd, so
			// calls made during a spin are ignored.
			return;
		}
		
        // 現在のカウンタが上限に達していないときだけもういっかい
        if (m_rouletteCnt < m_rouletteCntMax) {
			m_isRotate = true;
			Random rnd = new Random();

			// 乱数で 0 ～ ROULETTE_NUMBERS-1 の値を取得
			m_hitNo = rnd.nextInt(ROULETTE_NUMBERS);

			// 開始角度を算出
			// あたりの角度が270を超えたかどうかで回転量を切り替える
			float hitDgree = 0;
			// m_endDegrees is filled only when the wheel is first drawn, so a spin must not run
			// before that. Example with 36° slices: number 0 ends at 36, giving 270-36+36-18 =
			// 252, which brings its centre (18°) to the top at 270°. Number 7 ends at 288, past
			// 270, so it gets 360+270-288+36-18 = 360 and stays a positive turn.
			if (m_endDegrees[m_hitNo] > 270) {
				// 360+270-開始
				hitDgree = 360+270-m_endDegrees[m_hitNo] + m_angle;
			}
			else {
				// 270-開始
				hitDgree = 270-m_endDegrees[m_hitNo] + m_angle;
			}

			// 選択のルーレットの中心が止まるように
			hitDgree = hitDgree - (m_angle / 2);

			// ±を算出
			boolean isPlus = rnd.nextBoolean();
			// (m_angle-1)/2 is 17.5, cast to 17, so nextInt gives 0..16 and the offset lies within
			// -16..16. This keeps the stop point inside the hit slice, whose centre is 18° from
			// each edge.
			if (isPlus){
				// プラス
				m_beforeOffsetAngle = rnd.nextInt((int)((m_angle-1)/2));
			}else {
				// マイナス
				m_beforeOffsetAngle = rnd.nextInt((int)((m_angle-1)/2)) * -1;
			}
			// Five full turns are added. With a base of 36..360 and an offset of ±16, the target
			// is at least 1820, above any start below 360, so the wheel always turns forward.
			// Example: hit 0 with offset 5 gives 252+1800+5 = 2057.
			hitDgree = hitDgree + (360 * ROULETTE_ROTATIONS) + m_beforeOffsetAngle;


			Log.d(LOG_TAG,"当たり：回転角度" + m_hitNo + ":" + hitDgree);

			// 指定角度へ回転させる

			// アニメーションセット
			Log.d(LOG_TAG,"②開始角度:" + m_beforeAngle + "-終了角度:"+hitDgree);
			// Angles are absolute and the pivot is the wheel's centre. Starting from the previous
			// resting angle modulo 360 avoids a jump; in the example, 2057 % 360 = 257 becomes the
			// next start.
			RotateAnimation anime = new RotateAnimation(m_beforeAngle, hitDgree, Animation.ABSOLUTE, m_centerX, Animation.ABSOLUTE, m_centerY);

			// 次回の開始角度として360の剰余を保持する
			m_beforeAngle = (hitDgree % 360);

			// 移動時間
			anime.setDuration(ROULETTE_ROTATION_SEC * 1000);

			// 繰り返し
			anime.setInterpolator(new AccelerateDecelerateInterpolator());
			anime.setRepeatCount(0);

			// アニメーション後の状態を保持する
			anime.setFillAfter(true);

			// リスナーセット
			anime.setAnimationListener(new RouletteAnimationListener());

			// アニメ開始
			startAnimation(anime);

			// 再描画
			invalidate();
        } else {
        	// 回しすぎメッセージ表示
        	AlertDialog.Builder dialog = new AlertDialog.Builder(m_activity);
        	// Shown once m_rouletteCnt has reached m_rouletteCntMax.
        	dialog.setMessage(R.string.EndRouletteMsg);
        	dialog.show();
        }
	}

	// rouletteRotationの終了処理
	private class RouletteAnimationListener implements Animation.AnimationListener {

		/**
		 * Looping keeps the drum sounding for the whole three-second spin.
		 */
		public RouletteAnimationListener() {
			// ドラムロール再生はループ
			m_doramPlayer.setLooping(true);
		}

		// アニメーション開始
		public void onAnimationStart(Animation animation) {
			// onAnimationEnd only pauses the drum, so seekTo(0) restarts it from the beginning.
			m_doramPlayer.seekTo(0);
			m_doramPlayer.start();
		}

		// アニメーション終了
		public void onAnimationEnd(Animation animation) {
			// The hit is reported with the counter before it is incremented, so the first spin
			// reports index 0. m_isRotate is cleared last, so no new spin starts before the result
			// and count are recorded.
			Log.d(LOG_TAG, "終了処理呼び出し");
			m_doramPlayer.pause();

			// ジャン♪
			m_cymbalPlayer.seekTo(0);
			m_cymbalPlayer.start();

			// 当たり番号を一覧表示に設定
			// 引数はカウンタ＝カラム+の数字＝あたりの数字
			m_activity.setRouletteNo(m_rouletteCnt, m_hitNo);

			// ルーレットカウンタ＋＋
			m_rouletteCnt++;

			// 動作中フラグオフに
			m_isRotate = false;
		}

		/**
		 * Not called, because the repeat count is 0.
		 */
		public void onAnimationRepeat(Animation animation) {
		}
	}

	// ドラムロールの音無し
	public void pauseDramSound() {
		// Pausing keeps the playback position, so startDramSound resumes where the roll stopped.
		if (m_doramPlayer.isPlaying()) {
			m_doramPlayer.pause();
		}
	}

	// ドラムロールの音あり
	public void startDramSound() {
		// ルーレット動作中でPlayerが止まっているときだけ再生する
		if (m_isRotate) {
			// Outside a spin the drum stays silent, so resuming cannot start a roll while the
			// wheel is still.
			if (!m_doramPlayer.isPlaying()) {
				m_doramPlayer.start();
			}
		}
	}

	// 画面破棄でウィンドウから外れた時に両Playerを解放する
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A released player cannot be used again, and this view creates its players only in the
		// constructor.
		m_doramPlayer.release();
		m_cymbalPlayer.release();
	}
}
