/*
 * Puts up an overlay that inflates a loading layout into itself and, while visible, swallows every
 * touch so the screen beneath cannot be used. show and hide switch the whole overlay and hide its
 * info text. showWithText also shows that text, cut to at most 50 characters.
 */
package com.calverel.helperclasses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calverel.leadtrax.R;

public class LoadingView extends RelativeLayout {

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			inflater.inflate(R.layout.loading_overlay, this);
		}
	}

	public void show() {
		setVisibility(VISIBLE);
		findViewById(R.id.loading_infoTextView).setVisibility(View.GONE);
	}

	public void showWithText(String loadingString) {
		setVisibility(VISIBLE);
		// A 60-character message shows its first 50 characters and shorter ones show in full; a
		// null message throws.
		findViewById(R.id.loading_infoTextView).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.loading_infoTextView))
				.setText(loadingString.substring(0,
						loadingString.length() <= 50 ? loadingString.length()
								: 50));
	}

	public void hide() {
		setVisibility(GONE);
		findViewById(R.id.loading_infoTextView).setVisibility(View.GONE);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consume every touch so the views underneath stay blocked while loading
		return true;
	}
}
