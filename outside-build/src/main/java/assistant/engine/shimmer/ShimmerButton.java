/*
 * Gives a Button a text shimmer: the button hands its own text Paint and attributes to a
 * ShimmerEffect, then forwards drawing, size changes and each shimmer property to it. The effect's
 * primary color is kept equal to the current text color, both at construction and whenever the
 * text color changes.
 */
package assistant.engine.shimmer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

public class ShimmerButton extends Button implements Shimmerable {
    /**
     * This field is assigned only after the superclass constructor returns, so overridden methods
     * called during that constructor see null; the null checks below cover that case.
     */
    private ShimmerEffect shimmerEffect;

    public ShimmerButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.shimmerEffect = new ShimmerEffect(this, this.getPaint(), attributeSet);
        this.shimmerEffect.setPrimaryColor(this.getCurrentTextColor());
    }

    public ShimmerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.shimmerEffect = new ShimmerEffect(this, this.getPaint(), attrs);
        this.shimmerEffect.setPrimaryColor(this.getCurrentTextColor());
    }

    @Override
    public boolean isShimmering() {
        return this.shimmerEffect.isShimmering();
    }

    public float getGradientX() {
        return this.shimmerEffect.getGradientX();
    }

    public int getPrimaryColor() {
        return this.shimmerEffect.getPrimaryColor();
    }

    public int getReflectionColor() {
        return this.shimmerEffect.getReflectionColor();
    }


    /**
     * The effect runs before the text is drawn, so any change it makes to the shared Paint applies
     * to this frame's text.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (this.shimmerEffect != null) {
            this.shimmerEffect.onDraw();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.shimmerEffect != null) {
            this.shimmerEffect.onSizeChanged();
        }
    }

    @Override
    public void setAnimationSetupCallback(ShimmerEffect.AnimationSetupCallback callback) {
        this.shimmerEffect.setAnimationSetupCallback(callback);
    }

    public void setGradientX(float gradientX) {
        this.shimmerEffect.setGradientX(gradientX);
    }

    public void setPrimaryColor(int color) {
        this.shimmerEffect.setPrimaryColor(color);
    }

    public void setReflectionColor(int color) {
        this.shimmerEffect.setReflectionColor(color);
    }

    @Override
    public void setShimmering(boolean shimmering) {
        this.shimmerEffect.setShimmering(shimmering);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // The color is read back through getCurrentTextColor, so the effect follows the color the
        // view actually resolved.
        if (this.shimmerEffect != null) {
            this.shimmerEffect.setPrimaryColor(this.getCurrentTextColor());
        }
    }

    /**
     * With a ColorStateList, the current text color is the one for the view's present state.
     */
    @Override
    public void setTextColor(ColorStateList colorStateList) {
        super.setTextColor(colorStateList);
        if (this.shimmerEffect != null) {
            this.shimmerEffect.setPrimaryColor(this.getCurrentTextColor());
        }
    }
}
