package com.obvifen.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

/**
 * Draws an EditText's hint in the given color and size (sp), independent of the text style.
 */
public class EditTextHighlighter {

    private EditText editText;
    private int color;
    private int textSizeSp;

    public EditTextHighlighter(EditText editText, int color, int textSizeSp) {
        this.editText = editText;
        this.color = color;
        this.textSizeSp = textSizeSp;
    }

    /**
     * Uses the hint set at this moment; a hint set later is not styled.
     */
    public void apply() {
        CharSequence hint = editText.getHint();
        if (hint == null) {
            return;
        }
        SpannableString span = new SpannableString(hint);
        span.setSpan(new ForegroundColorSpan(color), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(textSizeSp, true), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setHint(new SpannedString(span));
    }
}
