package me.talredex.jinhuobao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-to-refresh and load-more. It adds one header row of its own (position 0)
 * and a load-more footer, both plain TextViews. Dragging down at the top past the header height
 * calls onRefresh; clicking the footer or scrolling to the end calls onLoadMore.
 */
public class XListView extends ListView {
	private TextView header;
	private TextView footer;
	private int headerHeight;
	private int footerHeight;
	/** Visible height of the header while it is pulled. */
	private int pull;
	private float lastY = -1;
	private boolean enableRefresh = true;
	private boolean enableLoad;
	private boolean refreshing;
	private boolean loading;
	private IXListViewListener listener;
	private OnScrollListener scrollListener;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		headerHeight = (int) (60 * density);
		footerHeight = (int) (50 * density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText("下拉刷新");
		header.setHeight(0);
		addHeaderView(header, null, false);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setText("查看更多");
		footer.setHeight(0);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A scroll that comes to rest with the footer in view loads the next page.
				if (scrollState == SCROLL_STATE_IDLE
						&& getLastVisiblePosition() == getCount() - 1) {
					startLoadMore();
				}
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	/** Kept beside the list's own listener, which watches for the end of the list. */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		enableRefresh = enable;
	}

	/** Shows or hides the footer; either way a pending load is over. */
	public void setPullLoadEnable(boolean enable) {
		enableLoad = enable;
		loading = false;
		footer.setText("查看更多");
		footer.setHeight(enable ? footerHeight : 0);
	}

	public void stopRefresh() {
		refreshing = false;
		setPull(0);
	}

	public void stopLoadMore() {
		loading = false;
		footer.setText("查看更多");
	}

	private void setPull(int height) {
		pull = Math.max(height, 0);
		header.setHeight(pull);
		if (!refreshing) {
			header.setText(pull > headerHeight ? "松开刷新" : "下拉刷新");
		}
	}

	private void startLoadMore() {
		if (enableLoad && !loading && !refreshing) {
			loading = true;
			footer.setText("正在加载...");
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (enableRefresh && !refreshing && getFirstVisiblePosition() == 0
					&& (pull > 0 || dy > 0)) {
				setPull(pull + (int) (dy / 2));
			}
			break;
		default:
			lastY = -1;
			if (!refreshing && pull > 0) {
				if (pull > headerHeight && !loading) {
					refreshing = true;
					header.setText("正在刷新...");
					setPull(headerHeight);
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					setPull(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
