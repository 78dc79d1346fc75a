// Stand-in for com.agrawalsuneet.loaderspack.loaders.MultipleRippleLoader (not served): a view of concentric rings.
package com.agrawalsuneet.loaderspack.loaders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MultipleRippleLoader extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MultipleRippleLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws three fixed white rings and never animates, unlike the library's loader, which
        // animates its ripples.
        float r = Math.min(getWidth(), getHeight()) / 2f;
        paint.setStrokeWidth(r / 12);
        for (int i = 1; i <= 3; i++) {
            paint.setAlpha(255 - 70 * i);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r * i / 3.3f, paint);
        }
    }
}
