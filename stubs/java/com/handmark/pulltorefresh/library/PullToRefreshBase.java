/*
 * Stand-in for the pull-to-refresh library, written from this app's callers: only the members
 * the app uses.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Wraps a scrollable view. The stand-in shows no refresh indicator, so completing a refresh has
 * nothing to reset.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	protected final T refreshableView;

	protected PullToRefreshBase(Context context, AttributeSet attrs, T refreshableView) {
		super(context, attrs);
		this.refreshableView = refreshableView;
		addView(refreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void onRefreshComplete() {
	}

	public interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}
}
