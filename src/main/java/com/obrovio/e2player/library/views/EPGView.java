/*
 * Draws one bouquet's programme grid as a single custom view. onMeasure sizes it to the bouquet's
 * service count and a four-hour axis, onDraw paints each service's name and event boxes, and
 * getEventBounds maps event times to pixels from the EPGFragment's start time. Both setEPGFragment
 * and setBouquet must have been called before anything is drawn. A servicesChanged listener is
 * kept on the bouquet only while the view is attached, and each event it gets relays out and
 * redraws the grid.
 */
package com.obrovio.e2player.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.obrovio.e2player.library.data.Bouquet;
import com.obrovio.e2player.library.data.Service;
import com.obrovio.e2player.library.events.Event;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.fragments.EPGFragment;

import java.util.List;

/**
 * Programme guide grid of one bouquet: a row per service, its name at the start and its events as
 * boxes along a time axis that begins at the EPGFragment's start time.
 */
public class EPGView extends View {

    /**
     * Length of the axis the view asks for; later events are still placed but fall past the width
     * and are clipped.
     */
    private static final int HOURS = 4;

    private EPGFragment mEPGFragment = null;
    private Bouquet mBouquet = null;
    private int mRowHeight;
    private int mNameWidth;
    private int mHourWidth;
    private int mPadding;
    private Paint mBoxPaint = new Paint();
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * EventDispatcher delivers on whatever thread dispatches, so the work is posted to the UI
     * thread; layout is redone because the number of rows sets the height.
     */
    private EventListener mServicesListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                    invalidate();
                }
            });
        }
    };

    public EPGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // At density 2: rows 96 px, name column 240 px, an hour 480 px, padding 12 px.
        mRowHeight = (int) (48 * density);
        mNameWidth = (int) (120 * density);
        mHourWidth = (int) (240 * density);
        mPadding = (int) (6 * density);
        // scaledDensity makes the text follow the user's font size setting.
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        mBoxPaint.setStrokeWidth(density);
    }

    public void setEPGFragment(EPGFragment fragment) {
        mEPGFragment = fragment;
        invalidate();
    }

    public void setBouquet(Bouquet bouquet) {
        // Registration follows attachment: while detached nothing is added here and
        // onAttachedToWindow adds it later, so the listener is held once per attach.
        if (mBouquet != null && getWindowToken() != null) {
            mBouquet.removeListener("servicesChanged", mServicesListener);
        }
        mBouquet = bouquet;
        if (mBouquet != null && getWindowToken() != null) {
            mBouquet.addListener("servicesChanged", mServicesListener);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mBouquet != null) {
            mBouquet.addListener("servicesChanged", mServicesListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mBouquet != null) {
            mBouquet.removeListener("servicesChanged", mServicesListener);
        }
    }

    /**
     * The box of an event in the given row: left and right from its start and end on the axis
     * (mHourWidth px per hour after the name column), not clipped to the axis.
     */
    public Rect getEventBounds(int row, com.obrovio.e2player.library.data.Event event) {
        long axisStart = mEPGFragment.getStartTime();
        // Multiplying seconds by px per hour before dividing by 3600 keeps part hours: with hour
        // width 240, name width 120 and an event starting 1800 s after the axis start and lasting
        // 1800 s, left = 120 + 120 = 240 and right = 120 + 240 = 360; an event begun before the
        // axis gets a left inside the name column.
        int left = mNameWidth + (int) ((event.getStart() - axisStart) * mHourWidth / 3600);
        int right = mNameWidth + (int) ((event.getStart() + event.getDuration() - axisStart) * mHourWidth / 3600);
        return new Rect(left, row * mRowHeight, right, (row + 1) * mRowHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rows = mBouquet == null ? 0 : mBouquet.getServices().size();
        // At density 1 the wanted width is 120 + 4 × 240 = 1080 px; resolveSize lets the parent's
        // spec cap or fix it.
        setMeasuredDimension(resolveSize(mNameWidth + HOURS * mHourWidth, widthMeasureSpec),
                resolveSize(rows * mRowHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBouquet == null || mEPGFragment == null) {
            return;
        }
        List<Service> services = mBouquet.getServices();
        // Baseline that centres the text in a row, since ascent is negative.
        float textOffset = (mRowHeight - mTextPaint.ascent() - mTextPaint.descent()) / 2;
        for (int row = 0; row < services.size(); row++) {
            Service service = services.get(row);
            int top = row * mRowHeight;

            canvas.save();
            // Keeps long names inside the name column.
            canvas.clipRect(0, top, mNameWidth, top + mRowHeight);
            mTextPaint.setColor(Color.BLACK);
            canvas.drawText(service.getName(), mPadding, top + textOffset, mTextPaint);
            canvas.restore();

            List<com.obrovio.e2player.library.data.Event> events = service.getEvents();
            // Null until the guide is loaded; the row still shows the service name.
            if (events == null) {
                continue;
            }
            for (com.obrovio.e2player.library.data.Event event : events) {
                Rect bounds = getEventBounds(row, event);
                canvas.save();
                // The two clips intersect, so a box never covers the name column and its title
                // stays within the box.
                canvas.clipRect(mNameWidth, top, getWidth(), top + mRowHeight);
                canvas.clipRect(bounds);
                mBoxPaint.setStyle(Paint.Style.FILL);
                mBoxPaint.setColor(Color.rgb(0xdd, 0xee, 0xf6));
                canvas.drawRect(bounds, mBoxPaint);
                mBoxPaint.setStyle(Paint.Style.STROKE);
                mBoxPaint.setColor(Color.GRAY);
                canvas.drawRect(bounds, mBoxPaint);
                // A running event's title starts at the axis, where its box becomes visible.
                mTextPaint.setColor(Color.DKGRAY);
                canvas.drawText(event.getTitle(), Math.max(bounds.left, mNameWidth) + mPadding, top + textOffset, mTextPaint);
                canvas.restore();
            }
        }
    }
}
