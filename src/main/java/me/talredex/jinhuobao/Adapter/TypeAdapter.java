/*
 * Shows store types as a list of checkboxes, each labelled with the type's name and checked
 * according to the type's select flag. Rows are recycled through a holder kept in the view tag.
 */
package me.talredex.jinhuobao.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.List;

import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.entry.data.StoreType;

public class TypeAdapter extends BaseAdapter {
	private List<StoreType> _storeTypeList;
	private Context _context;

	public TypeAdapter(Context context, List<StoreType> storeTypeList) {
		this._context = context;
		this._storeTypeList = storeTypeList;
	}

	@Override
	public int getCount() {
		// The list given to the constructor must be non-null, because its size is read directly
		// with no null check.
		return _storeTypeList.size();
	}

	@Override
	public Object getItem(int position) {
		return _storeTypeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		HolderView holderView;
		if (convertView != null) {
			holderView = (HolderView) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(_context).inflate(R.layout.item_storetype, null);
			holderView = new HolderView();
			holderView.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_storetype);
			holderView.checkBox.setTag(_storeTypeList.get(position).getSc_id());
			convertView.setTag(holderView);
		}
		// The checked state and the label are reapplied on every call, so a recycled row shows the
		// type at the current position.
		holderView.checkBox.setChecked(_storeTypeList.get(position).getSelect());
		holderView.checkBox.setText(_storeTypeList.get(position).getSc_name());
		return convertView;
	}

	class HolderView {
		CheckBox checkBox;
	}
}
