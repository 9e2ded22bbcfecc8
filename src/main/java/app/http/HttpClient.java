package app.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.logging.AppLogger;

import i7.a0_2;
import i7.b0_2;
import i7.c0_2;
import i7.e_2;
import i7.f_2;
import i7.k_2;
import i7.v_2;
import i7.w_2;
import i7.x_2;
import i7.z_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import l6.n_2;
import l6.o_2;

import okio.Buffer;
import okio.BufferedSource;

import p5.i0_2;

public final class HttpClient {

	public static final Companion companion = new Companion();

	/**
	 * Built once on first getInstance call; the synchronized mode keeps concurrent first calls
	 * from creating two clients.
	 */
	public static final o5.d_2 lazyInstance = o5.e_2.b(o5.f_2.SYNCHRONIZED, () -> createInstance());

	public final String tag = "HttpClient";

	public final q4.d_2 jsonConverter = new q4.d_2();

	public u7.a_2 eventSource;

	public final x_2 client = new x_2.a_2()
		.c(10L, TimeUnit.SECONDS)
		.L(30L, TimeUnit.SECONDS)
		.N(30L, TimeUnit.SECONDS)
		.a(new LoggingInterceptor())
		.b();

	public x_2 sseClient;
	public final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static final HttpClient createInstance() {
		return new HttpClient();
	}

	public final void cancelSse(e_2 call) {
		AppLogger.Companion.info(tag, "closeSSE");
		call.cancel();
	}

	public HttpClient() {
	}

	public final void closeEventSource() {
		AppLogger.Companion.info(tag, "SSE closeRealEventSource ");
		u7.a_2 source = this.eventSource;
		if (source != null) {
			source.e();
		}
		x_2 sse = this.sseClient;
		if (sse != null) {
			k_2 component = sse.j();
			if (component != null) {
				component.a();
			}
		}
	}

	/**
	 * Each call replaces sseClient and eventSource, so closeEventSource afterwards only reaches
	 * the most recent stream.
	 */
	public final void openSse(String path, Map<String, String> headers, Object body, SseListener listener) {
		String url = UrlBuilder.build$default(UrlBuilder.instance, path, null, 2, null);
		this.sseClient = new x_2.a_2()
			.c(1200L, TimeUnit.SECONDS)
			.L(1200L, TimeUnit.SECONDS)
			.N(1200L, TimeUnit.SECONDS)
			.b();

		z_2.a_2 requestBuilder = new z_2.a_2()
			.j(url)
			.d("Accept", "text/event-stream")
			.d("Connection", "keep-alive");

		for (Map.Entry<String, String> entry : headers.entrySet()) {
			requestBuilder.d(entry.getKey(), entry.getValue());
		}

		if (body != null) {
			String json = this.jsonConverter.k(body);
			w_2 mediaType = w_2.e.a("application/json; charset=utf-8");
			a0_2 requestBody = a0_2.a.c(json, mediaType);
			requestBuilder.g(requestBody);
		}
		z_2 request = requestBuilder.b();

		this.eventSource = new u7.a_2(
			request,
			new x7.b_2() {
				@Override
				public void d(x7.a_2 eventSource, b0_2 response) {
					AppLogger.Companion.info(HttpClient.this.tag, "openSSE");
					listener.onOpen();
				}

				@Override
				public void b(x7.a_2 eventSource, String id, String type, String data) {
					try {
						AppLogger.Companion.info(HttpClient.this.tag, "onEvent data " + data);
						listener.onEvent(type, data);
					} catch (Exception e) {
						AppLogger.Companion.info(HttpClient.this.tag, "onEvent error " + e);
					}
				}

				@Override
				public void a(x7.a_2 eventSource) {
					AppLogger.Companion.info(HttpClient.this.tag, "closeSSE");
					listener.onClosed();
				}

				@Override
				public void c(x7.a_2 eventSource, Throwable th, b0_2 response) {
					String message;
					// This fallback text is only logged; onError below still gets the raw message,
					// which becomes the string "null" when th or its message is null.
					if (th == null || (message = th.getMessage()) == null) {
						message = "SSE连接失败";
					}

					AppLogger.Companion.info(HttpClient.this.tag, "SSE onFailure " + message);

					listener.onError(String.valueOf(th != null ? th.getMessage() : null));
				}
			}
		);

		u7.a_2 source = this.eventSource;
		source.f(this.sseClient);
	}

	/**
	 * Uses the shared client rather than a long-timeout one; the returned call is what cancelSse
	 * expects to stop the stream.
	 */
	public final e_2 startSse(String path, Map<String, String> arguments, Map<String, String> headers, Object body, SseListener listener) {
		String url = UrlBuilder.build$default(UrlBuilder.instance, path, null, 2, null);
		z_2.a_2 requestBuilder = new z_2.a_2()
			.j(url)
			.d("Accept", "text/event-stream")
			.d("Connection", "keep-alive");

		for (Map.Entry<String, String> entry : headers.entrySet()) {
			requestBuilder.d(entry.getKey(), entry.getValue());
		}

		if (body != null) {
			String json = this.jsonConverter.k(body);
			w_2 mediaType = w_2.e.a("application/json; charset=utf-8");
			a0_2 requestBody = a0_2.a.c(json, mediaType);
			requestBuilder.g(requestBody);
		}
		z_2 request = requestBuilder.b();
		e_2 call = this.client.x(request);

		call.enqueue(new f_2() {
			@Override
			public void b(e_2 call, b0_2 response) throws IOException {
				if (!response.k()) {
					String str = "服务器响应错误: " + response.e();
					AppLogger.Companion.info(HttpClient.this.tag, str);
					listener.onError(str);
					return;
				}
				c0_2 body = response.a();
				// A successful response with no body returns without calling any listener method,
				// so neither onOpen nor onClosed fires.
				if (body == null) {
					return;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(body.a(), l6.c_2.b));

				// onOpen fires only after a successful status, before any line is read.
				listener.onOpen();

				// SSE 解析逻辑：累积 data: 行，遇到空行时作为一个事件发出
				try {
					String line;
					StringBuilder dataBuilder = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						// Lines starting with "data:" are joined with no separator after the five
						// prefix characters are dropped, so "data: a" then "data:b" gives "ab". An
						// event is sent only on a blank line; data still buffered when the stream
						// ends is never delivered.
						if (n_2.C(line, "data:", false, 2, null)) {
							String substring = line.substring(5);
							dataBuilder.append(o_2.B0(substring).toString());
						} else if (line.length() == 0 && dataBuilder.length() > 0) {
							String string = dataBuilder.toString();
							AppLogger.Companion.info(HttpClient.this.tag, "onEvent data " + string);
							// The event type is always empty here because only data lines are
							// read.
							listener.onEvent("", string);
							l6.j_2.i(dataBuilder);
						}
					}
				} catch (Exception e) {
					String str2 = "处理SSE数据时出错: " + e.getMessage();
					AppLogger.Companion.info(HttpClient.this.tag, str2);
					listener.onError(str2);
				} finally {
					reader.close();
					// Runs on both normal end and error, so a parse failure reaches the listener
					// as onError followed by onClosed.
					listener.onClosed();
				}
			}

			@Override
			public void d(e_2 call, IOException e) {
				String message = e.getMessage();
				if (message == null) {
					message = "SSE连接失败";
				}
				AppLogger.Companion.info(HttpClient.this.tag, "SSE连接失败: " + message);

				listener.onError(message);
			}
		});

		return call;
	}

	public final class LoggingInterceptor implements v_2 {

		@Override
		public b0_2 a(v_2.a_2 chain) {
			z_2 request = chain.request();
			long startTime = System.currentTimeMillis();

			logRequest(request);

			b0_2 response;
			try {
				// Only IOException is logged as a request failure; every throwable is rethrown
				// unchanged so callers see the original type.
				response = chain.a(request);
			} catch (Throwable throwable) {
				if (throwable instanceof IOException) {
					AppLogger.Companion.logRequestFailure(request.i().toString(), "请求失败: " + throwable.getMessage());
				}
				throw rethrow(throwable);
			}
			logResponse(response, System.currentTimeMillis() - startTime);
			return response;
		}

		public final void logRequest(z_2 request) {
			String url = request.i().toString();
			String method = request.g();
			Map headers = new LinkedHashMap();
			for (String name : (Set<String>) request.e().c()) {
				String value = request.d(name);
				if (value == null) {
					value = "";
				}
				headers.put(name, value);
			}
			String str = null;
			if (request.a() != null) {
				StringBuilder append = new StringBuilder().append("Request body (");
				a0_2 body = request.a();
				if (body != null) {
					// The body object's string form is logged, not its contents.
					str = body.toString();
				}
				str = append.append(str).append(')').toString();
			}
			AppLogger.Companion.logRequest(url, method, headers, str);
		}

		public final void logResponse(b0_2 response, long duration) {
			String url = response.r().i().toString();
			int code = response.e();
			String responseBodyStr = null;
			c0_2 body = response.a();
			if (body != null) {
				w_2 mediaType = body.e();
				if (mediaType != null && o_2.H(mediaType.toString(), "application/json", false, 2, null)) {
					try {
						BufferedSource source = body.f();
						// Buffers the whole JSON body, then reads a clone so the buffered bytes
						// stay available to the caller of the response.
						source.request(Long.MAX_VALUE);
						Buffer buffer = source.buffer();
						responseBodyStr = buffer.clone().readUtf8();
					} catch (Exception e) {
						AppLogger.Companion.error(HttpClient.this.tag, "读取响应体失败: " + e.getMessage());
					}
				} else {
					// Non-JSON bodies are never read here, so large downloads are not pulled into
					// memory for logging.
					responseBodyStr = "二进制数据或非JSON响应 (" + body.e() + ")";
				}
			}
			AppLogger.Companion.logResponse(url, code, duration, responseBodyStr);
		}

		// 不声明受检异常而重新抛出原异常
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			// The unchecked cast lets a checked exception escape a method that declares none; the
			// return type only lets callers write "throw rethrow(...)".
			throw (T) thrown;
		}
	}

	public final void downloadFile(String path, File destFile, DownloadListener listener) {
		// 创建GET请求
		z_2 request = new z_2.a_2().j(path).b();

		AppLogger.Companion.info(tag, "开始下载文件: " + path + " -> " + destFile.getAbsolutePath());
		// 异步执行请求
		client.x(request).enqueue(new f_2() {
			@Override
			public void b(e_2 call, b0_2 response) throws IOException {
				if (!response.k()) {
					String str = "服务器响应错误: " + response.e();
					AppLogger.Companion.error(HttpClient.this.tag, str);
					listener.onError(str);
					return;
				}

				c0_2 body = response.a();
				if (body == null) {
					return;
				}

				// Zero or negative when the length is unknown, which the progress step below
				// treats as 0 percent.
				long contentLength = body.d();
				InputStream inputStream = body.a();
				FileOutputStream outputStream = new FileOutputStream(destFile);

				try {
					byte[] buffer = new byte[4096];
					long totalBytesRead = 0;
					int bytesRead;

					while ((bytesRead = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
						totalBytesRead += bytesRead;

						// 计算进度
						int progress = (contentLength > 0) ? (int) ((100 * totalBytesRead) / contentLength) : 0;
						listener.onProgress(progress);

						// 每下载10%记录一次日志
						if (progress % 10 == 0) {
							AppLogger.Companion.info(HttpClient.this.tag, "下载进度: " + progress + "% (" + totalBytesRead + "/" + contentLength + " bytes)");
						}
					}

					// onComplete runs only after the whole stream is written and flushed; the
					// streams close in finally either way.
					outputStream.flush();
					AppLogger.Companion.info(HttpClient.this.tag, "下载完成: " + destFile.getAbsolutePath());
					listener.onComplete(destFile);
				} catch (Exception e) {
					String str2 = "下载过程中出错: " + e.getMessage();
					AppLogger.Companion.error(HttpClient.this.tag, str2);
					listener.onError(str2);
				} finally {
					inputStream.close();
					outputStream.close();
				}
			}

			@Override
			public void d(e_2 call, IOException e) {
				String message = e.getMessage();
				if (message == null) {
					message = "下载失败";
				}
				AppLogger.Companion.error(HttpClient.this.tag, "下载失败: " + message);
				listener.onError(message);
			}
		});
	}

	public final void enqueueRequest(z_2 request, ResultCallback callback) {
		client.x(request).enqueue(new f_2() {
			@Override
			public void d(e_2 call, IOException e) {
				String message = e.getMessage();
				if (message == null) {
					message = "请求失败";
				}

				AppLogger.Companion.error(HttpClient.this.tag, "请求失败: " + message);

				callback.onFailure(message);
			}

			@Override
			public void b(e_2 call, b0_2 response) throws IOException {
				if (!response.k()) {
					String str = "服务器响应错误: " + response.e();
					AppLogger.Companion.error(HttpClient.this.tag, str);
					callback.onFailure(str);
					return;
				}

				// A missing body or null text is reported as success with an empty string.
				String result = "";
				c0_2 body = response.a();
				if (body != null) {
					String text = body.g();
					if (text == null) {
						text = "";
					}
					result = text;
				}

				callback.onSuccess(result);
			}
		});
	}

	public final void getRequest(String path, Map<String, String> params, ResultCallback callback) {
		String url = UrlBuilder.instance.build(path, params);
		enqueueRequest(new z_2.a_2().j(url).c().b(), callback);
	}

	public final void uploadBase64Image(String mImageType, String base64Content, String filename, ResultCallback callback) {
		String url = UploadConfig.instance.getBaseUrl();

		// 构建表单参数
		Map<String, Object> formParams = i0_2.g(o5.o_2.a("api_key", "YOUR_UPLOAD_API_KEY"), o5.o_2.a("uploadtype", "base64"), o5.o_2.a("imagetype", mImageType), o5.o_2.a("base64_content", base64Content), o5.o_2.a("filename", filename));
		// 日志中不输出 api_key
		Map<String, Object> logParams = new LinkedHashMap<>(formParams);
		// Removed only from the copy, so the request body still carries api_key.
		logParams.remove("api_key");
		Log.d("uploadFile:", logParams.toString());

		String formParamsStr = this.jsonConverter.k(formParams);
		w_2 mediaType = w_2.e.a("application/json; charset=utf-8");
		a0_2 requestBody = a0_2.a.c(formParamsStr, mediaType);

		enqueueRequest(new z_2.a_2().j(url).g(requestBody).b(), callback);
	}

	public interface DownloadListener {

		void onError(String message);

		void onProgress(int percent);

		void onComplete(File file);
	}

	public interface ResultCallback {

		void onSuccess(Object obj);

		void onFailure(String message);
	}

	public interface SseListener {

		void onOpen();

		void onError(String message);

		void onEvent(String type, String data);

		void onClosed();
	}

	public static final class Companion {

		public final HttpClient getInstance() {
			return (HttpClient) lazyInstance.getValue();
		}

		public Companion() {
		}
	}
}
