package com.quararex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * ImageTools <br>
 * 图片读取、缩放、旋转、拼接与保存。Rotation angles are in degrees, clockwise.
 */
public class ImageTools {

	/** storeBitmap kinds; 0 is a photo or four-grid picture */
	private static final int KIND_GRAFFITI = 1;
	private static final int KIND_HANDWRITING = 2;

	/**
	 * Recycles the bitmap; null or an already recycled bitmap is left alone.
	 */
	public static void freeBitmap(Bitmap bmp) {
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}

	/**
	 * Saves the bitmap, turned by rotate degrees, as a new file named by the current time in dir
	 * (created when missing). A photo (kind 0) is written as JPEG at quality 100; graffiti (1)
	 * and handwriting (2) as PNG. Returns the file's path, or null on failure.
	 */
	public static String storeBitmap(String dir, Bitmap bmp, int rotate, int kind) {
		if (bmp == null || bmp.isRecycled()) {
			return null;
		}
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		boolean png = kind == KIND_GRAFFITI || kind == KIND_HANDWRITING;
		String path = dir + "/" + System.currentTimeMillis() + (png ? ".png" : ".jpg");
		Bitmap out = rotate % 360 == 0 ? bmp : ImageUtil.rotateImage(bmp, rotate);
		try {
			boolean ok = write(out, path, png ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 100);
			return ok ? path : null;
		} finally {
			if (out != bmp) {
				freeBitmap(out);
			}
		}
	}

	/**
	 * Reads src scaled down to fit maxW x maxH (keeping its ratio, never enlarged), turns it by
	 * rotate degrees and writes it to dst, which may be src itself. type 0 writes JPEG at
	 * quality; any other type writes PNG. Returns the written bitmap, or null when src cannot be
	 * read or dst cannot be written.
	 */
	public static Bitmap scalePicture(int rotate, String src, String dst, int maxW, int maxH,
			int type, int quality) {
		Bitmap bmp = decodeFit(src, maxW, maxH);
		if (bmp == null) {
			return null;
		}
		bmp = rotate(bmp, rotate);
		if (bmp == null) {
			return null;
		}
		boolean ok = write(bmp, dst, type == 0 ? Bitmap.CompressFormat.JPEG
				: Bitmap.CompressFormat.PNG, quality);
		if (!ok) {
			freeBitmap(bmp);
			return null;
		}
		return bmp;
	}

	/**
	 * Reads the picture at path scaled down so that it fits maxSize x maxSize, turned by rotate
	 * degrees. Returns null when it cannot be read.
	 */
	public static Bitmap getSmallBitmap(int rotate, String path, int maxSize) {
		Bitmap bmp = decodeFit(path, maxSize, maxSize);
		if (bmp == null) {
			return null;
		}
		return rotate(bmp, rotate);
	}

	/**
	 * Scales the bitmap up or down to the largest size that fits w x h with its ratio kept; the
	 * source is recycled when a new bitmap is made. Returns null for a null bitmap.
	 */
	public static Bitmap zoomDrawable(Bitmap bmp, int w, int h) {
		if (bmp == null || w <= 0 || h <= 0) {
			return bmp;
		}
		ImageUtil.Size size = ImageUtil.scaleSize(bmp.getWidth(), bmp.getHeight(), w, h, true);
		Bitmap zoomed = Bitmap.createScaledBitmap(bmp, Math.max(1, size.width),
				Math.max(1, size.height), true);
		if (zoomed != bmp) {
			bmp.recycle();
		}
		return zoomed;
	}

	/**
	 * Reads the picture at path and turns it by deg degrees. Returns null when it cannot be read.
	 */
	public static Bitmap rolate(int deg, String path) {
		try {
			Bitmap bmp = BitmapFactory.decodeFile(path);
			if (bmp == null) {
				return null;
			}
			return rotate(bmp, deg);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Puts up to four bitmaps into a 2x2 grid on white: index 0 top left, 1 top right, 2 bottom
	 * left, 3 bottom right. Every cell has the size of the largest width and height among them;
	 * each picture is fitted into its cell with its ratio kept and centred (its pixels copied in).
	 * Null entries leave their cell empty; with no bitmap at all the result is null.
	 */
	public static Bitmap mergeBitmapByBmp(Bitmap[] bmps) {
		int cellW = 0;
		int cellH = 0;
		for (int i = 0; i < 4 && i < bmps.length; i++) {
			if (bmps[i] != null && !bmps[i].isRecycled()) {
				cellW = Math.max(cellW, bmps[i].getWidth());
				cellH = Math.max(cellH, bmps[i].getHeight());
			}
		}
		if (cellW == 0 || cellH == 0) {
			return null;
		}
		Bitmap merged = Bitmap.createBitmap(cellW * 2, cellH * 2, Bitmap.Config.ARGB_8888);
		merged.eraseColor(Color.WHITE);
		for (int i = 0; i < 4 && i < bmps.length; i++) {
			Bitmap b = bmps[i];
			if (b == null || b.isRecycled()) {
				continue;
			}
			ImageUtil.Size size = ImageUtil.scaleSize(b.getWidth(), b.getHeight(), cellW, cellH, true);
			int w = Math.max(1, size.width);
			int h = Math.max(1, size.height);
			Bitmap fit = w == b.getWidth() && h == b.getHeight() ? b : Bitmap.createScaledBitmap(b, w, h, true);
			int[] pixels = new int[w * h];
			fit.getPixels(pixels, 0, w, 0, 0, w, h);
			if (fit != b) {
				fit.recycle();
			}
			int left = (i % 2) * cellW + (cellW - w) / 2;
			int top = (i / 2) * cellH + (cellH - h) / 2;
			merged.setPixels(pixels, 0, w, left, top, w, h);
		}
		return merged;
	}

	/**
	 * Decodes path with a power-of-two sample size and scales the result to the size that fits
	 * maxW x maxH (never enlarged). Null when the file cannot be decoded.
	 */
	private static Bitmap decodeFit(String path, int maxW, int maxH) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0) {
				return null;
			}
			ImageUtil.Size size = ImageUtil.scaleSize(opts.outWidth, opts.outHeight,
					maxW, maxH, false);
			int w = Math.max(1, size.width);
			int h = Math.max(1, size.height);
			int sample = 1;
			while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
				sample *= 2;
			}
			BitmapFactory.Options decode = new BitmapFactory.Options();
			decode.inSampleSize = sample;
			Bitmap bmp = BitmapFactory.decodeFile(path, decode);
			if (bmp == null) {
				return null;
			}
			if (bmp.getWidth() == w && bmp.getHeight() == h) {
				return bmp;
			}
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
			if (scaled != bmp) {
				bmp.recycle();
			}
			return scaled;
		} catch (Throwable e) {
			// OutOfMemoryError included: the caller gets null.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Turns bmp by deg degrees; the source is recycled when a new bitmap is made.
	 */
	private static Bitmap rotate(Bitmap bmp, int deg) {
		if (deg % 360 == 0) {
			return bmp;
		}
		try {
			Bitmap turned = ImageUtil.rotateImage(bmp, deg);
			if (turned != bmp) {
				bmp.recycle();
			}
			return turned;
		} catch (Throwable e) {
			e.printStackTrace();
			return bmp;
		}
	}

	private static boolean write(Bitmap bmp, String path, Bitmap.CompressFormat format, int quality) {
		OutputStream out = null;
		try {
			File f = new File(path);
			File parent = f.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			out = new BufferedOutputStream(new FileOutputStream(f));
			boolean ok = bmp.compress(format, quality, out);
			out.close();
			out = null;
			return ok;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
