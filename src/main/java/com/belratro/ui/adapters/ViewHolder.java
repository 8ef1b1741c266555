package com.belratro.ui.adapters;

import android.widget.TextView;

/**
 * Holds the text view of a category filter row.
 */
class ViewHolder {
    private final TextView textView;

    ViewHolder(TextView textView) {
        this.textView = textView;
    }

    TextView getTextView() {
        return textView;
    }
}
