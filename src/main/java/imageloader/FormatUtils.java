/*
 * Formats byte counts and dates for display. It also caches two icon sizes converted from dp to
 * pixels, sharing one DisplayMetrics taken from whichever context asks first.
 */
package imageloader;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class FormatUtils
{

	public static DecimalFormat sizeFormat = new DecimalFormat("0.00");
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Units step by 1024 with two decimals: 1023 gives "1023B", 1536 gives "1.50KB" and 3 × 1024 ×
	 * 1024 gives "3.00MB". Negative sizes take the bytes branch.
	 */
	public static String formatFileSize(long size)
	{

		if (size < 1024)
			return size + "B";
		if (size < 1024 * 1024)
			return sizeFormat.format(size / 1024.0) + "KB";
		if (size < 1024 * 1024 * 1024)
			return sizeFormat.format(size / (1024.0 * 1024.0)) + "MB";
		return sizeFormat.format(size / (1024.0 * 1024.0 * 1024.0)) + "GB";

	}

	public static String formatDate(long date)
	{
		// The long is read as epoch milliseconds and printed as year-month-day in the default time
		// zone.
		return dateFormat.format(date);
	}

	private static int largeIconSizePx;
	private static int smallIconSizePx;
	private static DisplayMetrics displayMetrics;

	public static int getSmallIconSize(Context context)
	{
		// Zero means the size has not been computed yet. At density 2.0, 40 dp gives 80 px, which
		// is cached for later calls.
		if (smallIconSizePx == 0)
		{
			if (displayMetrics == null)
				displayMetrics = context.getResources().getDisplayMetrics();

			smallIconSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
		}
		return smallIconSizePx;
	}

	public static int getLargeIconSize(Activity activity)
	{
		if (largeIconSizePx == 0)
		{
			if (displayMetrics == null)
				displayMetrics = activity.getResources().getDisplayMetrics();

			// At density 3.0, 120 dp gives 360 px.
			largeIconSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, displayMetrics);

		}

		return largeIconSizePx;
	}

}
