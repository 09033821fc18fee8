/*
 * Shows the signed-in user's profile and order counts, or a placeholder when no user key is
 * stored. When a key exists, onCreateView and onResume each start two worker threads, one for
 * personal info and one for order counts. Both share the params map and post their replies to a
 * Handler built on the main thread, so handleMessage fills the views there. Replies carry message
 * code 200 for info, 201 for counts and 404 when a call returns null. Click handlers open the
 * address, collection, order, distributor and login screens, and the logout flow clears the stored
 * user fields.
 */
package me.talredex.jinhuobao.Fragment;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import me.talredex.jinhuobao.Control.OrderControl;
import me.talredex.jinhuobao.Control.PersonControl;
import me.talredex.jinhuobao.MyApplication;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.ToastMgr;
import me.talredex.jinhuobao.Tools.Tools;
import me.talredex.jinhuobao.avtivity.DistributorActivity;
import me.talredex.jinhuobao.avtivity.LoginActivity;
import me.talredex.jinhuobao.avtivity.MyAddressActivity;
import me.talredex.jinhuobao.avtivity.MyCollectActivity;
import me.talredex.jinhuobao.avtivity.MyOrderListActivity;
import me.talredex.jinhuobao.config.Keyresult;
import me.talredex.jinhuobao.view.MyDialog;

public class PersonalCenterFragment extends Fragment implements
		Handler.Callback, android.view.View.OnClickListener {

	private MyApplication app;
	private Handler handler;
	private View view;
	/**
	 * Holds only the "key" entry; the runnables read it, and onResume replaces it with a new map
	 * rather than changing it.
	 */
	private HashMap<String, String> params;

	/**
	 * Message codes: TRUE carries the profile result, TRUE_COUNT the order counts, and FALSE is
	 * sent by either runnable when its call returned null.
	 */
	private final int TRUE=200;
	private final int TRUE_COUNT=201;
	private final int FALSE=404;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_personalcenter, container,
				false);
		app = (MyApplication) getActivity().getApplication();
		// The Handler is created on the main thread with this fragment as its callback, so replies
		// from the worker threads are applied to views on that thread.
		handler = new Handler(this);
		params = new HashMap<String, String>();
		initview();
		String userkey = app.getPreferences().getString("userkey", "");
		// An empty stored key means no login, so the placeholder is shown and no request is made;
		// otherwise both requests start independently and may reply in either order.
		if (userkey.equals("")) {
			view.findViewById(R.id.ll_collect_null).setVisibility(View.VISIBLE);
			view.findViewById(R.id.scrollview).setVisibility(View.GONE);
		}else {
			params.put("key", userkey);
			view.findViewById(R.id.ll_collect_null).setVisibility(View.GONE);
			view.findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
			new Thread(runnable).start();
			new Thread(runnable_count).start();
		}
		return view;
	}

	public void initview(){

		view.findViewById(R.id.login).setOnClickListener(this);
		view.findViewById(R.id.logout).setOnClickListener(this);
		view.findViewById(R.id.txt_qudaoshang).setOnClickListener(this);
		view.findViewById(R.id.txt_myaddress).setOnClickListener(this);
		view.findViewById(R.id.txt_mycollect).setOnClickListener(this);
		view.findViewById(R.id.txt_myorder).setOnClickListener(this);
		// The five order-state links use their own listeners instead of the shared switch, each
		// passing a fixed state string.
		view.findViewById(R.id.txt_statenew).setOnClickListener(stateNew);
		view.findViewById(R.id.txt_statepay).setOnClickListener(statePay);
		view.findViewById(R.id.txt_statesend).setOnClickListener(stateSend);
		view.findViewById(R.id.txt_statesuccess).setOnClickListener(stateSuccess);
		view.findViewById(R.id.txt_statecancel).setOnClickListener(stateCancel);
		view.findViewById(R.id.txt_complain).setOnClickListener(this);
		TextView tv_versionname=(TextView) view.findViewById(R.id.txt_versionname);
		// The version label is filled once here from the installed package's version name.
		tv_versionname.setText("版本号："+Tools.getVersionName(getActivity()));
	}

	View.OnClickListener stateSend=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startOrderActivity("state_send");
		}
	};
	View.OnClickListener stateNew=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startOrderActivity("state_new");
		}
	};
	View.OnClickListener stateCancel=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startOrderActivity("state_cancel");
		}
	};
	View.OnClickListener statePay=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startOrderActivity("state_pay");
		}
	};
	View.OnClickListener stateSuccess=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startOrderActivity("state_success");
		}
	};

	public void startOrderActivity(String state){
		// MyOrderListActivity receives the chosen filter under the "state" extra, for example
		// "state_pay" from the pay link.
		startActivity(new Intent(getActivity(),MyOrderListActivity.class).putExtra("state", state));
	}



	/**
	 * 接口
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Runs on a worker thread; a non-null result is sent as TRUE even when its "result"
			// flag is false, and handleMessage checks that flag.
			HashMap<String, Object> result = PersonControl
					.GetPersonalInfo(params);
			Message msg = handler.obtainMessage();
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

	Runnable runnable_count = new Runnable() {
		@Override
		public void run() {
			HashMap<String, Object> result = OrderControl
					.GetOrderCount(params);
			Message msg = handler.obtainMessage();
			if (result != null) {
				msg.what = TRUE_COUNT;
				msg.obj = result;
				handler.sendMessage(msg);
			} else {
				msg.what = FALSE;
				handler.sendMessage(msg);
			}
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		HashMap<String, Object> result;
		// A reply that arrives after the screen was left has nothing to show.
		if (getActivity() == null) {
			return false;
		}
		switch (msg.what) {
		case TRUE:
			result = (HashMap<String, Object>) msg.obj;

			// On success, "avator", "user_name", "point" and "predepoit" are each read with
			// toString, so all four must be in the map.
			if ((Boolean) result.get("result")) {
				AQuery aq=new AQuery(getActivity());
				// AQuery loads the avatar with memory and file caching off, a target width of 200,
				// and R.drawable.icon as the fallback image.
				aq.id(view.findViewById(R.id.imge_user)).image(result.get("avator").toString(), false, false, 200, R.drawable.icon);
				aq.id(view.findViewById(R.id.user_name)).text(result.get(
						"user_name").toString());
				aq.id(view.findViewById(R.id.user_point)).text("积分："+result.get(
						"point").toString());
				aq.id(view.findViewById(R.id.user_predepoit)).text("预付款："+result
						.get("predepoit").toString());
				TextView tv=((TextView)view.findViewById(R.id.txt_qudaoshang));
				// The application-state text wins over the rank name; when neither key exists the
				// label keeps whatever text it already has.
				if (result.containsKey("apply_state_text")) {
					tv.setText(result.get("apply_state_text").toString());
				}else if (result.containsKey("agent_rank_name")) {
					tv.setText(result.get("agent_rank_name").toString());
				}
				// The distributor link stays clickable only for apply_state "0" or "50", for
				// example "50" enables it and "20" disables it; the value is compared with
				// String.equals, so it must be the string form.
				if (result.get("apply_state").equals("0")||result.get("apply_state").equals("50")) {
					tv.setEnabled(true);
				}else {
					tv.setEnabled(false);
				}

			} else {
				ToastMgr.builder.display(result.get("error").toString(), Toast.LENGTH_SHORT,getActivity());
				// After a failure toast, the whole result map is posted on the default EventBus
				// wrapped in a Keyresult together with the activity.
				EventBus.getDefault().post(new Keyresult(result, getActivity()));
			}
			break;
		case TRUE_COUNT:
			result = (HashMap<String, Object>) msg.obj;

			if ((Boolean) result.get("result")) {
				AQuery find_view=new AQuery(getActivity());
				// Each badge is hidden when its count is an empty string: "pay" fills
				// txt_new_count, "send" fills txt_pay_count and "rece" fills txt_send_count.
				if (!result.get("pay").toString().equals("")) {
					find_view.id(view.findViewById(R.id.txt_new_count)).text(result.get("pay").toString());
					view.findViewById(R.id.txt_new_count).setVisibility(View.VISIBLE);
				}else {
					view.findViewById(R.id.txt_new_count).setVisibility(View.GONE);
				}
				if (!result.get("send").toString().equals("")) {
					find_view.id(view.findViewById(R.id.txt_pay_count)).text(result.get("send").toString());
					view.findViewById(R.id.txt_pay_count).setVisibility(View.VISIBLE);
				}else {
					view.findViewById(R.id.txt_pay_count).setVisibility(View.GONE);
				}
				if (!result.get("rece").toString().equals("")) {
					find_view.id(view.findViewById(R.id.txt_send_count)).text(result.get("rece").toString());
					view.findViewById(R.id.txt_send_count).setVisibility(View.VISIBLE);
				}else {
					view.findViewById(R.id.txt_send_count).setVisibility(View.GONE);
				}
			} else {
				ToastMgr.builder.display(result.get("error").toString(), Toast.LENGTH_SHORT,getActivity());
				EventBus.getDefault().post(new Keyresult(result, getActivity()));
			}
			break;
		case FALSE:
			// Either request returning null ends here with a single network-error toast and leaves
			// the views unchanged.
			ToastMgr.builder.display("网络异常", Toast.LENGTH_SHORT,getActivity());
			break;

		}

		// Returning false lets the Handler run its own handleMessage as well.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The key is read again on each resume, so a login made in LoginActivity shows its profile
		// and counts when the user comes back.
		String key=app.getPreferences().getString("userkey", "");
		if (key.equals("")) {
			view.findViewById(R.id.ll_collect_null).setVisibility(View.VISIBLE);
			view.findViewById(R.id.scrollview).setVisibility(View.GONE);
		}else {
			view.findViewById(R.id.ll_collect_null).setVisibility(View.GONE);
			view.findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
			// A fresh map for the current key, so threads still running from onCreateView keep the
			// map they took.
			params = new HashMap<String, String>();
			params.put("key",key);
			new Thread(runnable).start();
			new Thread(runnable_count).start();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_myaddress:
			startActivity(new Intent(getActivity(),MyAddressActivity.class));
			break;
		case R.id.txt_complain:
			AlertDialog.Builder dialog_builder=null;
			if (dialog_builder==null) {
				// The complaint dialog shows R.string.text_complain, and its one button copies
				// R.string.complain_email to the clipboard under the label "email".
				new AlertDialog.Builder(getActivity()).setTitle("").setMessage(getString(R.string.text_complain))
				.setPositiveButton("复制到剪切板", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ClipboardManager myClipboard= (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
						myClipboard.setPrimaryClip(ClipData.newPlainText("email", getString(R.string.complain_email)));
						ToastMgr.builder.display("复制成功", Toast.LENGTH_SHORT, getActivity());
					}
				}).show();
			}else {
				dialog_builder.show();
			}
			break;
		case R.id.login:
			startActivity(new Intent(getActivity(),LoginActivity.class));
			break;
		case R.id.logout:
			// Logout asks first; the right button clears userkey, username and userid to empty
			// strings, shows the placeholder and opens LoginActivity, while the left button only
			// closes the dialog.
			final MyDialog chooseDialog=new MyDialog(getActivity());
			chooseDialog.setDialog(MyDialog.CHOOSE_TYPE);
			chooseDialog.setRightClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseDialog.closeDialog();
					app.putInfo("userkey", "");
					app.putInfo("username", "");
					app.putInfo("userid", "");
					view.findViewById(R.id.ll_collect_null).setVisibility(View.VISIBLE);
					view.findViewById(R.id.scrollview).setVisibility(View.GONE);
					ToastMgr.builder.display("注销成功", Toast.LENGTH_SHORT,getActivity());
					startActivity(new Intent(getActivity(),LoginActivity.class));
				}
			});
			chooseDialog.setLeftClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseDialog.closeDialog();
				}
			});
			chooseDialog.showDialog();
			chooseDialog.setTitle("您确定要退出该账号？");
			break;
		case R.id.txt_qudaoshang:
			startActivity(new Intent(getActivity(), DistributorActivity.class));
			break;
		case R.id.txt_myorder:
			// The general order entry opens the same list as the "new" state link, with the filter
			// "state_new".
			startActivity(new Intent(getActivity(),MyOrderListActivity.class).putExtra("state","state_new" ));
			break;
		case R.id.txt_mycollect:
			startActivity(new Intent(getActivity(),MyCollectActivity.class));
			break;
		}
	}

}
