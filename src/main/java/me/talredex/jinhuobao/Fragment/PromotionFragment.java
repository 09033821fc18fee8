/*
 * Shows three paged lists (rebates, mansong and articles) in a swipeable pager under a row of
 * radio tabs with a sliding cursor. Each list is fetched on a background thread through
 * RebatesControl with the shared params map. The result is posted to handleMessage on the UI
 * thread, which fills the matching ListViewUtil and stops the list's header or footer. Refresh and
 * load-more set dataState and curpage, rebuild params and restart only the runnable of the tab
 * named by currIndex. Tab taps and page swipes keep each other in step and park curpage per tab in
 * tabPage.
 */
package me.talredex.jinhuobao.Fragment;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import me.talredex.jinhuobao.Adapter.MPagerAdapter;
import me.talredex.jinhuobao.Control.RebatesControl;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.Tools.ListViewUtil;
import me.talredex.jinhuobao.Tools.ToastMgr;
import me.talredex.jinhuobao.Tools.VolleyTool;
import me.talredex.jinhuobao.avtivity.ArticleDetailActivity;
import me.talredex.jinhuobao.avtivity.GoodsDetailActivity;
import me.talredex.jinhuobao.avtivity.StoreDetailActivity;
import me.talredex.jinhuobao.view.XListView;

public class PromotionFragment extends Fragment implements Handler.Callback, XListView.IXListViewListener {
	private View view;
	/**
	 * Page number of the shown tab, counted from 1: load-more raises it, refresh sets it back to
	 * 1, and a failed load-more lowers it again.
	 */
	private int curpage = 1;
	private int[] tabPage = { 1, 1, 1 };// 各页卡已加载到的页码，切换页卡时存取curpage
	private XListView rebateList;
	private XListView mansongList;
	private XListView articleList;
	private HashMap<String, String> params;
	private ListViewUtil rebateUtil;
	private ListViewUtil mansongUtil;
	private ListViewUtil articleUtil;
	private Handler handler;
	/**
	 * Message codes posted by the runnables: each success code routes to one list, while FALSE
	 * carries no object and is settled through currIndex.
	 */
	private final int TRUE_REBATE = 200;
	private final int TRUE_MSONG = 201;
	private final int TRUE_A = 202;
	private final int FALSE = 404;
	/**
	 * Load mode read by handleMessage: IS_INIT for the first load, IS_REFLASH after onRefresh,
	 * IS_ADD after onLoadMore. Only IS_ADD stops the load-more footer; any other value stops the
	 * refresh header.
	 */
	private int dataState = ListViewUtil.IS_INIT;
	/**
	 * Bound to the activity and used by the row builders below to set text on row views.
	 */
	private AQuery aq;

	/**
	 * 活动viewpager
	 */
	private ImageView cursor;// 动画图片
	private ViewPager viewPager;// 页卡内容
	private ArrayList<View> listViews;// Tab页面列表
	private int offset = 0;// 动画图片偏移量
	private int currIndex = 0;// 当前页卡编号
	private int bmpW;// 动画图片宽度

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragmen_promotion, container, false);
		aq = new AQuery(getActivity());
		// The handler is created on the UI thread, so replies from the worker threads reach
		// handleMessage there, where the list views may be touched.
		handler = new Handler(this);
		params = new HashMap<String, String>();
		// initview needs view, handler and params in place, because it starts threads that read
		// params and post to handler.
		initview();
		return view;
	}

	private void initview() {
		InitViewPager();
		RadioGroup group = (RadioGroup) view.findViewById(R.id.group_type);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each case calls setCurrentItem before assigning currIndex, so
				// MyOnPageChangeListener still reads the previous page from currIndex when it
				// picks the cursor animation. currIndex still names the tab being left here, so its
				// page is kept and the new tab's own page comes back: the next load-more on it asks
				// for the page after the last one it loaded.
				tabPage[currIndex] = curpage;
				switch (checkedId) {
					case R.id.btn1:
						curpage = tabPage[0];
						viewPager.setCurrentItem(0);
						currIndex = 0;
						break;
					case R.id.btn2:
						curpage = tabPage[1];
						viewPager.setCurrentItem(1);
						currIndex = 1;
						break;
					case R.id.btn3:
						curpage = tabPage[2];
						viewPager.setCurrentItem(2);
						currIndex = 2;
						break;
				}
			}
		});
		// First load: page 1 with five rows for all three lists, read from one shared map;
		// dataState is still IS_INIT, so each reply stops its list's header.
		params.put("curpage", "" + curpage);
		params.put("perpage", "5");
		new Thread(runnable_rebates).start();// 限时折扣
		new Thread(runnable_article).start();
		new Thread(runnable_mansong).start();
	}

	private void InitViewPager() {
		// 初始化运动图片
		InitImageView();

		viewPager = (ViewPager) view.findViewById(R.id.vPager);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		listViews.add(mInflater.inflate(R.layout.layout_rebates, null));
		listViews.add(mInflater.inflate(R.layout.layout_mansong, null));
		listViews.add(mInflater.inflate(R.layout.layout_article, null));

		// Load-more starts on for every list; handleMessage turns it off once a page comes back
		// short.
		rebateList = (XListView) listViews.get(0).findViewById(
				R.id.list_rebates);
		rebateList.setPullLoadEnable(true);
		mansongList = (XListView) listViews.get(1).findViewById(
				R.id.list_mansong);
		mansongList.setPullLoadEnable(true);
		articleList = (XListView) listViews.get(2).findViewById(
				R.id.list_article);
		articleList.setPullLoadEnable(true);

		rebateList.setXListViewListener(this);
		mansongList.setXListViewListener(this);
		articleList.setXListViewListener(this);

		// Each util gets its list, its row layout and a listener that builds rows and handles
		// clicks by reading the rows back from that same util.
		rebateUtil = new ListViewUtil(getActivity(), rebateList,
				R.layout.item_xianshi, rebateListener);
		mansongUtil = new ListViewUtil(getActivity(), mansongList,
				R.layout.item_mansong, mansongListener);
		articleUtil = new ListViewUtil(getActivity(), articleList,
				R.layout.item_article, articleListener);

		viewPager.setAdapter(new MPagerAdapter(listViews));
		viewPager.setCurrentItem(0);
		// The listener is built after InitImageView has set bmpW, because its fields one and two
		// are computed when it is constructed.
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private void InitImageView() {
		cursor = (ImageView) view.findViewById(R.id.cursor);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		// The cursor is one tab wide, a third of the screen: on a screen 1080 pixels wide bmpW is
		// 360, and the bar is 6 pixels high.
		bmpW = screenW / 3;
		cursor.setLayoutParams(new LinearLayout.LayoutParams(bmpW, 6));
		offset = 0;
		Matrix matrix = new Matrix();
		// A zero translation leaves the cursor under the first tab.
		matrix.postTranslate(0, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}

	@Override
	public boolean handleMessage(Message msg) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> result;
		// A reply that arrives after the screen was left has nothing to show.
		if (getActivity() == null) {
			return false;
		}
		// Each success case reads the same map shape: a Boolean under "result", rows under "list",
		// and a message under "error" when the result is false.
		switch (msg.what) {
			case TRUE_A:
				result = (HashMap<String, Object>) msg.obj;
				if ((Boolean) result.get("result")) {
					// Turned back on first, so a list whose refresh switched load-more off gets it
					// again when a full page arrives.
					articleList.setPullLoadEnable(true);
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>) result
							.get("list");
					// dataState tells the util which kind of load these rows came from.
					articleUtil.initListView(arrayList,
							ListViewUtil.NO_LOCK_HEIGHT, dataState);
					// Five matches perpage: fewer rows than asked for means the last page, so 3
					// rows turn the footer off, while exactly 5 keep it on even if the next page
					// turns out empty.
					if (arrayList.size() < 5) {
						articleList.setPullLoadEnable(false);
					}
					if (dataState == ListViewUtil.IS_ADD) {
						articleList.stopLoadMore();
					} else {
						articleList.stopRefresh();
					}
				} else {
					ToastMgr.builder.display(result.get("error").toString(), Toast.LENGTH_SHORT,
							getActivity());
					stopLoading(articleList);
				}
				break;
			case TRUE_REBATE:
				result = (HashMap<String, Object>) msg.obj;
				if ((Boolean) result.get("result")) {
					rebateList.setPullLoadEnable(true);
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>) result
							.get("list");
					rebateUtil.initListView(arrayList,
							ListViewUtil.NO_LOCK_HEIGHT, dataState);
					if (arrayList.size() < 5) {
						rebateList.setPullLoadEnable(false);
					}
					if (dataState == ListViewUtil.IS_ADD) {
						rebateList.stopLoadMore();
					} else {
						rebateList.stopRefresh();
					}
				} else {
					ToastMgr.builder.display(result.get("error").toString(), Toast.LENGTH_SHORT,
							getActivity());
					stopLoading(rebateList);
				}
				break;
			case TRUE_MSONG:
				result = (HashMap<String, Object>) msg.obj;
				if ((Boolean) result.get("result")) {
					mansongList.setPullLoadEnable(true);
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>) result
							.get("list");
					mansongUtil.initListView(arrayList,
							ListViewUtil.NO_LOCK_HEIGHT, dataState);
					if (arrayList.size() < 5) {
						mansongList.setPullLoadEnable(false);
					}
					if (dataState == ListViewUtil.IS_ADD) {
						mansongList.stopLoadMore();
					} else {
						mansongList.stopRefresh();
					}
				} else {
					ToastMgr.builder.display(result.get("error").toString(), Toast.LENGTH_SHORT,
							getActivity());
					stopLoading(mansongList);
				}
				break;
			case FALSE:
				// Only the shown tab refreshes or loads more, so a lost reply is its own.
				stopLoading(currIndex == 0 ? rebateList : currIndex == 1 ? mansongList
						: articleList);
				break;
		}
		// Returning false lets the Handler's own handleMessage run after this callback.
		return false;
	}

	/**
	 * A failed list request stops what the request started, as a good reply does: the footer
	 * after a load-more, whose page is given back so the next load-more asks for it again, and
	 * the header otherwise.
	 */
	private void stopLoading(XListView list) {
		if (dataState == ListViewUtil.IS_ADD) {
			curpage--;
			list.stopLoadMore();
		} else {
			list.stopRefresh();
		}
	}

	/**
	 * ListView点击事件，创建列表项
	 */
	ListViewUtil.OnListViewListener rebateListener = new ListViewUtil.OnListViewListener() {
		@Override
		public void onCreateItem(int index, View convertView, ViewGroup parent) {
			ArrayList<HashMap<String, Object>> listItem = rebateUtil
					.getListItem();
			// The row keeps its data index as a tag.
			convertView.setTag(index);
			// Every field is read with toString, so a row missing any of these keys fails here.
			VolleyTool.setImage(convertView, R.id.img, listItem.get(index)
					.get("image_url").toString());
			aq.id(convertView.findViewById(R.id.txt_goodsname)).text(
					listItem.get(index).get("goods_name").toString());
			aq.id(convertView.findViewById(R.id.txt_xianshi_price)).text(
					"¥" + listItem.get(index).get("xianshi_price").toString());
			aq.id(convertView.findViewById(R.id.txt_goods_price)).text(
					"¥" + listItem.get(index).get("goods_price").toString());
			aq.id(convertView.findViewById(R.id.txt_rebates)).text(
					listItem.get(index).get("xianshi_discount").toString());

			TextView goods = (TextView) convertView
					.findViewById(R.id.txt_goods_price);
			// Strike-through is added to the paint's own flags, anti-aliasing among them, on the
			// original price.
			goods.getPaint().setFlags(goods.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			// end_time is in seconds; times 1000 gives the milliseconds that SimpleDateFormat
			// accepts as a Number.
			long endtime = Long.valueOf(listItem.get(index).get("end_time")
					.toString());
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			aq.id(convertView.findViewById(R.id.txt_endtime)).text(
					"结束时间：" + sf.format(endtime * 1000));

			TextView tv = (TextView) convertView
					.findViewById(R.id.txt_endtime);

			tv.setTag(index);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
								long id) {
			// Click positions run one ahead of the data index, so position 1 opens item 0 and
			// position 0 opens nothing.
			if (position >= 1) {
				startActivity(new Intent(getActivity(),
						GoodsDetailActivity.class).putExtra(
						"goodsId",
						rebateUtil.getListItem().get(position - 1)
								.get("goods_id").toString()));
			}
		}
	};
	/**
	 * ListView点击事件，创建列表项
	 */
	ListViewUtil.OnListViewListener mansongListener = new ListViewUtil.OnListViewListener() {
		@Override
		public void onCreateItem(int index, View convertView, ViewGroup parent) {
			ArrayList<HashMap<String, Object>> listItem = mansongUtil
					.getListItem();
			convertView.setTag(index);
			// Rows show the store name, the store label image, the remark and the mansong name.
			aq.id(convertView.findViewById(R.id.txt_storename)).text(
					listItem.get(index).get("store_name").toString());
			VolleyTool.setImage(convertView, R.id.img, listItem.get(index)
					.get("store_label").toString());
			aq.id(convertView.findViewById(R.id.txt_remark)).text(
					listItem.get(index).get("remark").toString());
			aq.id(convertView.findViewById(R.id.txt_mansong_name)).text(
					listItem.get(index).get("mansong_name").toString());

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
								long id) {
			if (position >= 1) {
				// The store screen gets both the id and the name of the clicked row's store.
				startActivity(new Intent(getActivity(),
						StoreDetailActivity.class)
						.putExtra(
								"storeId",
								mansongUtil.getListItem().get(position - 1)
										.get("store_id").toString())
						.putExtra(
								"store_name",
								mansongUtil.getListItem().get(position - 1)
										.get("store_name").toString()));

			}
		}
	};

	/**
	 * ListView点击事件，创建列表项
	 */
	ListViewUtil.OnListViewListener articleListener = new ListViewUtil.OnListViewListener() {
		@Override
		public void onCreateItem(int index, View convertView, ViewGroup parent) {
			ArrayList<HashMap<String, Object>> listItem = articleUtil
					.getListItem();
			convertView.setTag(index);
			aq.id(convertView.findViewById(R.id.txt_article_name)).text(
					listItem.get(index).get("article_title").toString());
			VolleyTool.setImage(convertView, R.id.img, listItem.get(index)
					.get("image").toString());
			// article_time is in seconds, turned into milliseconds for a Date that is shown to the
			// day only.
			long add_time = Long.parseLong(listItem.get(index)
					.get("article_time").toString());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			aq.id(convertView.findViewById(R.id.txt_article_time)).text(
					sdf.format(new Date(add_time * 1000)));

		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
								long id) {
			if (position >= 1) {
				startActivity(new Intent(getActivity(),
						ArticleDetailActivity.class).putExtra(
						"article_title",
						articleUtil.getListItem().get(position - 1)
								.get("article_title").toString()).putExtra(
						"articleId",
						articleUtil.getListItem().get(position - 1)
								.get("article_id").toString()));
			}
		}
	};

	// 线程调用
	Runnable runnable_rebates = new Runnable() {

		@Override
		public void run() {
			// Runs off the UI thread and reads whichever map params holds at that moment.
			HashMap<String, Object> result = RebatesControl
					.GetXianshiList(params);
			// The message is taken from the handler's pool and is already addressed to it.
			Message msg = handler.obtainMessage();
			if (result != null) {
				msg.what = TRUE_REBATE;
				msg.obj = result;
				handler.sendMessage(msg);
			} else {
				// A null result sends FALSE with no object, so handleMessage has no error text to
				// show for it.
				msg.what = FALSE;
				handler.sendMessage(msg);
			}

		}
	};

	// 线程调用
	Runnable runnable_mansong = new Runnable() {

		@Override
		public void run() {
			// The same post-back pattern as the rebates runnable, for the mansong list.
			HashMap<String, Object> result = RebatesControl
					.GetMansongList(params);
			Message msg = handler.obtainMessage();
			if (result != null) {
				msg.what = TRUE_MSONG;
				msg.obj = result;
				handler.sendMessage(msg);
			} else {
				msg.what = FALSE;
				handler.sendMessage(msg);
			}

		}
	};

	// 线程调用
	Runnable runnable_article = new Runnable() {

		@Override
		public void run() {
			// The same post-back pattern again, for the article list.
			HashMap<String, Object> result = RebatesControl
					.GetArticleList(params);
			Message msg = handler.obtainMessage();
			if (result != null) {
				msg.what = TRUE_A;
				msg.obj = result;
				handler.sendMessage(msg);
			} else {
				msg.what = FALSE;
				handler.sendMessage(msg);
			}

		}
	};

	@Override
	public void onRefresh() {
		// The reply will stop the header, not the footer, and reload from page 1.
		dataState = ListViewUtil.IS_REFLASH;
		curpage = 1;
		// All three runnables read params, so the new page goes into it before any thread starts.
		// It is a fresh map, so a thread already running keeps the one it took.
		params = new HashMap<String, String>();
		params.put("curpage", "" + curpage);
		params.put("perpage", "5");
		if(currIndex==0){
			new Thread(runnable_rebates).start();
			// Load-more is held off while the refresh runs, and a full first page turns it back
			// on.
			rebateList.setPullLoadEnable(false);
		}else if(currIndex==1){
			new Thread(runnable_mansong).start();
			mansongList.setPullLoadEnable(false);
		}else{
			new Thread(runnable_article).start();
			articleList.setPullLoadEnable(false);
		}
	}


	@Override
	public void onLoadMore() {
		// Example: with two pages loaded, curpage becomes 3 and page 3 is asked for; if that
		// fails, stopLoading puts curpage back to 2.
		dataState = ListViewUtil.IS_ADD;
		curpage++;
		params = new HashMap<String, String>();
		params.put("curpage", "" + curpage);
		params.put("perpage", "5");
		if(currIndex==0){
			new Thread(runnable_rebates).start();
		}else if(currIndex==1){
			new Thread(runnable_mansong).start();
		}else{
			new Thread(runnable_article).start();
		}
	}

	/**
	 * 选择游标变化时所做的动画
	 * 
	 */
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * With offset 0, one equals bmpW, the distance between neighbouring tabs, and two is twice
		 * that; on a 1080-pixel screen they are 360 and 720.
		 */
		int one = offset * 2 + bmpW;// 两个相邻页面的偏移量
		int two = one * 2;

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Each animation moves the cursor from the x offset of the tab being left, still held
			// in currIndex, to the x offset of tab arg0.
			Animation animation = null;
			switch (arg0) {
				case 0:
					if (currIndex == 1) {
						animation = new TranslateAnimation(one, 0, 0, 0);
					} else if (currIndex == 2) {
						animation = new TranslateAnimation(two, 0, 0, 0);
					}
					RadioButton btn1 = (RadioButton) view.findViewById(R.id.btn1);
					// Checking the button runs the group's listener, so a swipe saves and restores
					// the tab page counters just as a tap does.
					btn1.setChecked(true);
					break;
				case 1:
					if (currIndex == 0) {
						animation = new TranslateAnimation(offset, one, 0, 0);
					} else if (currIndex == 2) {
						animation = new TranslateAnimation(two, one, 0, 0);
					}
					RadioButton btn2 = (RadioButton) view.findViewById(R.id.btn2);
					btn2.setChecked(true);
					break;
				case 2:
					if (currIndex == 0) {
						animation = new TranslateAnimation(offset, two, 0, 0);
					} else if (currIndex == 1) {
						animation = new TranslateAnimation(one, two, 0, 0);
					}
					RadioButton btn3 = (RadioButton) view.findViewById(R.id.btn3);
					btn3.setChecked(true);
					break;

			}
			// currIndex is updated only after the switch, because the cases read the old value as
			// the animation's start.
			currIndex = arg0;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			// 300 ms slide; fill-after keeps the cursor under the new tab once it stops.
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}
	}
}
