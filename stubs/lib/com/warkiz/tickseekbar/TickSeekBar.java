// Stand-in for com.warkiz.tickseekbar.TickSeekBar (not served): a progress track (0-100) with a thumb drawable at the progress.
package com.warkiz.tickseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TickSeekBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int trackColor = Color.WHITE;
    private Drawable thumb;
    private float progress;

    public TickSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setProgressTrackColor(int color) {
        trackColor = color;
        invalidate();
    }

    public void setThumbDrawable(Drawable drawable) {
        thumb = drawable;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h = thumb != null && thumb.getIntrinsicHeight() > 0 ? thumb.getIntrinsicHeight() : (int) (24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec), resolveSize(h, heightSpec));
    }

    /**
     * Unlike the library's seek bar, this stub draws no ticks and ignores touch, so the user
     * cannot drag the thumb and progress changes only through setProgress.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float half = Math.min(y, thumb != null && thumb.getIntrinsicWidth() > 0 ? thumb.getIntrinsicWidth() / 2f : y);
        float start = half, end = getWidth() - half, x = start + (end - start) * progress / 100;
        paint.setColor(0x40FFFFFF);
        canvas.drawLine(start, y, end, y, paint);
        paint.setColor(trackColor);
        canvas.drawLine(start, y, x, y, paint);
        if (thumb != null) {
            thumb.setBounds((int) (x - half), (int) (y - half), (int) (x + half), (int) (y + half));
            thumb.draw(canvas);
        }
    }
}
