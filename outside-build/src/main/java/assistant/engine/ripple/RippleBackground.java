/*
 * Draws concentric circles centred in the layout that repeatedly grow and fade, staggered in time
 * so they look like spreading ripples. Construction reads styled attributes, adds one child circle
 * view per ripple and three infinitely repeating animators for each, all gathered into a single
 * AnimatorSet. Attaching to a window shows the circles and starts that set, and detaching ends it,
 * with the animationRunning flag keeping start and end paired. Each circle draws itself with the
 * outer view's shared paint and stroke width.
 */
package assistant.engine.ripple;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.brarilor.ResourceIds;

import java.util.ArrayList;

public class RippleBackground extends RelativeLayout {

    private float strokeWidth;
    private float baseRadius;
    private int duration;
    private int rippleCount;
    private int delay;
    private float scale;
    private int style;
    private int backgroundColor;

    private Paint paint;
    private RelativeLayout.LayoutParams layoutParams;
    private AnimatorSet animatorSet;
    private ArrayList<Animator> animatorList;
    private ArrayList<RippleCircle> rippleCircles;

    /**
     * Stops a repeated attach from starting the set twice, and stops a detach from ending a set
     * that was never started.
     */
    private boolean animationRunning = false;

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeFields(context, attrs);
    }

    public RippleBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeFields(context, attrs);
    }

    private void initializeFields(Context context, AttributeSet attrs){
        rippleCircles = new ArrayList<>();
        // In the layout editor only the empty list is made, so paint and animatorSet stay null;
        // onAttachedToWindow checks animatorSet for that case.
        if (isInEditMode()) return;

        if (attrs == null) {
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }
        // Each attribute falls back to the default given when it is missing, and the dp defaults
        // are turned into pixels by dpToPx.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.RippleBackground);
        backgroundColor = typedArray.getColor(0, Color.parseColor("#83c6ef"));
        strokeWidth = typedArray.getDimension(5, dpToPx(2));
        baseRadius = typedArray.getDimension(2, dpToPx(64));
        duration = typedArray.getInt(1, 5000);
        rippleCount = typedArray.getInt(3, 4);
        scale = typedArray.getFloat(4, 1.5f);
        style = typedArray.getInt(6, 0);
        typedArray.recycle();

        // Spreads start times evenly over one cycle: with the defaults, 5000 / 4 gives 1250 ms, so
        // the circles begin at 0, 1250, 2500 and 3750 ms.
        delay = duration / rippleCount;
        paint = new Paint();
        paint.setAntiAlias(true);

        // Style 0 gives filled circles, and the stroke width is zeroed so that it neither enlarges
        // the child views nor shrinks the drawn radius.
        if(style == 0){
            strokeWidth = 0;
            paint.setStyle(Paint.Style.FILL);
        }else{
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setColor(backgroundColor);

        // All circles share one square size that holds the radius plus the stroke, and each is
        // centred in this layout; for example, 64 dp and 2 dp give a 132 dp side.
        layoutParams = new RelativeLayout.LayoutParams((int) (2 * (baseRadius + strokeWidth)), (int) (2 * (baseRadius + strokeWidth)));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorList = new ArrayList<>();

        for (int i = 0; i < rippleCount; i++) {
            RippleCircle rippleEffect = new RippleCircle(getContext());
            addView(rippleEffect, layoutParams);
            rippleCircles.add(rippleEffect);

            // Each circle scales from 1 to scale on both axes while its alpha drops from 1 to 0,
            // with the same duration and delay, so it grows as it fades.
            final ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(rippleEffect, "ScaleX", 1.0f, scale);
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleXAnimator.setStartDelay(i * delay);
            scaleXAnimator.setDuration(duration);
            animatorList.add(scaleXAnimator);

            final ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(rippleEffect, "ScaleY", 1.0f, scale);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnimator.setStartDelay(i * delay);
            scaleYAnimator.setDuration(duration);
            animatorList.add(scaleYAnimator);

            final ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(rippleEffect, "Alpha", 1.0f, 0f);
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnimator.setStartDelay(i * delay);
            alphaAnimator.setDuration(duration);
            animatorList.add(alphaAnimator);
        }

        // All animators start together, and only their own start delays create the stagger.
        animatorSet.playTogether(animatorList);
    }

    /**
     * The circles are shown and ripple while the view is attached to a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animatorSet != null && !animationRunning) {
            // Circles are created invisible and shown only here, so none appears before its
            // animation runs.
            for (RippleCircle rippleCircle : rippleCircles) {
                rippleCircle.setVisibility(VISIBLE);
            }
            animatorSet.start();
            animationRunning = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animationRunning) {
            // end() moves the animators to their final values and stops them; clearing the flag
            // lets a later attach start the set again.
            animatorSet.end();
            animationRunning = false;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Converts dp to pixels using display metrics, which are fetched on first use and cached in
     * the field below.
     */
    public float dpToPx(final int dp) {
        if (displayMetrics == null)
            displayMetrics = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    DisplayMetrics displayMetrics;

    private class RippleCircle extends View {

        public RippleCircle(final Context context) {
            super(context);
            this.setVisibility(INVISIBLE);
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            final int width = this.getWidth();
            final int height = this.getHeight();
            // The smaller side sets the radius so the circle fits a non-square view; subtracting
            // the stroke width keeps the outlined edge inside the view.
            final int radius = Math.min(width, height) / 2;
            canvas.drawCircle(radius, radius, radius - strokeWidth, paint);
        }
    }
}
