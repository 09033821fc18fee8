/*
 * Shows the user's saved addresses. A worker thread calls PersonControl.GetMyAddressList with the
 * stored user key and passes the result back to handleMessage on the main thread through a
 * Handler. A successful result replaces the list and its adapter and switches between the empty
 * and non-empty layouts. A failed result is posted on EventBus as a Keyresult and its error text
 * is displayed. Tapping a row opens EditAddressActivity with that row's address_id, the add button
 * opens it with no id, and onResume starts the load again.
 */
package me.talredex.jinhuobao.avtivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import me.talredex.jinhuobao.Control.PersonControl;
import me.talredex.jinhuobao.MyApplication;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;
import me.talredex.jinhuobao.config.Keyresult;

public class MyAddressActivity extends BaseActivity implements
		View.OnClickListener, Handler.Callback {

	/**
	 * Values used as msg.what: TRUE marks a returned result and FALSE marks a null one.
	 */
	private final int TRUE = 200;
	private final int FALSE = 404;
	private ListAdapter adapter;
	private ListView listview;
	private Handler handler;
	/**
	 * Built on the main thread and read by the worker thread in runnable.
	 */
	private HashMap<String, String> params;
	private MyApplication app;
	/**
	 * Handed to the adapter in initview; handleMessage later points it at each newly loaded list.
	 */
	private ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_address);
		app = (MyApplication) getApplication();
		handler = new Handler(this);
		params = new HashMap<String, String>();
		initview();
		params.clear();
		// getString falls back to "" when no key is stored.
		params.put("key", app.getPreferences().getString("userkey", ""));
		new Thread(runnable).start();
	}

	@Override
	protected void initview() {
		findViewById(R.id.img_cancel).setOnClickListener(this);
		findViewById(R.id.btn_add).setOnClickListener(this);
		listview = (ListView) findViewById(R.id.listView_address);
		adapter = new ListAdapter(this, listItem, this);
		listview.setAdapter(adapter);
	}

	class ListAdapter extends BaseAdapter {
		private Context context;
		public ArrayList<HashMap<String, Object>> listItem;
		private View.OnClickListener onClickListener;

		public ListAdapter(Context ctx, ArrayList<HashMap<String, Object>> list,
				View.OnClickListener l) {
			this.onClickListener = l;
			this.context = ctx;
			this.listItem = list;
		}

		public int getCount() {
			if (this.listItem != null)
				return this.listItem.size();
			else {
				return 0;
			}
		}

		public Object getItem(int position) {
			if (this.listItem != null) {
				return this.listItem.get(position);
			}
			return null;
		}

		/**
		 * Empties the list it currently holds, then takes listPlay; the caller still has to call
		 * notifyDataSetChanged.
		 */
		public void setData(ArrayList<HashMap<String, Object>> listPlay) {
			this.listItem.clear();
			this.listItem = null;
			this.listItem = listPlay;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			// A recycled row is reused as is; a new row is inflated only when convertview is null.
			if (convertview == null)
				convertview = ((LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.item_address, null);

			convertview.setTag(this.listItem.get(position));
			RelativeLayout btn_relative = (RelativeLayout) convertview
					.findViewById(R.id.btn_relative);
			// The row's position is stored as a tag so that onClick can find which address was
			// tapped.
			btn_relative.setTag(position);
			btn_relative.setOnClickListener(this.onClickListener);
			AQuery aq = new AQuery(context);
			aq.id(convertview.findViewById(R.id.txt_username)).text(
					this.listItem.get(position).get("true_name").toString());
			aq.id(convertview.findViewById(R.id.txt_phone)).text(
					this.listItem.get(position).get("mob_phone").toString());
			// area_info and address are joined directly, with no separator between them.
			aq.id(convertview.findViewById(R.id.txt_address)).text(
					this.listItem.get(position).get("area_info")
							+ this.listItem.get(position).get("address")
									.toString());
			// An is_default value of "1" gives the row the address_pre background; any other value
			// gives address_nor.
			if (this.listItem.get(position).get("is_default").equals("1")) {
				aq.id(convertview.findViewById(R.id.img_address)).background(
						R.drawable.address_pre);
			} else {
				aq.id(convertview.findViewById(R.id.img_address)).background(
						R.drawable.address_nor);
			}
			return convertview;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_headerleft:
			finish();
			break;
		case R.id.btn_add:
			startActivity(new Intent(MyAddressActivity.this,
					EditAddressActivity.class));
			break;
		case R.id.btn_relative:
			// Reads back the position that getView stored as a tag on btn_relative.
			int position = (Integer) v.getTag();
			String address_id = adapter.listItem.get(position).get("address_id")
					.toString();
			startActivity(new Intent(MyAddressActivity.this,
					EditAddressActivity.class).putExtra("address_id", address_id));
			break;
		case R.id.img_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		params = new HashMap<String, String>();
		params.put("key", app.getPreferences().getString("userkey", ""));
		new Thread(runnable).start();
	}

	/**
	 * Runs off the main thread. The handler was created in onCreate, so its messages are handled
	 * on the main thread, where views may be touched.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			HashMap<String, Object> result = PersonControl
					.GetMyAddressList(params);
			Message msg = handler.obtainMessage();
			// A null result is reported as FALSE, which shows a network error.
			if (result != null) {
				msg.what = TRUE;
				msg.obj = result;
				handler.sendMessage(msg);
			} else {
				msg.what = FALSE;
				handler.sendMessage(msg);
			}
		}
	};

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case TRUE:
			HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
			// The "result" flag tells success from a rejected request; only on success is
			// "arraylist" read.
			if ((Boolean) result.get("result")) {
				listItem.clear();
				listItem = (ArrayList<HashMap<String, Object>>) result
						.get("arraylist");
				// Builds a new adapter over the new list instead of updating the old one.
				adapter = new ListAdapter( this,listItem, this);
				listview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// An empty list shows the ll_address_null layout; one or more rows show
				// ll_address_notnull.
				if(listItem.size()>0){
					findViewById(R.id.ll_address_null).setVisibility(View.GONE);
					findViewById(R.id.ll_address_notnull).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.ll_address_null).setVisibility(View.VISIBLE);
					findViewById(R.id.ll_address_notnull).setVisibility(View.GONE);
				}
			} else {
				// MainActivity.isResultful receives this Keyresult and handles an expired login.
				EventBus.getDefault().post(new Keyresult(result, this));
				DisPlay(result.get("error").toString());
			}
			break;
		case FALSE:
			DisPlay("网络异常！");
			break;
		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run too; for a plain Handler that
		// method does nothing.
		return false;
	}
}
