/*
 * Handles the dialog's positive button by starting adPlayActivity with the token's JSON in the
 * extra "json", then saving the config.
 */
package adplay.ir.api;

import android.content.DialogInterface;
import android.content.Intent;

import ir.garnoRen.plugin.adPlayActivity;

/**
 * Opens adPlayActivity for the dialog's token: "video" for a video, "web" for a survey.
 */
final class PositiveButtonListener implements DialogInterface.OnClickListener {
	final ShowDialogRunnable dialog;

	PositiveButtonListener(ShowDialogRunnable dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		Intent fg = new Intent(dialog.dialogContext, adPlayActivity.class);
		// Any contentType other than "video", including a missing one, gets type "web".
		fg.putExtra("type", dialog.messageObject.optString("contentType").equals("video") ? "video" : "web");
		// NEW_TASK lets the start succeed even when dialogContext is not an Activity.
		fg.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		fg.putExtra("json", dialog.messageObject.toString());
		dialog.dialogContext.startActivity(fg);
		AdStorage.saveConfig(dialog.dialogContext);
	}
}
