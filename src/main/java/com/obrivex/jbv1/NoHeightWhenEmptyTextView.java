package com.obrivex.jbv1;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that measures to zero height while its text is empty and to normal height otherwise.
 */
public class NoHeightWhenEmptyTextView extends AppCompatTextView {
    public NoHeightWhenEmptyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // if the view is empty then remove its height from the calculation
        super.onMeasure(
                widthMeasureSpec,
                TextUtils.isEmpty(getText())
                        ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY)
                        : heightMeasureSpec
        );
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Without a new layout pass, the height would not change when text switches between empty
        // and non-empty.
        super.setText(text, type);
        // Re-measure so the height follows the text
        requestLayout();
    }
}
