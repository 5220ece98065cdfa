/*
 * Makes a wrap-content button labelled Close with top and right alignment rules, which take effect
 * only when its parent is a RelativeLayout.
 */
package com.zalvebex.as.view.component;

import android.content.Context;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * The close button of an interstitial, in the top right corner.
 */
public class CloseButton extends Button {

	public CloseButton(Context context) {
		super(context);
		setText("Close");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams(params);
	}
}
