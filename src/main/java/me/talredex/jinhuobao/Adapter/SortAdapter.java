package me.talredex.jinhuobao.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.view.CitySortModel;

/**
 * Area rows sorted by letter; the first row of each letter also shows the letter above the name.
 */
public class SortAdapter extends BaseAdapter {
	private Context _context;
	private List<CitySortModel> _list;

	public SortAdapter(Context context, List<CitySortModel> list) {
		this._context = context;
		this._list = list;
	}

	@Override
	public int getCount() {
		return _list.size();
	}

	@Override
	public Object getItem(int position) {
		return _list.get(position);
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
			convertView = LayoutInflater.from(_context).inflate(R.layout.item_sort, null);
			holderView = new HolderView();
			holderView.letter = (TextView) convertView.findViewById(R.id.txt_sort_letter);
			holderView.name = (TextView) convertView.findViewById(R.id.txt_sort_name);
			convertView.setTag(holderView);
		}
		CitySortModel model = _list.get(position);
		if (position == getPositionForSection(getSectionForPosition(position))) {
			holderView.letter.setVisibility(View.VISIBLE);
			holderView.letter.setText(model.getSortLetters());
		} else {
			holderView.letter.setVisibility(View.GONE);
		}
		holderView.name.setText(model.getName());
		return convertView;
	}

	/** The first letter of the row's sort letters, as a char value. */
	public int getSectionForPosition(int position) {
		return _list.get(position).getSortLetters().charAt(0);
	}

	/** The first row filed under the letter, or -1 if there is none. */
	public int getPositionForSection(int section) {
		for (int i = 0; i < _list.size(); i++) {
			if (_list.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	class HolderView {
		TextView letter;
		TextView name;
	}
}
