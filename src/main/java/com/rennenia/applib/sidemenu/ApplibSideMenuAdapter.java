/*
 * Backs a side-menu list with a SparseArray keyed by menu id. Each position maps to the key at
 * that index, and getView binds a recycled or new row through a ViewHolder. Each row's text gets a
 * listener that passes the row's key to onItemSideMenuClicked, a no-op hook for subclasses to
 * override. addMenuItem and removeMenuItem edit the same array and refresh the list.
 */
package com.rennenia.applib.sidemenu;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennenia.applib.R;

public class ApplibSideMenuAdapter extends BaseAdapter {

	/**
	 * Held by reference, not copied, so the caller and this adapter share entries. SparseArray
	 * keeps keys sorted, so position 0 is the lowest menu id.
	 */
	private SparseArray<ApplibSideMenuItem> items;
	private LayoutInflater mInflater;
	private Typeface font;

	public ApplibSideMenuAdapter(Activity activity, SparseArray<ApplibSideMenuItem> items) {
		mInflater = activity.getLayoutInflater();
		font = Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf");
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ApplibSideMenuItem getItem(int position) {
		// Position indexes the sorted keys and is not a menu id: with keys 5 and 9, position 1
		// returns the item stored under 9.
		return items.get(items.keyAt(position));
	}

	@Override
	public long getItemId(int position) {
		return items.keyAt(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.applib_sidemenu_item, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.menu_elem_tv);
			holder.divider = convertView.findViewById(R.id.menu_elem_divider_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ApplibSideMenuItem item = getItem(position);
		holder.divider.setVisibility(item.itemHasSeparatorBelow ? View.VISIBLE : View.GONE);
		holder.text.setText(item.itemText);
		holder.text.setTextColor(item.itemTextColor);
		holder.text.setTypeface(font);
		holder.text.setCompoundDrawablesWithIntrinsicBounds(item.itemIcon, null, null, null);
		// A fresh listener is set on every bind, so a recycled row never keeps the id of the item
		// it showed before.
		holder.text.setOnClickListener(new OnMenuItemClickListener((int) getItemId(position)));
		return convertView;
	}

	private class ViewHolder {
		public TextView text;
		public View divider;
	}

	public void removeMenuItem(int menuItemId) {
		items.remove(menuItemId);
		notifyDataSetChanged();
	}

	public void addMenuItem(int menuItemId, ApplibSideMenuItem menuItem) {
		// put replaces any item already stored under this id, so a duplicate id swaps the entry
		// instead of adding a row.
		items.put(menuItemId, menuItem);
		notifyDataSetChanged();
	}

	public void onItemSideMenuClicked(int menuId) {
		// for implementation in child class
	}

	private class OnMenuItemClickListener implements View.OnClickListener {

		private int menuId = -1;

		OnMenuItemClickListener(int menuId) {
			this.menuId = menuId;
		}

		@Override
		public void onClick(View v) {
			onItemSideMenuClicked(menuId);
		}
	}

}
