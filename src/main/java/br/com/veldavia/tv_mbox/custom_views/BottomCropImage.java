package br.com.veldavia.tv_mbox.custom_views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class BottomCropImage extends AppCompatImageView {
    public BottomCropImage(Context context) {
        super(context);
        setup();
    }

    public BottomCropImage(Context context, AttributeSet attr){
        super(context, attr);
        setup();
    }

    public BottomCropImage(Context context, AttributeSet attr, int defStyleAttr){
        super(context, attr, defStyleAttr);
        setup();
    }

    private void setup(){
        // MATRIX scale type is required for the matrix built in setFrame to be used; the other
        // scale types compute their own matrix and ignore it.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r,int b) {
        // Until an image is set there is nothing to crop.
        if (getDrawable() == null) {
            return super.setFrame(l, t, r, b);
        }
        Matrix matrix = getImageMatrix();
        float scale;
        // The new frame, not the current size, which setFrame has not applied yet.
        int viewWidth = r - l - getPaddingLeft() - getPaddingRight();
        int viewHeight = b - t - getPaddingTop() - getPaddingBottom();
        int drawableWidth = getDrawable().getIntrinsicWidth();
        int drawableHeight = getDrawable().getIntrinsicHeight();

        // Cross-multiplying compares the two aspect ratios without dividing. A drawable relatively
        // wider than the view is scaled by height, otherwise by width.
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scale = (float) viewHeight / (float) drawableHeight;
        } else {
            scale = (float) viewWidth / (float) drawableWidth;
        }

        // Keep the bottom left part of the drawable that fits in the view, so it fills the view
        RectF drawableRect = new RectF(0, drawableHeight - (viewHeight / scale), viewWidth / scale, drawableHeight);
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);

        // CENTER keeps the aspect ratio while mapping the source rect into the view.
        matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
        return super.setFrame(l, t, r, b);
    }
}
