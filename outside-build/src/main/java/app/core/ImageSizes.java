package app.core;

import android.opengl.GLES10;

import app.image.ImageTarget;
import app.assist.ImageSize;
import app.assist.ScaleMode;

/**
 * Sample sizes and scales for decoding images, bounded by the GL maximum texture size, which is
 * queried once when the class loads.
 */
public final class ImageSizes {

    private static ImageSize maxTextureSize;
    static {
        // Largest texture size supported by the GL implementation, but at least 2048
        int[] maxTextureSizeArray = new int[1];
        // If the query writes nothing, for instance without a current GL context, the entry keeps
        // its initial 0 and the floor below applies.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSizeArray, 0);
        maxTextureSizeArray[0] = Math.max(maxTextureSizeArray[0], 2048);
        // One limit serves both sides, so the bound is square.
        maxTextureSize = new ImageSize(maxTextureSizeArray[0], maxTextureSizeArray[0]);
    }

    /**
     * Computes sample size for downscaling image size towards the specified <b>targetSize</b>. Sample
     * size is a power of 2 when <b>powerOfTwo</b> is set. The result is increased further if the scaled image
     * would still exceed the maximum texture size.
     * 
     * @param imageSize
     *            Original image size
     * @param targetSize
     *            Target size
     * @param scaleMode
     *            Scale mode
     * @return Computed sample size
     */
    public static int sampleSizeFor(ImageSize imageSize, ImageSize targetSize, ScaleMode scaleMode, boolean powerOfTwo) {
        int width = imageSize.getWidth();
        int height = imageSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        int scale = 1;

        switch (scaleMode) {
        case FIT_INSIDE:
            if (powerOfTwo) {
                // Find the correct scale value. It should be the power of 2.
                int halfWidth = width / 2;
                int halfHeight = height / 2;
                // Stops once both halves fit, so each decoded side stays at least about the
                // target. Example: 4000x3000 to 1000x1000 gives halves 2000x1500, and scale 2
                // makes them 1000x750, so the result is 2.
                while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) {
                    scale *= 2;
                }
            } else {
                // Target sides must be nonzero or this divides by zero. Integer division:
                // 4000x3000 to 1000x1000 gives max(4, 3) = 4.
                int widthScale = width / targetWidth;
                int heightScale = height / targetHeight;
                scale = Math.max(widthScale, heightScale);
            }
            break;
        case CROP:
            if (powerOfTwo) {
                // Find the correct scale value. It should be the power of 2.
                int halfWidth = width / 2;
                int halfHeight = height / 2;
                // Stops as soon as either half fits, so the shorter side still covers the target
                // when cropped.
                while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) {
                    scale *= 2;
                }
            } else {
                int widthScale = width / targetWidth;
                int heightScale = height / targetHeight;
                // The smaller ratio keeps both sides at or above the target: 4000x3000 to
                // 1000x1000 gives 3.
                scale = Math.min(widthScale, heightScale);
            }
            break;
        }

        // Integer division yields 0 when the image is smaller than the target.
        if (scale < 1) {
            scale = 1;
        }

        // This may raise the sample size past what the target alone needs, to stay within the
        // texture limit.
        scale = increaseSampleSizeToFit(width, height, scale, powerOfTwo);
        return scale;
    }

    /**
     * Computes scale to enable image dimensions maximally fit in specified <b>targetSize</b> for the given scale mode.
     * Without <b>powerOfTwo</b> the scale is only used when both resulting dimensions are smaller than the original
     * ones; with it, when both resulting dimensions differ from the original ones. Otherwise the scale is <b>1</b>.
     * 
     * @param imageSize
     *            Original image size
     * @param targetSize
     *            Target size
     * @param scaleMode
     *            Scale mode
     * @return Computed scale for the image in specified <b>targetSize</b>
     */
    public static float computeScale(ImageSize imageSize, ImageSize targetSize, ScaleMode scaleMode, boolean powerOfTwo) {
        int width = imageSize.getWidth();
        int height = imageSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        // Float division: a zero target gives Infinity or NaN rather than an exception.
        float widthScale = width / (float) targetWidth;
        float heightScale = height / (float) targetHeight;

        int resultWidth;
        int resultHeight;
        // && binds tighter than ||. Example: 4000x3000 into 1000x1000 with FIT_INSIDE gives ratios
        // 4 and 3, so the width is pinned: 1000x750 and a scale of 0.25.
        if (scaleMode == ScaleMode.FIT_INSIDE && widthScale >= heightScale || scaleMode == ScaleMode.CROP
                && widthScale < heightScale) {
            resultWidth = targetWidth;
            resultHeight = (int) (height / widthScale);
        } else {
            resultWidth = (int) (width / heightScale);
            resultHeight = targetHeight;
        }

        float scale = 1;
        if (powerOfTwo) {
            // Here a scale above 1 can be returned, which enlarges small images.
            if (resultWidth != width && resultHeight != height) {
                scale = resultWidth / (float) width;
            }
        } else {
            if (resultWidth < width && resultHeight < height) {
                scale = resultWidth / (float) width;
            }
        }

        return scale;
    }

    public static int sampleSizeForMaxTexture(ImageSize imageSize) {
        int width = imageSize.getWidth();
        int height = imageSize.getHeight();
        int maxWidth = maxTextureSize.getWidth();
        int maxHeight = maxTextureSize.getHeight();
        // Rounds up so the result fits: a 5000-pixel side with a 2048 limit gives ceil(2.44) = 3.
        return Math.max((int) Math.ceil((float) width / maxWidth), (int) Math.ceil((float) height / maxHeight));
    }

    private static int increaseSampleSizeToFit(int width, int height, int sampleSize, boolean powerOfTwo) {
        int maxWidth = maxTextureSize.getWidth();
        int maxHeight = maxTextureSize.getHeight();

        int scale = sampleSize;
        // Integer division truncates, so 4097 / 2 = 2048 already fits a 2048 limit. Doubling keeps
        // a power of two only if the start value was one.
        while ((width / scale) > maxWidth || (height / scale) > maxHeight) {
            if (powerOfTwo) {
                scale *= 2;
            } else {
                scale += 1;
            }
        }

        return scale;
    }

    /**
     * Resolves the target size from the target's maximum width and height, falling back to the image size for
     * non-positive values.
     */
    public static ImageSize resolveTargetSize(ImageTarget target, ImageSize imageSize) {
        int width = target.getMaxWidth();
        if (width <= 0) {
            width = imageSize.getWidth();
        }
        int height = target.getMaxHeight();
        if (height <= 0) {
            height = imageSize.getHeight();
        }
        return new ImageSize(width, height);
    }
}
