/*
 * Draws a translucent white filled pie slice whose size is set through setSweepAngle, which stores
 * the angle and invalidates the view so onDraw repaints. The slice is inscribed in a square as
 * wide as the view, starting at the top and sweeping clockwise, and nothing is drawn while the
 * angle is 0.
 */
package com.cyvizo.pet.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PercentView extends View {

    /**
     * Sweep in degrees: 360 fills the whole circle, and negative values sweep counterclockwise.
     */
    public float sweepAngle = 0;
    public Paint paint;
    public RectF bounds;

    public PercentView(Context context) {
        super(context);
        initPaint();
    }

    public PercentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public PercentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public final void initPaint() {
        paint = new Paint();
        // White with alpha 0x59, about 35% opacity.
        paint.setColor(Color.parseColor("#59ffffff"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        bounds = new RectF();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Width is used for both sides, so a view taller than it is wide leaves space below the
        // circle, and a shorter one clips its bottom.
        bounds.set(0, 0, getWidth(), getWidth());
        if (sweepAngle != 0) {
            // 270 degrees starts at twelve o'clock, and sweepAngle is the sweep in degrees. For
            // example, 180 fills half.
            canvas.drawArc(bounds, 270, sweepAngle, true, paint);
        }
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }
}
