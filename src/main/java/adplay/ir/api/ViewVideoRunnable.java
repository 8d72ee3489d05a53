package adplay.ir.api;

import android.media.MediaPlayer;
import android.net.Uri;

import ir.garnoRen.plugin.adPlayActivity;

/**
 * Plays the video in adPlayActivity; its end completes the content. Without a video the ad fails
 * and the activity finishes.
 */
final class ViewVideoRunnable implements Runnable {
	final Uri videoUri;

	ViewVideoRunnable(Uri videoUri) {
		this.videoUri = videoUri;
	}

	@Override
	public void run() {
		if (videoUri == null) {
			AdPlayState.listener.onAdFail();
			adPlayActivity.me.finish();
			return;
		}
		adPlayActivity.me.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				AdLauncher.launchContent("video");
			}
		});
		adPlayActivity.me.videoView.setVideoURI(videoUri);
		adPlayActivity.me.videoView.start();
	}
}
