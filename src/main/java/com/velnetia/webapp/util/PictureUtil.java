/*
 * Makes three downscaled JPEG copies of a picture file in a cache folder on external storage, and
 * can empty that folder. getThumImgPath builds the copy names from MD5.getMD5 of the source path
 * plus a suffix and calls saveScaled once per size. saveScaled reads only the picture's bounds
 * first, decodes it with a power-of-two sample size, scales it down to the exact longest side, and
 * then lowers JPEG quality until the bytes fit the size limit. clearPictureCache deletes the plain
 * files in that folder.
 */
package com.velnetia.webapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.velnetia.webapp.entity.PhotoAlbum;
import com.velnetia.webapp.model.Memory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scaled copies of forum pictures, kept in Memory.DIR_PIC_CACHE on external storage.
 */
public class PictureUtil {
	/* 最长边像素: 上传图, 中图, 小图 */
	private static final int SIDE_IMG = 800;
	private static final int SIDE_M = 400;
	private static final int SIDE_S = 150;

	/**
	 * Rebuilt on every call from the current external storage root. getThumImgPath creates the
	 * folder when it is missing; clearPictureCache only lists it.
	 */
	private static File getCacheDir() {
		return new File(Environment.getExternalStorageDirectory() + "/"
				+ Memory.DIR_PIC_CACHE);
	}

	/**
	 * 清空图片缓存
	 */
	public static void clearPictureCache() {
		// listFiles returns null when the folder does not exist or is not a directory, so the null
		// check covers a cache that was never made. Subfolders are left in place.
		File[] files = getCacheDir().listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile())
					f.delete();
			}
		}
	}

	/**
	 * Makes the copies of the picture at path: img (longest side at most 800), img_m (400) and
	 * img_s (150), each a JPEG of at most Memory.MAX_SIZE_FORUM bytes where the quality allows.
	 * Throws when the picture cannot be read.
	 */
	public static PhotoAlbum getThumImgPath(String path) throws IOException {
		File dir = getCacheDir();
		if (!dir.exists()) {
			// The result of mkdirs is not checked; if the folder still cannot be created, the
			// FileOutputStream in saveScaled throws FileNotFoundException, which is an
			// IOException.
			dir.mkdirs();
		}
		String name = MD5.getMD5(path);
		// Each size decodes the source file again from disk. A repeat call with the same path
		// writes to the same three names.
		String img = saveScaled(path, new File(dir, name + ".jpg"), SIDE_IMG);
		String img_m = saveScaled(path, new File(dir, name + "_m.jpg"), SIDE_M);
		String img_s = saveScaled(path, new File(dir, name + "_s.jpg"), SIDE_S);
		// The 800 and 150 copies go to the constructor; the 400 copy is set separately.
		PhotoAlbum album = new PhotoAlbum(0, img, img_s);
		album.setImg_m(img_m);
		return album;
	}

	private static String saveScaled(String path, File dest, int maxSide)
			throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// In bounds-only mode no pixels are decoded. For an unreadable file outWidth and outHeight
		// stay at -1, so the loop below never runs, and the real decode returns null and throws.
		BitmapFactory.decodeFile(path, options);
		int side = Math.max(options.outWidth, options.outHeight);
		int sample = 1;
		// The sample doubles while halving once more still leaves the longest side at least
		// maxSide. Example for 3000x2000 at 800: 3000/2=1500 keeps going, 3000/4=750 stops, so
		// sample=2 and the decode gives about 1500x1000. At 150 the sample is 16, giving about
		// 187x125.
		while (side / (sample * 2) >= maxSide) {
			sample *= 2;
		}
		// A new Options object, so inJustDecodeBounds is false for the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
			throw new IOException("cannot read picture " + path);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Pictures already within maxSide are never enlarged. Example: 1500x1000 at 800 gives
		// scale 0.5333, so the result is 800x533.
		if (Math.max(w, h) > maxSide) {
			float scale = (float) maxSide / Math.max(w, h);
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
					Math.max(1, Math.round(w * scale)),
					Math.max(1, Math.round(h * scale)), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		// Quality steps 90, 80, … down to 10, for at most nine compressions. At quality 10 the
		// loop stops even if the bytes still exceed MAX_SIZE_FORUM, so the file can be larger than
		// the limit.
		while (bos.size() > Memory.MAX_SIZE_FORUM && quality > 10) {
			quality -= 10;
			bos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		}
		bitmap.recycle();
		// The file is written only after compression ends. The finally closes the stream even when
		// the write fails.
		FileOutputStream fos = new FileOutputStream(dest);
		try {
			bos.writeTo(fos);
		} finally {
			fos.close();
		}
		return dest.getAbsolutePath();
	}
}
