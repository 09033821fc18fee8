/*
 * Shows a letter-indexed list of provinces, cities or counties and returns the one the user taps.
 * The "area_info" extra chooses the level, and for city and area the "area_id" extra names the
 * parent. runnable fetches the list with PersonControl.GetAreaInfo. handleMessage turns the list
 * into CitySortModel rows with filledData, sorts them and gives them to SortAdapter and the
 * SideBar. A tap, an empty list and the back key each finish with result code 1, 2 or 3 for
 * province, city or area.
 */
package me.talredex.jinhuobao.avtivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.talredex.jinhuobao.Adapter.SortAdapter;
import me.talredex.jinhuobao.Control.PersonControl;
import me.talredex.jinhuobao.MyApplication;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.ToastMgr;
import me.talredex.jinhuobao.view.CharacterParser;
import me.talredex.jinhuobao.view.CitySortModel;
import me.talredex.jinhuobao.view.PinyinComparator;
import me.talredex.jinhuobao.view.SideBar;

@SuppressWarnings("unused")
public class AreaInfoActivity extends Activity implements Handler.Callback {
	/** 右边字母 **/
	private SideBar sideBar;
	/** 中间覆盖字母 **/
	private TextView dialog;
	private SortAdapter adapter;
	private ListView sortListView;
	/** 汉字转换成拼音的类 **/
	private CharacterParser characterParser;
	/**
	 * Sorted in place and then handed to SortAdapter, so a list position indexes the same entry in
	 * both.
	 */
	private List<CitySortModel> SourceDateList;
	private String area_info;
	private HashMap<String, String> params;
	private final int TRUE = 200;
	private final int FALSE = 404;
	private Handler handler;
	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_area_info);
		handler = new Handler(this);
		params = new HashMap<String, String>();
		app = (MyApplication) getApplication();
		initViews();
	}

	private void initViews() {
		// Expected to be "province", "city" or "area"; any other value leaves the title unset and
		// makes the result code 0.
		area_info = getIntent().getStringExtra("area_info");
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int i = 0;
				Intent intent = new Intent();
				// The result code encodes the level (1 province, 2 city, 3 area, 0 otherwise), and
				// the extras carry the tapped row's id and name.
				if (area_info.equals("province")) {
					i = 1;
				} else if (area_info.equals("city")) {
					i = 2;
				} else if (area_info.equals("area")) {
					i = 3;
				}
				intent.putExtra("area_id", SourceDateList.get(position).getId());
				intent.putExtra("area", SourceDateList.get(position).getName());
				setResult(i, intent);
				finish();
			}
		});

		TextView tv = (TextView) findViewById(R.id.txt_area_totil);
		params.put("key", app.getPreferences().getString("userkey", ""));
		if (area_info.equals("province")) {
			tv.setText("选择省份");
		} else if (area_info.equals("city")) {
			// Cities and counties are requested under the parent id passed in by the caller;
			// provinces need only the key.
			params.put("area_id", getIntent().getStringExtra("area_id"));
			tv.setText("选择城市");
		} else if (area_info.equals("area")) {
			params.put("area_id", getIntent().getStringExtra("area_id"));
			tv.setText("选择县区");
		}
		new Thread(runnable).start();
	}

	Runnable runnable = new Runnable() {
		public void run() {
			HashMap<String, Object> result = PersonControl
					.GetAreaInfo(params);
			Message msg = handler.obtainMessage();
			if (result != null) {
				msg.obj = result;
				msg.what = TRUE;
				handler.sendMessage(msg);
			} else {
				msg.what = FALSE;
				handler.sendMessage(msg);
			}
		};
	};

	/**
	 * 为ListView填充数据
	 */
	private List<CitySortModel> filledData(
			ArrayList<Map<String, Object>> arraylist) {
		List<CitySortModel> mSortList = new ArrayList<CitySortModel>();
		ArrayList<String> indexString = new ArrayList<String>();
		for (int i = 0; i < arraylist.size(); i++) {
			CitySortModel sortModel = new CitySortModel();
			sortModel.setName(arraylist.get(i).get("area_name").toString());
			sortModel.setId(arraylist.get(i).get("area_id").toString());
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(arraylist.get(i)
					.get("area_name").toString());
			// Only the first pinyin letter is kept, upper-cased; for example pinyin "hangzhou"
			// gives "H".
			String sortString = pinyin.substring(0, 1).toUpperCase();
			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				// Pinyin starting with "zhongqing" is filed under C instead of Z, and C is also
				// what goes into the index.
				if (pinyin.startsWith("zhongqing")) {
					sortString = "C";
					sortModel.setSortLetters("C");
				} else {
					sortModel.setSortLetters(sortString.toUpperCase());
				}
				// Each letter is collected once, then sorted and given to the side bar, so the bar
				// shows only letters that have rows.
				if (!indexString.contains(sortString)) {
					indexString.add(sortString);
				}
			}
			mSortList.add(sortModel);
		}
		Collections.sort(indexString);
		sideBar.setIndexText(indexString);
		return mSortList;

	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case TRUE:
			HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
			if ((Boolean) result.get("result")) {
				ArrayList<Map<String, Object>> arrayList = (ArrayList<Map<String, Object>>) result
						.get("area_list");
				// An empty list means this level has no entries: the activity returns the level's
				// code with no extras, closes, and shows a toast.
				if (arrayList.size() > 0) {
					SourceDateList = filledData(arrayList);
					// 根据a-z进行排序源数据
					Collections.sort(SourceDateList, new PinyinComparator());
					adapter = new SortAdapter(this, SourceDateList);
					sortListView.setAdapter(adapter);
					sideBar.setVisibility(View.VISIBLE);
					sortListView.setVisibility(View.VISIBLE);
				} else {
					int i = 0;
					Intent intent = new Intent();
					if (area_info.equals("province")) {
						i = 1;
					} else if (area_info.equals("city")) {
						i = 2;
					} else if (area_info.equals("area")) {
						i = 3;
					}
					setResult(i, intent);
					finish();
					ToastMgr.builder.display("没有该地区的详细信息", Toast.LENGTH_SHORT, this);
					sideBar.setVisibility(View.GONE);
					sortListView.setVisibility(View.GONE);
				}
			} else {
				// A failed request shows the server's error text and leaves the screen open for
				// another try.
				ToastMgr.builder.display(result.get("error").toString(), Toast.LENGTH_SHORT, this);
			}
			break;
		case FALSE:
			ToastMgr.builder.display("网络异常", Toast.LENGTH_SHORT, this);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the level code with an empty Intent, so the caller gets no area_id or area
		// extra, unlike after a tap.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			int i = 0;
			Intent intent = new Intent();
			if (area_info.equals("province")) {
				i = 1;
			} else if (area_info.equals("city")) {
				i = 2;
			} else if (area_info.equals("area")) {
				i = 3;
			}
			setResult(i, intent);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
