package com.zalvebex.as.view.component;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The seconds left of the ad, in the top left corner.
 */
public class TimerText extends TextView {

	public TimerText(Context context) {
		super(context);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.argb(128, 0, 0, 0));
		// Padding is in pixels, not dp.
		setPadding(16, 8, 16, 8);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		setLayoutParams(params);
	}

	/**
	 * Shows the whole seconds left, rounded up, from the playhead and the duration in milliseconds.
	 */
	public void onTime(int millisecond, int duration) {
		// Rounded up and never negative: 0 of 15000 gives 15, 14001 of 15000 gives 1, 15500 of
		// 15000 gives 0.
		int secondsLeft = (Math.max(0, duration - millisecond) + 999) / 1000;
		setText(String.valueOf(secondsLeft));
	}
}
