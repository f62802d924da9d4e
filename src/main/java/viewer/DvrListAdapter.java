/*
 * Adapts a DVRListInfo to list rows, keeping in shownList the entries that pass the filter in
 * their stored order. Positions and item ids refer to shownList, so they match indexes in the
 * stored list only when the filter hides no entry before them.
 */
package viewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import common.ProtoBufDVRInfo.DVRInfo;
import common.ProtoBufDVRInfo.DVRListInfo;

import java.util.ArrayList;

/**
 * Rows of the DVR list: the entries whose name contains the filter text, ignoring case.
 */
public class DvrListAdapter extends BaseAdapter {
	private Context context;
	private DVRListInfo dvrList;
	private ArrayList<DVRInfo> shownList = new ArrayList<DVRInfo>();
	/**
	 * The empty filter matches every name, since every string contains "".
	 */
	private String filter = "";
	private int selectedPosition = -1;

	public DvrListAdapter(Context cxt, DVRListInfo list) {
		context = cxt;
		setDvrList(list);
	}

	public void setDvrList(DVRListInfo list) {
		dvrList = list;
		// Reapplies the current filter so a new list is filtered the same way.
		setFilter(filter);
	}

	public void setFilter(String text) {
		filter = text;
		shownList.clear();
		for (DVRInfo dvrInfo : dvrList.getDvrinfoList()) {
			// Example: the filter "sh" keeps "Shop" and drops "Home".
			if (dvrInfo.getName().toLowerCase().contains(filter.toLowerCase()))
				shownList.add(dvrInfo);
		}
		notifyDataSetChanged();
	}

	public void setSelectedPosition(int position) {
		// Only stored; rows pick it up when the list next redraws them.
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return shownList.size();
	}

	@Override
	public DVRInfo getItem(int position) {
		return shownList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused as is; both texts and the activated state are set below on
		// every call.
		if (row == null)
			row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_activated_2, parent, false);

		DVRInfo dvrInfo = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(dvrInfo.getName());
		((TextView) row.findViewById(android.R.id.text2)).setText(dvrInfo.getAddress() + ":" + dvrInfo.getPort());
		row.setActivated(position == selectedPosition);
		return row;
	}
}
