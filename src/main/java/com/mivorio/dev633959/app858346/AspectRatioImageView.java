/*
 * Sizes the image from its drawable's intrinsic aspect ratio inside the space that the measure
 * specs allow, optionally narrowed by a fraction of an ancestor view's size. The constructor reads
 * the fitMode bit flags, ratio view id and width and height ratios from XML attributes once.
 * onMeasure first works out the largest content area, then forces an exact width, height or both
 * so that the drawable's proportions are kept. When no drawable is set, its intrinsic size is not
 * positive, or fitMode sets neither bit, measuring is left to ImageView.
 */
package com.mivorio.dev633959.app858346;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Holds -1 when the ratioView attribute is absent; onMeasure then skips the ancestor search.
     */
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean matchWidth;
    private final boolean matchHeight;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        final int c = a.getInt(R.styleable.AspectRatioImageView_fitMode, 0);
        // Bit 0x1 of fitMode fixes the width and derives the height; bit 0x2 does the reverse. A
        // value of 3 sets both, which fits the drawable inside both bounds.
        matchWidth = (c & 0x1) == 0x1;
        matchHeight = (c & 0x2) == 0x2;
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // The ancestor is consulted only when an id is set and at least one ratio differs from 1.
        // With both ratios at 1 the measure specs alone bound the image.
        if (ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent vp = getParent();
            // Walks up the parent chain until a view with the matching id is found, or until the
            // chain reaches a parent that is not a View, such as the view root.
            while (vp instanceof View) {
                final View view = (View) vp;
                if (view.getId() == ratioViewId) {
                    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout size is an explicit pixel size and is used as is;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so the size measured last is
                        // used instead. Example: ancestor 1000 px wide, widthRatio 0.5, padding 20
                        // gives 1000*0.5-20 = 480.
                        double viewWidth = layoutParams.width > 0 ? layoutParams.width : view
                                .getMeasuredWidth();
                        viewWidth *= widthRatio;
                        double viewHeight = layoutParams.height > 0 ? layoutParams.height : view
                                .getMeasuredHeight();
                        viewHeight *= heightRatio;

                        viewWidth -= paddingWidth;
                        viewHeight -= paddingHeight;

                        // The ancestor bound can only shrink the limit, and a non-positive result
                        // is ignored, so it never widens past the measure spec.
                        if (viewWidth > 0 && maxWidth > viewWidth) {
                            maxWidth = viewWidth;
                        }

                        if (viewHeight > 0 && maxHeight > viewHeight) {
                            maxHeight = viewHeight;
                        }
                    }
                    break;
                }
                vp = vp.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (matchWidth && matchHeight) {
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // Takes the smaller scale so that both sides fit. Example: drawable 200x100
                    // with a 300x300 limit gives min(1.5, 3) = 1.5, so 300x150 plus padding.
                    final double scale = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    final int neww = (int) (w * scale + 0.5) + paddingWidth;
                    final int newh = (int) (h * scale + 0.5) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(neww, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newh, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                final double w = d.getIntrinsicWidth();
                if (w > 0) {
                    // The width spec is passed through and only the height is derived. Example:
                    // limit width 300, drawable 200x100 gives 0.5+300*100/200 = 150.5, cast to 150
                    // plus vertical padding.
                    final int newh = (int) (0.5 + maxWidth * d.getIntrinsicHeight() / w) + paddingHeight;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(newh, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                final double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // Mirror of the width case: the height spec is kept and the width follows the
                    // drawable's ratio.
                    final int neww = (int) (0.5 + maxHeight * d.getIntrinsicWidth() / h) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(neww, MeasureSpec.EXACTLY),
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
