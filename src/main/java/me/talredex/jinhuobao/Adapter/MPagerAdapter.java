package me.talredex.jinhuobao.Adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a list of views. The list may be refilled in place: after notifyDataSetChanged a
 * page whose view has left the list is dropped and built again.
 */
public class MPagerAdapter extends PagerAdapter {
	private List<View> _views;

	public MPagerAdapter(List<View> views) {
		this._views = views;
	}

	@Override
	public int getCount() {
		return _views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = _views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		int index = _views.indexOf(object);
		return index < 0 ? POSITION_NONE : index;
	}
}
