/*
 * Provides an Android activity base for drawing over a picture, in one of two modes chosen by
 * isHandWriting. In graffiti mode, touch strokes are drawn on a transparent bitmap layer and kept
 * in a list with an index for undo and redo. In handwriting mode, the strokes made before a
 * one-second pause are merged into one word, scaled down and appended to m_All_List. drawThemeWord
 * then lays every word out along the lines of the current theme, parsed from XML assets, on the
 * lower bitmap layer. Picking a picture goes through changeTheme's dialog and onActivityResult,
 * which hands the file path to SetImage. Static PATHLIST and PICPATH outlive one canvas instance
 * so resume can restore strokes and background.
 */
package com.quararex.tuita.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.theme.PullParseService;
import com.quararex.tuita.theme.ThemeLine;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.ColorPickerDialog;
import com.quararex.tuita.ui.Prompt;
import com.quararex.util.ImageTools;
import com.quararex.util.ImageUtil;
import com.quararex.util.Pair;
import com.quararex.util.PhoneUtil;
import com.quararex.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GraffitiBaseActivity extends ActivityBase{
	/**
	 * Theme line coordinates are percentages of the canvas: a start X of 10 on a 720 px wide
	 * canvas becomes 10 * 720 / 100 = 72 px.
	 */
	public static final int WIDTHSCALE = 100;// 总宽度
	public static final int HEIGHTSCALE = 100; // 总高度
	protected GraffitiCanvas mGraffitiCanvas;
	/**
	 * Static, so it survives a new GraffitiCanvas; onActivityResult sets it after loading a
	 * picture, ClearCanvas empties it and resume reloads it.
	 */
	protected static String PICPATH = "";

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult, which
	 * also handles code 100 by finishing.
	 */
	public static final int ACTIVITY_GET_IMAGE = 0;
	public static final int TAKE_PICTURE_WITH_CAMERA = 1; // 摄像头拍照标记
	protected static final String MIME_TYPE_IMAGE_JPEG = "image/*";

	protected View colorLayout;
	protected View mTheme;

	protected ImageView mTheme0;
	protected ImageView mTheme1;
	protected ImageView mTheme2;
	protected ImageView mTheme3;
	protected ImageView mTheme4;

	protected ImageView mColorFirst;
	protected ImageView mColorSec;
	protected ImageView mColorThir;
	protected ImageView mColorFour;
	protected ImageView mColorFive;
	protected ImageView mColorSix;

	protected View mCavasLay; // 涂鸦画布

	/**
	 * When non-null at construction, resume adopts this very list object as the stroke list;
	 * ClearCanvas sets it back to null.
	 */
	protected static List<GraffitiCanvas.GraffitiPath> PATHLIST = null;

	/**
	 * Gates touch handling and the appending of words; drawThemeWord clears it when the theme
	 * lines are full, and setNoteType, ClearCanvas and handwriting undo set it again.
	 */
	boolean mIsCanPaint = true;
	/**
	 * Read by the GraffitiCanvas constructor to size the canvas, so it must be set before the
	 * canvas is created.
	 */
	protected boolean isHandWriting = false;
	/**
	 * Holds the camera output file between launching the camera and onActivityResult;
	 * onSaveInstanceState keeps it in case the activity is recreated meanwhile.
	 */
	public String SD_CARD_TEMP_DIR = ""; // 拍照输出文件路径

	/**
	 * Custom view owning two bitmap layers: mBitmapPic (background picture or laid-out words)
	 * under mBitmap (current strokes), both sized to the canvas at construction.
	 */
	public class GraffitiCanvas extends View {

		private Bitmap mBitmap; // 涂鸦图案
		private Bitmap mBitmapPic; // 背景图片
		private Path mPath;
		public Paint mBitmapPaint;
		private Paint mPaint;
		private Canvas mCanvas;
		private Canvas mCanvasPic;

		private List<GraffitiPath> mPathList; // 坐标点
		/**
		 * Index of the last visible stroke in mPathList; -1 means all strokes are undone, and
		 * entries after it form the redo buffer.
		 */
		private int mCurPathlocation; // 前进后退缓存

		/**
		 * A finger move smaller than 4 px on both axes adds nothing to the path.
		 */
		private static final float TOUCH_TOLERANCE = 4; // 手指移动精度，越大精度越差

		private float mX; // 上一次点X坐标
		private float mY; // 上一次点Y坐标

		private int mNoteType = 0;// 签名主题

		/**
		 * Handwritten words in order, mixed with line-break entries whose m_change_line is true;
		 * drawThemeWord replays this list on every change.
		 */
		public List<HandWritingPath> m_All_List = new ArrayList<HandWritingPath>();

		private int mwidth; // 画布宽
		private int mheight; // 画布高

		private int mWordWidth;// 字宽度
		private int mWordHeight;// 字高度

		private int mRowSpace;// 行间距
		private int mLineSpace;// 列间距

		/**
		 * Threshold for small writing: set to 0.1 here but overwritten with WORD_SMALL_SCALE by
		 * setScale during construction.
		 */
		private float mScaleFactor;

		private static final float WORD_SCALE = 10.0f;// 字大小占比例

		private static final float WORD_SMALL_SCALE = 0.2f;// 小字大小占比例

		private Handler handler = new Handler();

		/**
		 * Posted 1000 ms after each finger lift in handwriting mode; touch_start cancels it, so
		 * strokes made within a second join the same word.
		 */
		private Runnable runnable = new Runnable() {
			@Override
			public void run() {
				addWord();
			}
		};
		int paintClor = Color.BLACK;
		/**
		 * Theme name to its lines; themeName lists the names in asset load order, and a note type
		 * is an index into it.
		 */
		private HashMap<String, List<ThemeLine>> themlist = null;
		private ArrayList<String> themeName = new ArrayList<String>();;

		public GraffitiCanvas(Context c) {
			super(c);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			mwidth = dm.widthPixels;
			// Canvas height leaves room for toolbars below the drawing area, less in handwriting
			// mode: 1920 px at density 3 gives 1920 - 195 = 1725.
			if (isHandWriting) {
				mheight = dm.heightPixels - (int) (65 * dm.density);
			} else {

				mheight = dm.heightPixels - (int) (115 * dm.density);
			}
			mBitmap = Bitmap.createBitmap(mwidth, mheight,
					Bitmap.Config.ARGB_8888);
			mBitmapPic = Bitmap.createBitmap(mwidth, mheight,
					Bitmap.Config.ARGB_8888);
			mScaleFactor = (float) 0.1;
			mCanvas = new Canvas(mBitmap);
			mCanvasPic = new Canvas(mBitmapPic);
			mPath = new Path();
			mPathList = new ArrayList<GraffitiPath>();
			mCurPathlocation = 0;
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setColor(paintClor);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);// 设置笔锋
			mPaint.setStrokeWidth(12);

			// setScale and getThemes must run before resume, because drawing and note-type lookups
			// use the cell sizes and themeName.
			setScale();
			themlist = getThemes();
			resume();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		/**
		 * Adds a line-break entry; the redraw then moves the next word to the start of the
		 * following theme line.
		 */
		public void setNewLine() {
			if (mIsCanPaint) {
				HandWritingPath hwPath = new HandWritingPath();
				hwPath.m_change_line = true;
				m_All_List.add(hwPath);
				drawThemeWord();
			}
		}

		public int getNoteType() {
			return mNoteType;
		}

		/**
		 * _type indexes themeName, so a value outside it throws IndexOutOfBoundsException. The
		 * toast appears even when the type is unchanged. A real change takes the pen colour from
		 * the theme's first line and clears the custom colour flag, so drawThemeWord recolours the
		 * words.
		 */
		public void setNoteType(int _type) {
			String theme = themeName.get(_type);
			Prompt.toast(GraffitiBaseActivity.this, theme);
			if (mNoteType != _type) {
				mNoteType = _type;
				mIsCanPaint = true;
				List<ThemeLine> templeList = themlist.get(theme);
				paintClor = templeList.get(0).getColor();
				setChangeColor(false);
				SetColor(paintClor);
				drawThemeWord();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The in-progress path is baked into mBitmap on every frame so it stays visible while
			// drawing; the picture layer is composited first so strokes appear on top.
			mCanvas.drawPath(mPath, mPaint);
			canvas.drawBitmap(mBitmapPic, 0, 0, mBitmapPaint); // 背景图片
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		}

		/**
		 * 切换背景图片
		 */
		public void changeTheme() {
			// Offers camera or gallery; it creates the upload folder first because the camera
			// writes its file there.
			if (!PhoneUtil.isSdcardMounted()) {
				Prompt.alert(TuitaApplication.getCurrentActivity(),
						"请检查你的SD卡或存储空间");
			} else {
				String[] items = new String[] { "拍照", "选择相册图片" };
				String path = TuitaApplication.getImageUploadPath();
				File file = new File(path);
				if (!file.exists()) {
					file.mkdirs();
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(GraffitiBaseActivity.this);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// 拍照
							try {
								// File name from the current millisecond time, kept in the field
								// because the camera result carries no path.
								SD_CARD_TEMP_DIR = TuitaApplication
										.getImageUploadPath()
										+ "/"
										+ String.valueOf(System
												.currentTimeMillis()) + ".jpg";
								Intent takePictureFromCameraIntent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								takePictureFromCameraIntent
										.putExtra(
												android.provider.MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(new File(
														SD_CARD_TEMP_DIR)));
								GraffitiBaseActivity.this.startActivityForResult(
										takePictureFromCameraIntent,
										TAKE_PICTURE_WITH_CAMERA);
							} catch (Exception e) {
								e.printStackTrace();
								Prompt.toast(GraffitiBaseActivity.this, "无法打开相机");
							}
							dialog.dismiss();
						} else {
							// 相册图片
							Intent getImage = new Intent(
									Intent.ACTION_GET_CONTENT);
							getImage.addCategory(Intent.CATEGORY_OPENABLE);
							getImage.setType(MIME_TYPE_IMAGE_JPEG);
							dialog.dismiss();
							GraffitiBaseActivity.this.startActivityForResult(getImage,
									ACTIVITY_GET_IMAGE);
						}
					}
				});
				AlertDialog ad1 = builder.create();
				ad1.show();

			}
		}

		// 清除图案
		public void ClearCanvas(boolean clearPic) {
			setBackgroundColor(Color.TRANSPARENT);
			mBitmap.eraseColor(Color.TRANSPARENT);
			if (clearPic) {
				mBitmapPic.eraseColor(Color.TRANSPARENT);
			}
			mPathList.clear();
			mCurPathlocation = 0;
			PATHLIST = null;
			PICPATH = "";
			m_All_List.clear();
			if (isHandWriting) {
				drawThemeWord();
			}
			mIsCanPaint = true;
			invalidate();
		}

		// 设置颜色
		public void SetColor(int color) {
			mPaint.setColor(color);
		}

		// 设置背景图片
		public void SetImage(String filename) { // 从文件中读取图片

			// Loads a picture file into the background: scaled to a bounded size, fitted to the
			// canvas and centred.
			setBackgroundColor(Color.TRANSPARENT);

			mBitmapPic.eraseColor(Color.TRANSPARENT);

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int screeHeight = dm.heightPixels;
			int maxWidth = (int) getResources().getDimension(R.dimen.picWidth);
			// Keeps the screen aspect ratio: a picWidth of 480 on a 720x1280 screen gives 480 *
			// 1280 / 720 = 853.
			int maxHeight = maxWidth * screeHeight / screenWidth;
			try {
				Bitmap bitmap = ImageUtil.scalePicture(filename, maxWidth,
						maxHeight, false);
				bitmap = ImageTools.zoomDrawable(bitmap, mwidth, mheight);
				if (bitmap != null) {
					// Centring offsets, e.g. a 600 px wide bitmap on a 720 px canvas starts at x =
					// 60.
					int left = (mwidth - bitmap.getWidth()) / 2;
					int top = (mheight - bitmap.getHeight()) / 2;
					// Handwriting puts the picture on the layout view instead, because
					// drawThemeWord erases mBitmapPic on every relayout.
					if (isHandWriting) {
						Drawable drawable = new BitmapDrawable(bitmap);
						mCavasLay.setBackgroundDrawable(drawable);
						drawThemeWord();
					} else {
						mCanvasPic.drawBitmap(bitmap, left, top, mBitmapPaint);
					}
					invalidate();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		/**
		 * Restores strokes left in PATHLIST with all of them visible, plus the saved picture;
		 * handwriting mode skips this.
		 */
		public void resume() {
			if (PATHLIST != null && !isHandWriting) {
				mPathList = PATHLIST;
				mCurPathlocation = mPathList.size() - 1;
				if (!StringUtil.isEmpty(PICPATH)) {
					SetImage(PICPATH);
				}
				drawPath();
			}
		}

		/**
		 * Undo. In handwriting mode it removes the last word or line-break entry, drops any
		 * pending strokes and re-enables writing. In graffiti mode it steps the index down to as
		 * low as -1, where drawPath draws nothing.
		 */
		public void onCanClePre() {
			if (isHandWriting) {
				int lastWordIndex = m_All_List.size() - 1;
				if (lastWordIndex >= 0) {
					m_All_List.remove(lastWordIndex);
					drawThemeWord();
					mBitmap.eraseColor(Color.TRANSPARENT);
					mPathList.clear();
					mCurPathlocation = 0;
					mIsCanPaint = true;
					invalidate();
				}
				return;
			}
			if (mCurPathlocation >= 0) {
				mCurPathlocation--;
				drawPath();
			}

		}

		/**
		 * Redo: shows one more stroke while any remain after the current index.
		 */
		public void onNext() {
			if (mCurPathlocation < (mPathList.size() - 1)) {
				mCurPathlocation++;
				drawPath();
			}
		}

		/**
		 * Recording a new stroke discards the redo buffer first: with 5 strokes and index 2,
		 * entries 4 and 3 are removed and the new one lands at index 3.
		 */
		private void addPath(Path _path, Paint _Paint) {
			if (mCurPathlocation < mPathList.size()) {
				for (int i = mPathList.size() - 1; i > mCurPathlocation; i--) {
					mPathList.remove(i);
				}
			}
			GraffitiPath gpath = new GraffitiPath(_path, _Paint);
			mPathList.add(gpath);
			mCurPathlocation = mPathList.size() - 1;
		}

		/**
		 * Erases to a fully transparent colour and replays strokes 0 through the current index.
		 */
		private void drawPath() {
			mBitmap.eraseColor(0x00ffffff);
			for (int i = 0; i <= mCurPathlocation; i++) {
				mCanvas.drawPath(mPathList.get(i).mPath,
						mPathList.get(i).mPaint);
			}
			invalidate();
		}

		/**
		 * Cancelling the pending addWord lets a new stroke join the word being written.
		 */
		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
			if (isHandWriting) {
				handler.removeCallbacks(runnable);
			}
		}

		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// Smooths the path with a quadratic curve to the midpoint: previous (10,10) and
				// new (20,10) give control (10,10) and end (15,10).
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}

		/**
		 * Lays out every word in m_All_List on the picture layer. Each word goes into the current
		 * cell of the current theme line, and the cell then advances: down for line type 1, right
		 * for type 0, right and up for any other type. Past a line's end, rank moves on to the
		 * next theme line. Running out of lines toasts, disables writing and stops.
		 */
		private void drawThemeWord() {
			mBitmapPic.eraseColor(Color.TRANSPARENT);
			if (themlist == null) {
				return;
			}
			String themeType = themeName.get(getNoteType());
			if (StringUtil.isEmpty(themeType)) {
				return;
			}
			List<ThemeLine> list = themlist.get(themeType);
			if (list == null) {
				return;
			}
			try {
				Log.v("TAG", list.size() + "");

				// The int cast applies to the coordinate before multiplying, so 12.7 becomes 12
				// and then 12 * 720 / 100 = 86.
				int offsetX = (int) list.get(0).getLineStartX() * mwidth
						/ WIDTHSCALE;
				int offsetY = (int) list.get(0).getLineStartY() * mheight
						/ HEIGHTSCALE;
				int endx = (int) list.get(0).getLineEndX() * mwidth
						/ WIDTHSCALE;
				int endy = (int) list.get(0).getLineEndY() * mheight
						/ HEIGHTSCALE;
				int size = list.size();
				int type = (int) list.get(0).getLineType();

				// Cell pitch is a word plus two spacings: on a 720 px canvas, 72 + 2 * 12 = 96 px.
				int curaddx = mRowSpace * 2 + mWordWidth;
				int curaddy = mLineSpace * 2 + mWordHeight;
				int rank = 0;
				boolean isChangeColor = isChangeColor();

				for (int i = 0; i < m_All_List.size(); i++) {
					HandWritingPath curPath = m_All_List.get(i);
					// Unless the user picked a palette colour, each word takes the colour of the
					// theme line it lands on, overwriting the word's own paint.
					if (!isChangeColor) {
						int lineClor = list.get(rank).getColor();
						curPath.m_Paint.setColor(lineClor);
					}
					// Centres the word in its cell; small words (scale not 1) are bottom-aligned
					// instead.
					int addX = (mWordWidth - curPath.m_Width) / 2;
					int addY = (mWordHeight - curPath.m_Height) / 2;

					if (curPath.m_WordScale != 1.0f) {
						addY = mWordHeight - curPath.m_Height;
					}
					// A line-break entry jumps to the next theme line's start and draws nothing; a
					// start already past its end on that line's axis disables writing but keeps
					// laying out.
					if (curPath.m_change_line) {
						rank++;
						if (rank + 1 > size) {
							Prompt.toast(GraffitiBaseActivity.this, "不能继续写了");
							mIsCanPaint = false;
							return;
						}
						type = (int) list.get(rank).getLineType();
						offsetY = (int) list.get(rank).getLineStartY()
								* mheight / HEIGHTSCALE;
						offsetX = (int) list.get(rank).getLineStartX() * mwidth
								/ WIDTHSCALE;
						endx = (int) list.get(rank).getLineEndX() * mwidth
								/ WIDTHSCALE;
						endy = (int) list.get(rank).getLineEndY() * mheight
								/ HEIGHTSCALE;
						if (type == 1) {
							if ((offsetX) > endx) {
								Prompt.toast(GraffitiBaseActivity.this,
										"不能继续写了");
								mIsCanPaint = false;
							}
						} else if (type == 0) {
							if ((offsetY) > endy) {
								Prompt.toast(GraffitiBaseActivity.this,
										"不能继续写了");
								mIsCanPaint = false;
							}
						} else {
							if ((offsetY) > endy && (offsetX) > endx) {
								Prompt.toast(GraffitiBaseActivity.this,
										"不能继续写了");
								mIsCanPaint = false;
							}
						}
					} else {

						// Translating, drawing, then translating back leaves the canvas matrix
						// unchanged for the next word.
						mCanvasPic.translate(offsetX + addX, offsetY + addY);
						mCanvasPic.drawPath(curPath.m_Path, curPath.m_Paint);
						mCanvasPic.translate(-(offsetX + addX), -(offsetY
								+ addY));
						if (type == 1) {
							offsetY += curaddy;
							// A vertical line moves on once the following cell would reach endy,
							// allowing one line spacing of overlap.
							if ((offsetY + curaddy - mLineSpace * 1) >= endy) {
								rank++;
								if (rank + 1 > size) {
									Prompt.toast(GraffitiBaseActivity.this,
											"不能继续写了");
									mIsCanPaint = false;
									return;
								}
								endx = (int) list.get(rank).getLineEndX()
										* mwidth / WIDTHSCALE;
								endy = (int) list.get(rank).getLineEndY()
										* mheight / HEIGHTSCALE;
								type = (int) list.get(rank).getLineType();
								offsetY = (int) list.get(rank).getLineStartY()
										* mheight / HEIGHTSCALE;
								offsetX = (int) list.get(rank).getLineStartX()
										* mwidth / WIDTHSCALE;
								if (offsetX + curaddx - mRowSpace * 1 > mwidth) {
									Prompt.toast(GraffitiBaseActivity.this,
											"不能继续写了");
									mIsCanPaint = false;
								}
							}
						} else if (type == 0) {
							offsetX += curaddx;
							if ((offsetX + curaddx - mRowSpace * 1) >= endx) {
								rank++;
								if (rank + 1 > size) {
									Prompt.toast(GraffitiBaseActivity.this,
											"不能继续写了");
									mIsCanPaint = false;
									return;
								}
								endx = (int) list.get(rank).getLineEndX()
										* mwidth / WIDTHSCALE;
								endy = (int) list.get(rank).getLineEndY()
										* mheight / HEIGHTSCALE;
								type = (int) list.get(rank).getLineType();
								offsetY = (int) list.get(rank).getLineStartY()
										* mheight / HEIGHTSCALE;
								offsetX = (int) list.get(rank).getLineStartX()
										* mwidth / WIDTHSCALE;
								if (offsetY + curaddy - mLineSpace * 1 > mheight) {
									Prompt.toast(GraffitiBaseActivity.this,
											"不能继续写了");
									mIsCanPaint = false;
								}
							}
						} else {
							// Diagonal lines move up-right; they end when the cell goes above endy
							// or the next cell would pass endx.
							offsetX += curaddx;
							offsetY -= curaddy;
							if (offsetY < endy
									|| (offsetX + curaddx - mRowSpace * 1) >= endx) {
								rank++;
								if (rank + 1 > size) {
									Prompt.toast(GraffitiBaseActivity.this,
											"不能继续写了");
									mIsCanPaint = false;
									return;
								}
								endx = (int) list.get(rank).getLineEndX()
										* mwidth / WIDTHSCALE;
								endy = (int) list.get(rank).getLineEndY()
										* mheight / HEIGHTSCALE;
								type = (int) list.get(rank).getLineType();
								offsetY = (int) list.get(rank).getLineStartY()
										* mheight / HEIGHTSCALE;
								offsetX = (int) list.get(rank).getLineStartX()
										* mwidth / WIDTHSCALE;
							}
						}
					}
				}
				// After layout the pen takes the colour of the line the next word will land on, so
				// new strokes match it.
				if (!isChangeColor) {
					if (rank < size) {
						paintClor = list.get(rank).getColor();
						SetColor(paintClor);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Cell sizes come from the canvas: 720x1605 gives words of 72x160, row spacing 12 and line
		 * spacing 20.
		 */
		private void setScale() {

			// 字宽度缩放比例
			mWordWidth = (int) (mwidth / (WORD_SCALE));
			// 字高度缩放比例
			mWordHeight = (int) (mheight / (WORD_SCALE));
			// 行间距
			mRowSpace = (mwidth / 60);
			// 列间距
			mLineSpace = (mheight / 80);
			mScaleFactor = (float) WORD_SMALL_SCALE;
		}

		/**
		 * Merges the pending strokes into one word, moves it to the origin and scales it so its
		 * larger side ratio maps to 0.1 of the canvas. Writing under 0.2 of the canvas is shrunk
		 * again by 0.2. Example: a 360x400 box on 720x1605 gives ratios 0.5 and 0.249, so factor
		 * 0.5, scale 1 and scaleWord 0.2, making a 72x80 word.
		 */
		private void addWord() {
			if (mPathList.size() <= 0) {
				return;
			}
			if (!mIsCanPaint) {
				return;
			}

			RectF rect = new RectF();
			HandWritingPath hwPath = new HandWritingPath();
			for (int i = 0; i < mPathList.size(); i++) {
				hwPath.m_Path.addPath(mPathList.get(i).mPath);
			}

			// Reuses the first stroke's paint copy and thins it to 4 px, so the word is drawn
			// thinner than it was written.
			hwPath.m_Paint = mPathList.get(0).mPaint;
			hwPath.m_Paint.setStrokeWidth(4);

			hwPath.m_Path.computeBounds(rect, true);

			// Marks of at most 1 px in either direction are dropped and the strokes stay pending.
			if (rect.width() <= 1 || rect.height() <= 1) {
				return;
			}

			// Clamping a negative left or top stops strokes that began off-canvas from shifting
			// the word.
			if (rect.left < 0) {
				rect.left = 0;
			}

			if (rect.top < 0) {
				rect.top = 0;
			}

			Matrix mat = new Matrix();
			mat.postTranslate(-rect.left, -rect.top);

			float scaleW = rect.width() / mwidth;
			float scaleH = rect.height() / mheight;
			float factor = 0;
			if (scaleW > scaleH) {
				factor = scaleW;
			} else {
				factor = scaleH;
			}
			if (factor < mScaleFactor) {
				hwPath.m_WordScale = (float) 0.2;
			} else {
				hwPath.m_WordScale = 1;
			}
			float scaleWord = 0.1f / factor * hwPath.m_WordScale;
			mat.postScale(scaleWord, scaleWord);
			hwPath.m_Path.transform(mat);
			hwPath.m_Width = (int) (rect.width() * scaleWord);
			hwPath.m_Height = (int) (rect.height() * scaleWord);
			getWordListAll(hwPath);
			drawThemeWord();
			mBitmap.eraseColor(Color.TRANSPARENT);
			mPathList.clear();
			mCurPathlocation = 0;
			invalidate();
		}

		/**
		 * Drops the word when writing is disabled, though addWord still clears the pending
		 * strokes.
		 */
		void getWordListAll(HandWritingPath hwPath) {
			if (mIsCanPaint) {
				m_All_List.add(hwPath);
			}
		}

		/*
		 * 获取主题列表
		 */
		private HashMap<String, List<ThemeLine>> getThemes() {
			HashMap<String, List<ThemeLine>> themelist = new HashMap<String, List<ThemeLine>>();
			String[] themePath = new String[] { "theme/theme1.xml",
					"theme/theme2.xml", "theme/theme3.xml",
					"theme/theme0.xml", "theme/theme.xml" };
			AssetManager manager = getAssets();

			try {
				for (String path : themePath) {
					InputStream is = manager.open(path);
					try {
						Pair<String, List<ThemeLine>> list = null;
						list = new PullParseService().getThemeByParseXml(is);
						if (list != null) {
							String key = list.getKey();
							themeName.add(key);
							List<ThemeLine> listline = list.getValue();
							themelist.put(key, listline);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}

				}
				return themelist;
			} catch (IOException e1) {
				e1.printStackTrace();
				return null;
			}
		}

		/**
		 * 画字
		 */
		private void drawWord() {
			mBitmapPic.eraseColor(Color.TRANSPARENT);
			int offsetX = 0;
			int offsetY = 0;
			final int type = getNoteType();
			int reduce = 0;
			int add = 0;
			int mosth = 0;
			int crow = 0;// 累计长度
			int clue = 0;// 累计高度
			int curaddx = mLineSpace * 2 + mWordWidth;
			int curaddy = mRowSpace * 2 + mWordHeight;
			boolean first = true;
			for (int i = 0; i < m_All_List.size(); i++) {
				HandWritingPath curPath = m_All_List.get(i);
				int addX = (mWordWidth - curPath.m_Width) / 2;
				int addY = (mWordHeight - curPath.m_Height) / 2;
				if (curPath.m_change_line) {
					if (type == 0) {
						offsetY = 0;

						offsetX += (mLineSpace * 2 + mWordWidth);
						if (offsetX > mwidth) {
							Prompt.toast(GraffitiBaseActivity.this, "不能继续写了");
							mIsCanPaint = false;
						}
						continue;
					}
					if (type == 1) {
						offsetY += (mRowSpace * 2 + mWordHeight);
						offsetX = 0;
						if (offsetY > mheight) {
							Prompt.toast(GraffitiBaseActivity.this, "不能继续写了");
							mIsCanPaint = false;
						}
						continue;
					}
					if (crow > 0) {
						offsetX = crow + (mLineSpace * 2 + mWordWidth);
						offsetY = clue;
					} else {
						offsetX = 0;
						int tempy = clue + (mRowSpace * 2 + mWordHeight);
						if (tempy > mheight) {
							offsetY = clue;
							offsetX = (mLineSpace * 2 + mWordWidth);
						} else {
							offsetY = tempy;
						}
					}
					crow = offsetX;
					clue = offsetY;
					mosth = offsetY;
					reduce = 0;
					add = 0;
					continue;
				}

				mCanvasPic.translate(offsetX + addX, offsetY + addY);
				mCanvasPic.drawPath(curPath.m_Path, curPath.m_Paint);
				mCanvasPic.translate(-(offsetX + addX), -(offsetY + addY));

				// 竖线向左
				if (type == 0) {
					// 添加offsetX 以制定下一个字的坐标
					offsetY += curaddy;
					// A column wraps when the next cell would pass the canvas bottom, then moves
					// right by a width scaled by the word's own scale.
					if ((offsetY + curaddy - mRowSpace * 2) >= mheight) {
						offsetY = 0;
						offsetX += (int) (mLineSpace * 2 + curPath.m_WordScale
								* mWordWidth);
						if ((offsetX + curaddx - mLineSpace * 2) > mwidth) {
							Prompt.toast(GraffitiBaseActivity.this, "不能继续写了");
							mIsCanPaint = false;
						}
					}
					continue;
				}
				if (type == 1) {
					// 添加offsetX 以制定下一个字的坐标
					offsetX += curaddx;
					if ((offsetX + curaddx - mLineSpace * 2) >= mwidth) {
						offsetY += (int) (mRowSpace * 2 + curPath.m_WordScale
								* mWordHeight);
						offsetX = 0;
						if ((offsetY + curaddy - mRowSpace * 2) > mheight) {
							Prompt.toast(GraffitiBaseActivity.this, "不能继续写了");
							mIsCanPaint = false;
						}
					}

					continue;
				}

				// 添加offsetX 以制定下一个字的坐标
				offsetX += curaddx;
				offsetY -= curaddy;
				reduce += curaddy;
				add += curaddx;
				// Going above the top restarts the diagonal at the left edge, at a height equal to
				// the distance climbed.
				if (offsetY < 0) {
					offsetY = reduce;
					mosth = offsetY;
					offsetX = 0;
					reduce = 0;
					add = 0;
					crow = offsetX;
					clue = offsetY;
					continue;
				}
				// Reaching the right edge starts the next diagonal one row lower from mosth,
				// shifted back by the distance moved right.
				if ((offsetX + curaddx - mLineSpace * 2) >= mwidth) {
					offsetY = mosth + curaddy;
					if (offsetY >= mheight) {
						offsetY = mosth;
						first = false;
					}
					if (first) {
						first = false;
						offsetX -= add;
					} else {
						offsetX = offsetX - add + curaddx;
					}
					add = 0;
					reduce = 0;
					if ((offsetY + curaddy - mRowSpace * 2) > mheight
							&& (offsetX + curaddx - mLineSpace * 2) > mwidth) {
						Prompt.toast(GraffitiBaseActivity.this, "不能继续写了");
						mIsCanPaint = false;
					}
					crow = offsetX;
					clue = offsetY;
				}
			}
		}

		/**
		 * Ends the stroke at the last kept point, bakes it into mBitmap and records a copy before
		 * resetting, since mPath is reused.
		 */
		private void touch_up() {
			mPath.lineTo(mX, mY);
			mCanvas.drawPath(mPath, mPaint);
			addPath(mPath, mPaint);
			mPath.reset();
			if (isHandWriting) {
				handler.postDelayed(runnable, 1000);
			}

		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			if (mIsCanPaint) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (isHandWriting) {
						// Hides both toolbars as soon as writing begins; findViews must have run
						// first.
						colorLayout.setVisibility(View.GONE);
						mTheme.setVisibility(View.GONE);
					}
					touch_start(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					touch_move(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					touch_up();
					invalidate();
					break;
				}
			}
			return true;
		}

		/**
		 * Opens the colour picker starting from the current pen colour.
		 */
		public void changeBrushColor() {
			new ColorPickerDialog(
					GraffitiBaseActivity.this,
					new ColorPickerDialog.OnColorChangedListener() {
						public void colorChanged(int color) {
							SetColor(color);
						}
					}, mPaint.getColor()).show();
		}

		// 获取图片坐标缓存
		public List<GraffitiPath> getPathList() {
			return mPathList;
		}

		// 获取图片宽缓存
		public int getCanvasWidth() {
			return mwidth;
		}

		// 获取图片高缓存
		public int getCanvasHeight() {
			return mheight;
		}

		public class GraffitiPath {
			public Path mPath;
			public Paint mPaint;

			/**
			 * Copies path and paint because the caller resets and reuses its own objects.
			 */
			public GraffitiPath(Path _path, Paint _paint) {
				mPath = new Path(_path);
				mPaint = new Paint(_paint);
			}
		}

		/**
		 * One handwritten word already scaled to cell size, or a line-break entry; the 0.2 default
		 * remains only on entries addWord does not fill.
		 */
		public class HandWritingPath {

			public Path m_Path = new Path();
			public Paint m_Paint = new Paint();
			public float m_WordScale = (float) 0.2;
			public int m_Height = 0;
			public int m_Width = 0;
			public boolean m_change_line = false;
		}
	}

	/**
	 * Must run before setListeners and before any touch, since both use these views; mTheme starts
	 * hidden in either mode.
	 */
	protected void findViews() {
		colorLayout = findViewById(R.id.graffitiColor);
		mCavasLay = findViewById(R.id.hand_writing_canvas);
		mColorFirst = (ImageView) findViewById(R.id.color_1);
		mColorSec = (ImageView) findViewById(R.id.color_2);
		mColorThir = (ImageView) findViewById(R.id.color_3);
		mColorFour = (ImageView) findViewById(R.id.color_4);
		mColorFive = (ImageView) findViewById(R.id.color_5);
		mColorSix = (ImageView) findViewById(R.id.color_6);

		mTheme = findViewById(R.id.handTheme);
		mTheme0 = (ImageView) findViewById(R.id.them_zero_Image);
		mTheme1 = (ImageView) findViewById(R.id.them_first_Image);
		mTheme2 = (ImageView) findViewById(R.id.them_second_Image);
		mTheme3 = (ImageView) findViewById(R.id.them_third_Image);
		mTheme4 = (ImageView) findViewById(R.id.them_fourth_Image);

		if (isHandWriting) {
			colorLayout.setVisibility(View.GONE);
			mTheme.setVisibility(View.GONE);
		} else {
			colorLayout.setVisibility(View.VISIBLE);
			mTheme.setVisibility(View.GONE);
		}
	}

	protected void setListeners() {
		mColorFirst.setOnClickListener(ColorSetListener);
		mColorSec.setOnClickListener(ColorSetListener);
		mColorThir.setOnClickListener(ColorSetListener);
		mColorFour.setOnClickListener(ColorSetListener);
		mColorFive.setOnClickListener(ColorSetListener);
		mColorSix.setOnClickListener(ColorSetListener);

		mTheme0.setOnClickListener(themListener);
		mTheme1.setOnClickListener(themListener);
		mTheme2.setOnClickListener(themListener);
		mTheme3.setOnClickListener(themListener);
		mTheme4.setOnClickListener(themListener);

	}

	/**
	 * Note type indices follow getThemes order; theme button 0 maps to index 3, which holds
	 * theme0.
	 */
	private final int THEMEFIRST = 0;
	private final int THEMESECOND = 1;
	private final int THEMETHIRD = 2;
	private final int THEMEZERO = 3;
	private final int THEMESELF = 4;
	/**
	 * Each theme button sets its background drawable and note type; the fourth opens the picture
	 * picker, whose result switches handwriting to type 4.
	 */
	private View.OnClickListener themListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mGraffitiCanvas != null) {
				switch (v.getId()) {
				case R.id.them_zero_Image:
					mCavasLay.setBackgroundResource(R.drawable.handwriting_canvasbg_xml);
					mGraffitiCanvas.setNoteType(3);
					break;
				case R.id.them_first_Image:
					mCavasLay.setBackgroundResource(R.drawable.theme1);
					mGraffitiCanvas.setNoteType(THEMEFIRST);
					break;
				case R.id.them_second_Image:
					mCavasLay.setBackgroundResource(R.drawable.theme2);
					mGraffitiCanvas.setNoteType(1);
					break;
				case R.id.them_third_Image:
					mCavasLay.setBackgroundResource(R.drawable.theme3);
					mGraffitiCanvas.setNoteType(THEMETHIRD);
					break;
				case R.id.them_fourth_Image:
					mGraffitiCanvas.changeTheme();
					break;
				}
			}
		}

	};
	/**
	 * Set by palette buttons so drawThemeWord keeps word colours; setNoteType clears it.
	 */
	private boolean mIsChangeColor = false;

	public boolean isChangeColor() {
		return mIsChangeColor;
	}

	public void setChangeColor(boolean mIsChangeColor) {
		this.mIsChangeColor = mIsChangeColor;
	}

	/**
	 * Sets the custom colour flag before the switch, so it is also set for button 6, which opens
	 * the free colour picker.
	 */
	private View.OnClickListener ColorSetListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (mGraffitiCanvas != null) {
				int color = Color.TRANSPARENT;
				setChangeColor(true);
				switch (v.getId()) {
				case R.id.color_1:
					color = Color.rgb(254, 202, 100);
					break;
				case R.id.color_2:
					color = Color.rgb(1, 127, 64);
					break;
				case R.id.color_3:
					color = Color.rgb(0, 130, 255);
					break;
				case R.id.color_4:
					color = Color.rgb(129, 0, 255);
					break;
				case R.id.color_5:
					color = Color.rgb(253, 112, 206);
					break;
				case R.id.color_6:
					mGraffitiCanvas.changeBrushColor();
					return;
				default:
					return;
				}
				mGraffitiCanvas.mPaint.setColor(color);
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			finish();
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("sd_card_temp_dir", SD_CARD_TEMP_DIR);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String path = savedInstanceState.getString("sd_card_temp_dir");
		if (path != null) {
			SD_CARD_TEMP_DIR = path;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String photoPath = "";
		if (requestCode == ACTIVITY_GET_IMAGE) {
			if (resultCode == RESULT_OK) {
				try {
					// 取得照片路径
					Uri originalUri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };

					// 好像是android多媒体数据库的封装接口，具体的看Android文档
					Cursor cursor = getContentResolver().query(originalUri, proj,
							null, null, null);
					if (cursor == null) {
						photoPath = originalUri.toString().substring(7);
					} else {
						// 按我个人理解 这个是获得用户选择的图片的索引值
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

						// 将光标移至开头 ，这个很重要，不小心很容易引起越界
						cursor.moveToFirst();
						// 最后根据索引值获取图片路径
						photoPath = cursor.getString(column_index);
					}
					proj = null;
					cursor.close();
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
		} else if (requestCode == TAKE_PICTURE_WITH_CAMERA) {
			if (resultCode == RESULT_OK) {
				// The camera wrote to the path chosen in changeTheme, possibly restored by
				// onRestoreInstanceState.
				File f = new File(SD_CARD_TEMP_DIR);
				try {
					// 取得照片路径
					photoPath = f.getAbsolutePath();
				} catch (Throwable e) {
					e.printStackTrace();
					Prompt.toast(this, "内存不足");
					return;
				}
			}
		} else if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				finish();
				return;
			}
		}
		if (!StringUtil.isEmpty(photoPath)) {
			// Handwriting switches to note type 4 before loading the picture. PICPATH keeps the
			// path so resume() can reload it.
			if (isHandWriting)
				mGraffitiCanvas.setNoteType(4);
			mGraffitiCanvas.SetImage(photoPath);
			// Stored after loading so resume can reload the same picture later.
			PICPATH = photoPath;
		}

	}

}
