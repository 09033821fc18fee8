/*
 * Lets the user choose an invoice title (personal, or company with a typed name) and an invoice
 * content, then submits them. onCreate starts runnable_list to fetch the content options, and the
 * submit button starts runnable_add. Both runnables call OrderControl off the UI thread and send
 * the result to mHandler. handleMessage then fills the spinner or closes the screen. The shared
 * params map is refilled before each request.
 */
package me.talredex.jinhuobao.avtivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;

import me.talredex.jinhuobao.Control.OrderControl;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;
import me.talredex.jinhuobao.config.Keyresult;

public class AddInvoiceActivity extends BaseActivity implements Handler.Callback,
		View.OnClickListener {

	/**
	 * Message codes: TRUE_ADD and TRUE_LIST carry the result map of the submit and of the list
	 * fetch, and FALES marks a null result from either call.
	 */
	private final int TRUE_ADD = 200;
	private final int TRUE_LIST = 201;
	private final int FALES = 404;
	private Spinner spinner;
	private CheckBox checkPer, checkCom;
	private EditText editCom;
	private HashMap<String, String> params;
	/**
	 * The defaults match the personal checkbox; invContent stays empty until the content list
	 * arrives or the user picks a spinner item.
	 */
	private String invTitle = "个人", invContent = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_invoice);
		mHandler = new Handler(this);
		params = new HashMap<String, String>();
		initview();

		// The list request sends only the user key kept in preferences; a missing key is sent as
		// an empty string.
		params.put("key", app.getPreferences().getString("userkey", ""));
		new Thread(runnable_list).start();
	}

	@Override
	protected void initview() {
		spinner = (Spinner) findViewById(R.id.txt_choose_content);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				invContent = parent.getItemAtPosition(position).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		checkPer = (CheckBox) findViewById(R.id.checkbox_per);
		checkCom = (CheckBox) findViewById(R.id.checkbox_com);
		editCom = (EditText) findViewById(R.id.edit_com);

		findViewById(R.id.layout_per).setOnClickListener(this);
		findViewById(R.id.layout_com).setOnClickListener(this);
		findViewById(R.id.txt_add_invoice).setOnClickListener(this);
		findViewById(R.id.img_cancel).setOnClickListener(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		HashMap<String, Object> resultAdd;
		HashMap<String, Object> resultList;
		switch (msg.what) {
		case TRUE_ADD:
			resultAdd = (HashMap<String, Object>) msg.obj;
			// On success the screen closes; on failure the error text is shown and a Keyresult
			// wrapping the whole result map and this activity is posted on the default EventBus.
			if ((Boolean) resultAdd.get("result")) {
				DisPlay("添加成功！");
				finish();
			} else {
				DisPlay(resultAdd.get("error").toString());
				EventBus.getDefault().post(new Keyresult(resultAdd, this));
			}
			break;
		case TRUE_LIST:
			resultList = (HashMap<String, Object>) msg.obj;
			if ((Boolean) resultList.get("result")) {
				List<String> list = (List<String>) resultList.get("data");
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, list);
				spinner.setAdapter(adapter);
				// The spinner shows its first entry without firing a selection the user made, so
				// invContent is set to that entry here.
				invContent = list.get(0);
			} else {
				DisPlay(resultList.get("error").toString());
				EventBus.getDefault().post(new Keyresult(resultList, this));
			}
			break;
		// A null result from either request lands here and nothing is shown.
		case FALES:
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_cancel:
			finish();
			break;
		case R.id.layout_per:
			// The two checkboxes behave as a radio pair: tapping the unchecked row checks it,
			// unchecks the other, shows or hides the company-name field and records the title,
			// while tapping the row already checked changes nothing.
			if (!checkPer.isChecked()) {
				checkPer.setChecked(true);
				checkCom.setChecked(false);
				editCom.setVisibility(View.GONE);
				invTitle = "个人";
			}
			break;
		case R.id.layout_com:
			if (!checkCom.isChecked()) {
				checkCom.setChecked(true);
				checkPer.setChecked(false);
				editCom.setVisibility(View.VISIBLE);
				invTitle = "企业";
			}
			break;
		case R.id.txt_add_invoice:
			// The same map served the list request and any earlier submit, so it is cleared and
			// refilled with the current choices.
			params.clear();
			params.put("key", app.getPreferences().getString("userkey", ""));
			params.put("inv_title_select", invTitle);
			params.put("inv_content", invContent);
			// For a company title the typed name becomes inv_title and an empty field stops the
			// request; for a personal title inv_title repeats invTitle.
			if ("企业".equals(invTitle)) {
				if ("".equals(editCom.getText().toString())) {
					DisPlay("请输入企业名！");
				} else {
					params.put("inv_title", editCom.getText().toString());
					new Thread(runnable_add).start();
				}
			} else {
				params.put("inv_title", invTitle);
				new Thread(runnable_add).start();
			}
			break;
		default:
			break;
		}
	}

	Runnable runnable_add = new Runnable() {
		@Override
		public void run() {
			// Runs on a worker thread and hands the result back through mHandler, so handleMessage
			// updates views on the thread that created the handler.
			HashMap<String, Object> result = OrderControl.AddInvoice(params);
			Message msg = mHandler.obtainMessage();
			if (result != null) {
				msg.what = TRUE_ADD;
				msg.obj = result;
				mHandler.sendMessage(msg);
			} else {
				msg.what = FALES;
				mHandler.sendMessage(msg);
			}
		}
	};
	Runnable runnable_list = new Runnable() {
		@Override
		public void run() {
			HashMap<String, Object> result = OrderControl
					.GetInvoiceContentList(params);
			Message msg = mHandler.obtainMessage();
			if (result != null) {
				msg.what = TRUE_LIST;
				msg.obj = result;
				mHandler.sendMessage(msg);
			} else {
				msg.what = FALES;
				mHandler.sendMessage(msg);
			}
		}
	};
}
