/*
 * Shows a count as the current number, a localized "of" word and the total in one spanned text,
 * appending the three pieces in order and giving each its own span range.
 */
package com.valravik.android.inapp.templates.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valravik.android.PyzeManager;
import com.valravik.android.R;

/**
 * Text view that sets Message count string to show [CURRENT_COUNT] of [TOTAL_COUNT]
 */
public class MessageCountTextView extends TextView {
	
	/**
	 * Start offset of the next piece's span; reset to 0 on each call and moved to the builder's
	 * end after each append.
	 */
	private int mSpanCurrentPos;

	public MessageCountTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setMessageCount(int current, int totalCount) {
		SpannableStringBuilder builder = new SpannableStringBuilder();

		mSpanCurrentPos = 0;
		setSpan(builder, " " + String.valueOf(current), Typeface.SANS_SERIF);
		setSpan(builder, " " + PyzeManager.getContext().getString(R.string._of_) + " ", Typeface.SANS_SERIF);
		setSpan(builder, String.valueOf(totalCount) + " ", Typeface.SANS_SERIF);

		setText(builder);
	}
	
	private void setSpan(SpannableStringBuilder builder, String message, Typeface typeface) {
		builder.append(message);
		// The span runs from the previous end to the new end, so with current 3 the first piece "
		// 3" covers offsets 0 to 2 and the next piece starts at 2.
		builder.setSpan(typeface, mSpanCurrentPos, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mSpanCurrentPos = builder.length();
	}
}
