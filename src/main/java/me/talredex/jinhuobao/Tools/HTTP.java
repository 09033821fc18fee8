package me.talredex.jinhuobao.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Blocking HTTP calls; run them off the main thread.
 */
public class HTTP {

	/**
	 * Plain http only: under Robolectric android-all's own org.apache.http.conn.ssl classes win
	 * over httpclient's, and httpclient's default https setup fails on them. Connections are not
	 * kept, so a server that went away answers as a refused connection.
	 */
	private static final CloseableHttpClient CLIENT = HttpClients.custom()
			.setConnectionManager(new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
			.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
			.setDefaultRequestConfig(RequestConfig.custom()
					.setConnectTimeout(10000).setSocketTimeout(20000).build())
			.build();

	/**
	 * "post" sends params as a UTF-8 form; "get" requests url as it is. The reply is read as UTF-8.
	 * A refused connection throws; any other failure returns "".
	 */
	public static String getString(String url, Map<String, String> params, String method)
			throws HttpHostConnectException {
		HttpUriRequest request;
		try {
			if ("post".equals(method)) {
				HttpPost post = new HttpPost(url);
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				if (params != null) {
					for (Map.Entry<String, String> entry : params.entrySet()) {
						list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}
				}
				post.setEntity(new UrlEncodedFormEntity(list, "utf-8"));
				request = post;
			} else {
				request = new HttpGet(url);
			}
			return execute(request, "utf-8");
		} catch (HttpHostConnectException e) {
			throw e;
		} catch (IOException e) {
			Loger.e("HTTP", e);
			return "";
		}
	}

	/**
	 * GET; the reply is decoded with its declared charset, ISO-8859-1 when it declares none.
	 */
	public static String getRequest(String url) throws IOException {
		return execute(new HttpGet(url), null);
	}

	private static String execute(HttpUriRequest request, String charset) throws IOException {
		CloseableHttpResponse response = CLIENT.execute(request);
		try {
			HttpEntity entity = response.getEntity();
			return charset == null ? EntityUtils.toString(entity) : EntityUtils.toString(entity, charset);
		} finally {
			response.close();
		}
	}
}
