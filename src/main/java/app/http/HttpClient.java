/*
 * Wraps one shared OkHttp client for the app's network calls: JSON GETs and POSTs, file downloads
 * with percent progress, and server-sent event streams, all run asynchronously with results passed
 * to small listener interfaces. A logging interceptor on the shared client records each request it
 * sends and, for JSON replies, a copy of the body and the elapsed time. Streams open two ways:
 * openSse builds a separate long-timeout client and a RealEventSource kept in fields so
 * closeEventSource can cancel them later, while startSse parses the stream by hand on the shared
 * client and returns the Call for cancelSse. Callbacks run on OkHttp's worker threads.
 */
package app.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.uniapp.LogUtils;

import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.sse.RealEventSource;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okio.Buffer;
import okio.BufferedSource;

public final class HttpClient {

	public static final Companion companion = new Companion();

	/**
	 * SYNCHRONIZED mode means the first getInstance call from any thread creates the single
	 * instance and later calls return that same object.
	 */
	public static final Lazy lazyInstance = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, () -> createInstance());

	public final String tag = "HttpClient";

	public final Gson jsonConverter = new Gson();

	/**
	 * Holds only the stream from the latest openSse call; a second openSse overwrites it, so
	 * closeEventSource then cancels only the newer one.
	 */
	public RealEventSource eventSource;

	/**
	 * A stream started through startSse uses this client, so it is bound by the 30-second read
	 * timeout between reads.
	 */
	public final OkHttpClient client = new OkHttpClient.Builder()
		.connectTimeout(10L, TimeUnit.SECONDS)
		.readTimeout(30L, TimeUnit.SECONDS)
		.writeTimeout(30L, TimeUnit.SECONDS)
		.addInterceptor(new LoggingInterceptor())
		.build();

	/**
	 * Replaced by a fresh client on every openSse call.
	 */
	public OkHttpClient sseClient;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static final HttpClient createInstance() {
		return new HttpClient();
	}

	/**
	 * Cancelling a running startSse call makes its blocked readLine throw, which reaches that
	 * method's catch, so the listener gets onError and then onClosed.
	 */
	public final void cancelSse(Call call) {
		LogUtils.companion.info(tag, "closeSSE");
		call.cancel();
	}

	public HttpClient() {
	}

	/**
	 * The null checks let this run before any openSse; cancelAll also stops calls still queued or
	 * running on the stream client's dispatcher.
	 */
	public final void closeEventSource() {
		LogUtils.companion.info(tag, "SSE closeRealEventSource ");
		RealEventSource source = this.eventSource;
		if (source != null) {
			source.cancel();
		}
		OkHttpClient sse = this.sseClient;
		if (sse != null) {
			Dispatcher dispatcher = sse.dispatcher();
			if (dispatcher != null) {
				dispatcher.cancelAll();
			}
		}
	}

	/**
	 * The URL is built without query parameters; with a null body the request stays a GET,
	 * otherwise the body is sent as a JSON POST.
	 */
	public final void openSse(String path, Map<String, String> headers, Object body, SseListener listener) {
		String url = UrlBuilder.instance.build(path, null);
		// 1200 seconds is 20 minutes, so long silences between events do not time the connection
		// out.
		this.sseClient = new OkHttpClient.Builder()
			.connectTimeout(1200L, TimeUnit.SECONDS)
			.readTimeout(1200L, TimeUnit.SECONDS)
			.writeTimeout(1200L, TimeUnit.SECONDS)
			.build();

		Request.Builder requestBuilder = new Request.Builder()
			.url(url)
			.addHeader("Accept", "text/event-stream")
			.addHeader("Connection", "keep-alive");

		// addHeader appends, so a caller header named Accept or Connection adds a second value
		// instead of replacing the defaults.
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			requestBuilder.addHeader(entry.getKey(), entry.getValue());
		}

		if (body != null) {
			String json = this.jsonConverter.toJson(body);
			MediaType mediaType = MediaType.get("application/json; charset=utf-8");
			RequestBody requestBody = RequestBody.create(json, mediaType);
			requestBuilder.post(requestBody);
		}
		Request request = requestBuilder.build();

		this.eventSource = new RealEventSource(
			request,
			new EventSourceListener() {
				@Override
				public void onOpen(EventSource eventSource, Response response) {
					LogUtils.companion.info(HttpClient.this.tag, "openSSE");
					listener.onOpen();
				}

				@Override
				public void onEvent(EventSource eventSource, String id, String type, String data) {
					// Catching here keeps an exception thrown by the listener for one event from
					// ending the stream; it is only logged.
					try {
						LogUtils.companion.info(HttpClient.this.tag, "onEvent data " + data);
						listener.onEvent(type, data);
					} catch (Exception e) {
						LogUtils.companion.info(HttpClient.this.tag, "onEvent error " + e);
					}
				}

				@Override
				public void onClosed(EventSource eventSource) {
					LogUtils.companion.info(HttpClient.this.tag, "closeSSE");
					listener.onClosed();
				}

				@Override
				public void onFailure(EventSource eventSource, Throwable th, Response response) {
					String message;
					// Falls back to a fixed message when there is no throwable or it has no
					// message; the HTTP response, if any, is not passed on.
					if (th == null || (message = th.getMessage()) == null) {
						message = "SSE连接失败";
					}

					LogUtils.companion.info(HttpClient.this.tag, "SSE onFailure " + message);

					listener.onError(message);
				}
			}
		);

		RealEventSource source = this.eventSource;
		// connect starts the call; onOpen and the events arrive later on OkHttp threads.
		source.connect(this.sseClient);
	}

	/**
	 * Returns the Call at once while the response is handled asynchronously; pass it to cancelSse
	 * to stop the stream.
	 */
	public final Call startSse(String path, Map<String, String> arguments, Map<String, String> headers, Object body, SseListener listener) {
		String url = UrlBuilder.instance.build(path, null);
		Request.Builder requestBuilder = new Request.Builder()
			.url(url)
			.addHeader("Accept", "text/event-stream")
			.addHeader("Connection", "keep-alive");

		for (Map.Entry<String, String> entry : headers.entrySet()) {
			requestBuilder.addHeader(entry.getKey(), entry.getValue());
		}

		if (body != null) {
			String json = this.jsonConverter.toJson(body);
			MediaType mediaType = MediaType.get("application/json; charset=utf-8");
			RequestBody requestBody = RequestBody.create(json, mediaType);
			requestBuilder.post(requestBody);
		}
		Request request = requestBuilder.build();
		Call call = this.client.newCall(request);

		call.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// On a non-2xx status the response is closed and only onError is called, with no
				// onOpen or onClosed.
				if (!response.isSuccessful()) {
					String str = "服务器响应错误: " + response.code();
					LogUtils.companion.info(HttpClient.this.tag, str);
					response.close();
					listener.onError(str);
					return;
				}
				ResponseBody body = response.body();
				if (body == null) {
					return;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(body.byteStream(), Charsets.UTF_8));

				listener.onOpen();

				// SSE 解析逻辑：累积 data: 行，遇到空行时作为一个事件发出
				try {
					String line;
					StringBuilder dataBuilder = new StringBuilder();
					// Lines "data: a", "data: b", "" yield one event "ab": each data part is
					// trimmed and joined with no separator, other lines such as event: or id: are
					// ignored, and the type is always empty.
					while ((line = reader.readLine()) != null) {
						// The prefix match is case-sensitive because ignoreCase is false.
						if (StringsKt.startsWith(line, "data:", false)) {
							String substring = line.substring(5);
							dataBuilder.append(StringsKt.trim(substring).toString());
						} else if (line.length() == 0 && dataBuilder.length() > 0) {
							String string = dataBuilder.toString();
							LogUtils.companion.info(HttpClient.this.tag, "onEvent data " + string);
							listener.onEvent("", string);
							StringsKt.clear(dataBuilder);
						}
					}
				} catch (Exception e) {
					String str2 = "处理SSE数据时出错: " + e.getMessage();
					LogUtils.companion.info(HttpClient.this.tag, str2);
					listener.onError(str2);
				} finally {
					reader.close();
					listener.onClosed();
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				String message = e.getMessage();
				if (message == null) {
					message = "SSE连接失败";
				}
				LogUtils.companion.info(HttpClient.this.tag, "SSE连接失败: " + message);

				listener.onError(message);
			}
		});

		return call;
	}

	/**
	 * Times each call from just before proceed until the response headers return; the body read
	 * done by logResponse is not counted.
	 */
	public final class LoggingInterceptor implements Interceptor {

		@Override
		public Response intercept(Interceptor.Chain chain) {
			Request request = chain.request();
			long startTime = System.currentTimeMillis();

			logRequest(request);

			Response response;
			try {
				response = chain.proceed(request);
			} catch (Throwable throwable) {
				// Only IOExceptions are logged as network errors, but every throwable is rethrown
				// unchanged.
				if (throwable instanceof IOException) {
					LogUtils.companion.logNetworkError(request.url().toString(), "请求失败: " + throwable.getMessage());
				}
				// rethrow itself throws; the outer throw is never reached and only tells the
				// compiler the method ends here.
				throw rethrow(throwable);
			}
			logResponse(response, System.currentTimeMillis() - startTime);
			return response;
		}

		/**
		 * Headers go into an insertion-ordered map; request.header returns the last value for a
		 * repeated name, so one value per name is logged.
		 */
		public final void logRequest(Request request) {
			String url = request.url().toString();
			String method = request.method();
			Map headers = new LinkedHashMap();
			for (String name : request.headers().names()) {
				String value = request.header(name);
				if (value == null) {
					value = "";
				}
				headers.put(name, value);
			}
			String str = null;
			// The logged text is the body object's toString wrapped in "Request body (...)".
			if (request.body() != null) {
				StringBuilder append = new StringBuilder().append("Request body (");
				RequestBody body = request.body();
				if (body != null) {
					str = body.toString();
				}
				str = append.append(str).append(')').toString();
			}
			LogUtils.companion.logNetworkRequest(url, method, headers, str);
		}

		/**
		 * A JSON body is buffered whole and read from a clone, so the bytes stay in the source for
		 * the caller; other bodies log only their content type.
		 */
		public final void logResponse(Response response, long duration) {
			String url = response.request().url().toString();
			int code = response.code();
			String responseBodyStr = null;
			ResponseBody body = response.body();
			if (body != null) {
				MediaType mediaType = body.contentType();
				if (mediaType != null && StringsKt.contains(mediaType.toString(), "application/json", false)) {
					try {
						BufferedSource source = body.source();
						// Asking for Long.MAX_VALUE bytes pulls the entire body into memory,
						// stopping at end of stream.
						source.request(Long.MAX_VALUE);
						Buffer buffer = source.buffer();
						responseBodyStr = buffer.clone().readUtf8();
					} catch (Exception e) {
						LogUtils.companion.error(HttpClient.this.tag, "读取响应体失败: " + e.getMessage());
					}
				} else {
					responseBodyStr = "二进制数据或非JSON响应 (" + body.contentType() + ")";
				}
			}
			LogUtils.companion.logNetworkResponse(url, code, duration, responseBodyStr);
		}

		// 不声明受检异常而重新抛出原异常
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			// The cast to T is erased, so no check happens; T is inferred as RuntimeException at
			// the call site, letting a checked IOException leave intercept without a throws
			// clause.
			throw (T) thrown;
		}
	}

	/**
	 * path is used as the full URL as given, and destFile is overwritten by the response bytes.
	 */
	public final void downloadFile(String path, File destFile, DownloadListener listener) {
		// 创建GET请求
		Request request = new Request.Builder().url(path).build();

		LogUtils.companion.info(tag, "开始下载文件: " + path + " -> " + destFile.getAbsolutePath());
		// 异步执行请求
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (!response.isSuccessful()) {
					String str = "服务器响应错误: " + response.code();
					LogUtils.companion.error(HttpClient.this.tag, str);
					response.close();
					listener.onError(str);
					return;
				}

				ResponseBody body = response.body();
				if (body == null) {
					return;
				}

				// contentLength is -1 when the server sends no length, and progress then stays 0.
				long contentLength = body.contentLength();
				InputStream inputStream = body.byteStream();
				FileOutputStream outputStream = null;

				try {
					outputStream = new FileOutputStream(destFile);
					byte[] buffer = new byte[4096];
					long totalBytesRead = 0;
					int bytesRead;

					while ((bytesRead = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
						totalBytesRead += bytesRead;

						// 计算进度
						int progress = (contentLength > 0) ? (int) ((100 * totalBytesRead) / contentLength) : 0;
						// Progress is multiplied by 100 before dividing so small fractions are not
						// truncated to 0: 1000 of 4000 bytes gives 100000 / 4000 = 25.
						listener.onProgress(progress);

						// 每下载10%记录一次日志
						if (progress % 10 == 0) {
							// With 4096-byte chunks of a 100000-byte file the percents go 4, 8,
							// 12, so 10 is never logged, while one percent can repeat over several
							// chunks.
							LogUtils.companion.info(HttpClient.this.tag, "下载进度: " + progress + "% (" + totalBytesRead + "/" + contentLength + " bytes)");
						}
					}

					outputStream.flush();
					LogUtils.companion.info(HttpClient.this.tag, "下载完成: " + destFile.getAbsolutePath());
					listener.onComplete(destFile);
				} catch (Exception e) {
					String str2 = "下载过程中出错: " + e.getMessage();
					LogUtils.companion.error(HttpClient.this.tag, str2);
					listener.onError(str2);
				} finally {
					// Closing the input stream also releases the response.
					inputStream.close();
					if (outputStream != null) {
						outputStream.close();
					}
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				String message = e.getMessage();
				if (message == null) {
					message = "下载失败";
				}
				LogUtils.companion.error(HttpClient.this.tag, "下载失败: " + message);
				listener.onError(message);
			}
		});
	}

	/**
	 * The whole body is read into a string on the worker thread; a missing body gives an empty
	 * string, and a non-2xx status is reported through onFailure.
	 */
	public final void enqueueRequest(Request request, ResultCallback callback) {
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				String message = e.getMessage();
				if (message == null) {
					message = "请求失败";
				}

				LogUtils.companion.error(HttpClient.this.tag, "请求失败: " + message);

				callback.onFailure(message);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (!response.isSuccessful()) {
					String str = "服务器响应错误: " + response.code();
					LogUtils.companion.error(HttpClient.this.tag, str);
					response.close();
					callback.onFailure(str);
					return;
				}

				String result = "";
				ResponseBody body = response.body();
				if (body != null) {
					String text = body.string();
					if (text == null) {
						text = "";
					}
					result = text;
				}

				callback.onSuccess(result);
			}
		});
	}

	/**
	 * params are handed to UrlBuilder to become the query string.
	 */
	public final void getRequest(String path, Map<String, String> params, ResultCallback callback) {
		String url = UrlBuilder.instance.build(path, params);
		enqueueRequest(new Request.Builder().url(url).get().build(), callback);
	}

	/**
	 * The URL comes from UploadConfig's static field at call time, and the parameters are sent as
	 * a JSON object in the order listed.
	 */
	public final void uploadBase64Image(String mImageType, String base64Content, String filename, ResultCallback callback) {
		String url = UploadConfig.instance.getBaseUrl();

		// 构建表单参数
		Map<String, Object> formParams = MapsKt.mapOf(TuplesKt.to("api_key", "YOUR_UPLOAD_API_KEY"), TuplesKt.to("uploadtype", "base64"), TuplesKt.to("imagetype", mImageType), TuplesKt.to("base64_content", base64Content), TuplesKt.to("filename", filename));
		// 日志中不输出 api_key
		Map<String, Object> logParams = new LinkedHashMap<>(formParams);
		logParams.remove("api_key");
		Log.d("uploadFile:", logParams.toString());

		String formParamsStr = this.jsonConverter.toJson(formParams);
		MediaType mediaType = MediaType.get("application/json; charset=utf-8");
		RequestBody requestBody = RequestBody.create(formParamsStr, mediaType);

		enqueueRequest(new Request.Builder().url(url).post(requestBody).build(), callback);
	}

	/**
	 * onProgress fires after every chunk written, and onComplete only after the file has been
	 * flushed.
	 */
	public interface DownloadListener {

		void onError(String message);

		void onProgress(int percent);

		void onComplete(File file);
	}

	public interface ResultCallback<T> {

		void onSuccess(T obj);

		void onFailure(String message);
	}

	/**
	 * A stream reports onOpen, then any onEvent calls, then onClosed; onError can come before
	 * onClosed or replace all of them on failure.
	 */
	public interface SseListener {

		void onOpen();

		void onError(String message);

		void onEvent(String type, String data);

		void onClosed();
	}

	/**
	 * Reached as HttpClient.companion.getInstance(); the public constructor still lets other
	 * instances be created.
	 */
	public static final class Companion {

		public final HttpClient getInstance() {
			return (HttpClient) lazyInstance.getValue();
		}

		public Companion() {
		}
	}
}
