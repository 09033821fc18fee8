package me.talredex.jinhuobao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Gallery that moves to the next item every few seconds once started. length is the number of
 * real items behind an endless adapter, kept for the callers' modulo.
 */
public class AutoGallery extends Gallery {
	private static final int DELAY = 3000;
	private int length;
	private boolean running;
	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			// A plain step rather than a fling, whose animation reposts itself without delay.
			if (getSelectedItemPosition() + 1 < getCount()) {
				setSelection(getSelectedItemPosition() + 1);
			}
			postDelayed(this, DELAY);
		}
	};

	public AutoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getLength() {
		return length;
	}

	/** Calling it again restarts the timer rather than adding a second one. */
	public void start() {
		running = true;
		removeCallbacks(next);
		postDelayed(next, DELAY);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (running) {
			start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(next);
		super.onDetachedFromWindow();
	}
}
