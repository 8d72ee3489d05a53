package ir.garnoRen.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.VideoView;

import adplay.ir.api.AdLauncher;
import adplay.ir.api.AdStorage;
import adplay.ir.api.CurrentContent;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one token: extra "type" is "video" or "web", extra "json" the token. A video plays its
 * downloaded file; a survey's page reaches the SDK through the script object "adPlay".
 */
public class adPlayActivity extends Activity {

	public static adPlayActivity me;
	public VideoView videoView;
	public WebView webView;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		try {
			CurrentContent.content = new JSONObject(getIntent().getStringExtra("json"));
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
			return;
		}
		if ("video".equals(getIntent().getStringExtra("type"))) {
			videoView = new VideoView(this);
			setContentView(videoView);
			AdLauncher.playDownloadedVideo();
		} else {
			webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
			webView.addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void launchContent(String contentType) {
					AdLauncher.launchContent(contentType);
				}

				@JavascriptInterface
				public void handleInstallation(String identifier) {
					AdLauncher.handleInstallation(identifier);
				}

				@JavascriptInterface
				public void showContent() {
					AdLauncher.showContent();
				}

				@JavascriptInterface
				public void dismissAd() {
					AdLauncher.dismissAd();
				}
			}, "adPlay");
			setContentView(webView);
			// The downloaded page when there is one, else the page online.
			File page = new File(AdStorage.getStorageDir(this, "content"), CurrentContent.content.optString("contentName"));
			webView.loadUrl(page.exists() ? "file://" + page.getAbsolutePath() : CurrentContent.content.optString("contentUrl"));
		}
	}
}
