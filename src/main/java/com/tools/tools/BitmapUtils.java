/*
 * Static helpers that turn byte counts, times and percentages into text, read screen metrics, and
 * draw small bitmaps: app icons, a battery gauge and a storage bar. Several methods just forward
 * to FormatUtils or to another method here. The only shared state is the two static formatters.
 * Each drawing method makes a new ARGB_8888 bitmap, draws on it with a fresh Paint and returns it,
 * taking theme colors from DeviceSettings.
 */
package com.tools.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.pelsaza.paid.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import imageloader.FormatUtils;
import imageloader.ImageLoaderHelper;

/**
 * Shared formatting, screen-size and bitmap helpers.
 */
public class BitmapUtils {

	/**
	 * The "0.0" pattern always prints one decimal digit. convertFileSize uses it, and it is
	 * public, so other code can reach it.
	 */
	public static DecimalFormat decimalFormat = new DecimalFormat("0.0");
	/**
	 * Year to minute on a 24-hour clock. formatTime is its only user here.
	 */
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/** Bytes in 1024 steps: 1536 gives "1.50KB". */
	public static String formatSize(long size) {
		return FormatUtils.formatFileSize(size);
	}

	public static String formatFileSize(int size) {
		// The int is widened to long, so this gives the same text as formatSize.
		return formatSize(size);
	}

	/** Bytes in 1024 steps with a space before the unit: 2147483648 gives "2.00 GB". */
	public static String formatMemory(long size) {
		// Each bound is checked in turn, so the unit is the largest one the value reaches. For
		// example, 1048575 is below 1024 * 1024 and prints in KB.
		if (size < 1024) return size + " B";
		if (size < 1024 * 1024) return FormatUtils.sizeFormat.format(size / 1024.0) + " KB";
		if (size < 1024 * 1024 * 1024) return FormatUtils.sizeFormat.format(size / (1024.0 * 1024.0)) + " MB";
		return FormatUtils.sizeFormat.format(size / (1024.0 * 1024.0 * 1024.0)) + " GB";
	}

	/** Bytes in 1000 steps with one decimal: 1500000 gives "1.5MB". */
	public static String convertFileSize(long size) {
		// Uses decimal steps, unlike formatMemory. For example, 2500 gives "2.5KB".
		if (size < 1000) return size + "B";
		if (size < 1000L * 1000) return decimalFormat.format(size / 1000.0) + "KB";
		if (size < 1000L * 1000 * 1000) return decimalFormat.format(size / 1000000.0) + "MB";
		return decimalFormat.format(size / 1000000000.0) + "GB";
	}

	public static String formatDate(long date) {
		return FormatUtils.formatDate(date);
	}

	public static String formatTime(long time) {
		return timeFormat.format(time);
	}

	/** A percent value with two decimals: 0.5f gives "0.50%". */
	public static String formatProportion(float percent) {
		return FormatUtils.sizeFormat.format(percent) + "%";
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenWidthPixels(Context context) {
		return getScreenWidth(context);
	}

	public static int getScreenWidthDp(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Dividing pixels by density gives dp, and the cast truncates: 1080 px at density 2.75 is
		// 392.7, which gives 392.
		return (int) (dm.widthPixels / dm.density);
	}

	public static int getScreenHeightDp(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (int) (dm.heightPixels / dm.density);
	}

	public static int getDensityDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/** Draws the drawable into a square bitmap of size x size pixels. */
	public static Bitmap drawableToBitmap(Drawable drawable, int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Bounds cover the whole square, so the drawable is stretched to fill it whatever its own
		// aspect ratio.
		drawable.setBounds(0, 0, size, size);
		drawable.draw(canvas);
		return bitmap;
	}

	public static void loadImage(Context context, String url, ImageView imageView) {
		ImageLoaderHelper.displayImage(context, url, imageView);
	}

	/**
	 * A battery outline of the given width with its body filled to level percent, red at 20% and
	 * below, and the level written in the middle.
	 */
	public static Bitmap createBatteryBitmap(Context context, float width, int level) {
		// Width 200 gives height 100, stroke 5 and a cap of about 16.7. The max calls keep the
		// bitmap at least 1 px.
		int w = Math.max(1, (int) width);
		int h = Math.max(1, w / 2);
		float stroke = Math.max(1f, w / 40f);
		float capWidth = w / 12f;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int color = DeviceSettings.getThemeColor(context, R.attr.color_battery);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		// Insetting by the stroke keeps the outline inside the bitmap and leaves the right edge
		// free for the cap.
		RectF body = new RectF(stroke, stroke, w - capWidth - stroke, h - stroke);
		canvas.drawRoundRect(body, stroke * 2, stroke * 2, paint);
		paint.setStyle(Paint.Style.FILL);
		// The cap fills the middle third of the height.
		canvas.drawRect(w - capWidth - stroke, h / 3f, w - stroke, h * 2 / 3f, paint);
		// The color changes only after the outline and cap are drawn, so just the level fill turns
		// red.
		if (level <= 20) paint.setColor(Color.RED);
		float inset = stroke * 2;
		// With width 200, the inner width is about 153.3, so level 50 fills about 76.7 px from the
		// left.
		canvas.drawRect(body.left + inset, body.top + inset,
				body.left + inset + (body.width() - 2 * inset) * level / 100f, body.bottom - inset, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(h / 2.5f);
		paint.setTextAlign(Paint.Align.CENTER);
		// Ascent is negative and descent positive, so subtracting half their sum centers the text
		// vertically on the body.
		canvas.drawText(level + "%", body.centerX(), body.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
		return bitmap;
	}

	/**
	 * A bar of the given width filled to percent, red above 90%, with text (such as "used/total")
	 * written over it.
	 */
	public static Bitmap createStorageBitmap(Context context, String text, float width, int percent) {
		int w = Math.max(1, (int) width);
		int h = Math.max(1, w / 10);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(0, 0, w, h, paint);
		paint.setColor(percent > 90 ? Color.RED : DeviceSettings.getThemeColor(context, R.attr.color_cpu));
		// The fill grows with percent: width 300 at 45 fills 135 px.
		canvas.drawRect(0, 0, w * percent / 100f, h, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(h / 2f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(text, w / 2f, h / 2f - (paint.descent() + paint.ascent()) / 2, paint);
		return bitmap;
	}
}
