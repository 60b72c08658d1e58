/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads the layout
 * attributes once into final fields. onMeasure first computes the content-area limits from the
 * incoming specs, optionally lowers them to a fraction of a matching ancestor's size, and then
 * replaces the spec on the adjusted axis with an EXACTLY size. With no drawable, no adjust bits or
 * a non-positive intrinsic dimension, it falls back to normal ImageView measuring.
 */
package com.music.nakamura.song;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio. Bit 0x01 of the adjust attribute fits
 * the height to the width, bit 0x02 fits the width to the height, and both bits scale the image to fit
 * inside both limits.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Both flags come from the same adjust attribute, so setting both bits selects the fit-inside
     * branch in onMeasure rather than either single-axis branch.
     */
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    /**
     * NO_ID, the default, turns off the ancestor limit entirely.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's size; both default to 1, and if both stay 1 the ancestor walk is
     * skipped even when parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Delegates with a default style of 0, so attributes come only from the layout and the
        // theme.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray is recycled once every field is read, which is why all reads happen in
        // this constructor.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        adjustHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        adjustWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
        parentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Limits are for the content area, so padding is taken off here and added back to each
        // computed size. The spec modes are not consulted, so these sizes are used as limits in
        // every mode.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Limit the available size to a fraction of the ancestor view with the configured id
        if (parentId != View.NO_ID) {
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                ViewParent parent = getParent();
                View parentView;
                // The walk ends at the top of the hierarchy, where the parent is null or no View.
                // If the id is not found, the limits stay unchanged.
                while ((parentView = parent instanceof View ? (View) parent : null) != null) {
                    if (parentView.getId() == parentId) {
                        ViewGroup.LayoutParams params = parentView.getLayoutParams();
                        if (params != null) {
                            // Only a positive explicit layout size is used; MATCH_PARENT,
                            // WRAP_CONTENT and 0 fall back to the ancestor's last measured size.
                            // Example: an ancestor 400 wide, widthRatio 0.5 and 20 of padding give
                            // 180, which replaces maxWidth only if maxWidth was larger.
                            int width = params.width > 0 ? params.width
                                    : parentView.getMeasuredWidth();
                            int height = params.height > 0 ? params.height
                                    : parentView.getMeasuredHeight();
                            double adjustedWidth = width * widthRatio - paddingWidth;
                            double adjustedHeight = height * heightRatio - paddingHeight;
                            if (adjustedWidth > 0 && maxWidth > adjustedWidth) {
                                maxWidth = adjustedWidth;
                            }
                            if (adjustedHeight > 0 && maxHeight > adjustedHeight) {
                                maxHeight = adjustedHeight;
                            }
                        }
                        // Stops at the first ancestor with the id, even when it has no layout
                        // params.
                        break;
                    } else {
                        parent = parentView.getParent();
                    }
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {

            if (adjustHeight && adjustWidth) {

                double originalWidth = drawable.getIntrinsicWidth();
                double originalHeight = drawable.getIntrinsicHeight();
                if (originalWidth > 0 && originalHeight > 0) {
                    // The smaller scale fits both limits. Example: a 200x100 drawable with limits
                    // of 300x300 gives scales 1.5 and 3.0, so it uses 1.5 and measures 300x150
                    // plus padding.
                    double widthScale = Math.abs(maxWidth / originalWidth);
                    double heightScale = Math.abs(maxHeight / originalHeight);
                    double scaleRatio = Math.min(widthScale, heightScale);
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    widthSize = (int) (originalWidth * scaleRatio + 0.5) + paddingWidth;
                    heightSize = (int) (originalHeight * scaleRatio + 0.5) + paddingHeight;
                    widthMode = MeasureSpec.EXACTLY;
                    heightMode = MeasureSpec.EXACTLY;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                            MeasureSpec.makeMeasureSpec(heightSize, heightMode));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double originalWidth = drawable.getIntrinsicWidth();
                if (originalWidth > 0) {
                    // Height is derived from the width limit. Example: maxWidth 300 and a 200x100
                    // drawable give 150 plus padding. The width spec itself passes through
                    // unchanged, so an ancestor width limit only affects the height.
                    heightSize = (int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / originalWidth) + paddingHeight;
                    heightMode = MeasureSpec.EXACTLY;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(heightSize, heightMode));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double originalHeight = drawable.getIntrinsicHeight();
                if (originalHeight > 0) {
                    // Mirror of the height case: with maxHeight 150 and a 200x100 drawable, the
                    // width becomes 300 plus padding, while the height spec is passed through
                    // unchanged.
                    widthSize = (int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / originalHeight) + paddingWidth;
                    widthMode = MeasureSpec.EXACTLY;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
