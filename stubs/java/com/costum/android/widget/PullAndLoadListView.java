/*
 * Small working replacement for the pull-and-load ListView library the app uses, with the
 * members it calls: a PullToRefreshListView that, once the last row comes into view while the list
 * is being scrolled, shows a "Loading more..." footer and calls the load-more listener until
 * onLoadMoreComplete. A list at rest (laid out again after a load) loads nothing more.
 */
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

public class PullAndLoadListView extends PullToRefreshListView {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private final TextView mFooter;
	private OnLoadMoreListener mOnLoadMoreListener;
	private boolean mLoadingMore;

	public PullAndLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFooter = new TextView(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setPadding(0, 24, 0, 24);
		mFooter.setText("Loading more...");
		mFooter.setVisibility(View.GONE);
		addFooterView(mFooter);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	public void onLoadMoreComplete() {
		mLoadingMore = false;
		mFooter.setVisibility(View.GONE);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// rows beyond the header and the footer, and the last of them scrolled into view
		boolean hasRows = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
		boolean atEnd = firstVisibleItem + visibleItemCount >= totalItemCount;
		if (mOnLoadMoreListener != null && hasRows && atEnd && visibleItemCount < totalItemCount
				&& mScrollState != SCROLL_STATE_IDLE && !mLoadingMore && !isRefreshing()) {
			mLoadingMore = true;
			mFooter.setVisibility(View.VISIBLE);
			mOnLoadMoreListener.onLoadMore();
		}
	}
}
