/*
 * Draws its letters top to bottom, each in an equal slice of the view's height, and turns a
 * touch's y into a slice index. A new index is reported to the listener and shown in the overlay
 * TextView; lifting or cancelling clears the highlight and hides the overlay.
 */
package me.talredex.jinhuobao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * A column of index letters (A to Z and # until setIndexText gives the letters in use). Touching
 * or sliding over a letter reports it and shows it in the overlay TextView.
 */
public class SideBar extends View {
	private List<String> letters = Arrays.asList("ABCDEFGHIJKLMNOPQRSTUVWXYZ#".split(""));
	/**
	 * Index of the highlighted letter, or -1 for none; reset when the gesture ends.
	 */
	private int choose = -1;
	private TextView textView;
	private OnTouchingLetterChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public void setIndexText(List<String> letters) {
		this.letters = letters;
		invalidate();
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener l) {
		listener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (letters.isEmpty()) {
			return;
		}
		float h = getHeight() / (float) letters.size();
		// Text fills at most 80% of a slice, capped at 14sp.
		paint.setTextSize(Math.min(h * 0.8f, 14 * getResources().getDisplayMetrics().scaledDensity));
		for (int i = 0; i < letters.size(); i++) {
			String s = letters.get(i);
			paint.setColor(i == choose ? Color.BLUE : Color.DKGRAY);
			canvas.drawText(s, (getWidth() - paint.measureText(s)) / 2,
					h * i + (h + paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			if (textView != null) {
				textView.setVisibility(View.INVISIBLE);
			}
		} else {
			// Proportional mapping: at 540 px high with 27 letters, y = 250 gives 250/540*27 =
			// 12.5, index 12. The same index again is not reported twice.
			int index = (int) (event.getY() / getHeight() * letters.size());
			if (index != choose && index >= 0 && index < letters.size()) {
				choose = index;
				if (listener != null) {
					listener.onTouchingLetterChanged(letters.get(index));
				}
				if (textView != null) {
					textView.setText(letters.get(index));
					textView.setVisibility(View.VISIBLE);
				}
			}
		}
		invalidate();
		// Consumes every event so the moves of the same gesture keep arriving.
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
