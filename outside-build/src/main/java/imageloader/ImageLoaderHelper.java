package imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.pelsaza.paid.R;

import y.DisplayImageOptions;
import y.ImageLoader;
import y.ImageLoaderConfiguration;

import z.ImageScaleType;
import z.QueueProcessingType;

public class ImageLoaderHelper
{
	private static DisplayImageOptions displayOptions;
	private static ImageLoaderConfiguration.Builder configBuilder;
	private static ImageLoader imageLoader;

	/**
	 * The loader and the display options are built once, on the first call, and then shared by
	 * every later call. Only the first context passed is used for configuration.
	 */
	public static void displayImage(final Context context, String url, final ImageView view)
	{
		if (imageLoader == null)
			initImageLoader(context);

		if (displayOptions == null)
		{
			displayOptions = new DisplayImageOptions.Builder().C(R.drawable.default_icon)
			.A(R.drawable.default_icon)
			.B(R.drawable.default_icon)
			.v(true)
			.w(true)
			.y(true)
			.z(ImageScaleType.EXACTLY)
			.t(Bitmap.Config.RGB_565).u();

		}
		
		imageLoader.c(url, view, displayOptions);
	}

	private static void initImageLoader(Context context)
	{
		configBuilder = new ImageLoaderConfiguration.Builder(context);
		configBuilder.x(3);
		configBuilder.u();
		configBuilder.w(QueueProcessingType.LIFO);
		configBuilder.y();
		// The built configuration is passed in before the shared reference is cached, so a
		// non-null imageLoader means initialisation has already run.
		ImageLoader.f().g(configBuilder.t());
		imageLoader = ImageLoader.f();
	}

}
