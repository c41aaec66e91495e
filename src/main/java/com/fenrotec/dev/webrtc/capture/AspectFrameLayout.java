/*
 * Measures itself as the largest box of the set ratio that fits inside the size the parent offers,
 * then hands that size to FrameLayout's own measuring as exact specs. The ratio comes from XML
 * attributes at construction and can be replaced later, each real change asking for a new layout.
 */
package com.fenrotec.dev.webrtc.capture;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.fenrotec.dev.R;

/**
 * A FrameLayout that keeps its width to height ratio (aspectWidth:aspectHeight, from XML or
 * setAspectRatio) inside the space it is given. A ratio of 0, or ignoring the crop, lays it out as
 * a plain FrameLayout.
 */
public class AspectFrameLayout extends FrameLayout {

    private int aspectWidth;
    private int aspectHeight;
    private boolean ignoreCrop;

    public AspectFrameLayout(Context context) {
        this(context, null);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both attributes default to 0, which keeps the plain FrameLayout measuring until
        // setAspectRatio gives a positive ratio.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectFrameLayout);
        aspectWidth = a.getInt(R.styleable.AspectFrameLayout_aspectWidth, 0);
        aspectHeight = a.getInt(R.styleable.AspectFrameLayout_aspectHeight, 0);
        a.recycle();
    }

    public void setAspectRatio(int width, int height) {
        // An unchanged ratio skips requestLayout, so repeated calls with the same frame size cause
        // no relayout.
        if (width != aspectWidth || height != aspectHeight) {
            aspectWidth = width;
            aspectHeight = height;
            requestLayout();
        }
    }

    public void setIgnoreCrop(boolean ignoreCrop) {
        this.ignoreCrop = ignoreCrop;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (!ignoreCrop && aspectWidth > 0 && aspectHeight > 0 && width > 0 && height > 0) {
            // Ratios are compared by cross-multiplying instead of dividing: a 1920x1080 space with
            // ratio 4:3 has 1920*3 > 1080*4, so the width shrinks to 1080*4/3 = 1440 and the
            // height stays 1080.
            if (width * aspectHeight > height * aspectWidth) {
                width = height * aspectWidth / aspectHeight;
            } else {
                height = width * aspectHeight / aspectWidth;
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
