package me.talredex.jinhuobao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child would not fit.
 */
public class RadioButtonView extends ViewGroup {
	private final int space;
	private int contentWidth;

	public RadioButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		space = (int) (5 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int height = arrange(maxWidth, false);
		setMeasuredDimension(
				resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		arrange(r - l - getPaddingLeft() - getPaddingRight(), true);
	}

	/**
	 * Walks the rows for the given width, placing the children when layout is set. Returns the
	 * height of all rows and leaves the widest row in contentWidth.
	 */
	private int arrange(int maxWidth, boolean layout) {
		int x = 0, y = 0, rowHeight = 0;
		contentWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += rowHeight + space;
				rowHeight = 0;
			}
			if (layout) {
				child.layout(getPaddingLeft() + x, getPaddingTop() + y,
						getPaddingLeft() + x + w, getPaddingTop() + y + h);
			}
			contentWidth = Math.max(contentWidth, x + w);
			x += w + space;
			rowHeight = Math.max(rowHeight, h);
		}
		return y + rowHeight;
	}
}
