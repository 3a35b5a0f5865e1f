/*
 * Picks a rounded-corner pressed selector for a list row when a touch goes down, so that the
 * highlight's shape matches the row's place in the list. onInterceptTouchEvent maps the touch to
 * an adapter position and compares it with the last index. It then hands a drawable id to
 * setCornerSelector, which swaps the list's selector before ListView's own touch handling runs.
 */
package com.galrebex.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galrebex.ctface.R;

/**
 * A list drawn as a box with rounded corners: the pressed row gets the selector that matches its
 * place (top, bottom, between, or the only row).
 */
public class CornerListView extends ListView {

	public CornerListView(Context context) {
		super(context);
	}

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CornerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only the down event switches the selector, so the shape stays fixed for the rest of a
		// press.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			ListAdapter adapter = getAdapter();
			// A touch below the last row gives INVALID_POSITION, and the selector is left as it
			// was.
			if (position != AdapterView.INVALID_POSITION && adapter != null) {
				int last = adapter.getCount() - 1;
				// With one row, position 0 is also last (count 1 gives last 0), so this branch
				// must come before the top-row test.
				if (position == 0 && position == last) {
					setCornerSelector(R.drawable.select_listselectpressed);
				} else if (position == 0) {
					setCornerSelector(R.drawable.select_listselectpressedtop);
				} else if (position == last) {
					setCornerSelector(R.drawable.select_listselectpresseddown);
				} else {
					setCornerSelector(R.drawable.select_listselectbetweenpressed);
				}
			}
		}
		// Always passes the event on, so scrolling and clicks still work.
		return super.onInterceptTouchEvent(ev);
	}

	private void setCornerSelector(int resId) {
		try {
			setSelector(getResources().getDrawable(resId));
		} catch (Resources.NotFoundException e) {
			// keep the current selector
		}
	}
}
