/*
 * Holds the upload endpoint in a static field, so setBaseUrl changes it process-wide.
 */
package app.http;

public final class UploadConfig {

	public static final UploadConfig instance = new UploadConfig();

	public static String baseUrl = "https://upload.example/uploadfile/";

	public final String getBaseUrl() {
		return baseUrl;
	}

	public final void setBaseUrl(String url) {
		baseUrl = url;
	}
}
