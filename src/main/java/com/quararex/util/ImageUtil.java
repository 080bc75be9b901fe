package com.quararex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * ImageUtil <br>
 * 图片缩放、旋转工具
 */
public class ImageUtil {
	
	/**
	 * Size
	 * @ClassName: Size
	 *
	 */
	public static class Size {

		public int width = 0;
		public int height = 0;
		
		/**
		 * @param width
		 * @param height
		 */
		public Size(int width, int height) {
			super();
			this.width = width;
			this.height = height;
		}
	
	};

	/**
	 * @Title: scaleSize
	 * @Description: 等比例缩放后的图片大小
	 * @param width
	 * @param height
	 * @param dstWidth
	 * @param dstHeight
	 * @param zoomin
	 * @return
	 * Size
	 */
	public static Size scaleSize(int width,
			int height, int dstWidth, int dstHeight, boolean zoomin) {
		Size size = null;

		// With zoomin false an image that already fits keeps its own size; with zoomin true it is
		// always scaled to the box, even upward.
		if (width <= dstWidth && height <= dstHeight && !zoomin) {
			size = new Size(width, height);
		} else {
			// Cross-multiplying compares aspect ratios without floating point; true means the
			// source is relatively wider, so width is fitted to dstWidth. Example: 400x200 into
			// 100x100 gives 40000 > 20000 and a result of 100x50.
			if ((width * dstHeight) > (height * dstWidth)) {
				int newWidth = (width * dstWidth) / width;
				int newHeight = (height * dstWidth) / width;
				size = new Size(newWidth, newHeight);
			} else {
				// Height is fitted to dstHeight and width keeps the ratio, e.g. 200x400 into
				// 100x100 gives 50x100.
				int newWidth = (width * dstHeight) / height;
				int newHeight = (height * dstHeight) / height;
				size = new Size(newWidth, newHeight);
			}
		}
		return size;
	}

	

	/**
	 * @Title: scaleImage
	 * @Description: 等比例缩放图片
	 * @param filePath
	 * @param dstWidth
	 * @param dstHeight
	 * @param zoomin
	 * @param savetoFile
	 * @param dstImagePath
	 * @return
	 * Bitmap
	 */
	public static Bitmap scaleImage( String filePath,
			int dstWidth, int dstHeight, boolean zoomin, boolean savetoFile, String dstImagePath) {

		Bitmap bitmap = null;
		try {
			// Paths may arrive URL-encoded; if decoding fails the string is used as it came.
			filePath = URLDecoder.decode(filePath, "UTF-8");
			if (dstImagePath != null) {
				dstImagePath = URLDecoder.decode(dstImagePath, "UTF-8");
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass fills only opts.outWidth and opts.outHeight and allocates no pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, opts);

			Size size = ImageUtil.scaleSize(opts.outWidth, opts.outHeight,
					dstWidth, dstHeight, zoomin);

			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			newOpts.inSampleSize = opts.outWidth / size.width + 1;
			newOpts.inJustDecodeBounds = false;
			newOpts.outWidth = size.width;
			newOpts.outHeight = size.height;
			bitmap = BitmapFactory.decodeFile(filePath, newOpts);
			// savetoFile needs dstImagePath; the bitmap is written as JPEG at quality 80 and is
			// still returned.
			if (savetoFile) {
				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(new File(dstImagePath)));
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.flush();
				} finally {
					out.close();
				}
			}

		} catch (Throwable e) {
			// Any failure, including OutOfMemoryError, is only logged, and whatever was decoded so
			// far is returned, possibly null.
			e.printStackTrace();
		}
		return bitmap;

	}
	
	/***
	 * 缩放一张图片
	 * @param picUrl
	 *            图片路径
	 * @param maxWidth
	 *            缩放后图片的最大宽度
	 * @param maxHeight
	 *            缩放后图片的最大高度
	 * @param useSource
	 *            未使用
	 * @return
	 */
	public static Bitmap scalePicture(String picUrl, int maxWidth, int maxHeight, boolean useSource){
		Bitmap bitmap = null;
		try {
			picUrl = URLDecoder.decode(picUrl, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		// A missing file returns null before any decoding.
		if(!FileUtil.isFileExist(picUrl)){
			return bitmap;
		}
		
		try {
			BitmapFactory.Options ops = new BitmapFactory.Options();
			// Bounds-only pass to read the source size before choosing a sample size.
			ops.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picUrl, ops);
			
			// 源图片的宽度
			int pictureWidth = ops.outWidth;
			// 源图片的高度
			int pictureHeight = ops.outHeight;
			int desWidth = 0, desHeight = 0;
			// 计算实际缩放比例
			double radio = 0.0d;
			double radio_h = pictureHeight / maxHeight, radio_w = pictureWidth / maxWidth;
			
			// The larger of the two ratios is kept in radio and drives inSampleSize.
			if (radio_w < radio_h) {
				radio = radio_h;
				if (maxHeight < pictureHeight) {
					desWidth = (int) (pictureWidth / radio_h);
				} else {
					desWidth = pictureWidth;
					desHeight = pictureHeight;
				}
			} else {
				radio = radio_w;
				if (maxWidth < pictureWidth) {
					desWidth = maxWidth;
					desHeight = (int) (pictureHeight / radio_w);
				} else {
					desWidth = pictureWidth;
					desHeight = pictureHeight;
				}
				
			}
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = (int) radio + 1;
			opts.inJustDecodeBounds = false;
			opts.outWidth = desWidth;
			opts.outHeight = desHeight;
			bitmap = BitmapFactory.decodeFile(picUrl, opts);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	/**
	 * 旋转图片
	 * 
	 * @param image	bitmap
	 * @param rotate	degrees
	 */
	public static Bitmap rotateImage(Bitmap image, int rotate) {

		// A null image yields null rather than an exception.
		if (image == null)
			return null;
		// Use postRotate to rotate the image. Please notice the rotate
		// is in clockwise.
		Matrix m = new Matrix();
		m.postRotate(rotate);
		// The output takes the rotated bounds, so a 100x50 image turned by 90 becomes 50x100;
		// filter true smooths angles that are not right angles.
		Bitmap bitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
				image.getHeight(), m, true);
		return bitmap;
	}
}
