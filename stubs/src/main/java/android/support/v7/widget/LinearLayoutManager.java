package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the support library's LinearLayoutManager: the vertical list of a RecyclerView
 * (a ListView here), with its scroll position.
 */
public class LinearLayoutManager {

	RecyclerView recyclerView;

	public LinearLayoutManager(Context context) {
	}

	/** Scrolls the list so that the row at position is at its top (as far as the list can). */
	public void scrollToPosition(int position) {
		// Does nothing until setLayoutManager links a list; the library keeps the position pending
		// for the next layout.
		if (recyclerView != null)
			recyclerView.setSelection(position);
	}

	/** The first row that is shown whole, or NO_POSITION when there is none. */
	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView != null) {
			int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
			for (int i = 0; i < recyclerView.getChildCount(); i++) {
				View row = recyclerView.getChildAt(i);
				if (row.getTop() >= recyclerView.getPaddingTop() && row.getBottom() <= bottom)
					return recyclerView.getFirstVisiblePosition() + i;
			}
		}
		return RecyclerView.NO_POSITION;
	}
}
