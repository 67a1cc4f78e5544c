/*
 * Draws a row of dots with one of them highlighted, and moves the highlight back and forth every
 * 300 ms. A Runnable posted on the view's Handler advances activeIndex and calls invalidate, and
 * onDraw then paints the dots. restartAnimation runs on construction and on attach, and detach
 * removes the pending callback. onMeasure takes the width from the parent and sets the height to
 * one dot's diameter plus padding.
 */
package com.belnorex.privacyvault;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class DotsProgressBar extends View {
    private float radius;
    private int viewWidth;
    private int viewHeight;

    private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Handler handler = new Handler();
    private int activeIndex = 0;
    /**
     * Gap between dots in raw pixels, not scaled by density.
     */
    private int dotSpacing = 7;

    private int dotsCount = 4;

    /**
     * Direction of travel, +1 or -1; it flips at either end of the row.
     */
    private int step = 1;

    public DotsProgressBar(Context context) {
        super(context);
        initFromContext(context);
    }

    public DotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromContext(context);
    }

    public DotsProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromContext(context);
    }

    private void initFromContext(Context context) {
        radius = context.getResources().getDimension(R.dimen.circle_indicator_radius);

        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(getResources().getColor(R.color.dot_color));

        inactivePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setColor(Color.parseColor("#afafaf"));

        restartAnimation();
    }

    public void restartAnimation() {
        // Calling removeCallbacks before post keeps only one animation chain running. Starting
        // from -1, the first tick shows dot 0 if step is +1. If step was left at -1, the first
        // tick gives -2, and the wrap below shows dot 1 instead.
        activeIndex = -1;
        handler.removeCallbacks(animator);
        handler.post(animator);
    }

    private Runnable animator = new Runnable() {
        @Override
        public void run() {
            // With 4 dots the highlight moves 0, 1, 2, 3, 2, 1, 0, 1 and so on.
            activeIndex += step;
            if (activeIndex < 0) {
                activeIndex = 1;
                step = 1;
            } else if (activeIndex > dotsCount - 1) {
                // With one dot, dotsCount - 2 is negative, so the index stays at 0.
                if (dotsCount - 2 >= 0) {
                    activeIndex = dotsCount - 2;
                    step = -1;
                } else {
                    activeIndex = 0;
                    step = 1;
                }
            }
            invalidate();
            // Reposts itself until onDetachedFromWindow removes it.
            handler.postDelayed(animator, 300);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(animator);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: width 100, radius 5, 4 dots and spacing 7 give (100 - 40 - 21) / 2 = 19.5, and
        // each later dot is 17 further right.
        float cx = (viewWidth - radius * 2 * dotsCount - dotSpacing * (dotsCount - 1)) / 2;
        float cy = viewHeight / 2;
        for (int i = 0; i < dotsCount; i++) {
            canvas.drawCircle(cx, cy, radius, (i == activeIndex ? activePaint : inactivePaint));
            cx += radius * 2 + dotSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The cast applies to radius before doubling, so a radius of 5.6 gives 10 plus padding.
        viewHeight = (int) radius * 2 + getPaddingBottom() + getPaddingTop();
        setMeasuredDimension(viewWidth, viewHeight);
    }

    public void setDotsCount(int count) {
        // Does not redraw the view or reset the index; the new count takes effect at the next
        // tick.
        this.dotsCount = count;
    }
}
