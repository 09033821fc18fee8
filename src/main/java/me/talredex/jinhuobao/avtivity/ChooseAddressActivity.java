/*
 * Lists the user's saved addresses and returns the tapped one to the caller. runnable loads them
 * with PersonControl.GetMyAddressList off the UI thread. handleMessage hands the list to
 * ListViewUtil, whose addressListener binds each row. onCreate and onResume both start a load, so
 * the list also reloads after returning from MyAddressActivity, which btn_update opens. A tapped
 * row and the back key both finish with result code 1, but only the tap adds address extras.
 */
package me.talredex.jinhuobao.avtivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import me.talredex.jinhuobao.Control.PersonControl;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.ListViewUtil;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;
import me.talredex.jinhuobao.config.Keyresult;

public class ChooseAddressActivity extends BaseActivity implements
		Handler.Callback, View.OnClickListener {

	private ListView listview;
	private ListViewUtil addressListUtil;
	private HashMap<String, String> params;
	private final int TRUE = 200;
	private final int FALSE = 404;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_choose_address);
		mHandler = new Handler(this);
		params = new HashMap<String, String>();
		initview();
		params.clear();
		params.put("key", app.getPreferences().getString("userkey", ""));
		new Thread(runnable).start();
		// The dialog is closed in handleMessage once a reply arrives, whatever its outcome.
		showProgressDialog();
	}

	@Override
	protected void initview() {
		findViewById(R.id.img_cancel).setOnClickListener(this);
		findViewById(R.id.btn_update).setOnClickListener(this);
		listview = (ListView) findViewById(R.id.listView_address);
		addressListUtil = new ListViewUtil(this, listview, R.layout.item_address, addressListener);
	}
	
	ListViewUtil.OnListViewListener addressListener = new ListViewUtil.OnListViewListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		}
		
		@Override
		public void onCreateItem(int position, View convertView, ViewGroup parent) {
			// The row reads from the list held by addressListUtil, and the click handler keeps
			// this reference, so it looks up entries in the list as it was when the row was bound.
			final ArrayList<HashMap<String, Object>> listItem = addressListUtil.getListItem();
			convertView.setTag(listItem.get(position));
			
			final RelativeLayout btn_relative = (RelativeLayout) convertView.findViewById(R.id.btn_relative);
			// The position is stored on the button so its click handler knows which entry the row
			// shows.
			btn_relative.setTag(position);
			btn_relative.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int indix = Integer.parseInt(btn_relative.getTag().toString());
					String area_id = listItem.get(indix).get("area_id").toString();
					String city_id = listItem.get(indix).get("city_id").toString();
					String area_info = listItem.get(indix).get("area_info").toString();
					String address = listItem.get(indix).get("address").toString();
					String name = listItem.get(indix).get("true_name").toString();
					String address_id = listItem.get(indix).get("address_id").toString();
					// Result code 1 carries both ids, the area text, street address, name and
					// address_id of the chosen entry.
					setResult(1, new Intent().putExtra("city_id", city_id)
							.putExtra("area_id", area_id).putExtra("address", address)
							.putExtra("area_info", area_info).putExtra("name", name)
							.putExtra("address_id", address_id));
					finish();
				}
			});
			AQuery aq = new AQuery(ChooseAddressActivity.this);
			aq.id(convertView.findViewById(R.id.txt_username)).text(listItem.get(position).get("true_name").toString());
			aq.id(convertView.findViewById(R.id.txt_phone)).text(listItem.get(position).get("mob_phone").toString());
			// The shown address is area_info followed directly by address, with no separator.
			aq.id(convertView.findViewById(R.id.txt_address)).text(listItem.get(position).get("area_info")
					+ listItem.get(position).get("address").toString());
			Log.i("is_default", listItem.get(position).get("is_default").equals("1")+"");
			// An is_default value equal to "1" marks the default address with address_pre; every
			// other value gets address_nor.
			if (listItem.get(position).get("is_default").equals("1")) {
				aq.id(convertView.findViewById(R.id.img_address)).background(R.drawable.address_pre);
			} else {
				aq.id(convertView.findViewById(R.id.img_address)).background(R.drawable.address_nor);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_cancel:
			finish();
			break;
		case R.id.btn_update:
			// Opens the address editor; coming back runs onResume, which reloads this list.
			startActivity(new Intent(this, MyAddressActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh map replaces params before the load; runnable reads the field only when it runs.
		params = new HashMap<String, String>();
		params.put("key", app.getPreferences().getString("userkey", ""));
		new Thread(runnable).start();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		HashMap<String, Object> result;
		switch (msg.what) {
		case TRUE:
			result = (HashMap<String, Object>) msg.obj;
			if ((Boolean) result.get("result")) {
				ArrayList<HashMap<String, Object>> listItem = (ArrayList<HashMap<String, Object>>) result
						.get("arraylist");
				
				// The list is passed even when empty; its size then chooses between the
				// empty-state layout and the list layout.
				addressListUtil.initListView(listItem, ListViewUtil.NO_LOCK_HEIGHT, ListViewUtil.IS_INIT);
				if (listItem.size() > 0) {
					findViewById(R.id.ll_address_null).setVisibility(View.GONE);
					findViewById(R.id.ll_address_notnull).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.ll_address_null).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_address_notnull).setVisibility(View.GONE);
				}
			} else {
				DisPlay(result.get("error").toString());
				EventBus.getDefault().post(new Keyresult(result, ChooseAddressActivity.this));
			}
			break;
		case FALSE:
			DisPlay("网络异常");
			break;
		default:
			break;
		}
		// Runs for every message code, so the progress dialog ends on success, error and network
		// failure alike.
		closeProgressDialog();
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back returns code 1 with only "update" set to "true" and no address extras, so the
			// caller can tell it apart from a choice.
			setResult(1, new Intent().putExtra("update", "true"));
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			HashMap<String, Object> result = PersonControl.GetMyAddressList(params);
			Message msg = mHandler.obtainMessage();
			if (result != null) {
				msg.what = TRUE;
				msg.obj = result;
				mHandler.sendMessage(msg);
			} else {
				msg.what = FALSE;
				mHandler.sendMessage(msg);
			}
		}
	};
}
