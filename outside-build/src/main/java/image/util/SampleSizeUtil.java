/*
 * Computes decode sample sizes and scale factors for fitting a source image to a target size,
 * bounded by the device's maximum GL texture size. That limit is read once when the class loads
 * and never drops below 2048. calculateSampleSize picks a sample for the scale type and then hands
 * it to fitSampleSize, which keeps growing it until the sampled image fits the limit.
 */
package image.util;

import android.opengl.GLES10;

import imaging.ImageSize;
import imaging.ScaleType;
import options.ImageOptions;

public final class SampleSizeUtil
{
	
	private static ImageSize maxTextureSize;
	
	static
	{
		int[] maxTextureSizeInt = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSizeInt, 0);
		
		// A query that reports a smaller value, or leaves the array at 0, falls back to 2048.
		maxTextureSizeInt[0] = Math.max(maxTextureSizeInt[0], 2048);
		
		maxTextureSize = new ImageSize(maxTextureSizeInt[0], maxTextureSizeInt[0]);
	}
	
	/**
	 * Targets must be positive, because the paths that don't use powers of two divide by them.
	 */
	public static int calculateSampleSize(ImageSize srcSize, ImageSize targetSize, ScaleType scaleType, boolean powerOfTwoSampling)
	{
		int srcWidth = srcSize.getWidth();
		int srcHeight = srcSize.getHeight();
		int targetWidth = targetSize.getWidth();
		int targetHeight = targetSize.getHeight();

		int sampleSize = 1;
		switch (scaleType)
		{
			// Doubles while either half side still exceeds its target, so 4000x3000 to 1000x1000
			// gives 2, or max(4, 3) = 4 without powers of two.
			case FIT_INSIDE:
				if (powerOfTwoSampling)
				{
					int halfWidth = srcWidth / 2;
					int halfHeight = srcHeight / 2;
					while ((halfWidth / sampleSize > targetWidth) || (halfHeight / sampleSize > targetHeight))
					{
						sampleSize *= 2;
					}
				} else
				{
					sampleSize = Math.max(srcWidth / targetWidth, srcHeight / targetHeight);
				}
				break;
			// Doubles only while both half sides exceed their targets, so the same example gives
			// 2, or min(4, 3) = 3 without powers of two.
			case CROP:
				if (powerOfTwoSampling)
				{
					int halfWidth = srcWidth / 2;
					int halfHeight = srcHeight / 2;
					while ((halfWidth / sampleSize > targetWidth) && (halfHeight / sampleSize > targetHeight))
					{
						sampleSize *= 2;
					}
				} else
				{
					sampleSize = Math.min(srcWidth / targetWidth, srcHeight / targetHeight);
				}
				break;
		}
		if (sampleSize < 1)
		{
			sampleSize = 1;
		}
		sampleSize = fitSampleSize(srcWidth, srcHeight, sampleSize, powerOfTwoSampling);

		return sampleSize;
	}
	
	/**
	 * The limiting axis keeps its target and the other axis is recomputed from the source aspect,
	 * so 4000x3000 into 1000x1000 with FIT_INSIDE becomes 1000x750, giving 0.25.
	 */
	public static float calculateScale(ImageSize srcSize, ImageSize targetSize, ScaleType scaleType, boolean partialScale)
	{
		int srcWidth = srcSize.getWidth();
		int srcHeight = srcSize.getHeight();
		int targetWidth = targetSize.getWidth();
		int targetHeight = targetSize.getHeight();
		
		float scaleX = (float)srcWidth/targetWidth;
		float scaleY = (float)srcHeight/targetHeight;
		float scale;
		if ((scaleType == ScaleType.FIT_INSIDE && scaleX >= scaleY) || (scaleType == ScaleType.CROP && scaleX < scaleY))
		{
			targetHeight = (int)(srcHeight/scaleX);
		}
		else
		{
			targetWidth = (int)(srcWidth/scaleY);
		}
		
		// Without partialScale only shrinking counts, so a 500x500 source with a 1000x1000 target
		// stays at 1. With partialScale, any change on both axes applies, giving 2.
		if ((!partialScale && targetWidth<srcWidth && targetHeight<srcHeight) || (partialScale && (targetWidth!=srcWidth && targetHeight!=srcHeight)))
		{
			scale = (float)targetWidth/srcWidth;
		}
		else
		{
			scale = 1;
		}
		
		return scale;
	}

	/**
	 * Finds the smallest sample per axis that fits the texture limit, rounded up, and takes the
	 * larger: with a 2048 limit, 5000x3000 gives max(3, 2) = 3.
	 */
	public static int calculateMaxSampleSize(ImageSize srcSize)
	{
		int srcWidth = srcSize.getWidth();
		int srcHeight = srcSize.getHeight();
		int maxWidth = maxTextureSize.getWidth();
		int maxHeight = maxTextureSize.getHeight();

		return Math.max((int) Math.ceil((float) srcWidth / maxWidth), (int) Math.ceil((float) srcHeight / maxHeight));
	}

	// Grows the sample size until the sampled image fits into the maximum texture size.
	private static int fitSampleSize(int srcWidth, int srcHeight, int sampleSize, boolean powerOfTwoSampling)
	{
		int maxWidth = maxTextureSize.getWidth();
		int maxHeight = maxTextureSize.getHeight();

		while ((srcWidth / sampleSize > maxWidth) || (srcHeight / sampleSize > maxHeight))
		{
			if (powerOfTwoSampling)
			{
				sampleSize *= 2;
			}
			else
			{
				sampleSize += 1;
			}
		}
		return sampleSize;
	}

	/**
	 * A non-positive target dimension falls back to the image's own size, checked per axis.
	 */
	public static ImageSize decodeTargetSize(ImageOptions imageOptions, ImageSize imageSize)
	{
		int targetWidth = imageOptions.getTargetWidth();
		if (targetWidth <= 0)
		{
			targetWidth = imageSize.getWidth();
		}
		
		int targetHeight = imageOptions.getTargetHeight();
		if (targetHeight <= 0)
		{
			targetHeight = imageSize.getHeight();
		}
		
		return new ImageSize(targetWidth, targetHeight);
	}
}
