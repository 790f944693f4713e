/*
 * Draws a square progress ring: a faint full circle, then an arc covering progress over max of 360
 * degrees, starting at the top. onMeasure forces a square size and fits the oval to it, and onDraw
 * reads progress, max and both paints. Each setter stores its value and invalidates the view, so
 * the next draw uses it.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {
    private Paint backgroundPaint;
    private Paint progressPaint;

    private RectF oval;

    private float strokeWidth = 4.0f;
    private float progress = 0.0f;
    private int max = 100;
    private int color = Color.DKGRAY;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;

        // The background ring reuses the same color at 30 percent of its alpha.
        backgroundPaint.setColor(applyAlpha(color, 0.3f));
        progressPaint.setColor(color);

        invalidate();
        requestLayout();
    }

    /**
     * Runs from the constructor and replaces the field initializers, so the stroke width becomes 3
     * and both paints start from the color set here.
     */
    private void init(Context context, AttributeSet attrs) {
        oval = new RectF();
        strokeWidth = 3.0f;
        progress = 0.0f;
        color = -4013374;

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(applyAlpha(color, 0.3f));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(color);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(oval, backgroundPaint);

        // arc starts at the top and runs counter-clockwise
        float angle = 360 * progress / max;
        // Progress 25 with max 100 sweeps 90 degrees, ending at the left side of the ring.
        canvas.drawArc(oval, -90.0f, -angle,
                false, progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMin = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int widthMin = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int size = Math.min(widthMin, heightMin);

        setMeasuredDimension(size, size);
        // Insets the oval by half the stroke so the ring is not clipped at the edges: size 100
        // with stroke 3 gives bounds from 1.5 to 98.5.
        oval.set(
            0 + strokeWidth / 2,
            0 + strokeWidth / 2,
            size - strokeWidth / 2,
            size - strokeWidth / 2
        );
    }

    /*
     * APPLY ALPHA
     */
    public int applyAlpha(int color, float progress) {
        // Scales only the alpha channel by the factor: alpha 255 with 0.3 becomes round(76.5) =
        // 77, while red, green and blue are unchanged.
        return Color.argb(
            Math.round(Color.alpha(color) * progress),
            Color.red( color ),
            Color.green(color),
            Color.blue(color)
        );
    }
}
