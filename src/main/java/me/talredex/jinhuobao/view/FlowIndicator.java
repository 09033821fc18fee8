/*
 * Draws count dots of one radius and gap, both scaled by screen density, centred in the view, with
 * the dot at selection white and the others grey.
 */
package me.talredex.jinhuobao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of count dots, centred, with the selected one drawn in white and the others in grey.
 */
public class FlowIndicator extends View {
	private int count;
	private int selection;
	private final float radius;
	private final float space;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		radius = 3 * density;
		space = 8 * density;
	}

	public void setCount(int count) {
		this.count = count;
		// Count changes the wanted width, so a new measure is requested, not just a redraw.
		requestLayout();
		invalidate();
	}

	public void setSeletion(int index) {
		selection = index;
		invalidate();
	}

	private float dotsWidth() {
		// At density 1, three dots are 3*6 + 2*8 = 34 px wide.
		return count > 0 ? count * 2 * radius + (count - 1) * space : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) Math.ceil(dotsWidth()), widthMeasureSpec),
				resolveSize((int) Math.ceil(2 * radius), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Centre of the first dot; each next centre is one diameter plus a gap further.
		float x = (getWidth() - dotsWidth()) / 2 + radius;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == selection ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + i * (2 * radius + space), getHeight() / 2f, radius, paint);
		}
	}
}
