package com.galrebex.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Gives a list the height of all its rows, for a list that sits in a scrolling layout and must
 * show every row.
 */
public class ListviewUtility {

	private ListviewUtility() {
	}

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int count = listAdapter.getCount();
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			totalHeight += measureRow(listView, listAdapter.getView(i, null, listView));
		}
		setHeight(listView, totalHeight, count);
	}

	/**
	 * The history list carries a footer row (added with addFooterView) after its records: the
	 * records are measured through the history adapter and the footer views as they are, so the
	 * height covers both.
	 */
	public static void setHistoryListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		ListAdapter rows = listAdapter;
		if (listAdapter instanceof HeaderViewListAdapter) {
			rows = ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
		}
		int totalHeight = 0;
		int count = 0;
		for (int i = 0; i < listView.getHeaderViewsCount(); i++) {
			totalHeight += measureRow(listView, listAdapter.getView(i, null, listView));
			count++;
		}
		if (rows != null) {
			for (int i = 0; i < rows.getCount(); i++) {
				totalHeight += measureRow(listView, rows.getView(i, null, listView));
				count++;
			}
		}
		int footerStart = listView.getHeaderViewsCount() + (rows == null ? 0 : rows.getCount());
		for (int i = 0; i < listView.getFooterViewsCount(); i++) {
			totalHeight += measureRow(listView, listAdapter.getView(footerStart + i, null, listView));
			count++;
		}
		setHeight(listView, totalHeight, count);
	}

	private static int measureRow(ListView listView, View row) {
		if (row == null) {
			return 0;
		}
		int width = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
		int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		ViewGroup.LayoutParams lp = row.getLayoutParams();
		if (lp != null && lp.height > 0) {
			heightSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY);
		}
		row.measure(widthSpec, heightSpec);
		return row.getMeasuredHeight();
	}

	private static void setHeight(ListView listView, int rowsHeight, int count) {
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null) {
			return;
		}
		int dividers = count > 1 ? listView.getDividerHeight() * (count - 1) : 0;
		params.height = rowsHeight + dividers + listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
	}
}
