/*
 * Stand-in for the pull-to-refresh library, written from this app's callers: only the members
 * the app uses.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Wraps a scrollable view. Dragging down when it cannot scroll up calls onPullDownToRefresh,
 * dragging up when it cannot scroll down calls onPullUpToRefresh; no further pull is reported
 * until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	private final T refreshableView;
	private final float pullDistance;
	private float downY;
	private boolean refreshing;
	private OnRefreshListener2<T> listener;

	protected PullToRefreshBase(Context context, AttributeSet attrs, T refreshableView) {
		super(context, attrs);
		setOrientation(VERTICAL);
		this.refreshableView = refreshableView;
		addView(refreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pullDistance = 50 * getResources().getDisplayMetrics().density;
	}

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && listener != null && !refreshing) {
			float dy = ev.getY() - downY;
			if (dy > pullDistance && !refreshableView.canScrollVertically(-1)) {
				refreshing = true;
				listener.onPullDownToRefresh(this);
			} else if (-dy > pullDistance && !refreshableView.canScrollVertically(1)) {
				refreshing = true;
				listener.onPullUpToRefresh(this);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}
}
