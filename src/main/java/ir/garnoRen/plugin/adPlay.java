package ir.garnoRen.plugin;

import android.app.Activity;

import adplay.ir.api.AdPlayState;
import adplay.ir.api.AdStorage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The ad SDK's calls. Network and disk work runs on one background thread, and the config is
 * saved after each job.
 */
public class adPlay {

	static final ExecutorService worker = Executors.newSingleThreadExecutor();

	public static void init(Activity activity, String appId, String devId, adPlayListener listener) {
		AdPlayState.activity = activity;
		AdPlayState.appContext = activity.getApplicationContext();
		AdPlayState.listener = listener;
		AdPlayState.appId = appId;
		AdPlayState.devId = devId;
		AdPlayState.config = AdStorage.loadConfig(AdPlayState.appContext);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				AdStorage.processInstallations();
				AdStorage.refreshTokens(AdPlayState.appContext);
				if (AdPlayState.autoDownload) {
					AdStorage.downloadNext(AdPlayState.appContext);
				}
				AdStorage.sendNotification(AdPlayState.appContext);
				AdStorage.saveConfig(AdPlayState.appContext);
			}
		});
	}

	public static void setAutoDialogueDisplay(boolean state) {
		AdPlayState.autoShow = state;
	}

	public static void setAutoDownlaodContents(boolean state) {
		AdPlayState.autoDownload = state;
	}

	/**
	 * With showDialogue the game asks first in a dialog; without, the ad opens at once.
	 */
	public static void showAdIfAvailable(final boolean showDialogue) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				AdStorage.checkPopup(AdPlayState.activity, showDialogue);
				AdStorage.saveConfig(AdPlayState.appContext);
			}
		});
	}

	public static void doAutoRequestAndShowJob() {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				AdStorage.checkAndUpdate(AdPlayState.activity);
				AdStorage.saveConfig(AdPlayState.appContext);
			}
		});
	}

	/**
	 * Every request to the server says whether it is a test.
	 */
	public static void setTestMode(boolean state) {
		AdPlayState.testMode = state;
	}

	public static boolean checkAdAvailibility() {
		return AdPlayState.shouldShowPopup();
	}
}
