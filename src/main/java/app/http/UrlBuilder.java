/*
 * Joins a base address, a path and an optional query string into a request URL. setEnvironment
 * stores the environment and the server address in static fields that every caller shares, and
 * build reads them on each call, so a change applies to every later URL.
 */
package app.http;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

/**
 * 接口地址拼接：服务器地址 + 路径 + 查询参数
 */
public final class UrlBuilder {

	public static final UrlBuilder instance = new UrlBuilder();

	public enum Environment {
		PROD("http://localhost:8081/api");

		public final String defaultAddress;

		Environment(String defaultAddress) {
			this.defaultAddress = defaultAddress;
		}
	}

	public static Environment environment = Environment.PROD;

	/**
	 * Empty until a server address is set; the environment's address is used until then.
	 */
	public static String serverAddress = "";

	/**
	 * 切换环境与服务器地址
	 */
	public static void setEnvironment(Context context, Environment env, String address) {
		environment = env;
		// A null address is stored as empty, so build falls back to the environment's default
		// address.
		serverAddress = address != null ? address : "";
	}

	public final String build(String path, Map<String, String> params) {
		String base = serverAddress.isEmpty() ? environment.defaultAddress : serverAddress;
		if (params == null || params.isEmpty()) {
			return base + path;
		}
		Uri.Builder query = new Uri.Builder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			query.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		// Uri.Builder percent-encodes each key and value before they are joined with & and
		// appended after the question mark.
		return base + path + "?" + query.build().getEncodedQuery();
	}
}
