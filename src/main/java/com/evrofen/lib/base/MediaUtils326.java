package com.evrofen.lib.base;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Bitmap, EXIF and file name helpers. None of them throws: a null input or a failure gives null
 * (0, false or "" where the result is not an object).
 */
public final class MediaUtils326 {

	private static final String NOMEDIA = ".nomedia";
	private static final int JPEG_QUALITY = 95;

	private MediaUtils326() {
	}

	// ---------------------------------------------------------------------------------------
	// Bitmaps
	// ---------------------------------------------------------------------------------------

	/**
	 * Loads the image file at path scaled to fit inside wPx x hPx, keeping its aspect ratio and
	 * turned upright by its EXIF orientation. The file is decoded with a sample size, so a large
	 * photo never has to be held at full size. mode 1 (the only mode) is "fit"; upscale lets a
	 * small image grow to the box, otherwise it keeps its size. reserved is not read (callers
	 * pass false). Returns a new bitmap the caller owns, or null.
	 */
	public static Bitmap fitLoadBitmap(String path, int wPx, int hPx, int mode, boolean upscale, boolean reserved) {
		if (path == null || wPx <= 0 || hPx <= 0) {
			return null;
		}
		Bitmap decoded = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0) {
				return null;
			}

			int orientation = exifOrientation(path);
			boolean swap = (orientation >= ExifInterface.ORIENTATION_TRANSPOSE
					&& orientation <= ExifInterface.ORIENTATION_ROTATE_270);
			int upW = swap ? opts.outHeight : opts.outWidth;
			int upH = swap ? opts.outWidth : opts.outHeight;
			float scale = fitScale(upW, upH, wPx, hPx, upscale);
			int targetW = Math.max(1, Math.round(upW * scale));
			int targetH = Math.max(1, Math.round(upH * scale));

			int sample = 1;
			while (upW / (sample * 2) >= targetW && upH / (sample * 2) >= targetH) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			decoded = BitmapFactory.decodeFile(path, opts);
			if (decoded == null) {
				return null;
			}

			int decW = swap ? decoded.getHeight() : decoded.getWidth();
			int decH = swap ? decoded.getWidth() : decoded.getHeight();
			Matrix m = orientationMatrix(orientation);
			m.postScale((float) targetW / decW, (float) targetH / decH);
			Bitmap result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), m, true);
			if (result != decoded) {
				decoded.recycle();
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		if (decoded != null) {
			decoded.recycle();
		}
		return null;
	}

	/**
	 * Scales src to fit inside wPx x hPx keeping its aspect ratio, with the same mode and
	 * upscale rules as fitLoadBitmap. src is left as it is; the result is always a new bitmap,
	 * or null when src is null or the scaling fails.
	 */
	public static Bitmap fitBitmap(Bitmap src, int wPx, int hPx, int mode, boolean upscale) {
		if (src == null || src.isRecycled() || wPx <= 0 || hPx <= 0) {
			return null;
		}
		try {
			float scale = fitScale(src.getWidth(), src.getHeight(), wPx, hPx, upscale);
			int w = Math.max(1, Math.round(src.getWidth() * scale));
			int h = Math.max(1, Math.round(src.getHeight() * scale));
			if (w == src.getWidth() && h == src.getHeight()) {
				// createScaledBitmap would hand back src itself.
				return src.copy((src.getConfig() != null) ? src.getConfig() : Bitmap.Config.ARGB_8888, false);
			}
			return Bitmap.createScaledBitmap(src, w, h, true);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Scales src so it covers w x h and cuts the centre out, giving a new bitmap of exactly
	 * w x h. src is left as it is. Returns null when src is null or the bitmap cannot be made.
	 */
	public static Bitmap cropBitmap(Bitmap src, int w, int h) {
		if (src == null || src.isRecycled() || w <= 0 || h <= 0) {
			return null;
		}
		try {
			float scale = Math.max((float) w / src.getWidth(), (float) h / src.getHeight());
			Matrix m = new Matrix();
			m.setScale(scale, scale);
			m.postTranslate((w - src.getWidth() * scale) / 2f, (h - src.getHeight() * scale) / 2f);
			Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dst);
			canvas.drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
			return dst;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Converts dp to whole pixels for the display of context (rounded).
	 */
	public static int dpToPx(Context context, int dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	/**
	 * Writes bmp to path, as PNG when the path ends in ".png" and as JPEG otherwise. bmp is not
	 * recycled. Failures are only logged.
	 */
	public static void saveBmpToPath(Bitmap bmp, String path) {
		if (bmp == null || bmp.isRecycled() || path == null) {
			return;
		}
		Bitmap.CompressFormat format = "png".equalsIgnoreCase(getSuffix(path))
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bmp.compress(format, JPEG_QUALITY, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Scale factor that fits srcW x srcH inside boxW x boxH, at most 1 unless upscale. */
	private static float fitScale(int srcW, int srcH, int boxW, int boxH, boolean upscale) {
		float scale = Math.min((float) boxW / srcW, (float) boxH / srcH);
		if (!upscale && scale > 1f) {
			scale = 1f;
		}
		return scale;
	}

	private static int exifOrientation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception e) {
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	/** Matrix that turns an image stored with the EXIF orientation upright. */
	private static Matrix orientationMatrix(int orientation) {
		Matrix m = new Matrix();
		switch (orientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			m.postScale(-1f, 1f);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			m.postRotate(180f);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			m.postScale(1f, -1f);
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			m.postRotate(90f);
			m.postScale(-1f, 1f);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			m.postRotate(90f);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			m.postRotate(270f);
			m.postScale(-1f, 1f);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			m.postRotate(270f);
			break;
		default:
			break;
		}
		return m;
	}

	// ---------------------------------------------------------------------------------------
	// EXIF
	// ---------------------------------------------------------------------------------------

	/**
	 * Reads the GPS position. On success out[0] is the latitude, out[1] the longitude, and true
	 * is returned; without a position out is left alone and false is returned.
	 */
	public static boolean exifLatLng(ExifInterface exif, double[] out) {
		if (exif == null || out == null || out.length < 2) {
			return false;
		}
		float[] latLng = new float[2];
		if (!exif.getLatLong(latLng)) {
			return false;
		}
		out[0] = latLng[0];
		out[1] = latLng[1];
		return true;
	}

	/**
	 * Reads the GPS date and time stamps (UTC) as millis, or 0 when either is missing or
	 * unreadable.
	 */
	public static long exifGpsDateTime(ExifInterface exif) {
		if (exif == null) {
			return 0L;
		}
		String date = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
		String time = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
		if (date == null || time == null) {
			return 0L;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date d = f.parse(date.trim() + " " + time.trim(), new ParsePosition(0));
		return (d == null) ? 0L : d.getTime();
	}

	// ---------------------------------------------------------------------------------------
	// Paths and files
	// ---------------------------------------------------------------------------------------

	/**
	 * Returns the file path behind uri: the path of a file:// uri, or the MediaStore DATA column
	 * of a content:// uri. Null when uri is null or names no file.
	 */
	public static String UriToPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			return null;
		}
		String path = null;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (c != null && c.moveToFirst()) {
				int col = c.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (col >= 0) {
					path = c.getString(col);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return path;
	}

	/**
	 * MIME type from the file extension ("a/b.jpg" gives "image/jpeg"), or null when unknown.
	 */
	public static String getMimeType(String path) {
		String suffix = getSuffix(path);
		if (suffix.length() == 0) {
			return null;
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.toLowerCase(Locale.US));
	}

	/**
	 * Extension of the last path segment without the dot ("jpg"), or "" when there is none. The
	 * query and fragment of a URL are not part of it.
	 */
	public static String getSuffix(String pathOrUrl) {
		String name = getFileName(pathOrUrl);
		if (name == null) {
			return "";
		}
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(dot + 1);
	}

	/**
	 * Last segment of a path or URL ("/a/b/pictbbs_42.jpg" gives "pictbbs_42.jpg"), without the
	 * query and fragment of a URL. Null gives null.
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		String s = path;
		if (s.indexOf("://") >= 0) {
			int cut = s.indexOf('?');
			if (cut >= 0) {
				s = s.substring(0, cut);
			}
			cut = s.indexOf('#');
			if (cut >= 0) {
				s = s.substring(0, cut);
			}
		}
		return s.substring(s.lastIndexOf('/') + 1);
	}

	/**
	 * Creates an empty ".nomedia" file in dir so the media scanner skips it.
	 */
	public static void createNomedia(File dir) {
		if (dir == null) {
			return;
		}
		try {
			new File(dir, NOMEDIA).createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
