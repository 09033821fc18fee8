/*
 * onCreate binds the views, then takes one of two paths. It either loads the banner page straight
 * into the WebView, or starts a worker thread that calls GetArticleDetail and posts the map to
 * mHandler. handleMessage then fills the screen on the main thread and closes the dialog.
 */
package me.talredex.jinhuobao.avtivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.HashMap;

import me.talredex.jinhuobao.Control.RebatesControl;
import me.talredex.jinhuobao.R;
import me.talredex.jinhuobao.avtivity.base.BaseActivity;

/**
 * Shows one article: by the "articleId" extra (title from "article_title" until the reply gives
 * it) its content is fetched; by a banner's "pic_url" that page is loaded and titles the screen.
 */
public class ArticleDetailActivity extends BaseActivity implements Handler.Callback {
	private final int TRUE = 200;
	private TextView txtTitle;
	private WebView webView;
	private HashMap<String, String> params = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_detail);
		// Made before the thread starts, since the runnable posts through it. It routes messages
		// to handleMessage on the main thread.
		mHandler = new Handler(this);
		initview();
		String picUrl = getIntent().getStringExtra("pic_url");
		if (picUrl != null) {
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					txtTitle.setText(title);
				}
			});
			webView.loadUrl(picUrl);
		} else {
			// Filled before the thread starts; the worker only reads it.
			params.put("article_id", getIntent().getStringExtra("articleId"));
			showProgressDialog();
			new Thread(runnable).start();
		}
	}

	@Override
	protected void initview() {
		txtTitle = (TextView) findViewById(R.id.headertitle);
		txtTitle.setText(getIntent().getStringExtra("article_title"));
		webView = (WebView) findViewById(R.id.webview);
		// Links open inside this screen.
		webView.setWebViewClient(new WebViewClient());
	}

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Message msg = mHandler.obtainMessage(TRUE, RebatesControl.GetArticleDetail(params));
			mHandler.sendMessage(msg);
		}
	};

	@Override
	public boolean handleMessage(Message msg) {
		HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
		if ((Boolean) result.get("result")) {
			txtTitle.setText(result.get("article_title").toString());
			String content = result.get("article_content").toString();
			String url = result.get("article_url").toString();
			// An article without content is a link to its page.
			if ("".equals(content) && !"".equals(url)) {
				webView.loadUrl(url);
			} else {
				// The style rule, put in front of the content, keeps wide images within the view.
				webView.loadDataWithBaseURL(null, "<style>img{max-width:100%;}</style>" + content,
						"text/html", "utf-8", null);
			}
		} else {
			DisPlay(result.get("error").toString());
		}
		// Reached after both branches, so the dialog shown in onCreate closes on failure too.
		closeProgressDialog();
		// Returning false lets Handler.handleMessage run as well, which does nothing for a plain
		// Handler like this one.
		return false;
	}
}
