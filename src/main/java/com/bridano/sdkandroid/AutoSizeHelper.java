/*
 * Fits a TextView's text to its inner width by binary-searching a pixel size between zero and the
 * view's starting size, with 12 scaled pixels as the floor. The line limit is read once at
 * construction. autoSizeText measures the displayed text with a copy of the view's paint, and it
 * calls searchTextSize only when the text overflows at the starting size. setEnabled attaches or
 * detaches the watcher and layout listener and runs a pass. Turning the helper off restores the
 * size the view had when it was built.
 */
package com.bridano.sdkandroid;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Shrinks a TextView's text until it fits the view's width within its maximum line count. It
 * reapplies on text and layout changes while enabled. Sizes are raw pixels.
 */
class AutoSizeHelper {
    private boolean enabled;
    private TextPaint textPaint;
    private TextView textView;
    /**
     * Both listeners are created once, so setEnabled removes the same instances it added.
     */
    private TextWatcher textWatcher = new AutoSizeTextWatcher(this);
    private View.OnLayoutChangeListener layoutChangeListener = new AutoSizeLayoutListener(this);
    /**
     * The view's size at construction. It is restored on disable and, through maxTextSize, is the
     * upper bound of every search.
     */
    private float originalTextSize;
    private float maxTextSize;
    private float minTextSize;
    /**
     * Read once: 1 for a single-line transformation, otherwise getMaxLines on API 16 and up, else
     * -1, which makes every pass skip.
     */
    private int maxLines;
    private float precision;

    private AutoSizeHelper(TextView textView) {
        float scaledDensity = textView.getContext().getResources().getDisplayMetrics().scaledDensity;
        this.textView = textView;
        this.textPaint = new TextPaint();
        this.setOriginalTextSize(textView.getTextSize());
        this.maxLines = maxLinesOf(textView);
        // 12 scaled pixels; for example, a scaledDensity of 2.0 gives 24 px.
        this.minTextSize = scaledDensity * 12.0F;
        this.maxTextSize = this.originalTextSize;
        // The search settles once its interval is narrower than half a pixel.
        this.precision = 0.5F;
    }

    /**
     * Halves the range [start, end] at each step: it goes lower when the text needs too many lines
     * or is too wide, and higher when it needs fewer lines or leaves width free. Example: if a
     * single line measures 400 px at size 40 and width scales linearly, maxWidth 300 gives mid 20
     * (200 px, go up), then mid 30 (exactly 300 px), and 30 is returned.
     */
    private static float searchTextSize(CharSequence text, TextPaint paint, float maxWidth, int maxLines, float start, float end, float precision, DisplayMetrics metrics) {
        float mid = (start + end) / 2.0F;
        // Pixels, so mid passes through unchanged.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid, metrics));
        int lineCount = 1;
        StaticLayout layout = null;
        // Single-line text is never wrapped here; lineCount stays 1 and its width is measured
        // directly below.
        if (maxLines != 1) {
            layout = new StaticLayout(text, paint, (int) maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            lineCount = layout.getLineCount();
        }
        if (lineCount > maxLines) {
            if (end - start < precision) {
                // Once the interval is below precision, the lower bound is returned rather than
                // mid.
                return start;
            } else {
                return searchTextSize(text, paint, maxWidth, maxLines, start, mid, precision, metrics);
            }
        } else if (lineCount < maxLines) {
            // Fewer lines than allowed: try the upper half.
            return searchTextSize(text, paint, maxWidth, maxLines, mid, end, precision, metrics);
        } else {
            // The line count matches, so the widest line decides the direction.
            float maxLineWidth = 0.0F;

            if (maxLines == 1) {
                maxLineWidth = paint.measureText(text, 0, text.length());
            } else {
                for (int i = 0; i < lineCount; ++i) {
                    if (layout.getLineWidth(i) > maxLineWidth) {
                        maxLineWidth = layout.getLineWidth(i);
                    }
                }
            }

            if (end - start < precision) {
                return start;
            } else if (maxLineWidth > maxWidth) {
                return searchTextSize(text, paint, maxWidth, maxLines, start, mid, precision, metrics);
            } else {
                // Text that exactly fills the width ends the search at mid.
                return maxLineWidth < maxWidth ? searchTextSize(text, paint, maxWidth, maxLines, mid, end, precision, metrics) : mid;
            }
        }
    }

    private static int countLines(CharSequence text, TextPaint paint, float textSize, float maxWidth, DisplayMetrics metrics) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, metrics));
        StaticLayout layout = new StaticLayout(text, paint, (int) maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        return layout.getLineCount();
    }

    static AutoSizeHelper create(TextView textView) {
        AutoSizeHelper autoSizeHelper = new AutoSizeHelper(textView);
        autoSizeHelper.setEnabled(true);
        return autoSizeHelper;
    }

    /**
     * Always starts from maxTextSize, so a pass can grow text back toward the original size after
     * the content shortens, not only shrink it.
     */
    final void autoSize() {
        autoSizeText(this.textView, this.textPaint, this.minTextSize, this.maxTextSize, this.maxLines, this.precision);
    }

    private void setOriginalTextSize(float textSize) {
        if (this.originalTextSize != textSize) {
            this.originalTextSize = textSize;
        }
    }

    private static void autoSizeText(TextView textView, TextPaint sPaint, float minTextSize, float initialTextSize, int maxLines, float precision) {
        // A limit of zero or less, including -1 from maxLinesOf, or Integer.MAX_VALUE, leaves the
        // size untouched.
        if (maxLines > 0 && maxLines != Integer.MAX_VALUE) {
            int maxWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
            // The width is zero before the first layout, so sizing waits for a later pass.
            if (maxWidth > 0) {
                CharSequence text = textView.getText();
                // Measures the text as it is displayed after its transformation.
                TransformationMethod method = textView.getTransformationMethod();
                if (method != null) {
                    text = method.getTransformation(text, textView);
                }

                Context context = textView.getContext();
                Resources r = Resources.getSystem();
                if (context != null) {
                    r = context.getResources();
                }

                DisplayMetrics metrics = r.getDisplayMetrics();
                // Copies typeface and other paint settings so measurements match the view's
                // drawing; each probe then overwrites the size.
                sPaint.set(textView.getPaint());
                sPaint.setTextSize(initialTextSize);
                float textSize = initialTextSize;
                // && binds tighter than ||, so the wrapped line count is checked for every limit;
                // a one-line view is searched when its text is wider than the view or wraps.
                if (maxLines == 1 && sPaint.measureText(text, 0, text.length()) > (float) maxWidth || countLines(text, sPaint, initialTextSize, (float) maxWidth, metrics) > maxLines) {
                    textSize = searchTextSize(text, sPaint, (float) maxWidth, maxLines, 0.0F, initialTextSize, precision, metrics);
                }

                // Even at this floor, text that is still too large keeps overflowing.
                if (textSize < minTextSize) {
                    textSize = minTextSize;
                }

                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
    }

    private static int maxLinesOf(TextView textView) {
        int maxLines = -1;
        TransformationMethod method = textView.getTransformationMethod();
        if (method != null && method instanceof SingleLineTransformationMethod) {
            maxLines = 1;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            maxLines = textView.getMaxLines();
        }

        return maxLines;
    }

    /**
     * Only a change of state acts, so enabling twice never adds the listeners twice; the layout
     * listener needs API 11.
     */
    public AutoSizeHelper setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                this.textView.addTextChangedListener(this.textWatcher);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    this.textView.addOnLayoutChangeListener(this.layoutChangeListener);
                }

                this.autoSize();
            } else {
                this.textView.removeTextChangedListener(this.textWatcher);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    this.textView.removeOnLayoutChangeListener(this.layoutChangeListener);
                }

                this.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.originalTextSize);
            }
        }

        return this;
    }
}
