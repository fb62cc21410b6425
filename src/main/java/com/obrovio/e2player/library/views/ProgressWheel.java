/*
 * Draws a ring sized to the view's shorter side, an arc over it whose sweep is the last value
 * given to setProgress, and centred text. Each setter redraws, and every measurement is recomputed
 * in onDraw from the current size.
 */
package com.obrovio.e2player.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc of the given degrees, clockwise from the top, and a text in its middle.
 */
public class ProgressWheel extends View {

    private String mText = "";
    private int mProgress = 0;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mOval = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    /**
     * @param degrees 0..360
     */
    public void setProgress(int degrees) {
        mProgress = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = 3 * getResources().getDisplayMetrics().density;
        float size = Math.min(getWidth(), getHeight());
        // Centres the square and insets it by half the stroke so the stroke stays inside the view:
        // 100×60 px with a 3 px stroke gives an oval from (21.5, 1.5) to (78.5, 58.5).
        float left = (getWidth() - size) / 2 + stroke / 2;
        float top = (getHeight() - size) / 2 + stroke / 2;
        mOval.set(left, top, left + size - stroke, top + size - stroke);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawOval(mOval, mPaint);
        mPaint.setColor(Color.rgb(0x33, 0x99, 0xcc));
        // -90 puts the start at the top; the sweep runs clockwise, 90 giving a quarter ring and
        // 360 the whole.
        canvas.drawArc(mOval, -90, mProgress, false, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextSize(size / 3);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(mText, getWidth() / 2f, getHeight() / 2f - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
    }
}
