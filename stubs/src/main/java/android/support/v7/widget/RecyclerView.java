package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Stand-in for the support library's RecyclerView. It shows one row per adapter item; the
 * framework's ListView does the work (rows, scrolling, recycling, state across a rotation).
 */
public class RecyclerView extends ListView {

	public static final int NO_POSITION = -1;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public Adapter getAdapter() {
		return (Adapter) super.getAdapter();
	}

	/** Rows keep no fixed size here: each row is measured as the list lays it out. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LinearLayoutManager layoutManager) {
		layoutManager.recyclerView = this;
	}

	/**
	 * Makes the rows: onCreateViewHolder for a new row, onBindViewHolder for each item shown.
	 * notifyDataSetChanged redraws the rows.
	 */
	public static abstract class Adapter<VH extends ViewHolder> extends BaseAdapter {

		public abstract int getItemCount();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		@Override
		public final int getCount() {
			return getItemCount();
		}

		@Override
		public long getItemId(int position) {
			// Gives the position as the id; the library's default is NO_ID.
			return position;
		}

		@Override
		@SuppressWarnings("unchecked")
		public final View getView(int position, View convertView, ViewGroup parent) {
			VH holder = convertView != null ? (VH) convertView.getTag() : null;
			if (holder == null) {
				holder = onCreateViewHolder(parent, getItemViewType(position));
				holder.itemView.setTag(holder);
			}
			holder.position = position;
			onBindViewHolder(holder, position);
			return holder.itemView;
		}
	}

	/** One row's view, with the position of the item it shows. */
	public static abstract class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			// Gives the last bound position even after notifyDataSetChanged; the library gives
			// NO_POSITION until the next layout.
			return position;
		}
	}
}
