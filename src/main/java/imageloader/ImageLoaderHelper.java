/*
 * Shows images from a URL in an ImageView through the Universal Image Loader singleton and
 * configures it on first use. The loader and the display options are each built lazily once and
 * kept in static fields, so every call shares one configuration.
 */
package imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.pelsaza.paid.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class ImageLoaderHelper
{
	private static DisplayImageOptions displayOptions;
	private static ImageLoaderConfiguration.Builder configBuilder;
	private static ImageLoader imageLoader;

	public static void displayImage(final Context context, String url, final ImageView view)
	{
		if (imageLoader == null)
			initImageLoader(context);

		if (displayOptions == null)
		{
			// The default icon stands in while loading, for an empty URL and after a failure.
			// Results are cached in memory and on disk, EXIF orientation is applied, and images
			// are scaled exactly to the target and decoded as RGB_565 at two bytes per pixel.
			displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_icon)
			.showImageForEmptyUri(R.drawable.default_icon)
			.showImageOnFail(R.drawable.default_icon)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

		}
		
		// The load runs asynchronously, and the view shows the placeholder until the image
		// arrives.
		imageLoader.displayImage(url, view, displayOptions);
	}

	private static void initImageLoader(Context context)
	{
		// Priority 3 runs loader threads below normal priority, and LIFO serves the newest request
		// first. Only one size of each image is kept in the memory cache, and debug logging is on.
		configBuilder = new ImageLoaderConfiguration.Builder(context);
		configBuilder.threadPriority(3);
		configBuilder.denyCacheImageMultipleSizesInMemory();
		configBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
		configBuilder.writeDebugLogs();
		ImageLoader.getInstance().init(configBuilder.build());
		imageLoader = ImageLoader.getInstance();
	}

}
