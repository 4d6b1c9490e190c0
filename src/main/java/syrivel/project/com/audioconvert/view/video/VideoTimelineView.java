/*
 * Draws a video trim bar: a strip of thumbnails taken from the video, shaded outside two draggable
 * handles, with the start time, end time and selected length written above it. setVideoPath opens
 * a MediaMetadataRetriever and reads the duration in milliseconds. The first onDraw with no frames
 * and no running task calls loadFrame(0), which chains AsyncTasks; each one decodes one thumbnail,
 * appends it to frames and invalidates the view. onTouchEvent turns handle drags into leftProgress
 * and rightProgress, which are fractions of the bar width, and reports them in milliseconds to the
 * ProgressChangeListener.
 */
package syrivel.project.com.audioconvert.view.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import playerui.VideoUtils;

import syrivel.project.com.audioconvert.utils.AppLog;
import syrivel.project.com.audioconvert.utils.DimensionUtils;

import java.util.ArrayList;

public class VideoTimelineView extends View {

    /**
     * Called on every move of a handle; isLeftProgress says which handle moved, and both positions
     * arrive in milliseconds, as progress times videoLength.
     */
    public interface ProgressChangeListener {
        void onProgressChanged(boolean isLeftProgress, long leftProgress, long rightProgress);
    }

    private static final String TAG = "video_timeline";

    Drawable rightArrow;
    Drawable leftArrow;
    boolean ready;
    Rect bounds = new Rect();

    /**
     * Duration in milliseconds from the retriever's metadata; it stays 0 until setVideoPath reads
     * a duration, so every time label is computed from 0 before then.
     */
    private long videoLength = 0;
    /**
     * Handle positions as fractions of the bar width, 0 at its left edge and 1 at its right; touch
     * handling keeps leftProgress at or below rightProgress.
     */
    private float leftProgress = 0;
    private float rightProgress = 1;
    private boolean draggingLeft = false;
    private boolean draggingRight = false;
    private float dragOffset = 0f;                      // dung cho khi thuc hien drag left or right
    private Paint unselectedPaint;
    private Paint accentPaint;
    private Paint whitePaint;
    private MediaMetadataRetriever retriever = null;
    private ProgressChangeListener progressListener = null;
    /**
     * Thumbnails in load order, so the n-th entry is drawn n frame widths from the start of the
     * bar; a null result is still appended, and onDraw skips it but keeps its slot.
     */
    private ArrayList<Bitmap> frames = new ArrayList<>();
    /**
     * The most recent task in the load chain; it stays non-null after the chain ends, which
     * together with a non-empty frames list stops onDraw from starting a new chain.
     */
    private AsyncTask<Integer, Integer, Bitmap> frameTask = null;
    /**
     * Milliseconds between sampled frames: videoLength divided by frameCount.
     */
    private long frameInterval = 0;
    /**
     * Static, so one lock is shared by every instance; only release takes it.
     */
    private static final Object LOCK = new Object();
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int frameCount = 0;
    private int barTop;
    private int barBottom;
    private Context appContext;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    private int textY;

    public VideoTimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoTimelineView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {

        appContext = context;

        leftArrow = getResources().getDrawable(R.drawable.ic_line_left_arrow);
        rightArrow = getResources().getDrawable(R.drawable.ic_line_right_arrow);

        unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unselectedPaint.setColor(getResources().getColor(R.color.color_none_select));

        accentPaint = new Paint();
        accentPaint.setColor(getResources().getColor(R.color.colorAccent));

        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(Color.WHITE);

        labelPaint.setColor(context.getResources().getColor(R.color.white));
        labelPaint.setAntiAlias(true);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen._10ssp));

        textPaint.setColor(getResources().getColor(R.color.white));
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen._10ssp));

        // The text band above the bar is one text size plus 10dp, and the bar starts where the
        // band ends; for example, 30px text at density 3 gives textY = 30 + 30 = 60, so the bar
        // spans from 60 to 60 plus 45sdp.
        textY = getResources().getDimensionPixelSize(R.dimen._10ssp) + DimensionUtils.dpToPx(getContext(), 10);
        barTop = textY;
        barBottom = barTop + getResources().getDimensionPixelOffset(R.dimen._45sdp);
    }

    public float getLeftProgress() {
        return leftProgress;
    }

    public float getRightProgress() {
        return rightProgress;
    }

    public long getVideoLength() {
        return videoLength;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is the bar bottom plus one text size of margin, capped at the spec size for
        // AT_MOST and EXACTLY; width keeps the default measurement.
        int height = barBottom + getResources().getDimensionPixelSize(R.dimen._10ssp);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    /**
     * Because frames is empty and frameTask is null afterwards, the invalidate makes the next
     * onDraw start loading again from frame 0.
     */
    public void clearFrames() {
        for (Bitmap frame : frames) {
            if (frame != null) {
                frame.recycle();
            }
        }
        frames.clear();

        if (frameTask != null) {
            frameTask.cancel(true);
            frameTask = null;
        }
        invalidate();
    }

    /**
     * After the retriever is released, later loadFrame calls return at once, so the bar shows no
     * thumbnails until setVideoPath is called again; no invalidate is issued here.
     */
    public void release() {
        synchronized (LOCK) {
            try {
                if (retriever != null) {
                    retriever.release();
                    retriever = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        for (Bitmap frame : frames) {
            if (frame != null) {
                frame.recycle();
            }
        }
        frames.clear();

        if (frameTask != null) {
            frameTask.cancel(true);
            frameTask = null;
        }
    }

    /**
     * Selects the whole video again without redrawing or notifying the listener.
     */
    public void resetProgress() {
        leftProgress = 0;
        rightProgress = 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.e(TAG, " onDraw view");
        // The bar leaves 16dp on each side for the handles; for example, a 1080px view at density
        // 3 gives width 984, and leftProgress 0.25 puts startX at 246 + 48 = 294.
        int width = getMeasuredWidth() - DimensionUtils.dpToPx(getContext(), 32);
        int startX = (int) (width * leftProgress) + DimensionUtils.dpToPx(getContext(), 16);
        int endX = (int) (width * rightProgress) + DimensionUtils.dpToPx(getContext(), 16);
        canvas.save();
        // Clips to the bar plus 3dp below it for the accent line, so thumbnails that reach past
        // the bar's right edge are cut off there.
        canvas.clipRect(DimensionUtils.dpToPx(getContext(), 16), barTop, width + DimensionUtils.dpToPx(getContext(), 16), barBottom + DimensionUtils.dpToPx(getContext(), 3));
        // Loading starts lazily on a draw, once the view has a measured width to size the frames
        // from.
        if (frames.isEmpty() && frameTask == null) {
            loadFrame(0);
        } else {
            Log.e(TAG, " onDraw view 1111");
            int offset = 0;
            for (Bitmap bitmap : frames) {
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, DimensionUtils.dpToPx(getContext(), 16) + frameWidth * offset, barTop, null);
                }
                offset++;
            }
        }

        // draw none select partial
        canvas.drawRect(DimensionUtils.dpToPx(getContext(), 16), barTop, startX, barBottom, unselectedPaint);
        canvas.drawRect(endX, barTop, width + DimensionUtils.dpToPx(getContext(), 16), barBottom, unselectedPaint);

        // draw select partial
        canvas.drawRect(startX, barTop, endX, barTop + DimensionUtils.dpToPx(getContext(), 2), accentPaint);
        canvas.drawRect(startX, barBottom, endX, barBottom + DimensionUtils.dpToPx(getContext(), 2), accentPaint);

        canvas.restore();

        // draw arrow
        leftArrow.setBounds(startX - DimensionUtils.dpToPx(getContext(), 16), barTop, startX + DimensionUtils.dpToPx(getContext(), 4), barBottom + DimensionUtils.dpToPx(getContext(), 2));
        leftArrow.draw(canvas);
        // Each arrow reaches 4dp into the selection and 16dp outward into the side margin, which
        // is why the arrows are drawn after the clip is restored.
        rightArrow.setBounds(endX - DimensionUtils.dpToPx(getContext(), 4), barTop, endX + DimensionUtils.dpToPx(getContext(), 16), barBottom + DimensionUtils.dpToPx(getContext(), 2));
        rightArrow.draw(canvas);
        // draw time text
        Rect textBoundsStart = new Rect();
        String startText = VideoUtils.formatTime((long) (leftProgress * videoLength), false);
        textPaint.getTextBounds(startText, 0, startText.length(), textBoundsStart);
        int startTextWidth = textBoundsStart.width();
        Rect textBoundsEnd = new Rect();
        String endText = VideoUtils.formatTime((long) (rightProgress * videoLength), false);
        textPaint.getTextBounds(endText, 0, endText.length(), textBoundsEnd);
        int endTextWidth = textBoundsEnd.width();
        textPaint.setColor(getResources().getColor(R.color.white));
        // textPaint is centered, so shifting by half the measured text width puts the start
        // label's left edge 2dp in from the view's left edge; the end label's right edge lands on
        // width + 32dp, the view's right edge. The baseline sits half a text size above textY,
        // just over the bar.
        canvas.drawText(startText, startTextWidth / 2 + DimensionUtils.dpToPx(getContext(), 2), textY - textPaint.getTextSize() / 2, textPaint);
        canvas.drawText(endText, width + DimensionUtils.dpToPx(getContext(), 32) - endTextWidth / 2, textY - textPaint.getTextSize() / 2, textPaint);
        textPaint.setColor(getResources().getColor(R.color.white));
        // The center label shows the selected span; for example, (0.75 - 0.25) of a 60000ms video
        // gives 30000ms.
        canvas.drawText(VideoUtils.formatTime((long) ((rightProgress - leftProgress) * videoLength), false), getWidth() / 2, textY - textPaint.getTextSize() / 2, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        if (ev == null) {
            return false;
        }

        float x = ev.getX();
        float y = ev.getY();

        int width = getMeasuredWidth() - DimensionUtils.dpToPx(getContext(), 32);
        int startX = (int) (width * leftProgress) + DimensionUtils.dpToPx(getContext(), 16);
        int endX = (int) (width * rightProgress) + DimensionUtils.dpToPx(getContext(), 16);

        // Each handle's touch zone extends 20dp outward and 5dp inward from its edge; the left
        // zone is tested first, so a touch where the handles meet grabs the left handle.
        int arrowWidth = DimensionUtils.dpToPx(getContext(), 20);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            AppLog.debug(TAG, "action MotionEvent.ACTION_DOWN");
            // xac dinh vung nao map voi left arrow
            if ((startX - arrowWidth) <= x && x <= startX + arrowWidth / 4 && y >= 0 && y <= getMeasuredHeight()) {
                draggingLeft = true;
                // Keeps the finger's offset from the handle edge so the handle moves with the
                // finger instead of jumping under it.
                dragOffset = (int) (x - startX);
                // Stops a scrolling parent from taking over the gesture while a handle is being
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            } else if ((endX - arrowWidth / 4) <= x && x <= endX + arrowWidth && y >= 0 && y <= getMeasuredHeight()) {
                // xac dinh vung nao map voi right arrow
                draggingRight = true;
                dragOffset = (int) (x - endX);
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            AppLog.debug(TAG, "action MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL " + ev.getAction());
            // Ends the drag without a final listener call, since each move has already reported
            // its position.
            if (draggingLeft) {
                draggingLeft = false;
                return true;
            } else if (draggingRight) {
                draggingRight = false;
                return true;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            AppLog.debug(TAG, "action MotionEvent.ACTION_MOVE");
            if (draggingLeft) {
                // the left handle stays between the left edge and the right handle
                int newX = (int) (x - dragOffset);
                if (newX < DimensionUtils.dpToPx(getContext(), 16)) {
                    endX = DimensionUtils.dpToPx(getContext(), 16);
                } else if (newX <= endX) {
                    endX = newX;
                }
                // For example, width 984 at density 3 and a handle x of 294 give (294 - 48) / 984
                // = 0.25.
                leftProgress = (float) (endX - DimensionUtils.dpToPx(getContext(), 16)) / (float) width;
                if (progressListener != null) {
                    progressListener.onProgressChanged(true, (long) (leftProgress * videoLength), (long) (rightProgress * videoLength));
                }
                invalidate();
                return true;
            } else if (draggingRight) {
                // The right handle is clamped between the left handle and the bar's right edge,
                // which is 16dp in from the view edge.
                endX = (int) (x - dragOffset);
                if (endX < startX) {
                    endX = startX;
                } else if (endX > (width + DimensionUtils.dpToPx(getContext(), 16))) {
                    endX = (width + DimensionUtils.dpToPx(getContext(), 16));
                }
                rightProgress = (float) (endX - DimensionUtils.dpToPx(getContext(), 16)) / (float) width;
                if (progressListener != null) {
                    progressListener.onProgressChanged(false, (long) (leftProgress * videoLength), (long) (rightProgress * videoLength));
                }
                invalidate();
                return true;
            }
        }
        // Returning false for a down outside both handles means this view receives no further
        // events from that gesture.
        return false;
    }

    public void setOnProgressChangeListener(ProgressChangeListener listener) {
        progressListener = listener;
    }

    /**
     * A failing data source or unreadable duration is only logged, and videoLength keeps its
     * previous value; the handles return to the full range either way, and frames already loaded
     * are kept.
     */
    public void setVideoPath(String path) {
        try {
            if (retriever != null) {
                retriever.release();
                retriever = null;
            }
            retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                videoLength = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                Log.e("tmessages", e.toString());
            }
            resetProgress();
        } catch (Throwable t) {
            // release() may declare a checked exception; pass it on unchanged
            throw sneakyThrow(t);
        }
    }

    /**
     * Rethrows the given Throwable unwrapped; the unchecked cast to T lets a checked exception
     * pass without a throws clause, and the RuntimeException return type lets callers write throw
     * sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Index 0 sizes the strip; for example, a 1080px view at density 3 with 135px frames gives
     * frameCount (1080 - 48) / 135 = 7, frameWidth ceil(1032 / 7) = 148 and, for a 70000ms video,
     * a frameInterval of 10000ms. Later indexes reuse these values.
     */
    private void loadFrame(final int i) {
        if (retriever == null) {
            return;
        }

        if (i == 0) {
            frameHeight = getResources().getDimensionPixelOffset(R.dimen._45sdp);
            frameCount = (getMeasuredWidth() - DimensionUtils.dpToPx(getContext(), 16)) / frameHeight;
            frameWidth = (int) Math.ceil((getMeasuredWidth() - DimensionUtils.dpToPx(getContext(), 16)) / (float) frameCount);
            frameInterval = videoLength / frameCount;
        }
        AppLog.log("xxx frame: " + frameHeight + "___" + frameWidth);
        frameTask = new AsyncTask<Integer, Integer, Bitmap>() {
            private int index;

            @Override
            protected Bitmap doInBackground(Integer... integers) {
                index = integers[0];
                Bitmap bitmap = null;
                if (isCancelled()) {
                    return null;
                }
                try {
                    // frameInterval is in milliseconds and getFrameAtTime takes microseconds,
                    // hence the factor of 1000; OPTION_NEXT_SYNC takes a sync frame at or after
                    // that time.
                    bitmap = retriever.getFrameAtTime(frameInterval * index * 1000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                    if (isCancelled()) {
                        return null;
                    }

                    if (bitmap != null) {
                        Bitmap result = Bitmap.createBitmap(frameWidth, frameHeight, bitmap.getConfig());
                        Canvas canvas = new Canvas(result);
                        float scaleX = frameWidth / (float) bitmap.getWidth();
                        float scaleY = frameHeight / (float) bitmap.getHeight();
                        // The larger scale makes the frame fill the whole cell, and the overflow
                        // is cropped equally on both sides; for example, a 1920x1080 frame going
                        // into a 148x135 cell scales by 0.125 to 240x135 and is drawn from x =
                        // -46.
                        float scale = scaleX > scaleY ? scaleX : scaleY;
                        int w = (int) (bitmap.getWidth() * scale);
                        int h = (int) (bitmap.getHeight() * scale);
                        Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        Rect destRect = new Rect((frameWidth - w) / 2, (frameHeight - h) / 2, (frameWidth - w) / 2 + w, (frameHeight - h) / 2 + h);
                        canvas.drawBitmap(bitmap, srcRect, destRect, null);
                        // The full-size decoded frame is freed once the scaled copy exists.
                        bitmap.recycle();
                        bitmap = result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A cancelled task adds nothing and ends the chain; otherwise each result, null
                // included, is appended and the next index is loaded, so indexes 0 through
                // frameCount are requested one at a time.
                if (!isCancelled()) {
                    frames.add(bitmap);
                    Log.e("aaa", " invalidate view");
                    invalidate();
                    if (index < frameCount) {
                        loadFrame(index + 1);
                    }
                }
            }
        };
        // The index goes in as the first argument, and doInBackground ignores the two nulls.
        frameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i, null, null);
    }
}
