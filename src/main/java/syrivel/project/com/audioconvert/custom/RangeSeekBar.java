/*
 * Keeps two selected values inside absolute bounds and maps them to x positions on a bar inset by
 * padding and the thumb radius. It draws a gray track, an accent segment between the selected
 * values and a thumb circle at each end. On ACTION_DOWN it picks a thumb and keeps that choice for
 * the whole gesture. Every move goes through the clamping setters, so the thumbs can meet but
 * never cross. The bounds stay 0 to 100 until setRangeValues replaces them.
 */
package syrivel.project.com.audioconvert.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.utils.DimensionUtils;

/**
 * Two-thumb range bar over whole-number values (ConvertFragment uses milliseconds). A touch drags
 * the thumb nearer to it, the selected minimum never passes the selected maximum, and the listener
 * hears the new range once the drag ends.
 */
public class RangeSeekBar extends View {

    /**
     * Called once per gesture, on up or cancel, with the values left by the last move; moves
     * themselves never call it.
     */
    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Integer minValue, Integer maxValue);
    }

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * In pixels; it insets both bar ends so a thumb at either bound is fully drawn, and it sets
     * the measured height.
     */
    private final int thumbRadius;
    private final int barHeight;
    private int absoluteMin = 0;
    private int absoluteMax = 100;
    private int selectedMin = 0;
    private int selectedMax = 100;
    /**
     * Chosen on ACTION_DOWN and kept until the next down, so a drag cannot switch thumbs partway
     * through.
     */
    private boolean draggingMin;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = DimensionUtils.dpToPx(context, 10);
        barHeight = DimensionUtils.dpToPx(context, 4);
        barPaint.setColor(Color.LTGRAY);
        rangePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    /**
     * Sets the bounds and selects the whole range between them.
     */
    public void setRangeValues(Integer min, Integer max) {
        // Any earlier selection is dropped and the full new range is selected.
        absoluteMin = min;
        absoluteMax = max;
        selectedMin = min;
        selectedMax = max;
        invalidate();
    }

    /**
     * Clamped between the absolute minimum and the selected maximum.
     */
    public void setSelectedMinValue(Integer value) {
        // Example: bounds 0 to 10000, selected max 5000, value 7000: min(7000, 5000) is 5000 and
        // max(0, 5000) is 5000, so the minimum thumb stops on the maximum.
        selectedMin = Math.max(absoluteMin, Math.min(value, selectedMax));
        invalidate();
    }

    /**
     * Clamped between the selected minimum and the absolute maximum.
     */
    public void setSelectedMaxValue(Integer value) {
        // This mirrors the minimum setter: a value below the selected minimum is raised to it, and
        // one above the absolute maximum is lowered to it.
        selectedMax = Math.min(absoluteMax, Math.max(value, selectedMin));
        invalidate();
    }

    public Integer getSelectedMinValue() {
        return selectedMin;
    }

    public Integer getSelectedMaxValue() {
        return selectedMax;
    }

    public Integer getAbsoluteMaxValue() {
        return absoluteMax;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the thumb diameter plus vertical padding, cut to the parent's limit by
        // resolveSize; width is the spec size, or the suggested minimum when the spec is
        // unspecified.
        int height = 2 * thumbRadius + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float top = centerY - barHeight / 2f;
        float bottom = centerY + barHeight / 2f;
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        // The order matters: the track is drawn first, the accent segment over it, and the thumbs
        // over the segment ends.
        canvas.drawRect(barStart(), top, barEnd(), bottom, barPaint);
        canvas.drawRect(minX, top, maxX, bottom, rangePaint);
        canvas.drawCircle(minX, centerY, thumbRadius, rangePaint);
        canvas.drawCircle(maxX, centerY, thumbRadius, rangePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float minDistance = Math.abs(x - valueToX(selectedMin));
                float maxDistance = Math.abs(x - valueToX(selectedMax));
                // When both thumbs sit on one spot, a touch left of it takes the minimum thumb.
                draggingMin = minDistance < maxDistance
                        || (minDistance == maxDistance && x < valueToX(selectedMin));
                // Stops an enclosing scroller or pager from taking over the horizontal drag; this
                // is released again on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                // Moving on down makes a tap jump the chosen thumb straight to the touch point.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
                moveThumb(x);
                // falls through: an ended drag reports like a cancelled one
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveThumb(float x) {
        if (draggingMin) {
            setSelectedMinValue(xToValue(x));
        } else {
            setSelectedMaxValue(xToValue(x));
        }
    }

    private float barStart() {
        return getPaddingLeft() + thumbRadius;
    }

    private float barEnd() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float valueToX(int value) {
        // Equal bounds would divide by zero, so both thumbs are drawn at the bar start.
        if (absoluteMax == absoluteMin) return barStart();
        // Example: bounds 0 to 10000, bar from 20 to 220 px, value 2500 gives 20 + 200 * 0.25 =
        // 70. The double division keeps the fraction from truncating to zero.
        return barStart() + (barEnd() - barStart()) * (float) ((value - absoluteMin) / (double) (absoluteMax - absoluteMin));
    }

    private int xToValue(float x) {
        double fraction = (x - barStart()) / (barEnd() - barStart());
        // Touches beyond either bar end clamp to the bounds. Example: with a bar from 20 to 220
        // and bounds 0 to 10000, x 70 gives fraction 0.25 and value 2500, and x 5 gives 0.
        fraction = Math.max(0, Math.min(1, fraction));
        return absoluteMin + (int) Math.round(fraction * (absoluteMax - absoluteMin));
    }
}
