/*
 * Binds a list of store records to list rows, each showing the store's image and name. The image
 * view gets the record's store label through VolleyTool.setImage, and the name is set through
 * AQuery. Rows are recycled, and a holder kept in the view tag avoids repeated view lookups.
 */
package me.talredex.jinhuobao.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.List;

import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.VolleyTool;
import me.talredex.jinhuobao.entry.data.StoreInfo;

public class ListAdapter extends BaseAdapter {
	private Context context;
	private List<StoreInfo> _storeInfoList;

	public ListAdapter(Context context, List<StoreInfo> storeInfoList) {
		this.context = context;
		this._storeInfoList = storeInfoList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested and getItem is not reached.
		return _storeInfoList == null ? 0 : _storeInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return _storeInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, not anything taken from the store record.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		HolderView holder = null;
		// A recycled row already carries the holder that was stored in its tag when it was first
		// inflated below.
		if (convertView != null) {
			holder = (HolderView) convertView.getTag();
		} else if (convertView == null) {
			// Inflating with a null parent means the row's root layout params are not resolved
			// against the list.
			convertView = LayoutInflater.from(this.context).inflate(R.layout.item_storelist, null);
			holder = new HolderView();
			holder.img = (ImageView) convertView.findViewById(R.id.image_store);
			holder.text = (TextView) convertView.findViewById(R.id.txt_storename);
			holder.header = (RelativeLayout) convertView.findViewById(R.id.rela_info);
			convertView.setTag(holder);
		}

		// The image is set on every call, recycled rows included, so a reused row is given the
		// current store's label.
		VolleyTool.setImage(convertView, R.id.image_store, _storeInfoList.get(position).getStore_label());

		AQuery aq = null;

		holder.img.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// A new AQuery is built on each call and writes the current store's name into the row's
		// name view.
		aq = new AQuery(this.context);
		aq.id((TextView) convertView.findViewById(R.id.txt_storename)).text(
				_storeInfoList.get(position).getStore_name());

		return convertView;
	}

	class HolderView {
		ImageView img;
		TextView text;
		RelativeLayout header;
	}
}
