// Stand-in for the morphing-button library (not served by any registry): a Button whose size,
// corner radius and colours can be animated to new values with morph(Params).
package com.dd.morphingbutton;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;

public class MorphingButton extends Button {
    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    private ValueAnimator animator;

    // Values reached by the last morph; only meaningful once morphed is true.
    private boolean morphed;
    private int currentRadius;
    private int currentColor;

    public MorphingButton(Context context) {
        super(context);
    }

    public MorphingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Morphs the button to the size, corner radius and colours of the given params, animated over
     * params' duration (a duration of 0 applies them at once). A running morph is stopped where
     * it is.
     */
    public void morph(final Params params) {
        if (animator != null) {
            // Stop where it is: the new morph starts from the current, part-way values.
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }

        final ViewGroup.LayoutParams layoutParams = getLayoutParams() != null
                ? getLayoutParams()
                : new ViewGroup.LayoutParams(params.width, params.height);
        final int fromWidth = startSize(layoutParams.width, getWidth(), params.width);
        final int fromHeight = startSize(layoutParams.height, getHeight(), params.height);
        final int fromRadius = morphed ? currentRadius : params.cornerRadius;
        final int fromColor = morphed ? currentColor : params.color;

        final GradientDrawable normal = new GradientDrawable();
        final GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(params.colorPressed);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, pressed);
        background.addState(new int[]{}, normal);
        setBackground(background);

        if (params.duration <= 0) {
            apply(layoutParams, normal, pressed, params.width, params.height, params.cornerRadius,
                    params.color);
            return;
        }

        apply(layoutParams, normal, pressed, fromWidth, fromHeight, fromRadius, fromColor);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(params.duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                apply(layoutParams, normal, pressed,
                        lerp(fromWidth, params.width, f),
                        lerp(fromHeight, params.height, f),
                        lerp(fromRadius, params.cornerRadius, f),
                        (Integer) argbEvaluator.evaluate(f, fromColor, params.color));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Land exactly on the requested values.
                apply(layoutParams, normal, pressed, params.width, params.height,
                        params.cornerRadius, params.color);
            }
        });
        animator.start();
    }

    private void apply(ViewGroup.LayoutParams layoutParams, GradientDrawable normal,
                       GradientDrawable pressed, int width, int height, int radius, int color) {
        normal.setColor(color);
        normal.setCornerRadius(radius);
        pressed.setCornerRadius(radius);
        layoutParams.width = width;
        layoutParams.height = height;
        setLayoutParams(layoutParams);
        currentRadius = radius;
        currentColor = color;
        morphed = true;
    }

    /** Size to start from: the fixed LayoutParams size, else the laid-out size, else target. */
    private static int startSize(int layoutSize, int measuredSize, int target) {
        if (layoutSize > 0) {
            return layoutSize;
        }
        return measuredSize > 0 ? measuredSize : target;
    }

    private static int lerp(int from, int to, float fraction) {
        return Math.round(from + (to - from) * fraction);
    }

    /** Target values of a morph, built fluently from create(). */
    public static class Params {
        private int duration;
        private int cornerRadius;
        private int width;
        private int height;
        private int color;
        private int colorPressed;

        private Params() {
        }

        public static Params create() {
            return new Params();
        }

        public Params duration(int duration) {
            this.duration = duration;
            return this;
        }

        public Params cornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Params width(int width) {
            this.width = width;
            return this;
        }

        public Params height(int height) {
            this.height = height;
            return this;
        }

        public Params color(int color) {
            this.color = color;
            return this;
        }

        public Params colorPressed(int colorPressed) {
            this.colorPressed = colorPressed;
            return this;
        }
    }
}
