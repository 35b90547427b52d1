/*
 * Draws a circle in the paint's light grey, centred in the bounds with a radius of half the
 * shorter side; alpha and colour filter go straight to that paint.
 */
package co.welvito.inhouse.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Background of the close button: a light grey circle on which a black sign stays readable.
 */
public class BackgroundButtonClose extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BackgroundButtonClose() {
        mPaint.setColor(0xFFE0E0E0);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Bounds of 48x32 give radius 16 centred at (24, 16), so the circle always fits inside the
        // bounds.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                Math.min(bounds.width(), bounds.height()) / 2f, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because everything outside the circle is left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
