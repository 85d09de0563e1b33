package com.obrovio.gui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obrovio.utils.Base64Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Canvas to draw strokes with the finger over an optional background image (scaled to fit the view).
 * The strokes are painted onto a bitmap that is saved with {@link #save(String)}.
 */
public class PainterView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Path mPath = new Path();
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Bitmap mBackgroundImage;
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private PainterListener mPainterListener;
    private float mLastX;
    private float mLastY;
    // Length in pixels of everything drawn since the last clear
    private float mDrawnLength = 0;

    public PainterView(Context context) {
        this(context, null);
    }

    public PainterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(6);
    }

    public void setPainterListener(PainterListener painterListener) {
        mPainterListener = painterListener;
    }

    public int getColor() {
        return mPaint.getColor();
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public float getStrokeWidth() {
        return mPaint.getStrokeWidth();
    }

    public void setStrokeWidth(float strokeWidth) {
        mPaint.setStrokeWidth(strokeWidth);
    }

    public void setCompressFormat(Bitmap.CompressFormat compressFormat) {
        mCompressFormat = compressFormat;
    }

    public void setBackgroundImage(File file) {
        setBackgroundImage(BitmapFactory.decodeFile(file.getAbsolutePath()));
    }

    public void setBackgroundImage(String base64) {
        byte[] bytes = Base64Helper.decode(base64);
        setBackgroundImage(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }

    private void setBackgroundImage(Bitmap image) {
        mBackgroundImage = image;
        if (mCanvas != null) {
            drawBackground();
        }
        requestLayout();
        invalidate();
    }

    /** Removes every stroke, leaving only the background */
    public void clear() {
        mPath.reset();
        if (mCanvas != null) {
            drawBackground();
        }
        mDrawnLength = 0;
        notifyPainted();
        invalidate();
    }

    /** Writes the background and the strokes to the given path in the compress format, at the background's size */
    public void save(String path) throws IOException {
        Bitmap image = mBackgroundImage == null ? mBitmap
                : Bitmap.createScaledBitmap(mBitmap, mBackgroundImage.getWidth(), mBackgroundImage.getHeight(), true);
        FileOutputStream out = new FileOutputStream(path);
        try {
            if (!image.compress(mCompressFormat, 100, out)) {
                throw new IOException("Cannot save the image to " + path);
            }
        } finally {
            out.close();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mBackgroundImage == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The view takes the size of the background image scaled to fit the available space
        int width = mBackgroundImage.getWidth();
        int height = mBackgroundImage.getHeight();
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            RectF rect = fitRect(width, height, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            width = Math.round(rect.width());
            height = Math.round(rect.height());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;

        Bitmap oldBitmap = mBitmap;
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        if (oldBitmap == null) {
            drawBackground();
        } else {
            // Keeps what was drawn before the change of size
            mCanvas.drawColor(Color.WHITE);
            mCanvas.drawBitmap(oldBitmap, null, fitRect(oldBitmap.getWidth(), oldBitmap.getHeight(), w, h), null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.reset();
                mPath.moveTo(x, y);
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                mDrawnLength += (float) Math.hypot(x - mLastX, y - mLastY);
                mLastX = x;
                mLastY = y;
                notifyPainted();
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                if (mCanvas != null) {
                    mCanvas.drawPath(mPath, mPaint);
                }
                mPath.reset();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void drawBackground() {
        mCanvas.drawColor(Color.WHITE);
        if (mBackgroundImage != null) {
            mCanvas.drawBitmap(mBackgroundImage, null,
                    fitRect(mBackgroundImage.getWidth(), mBackgroundImage.getHeight(), mCanvas.getWidth(), mCanvas.getHeight()), null);
        }
    }

    private void notifyPainted() {
        if (mPainterListener != null) {
            mPainterListener.onPainted(mDrawnLength);
        }
    }

    // Rectangle of a source of srcWidth x srcHeight scaled to fit (centered) in dstWidth x dstHeight
    private static RectF fitRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        float scale = Math.min((float) dstWidth / srcWidth, (float) dstHeight / srcHeight);
        float width = srcWidth * scale;
        float height = srcHeight * scale;
        return new RectF((dstWidth - width) / 2, (dstHeight - height) / 2, (dstWidth + width) / 2, (dstHeight + height) / 2);
    }

    public interface PainterListener {
        /** Called while drawing with the length in pixels of the strokes drawn so far (0 after a clear) */
        void onPainted(float factor);
    }
}
