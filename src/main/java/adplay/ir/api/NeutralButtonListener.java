/*
 * Handles the dialog's "later" button by setting nextPopup in AdPlayState.config and saving the
 * config through the dialog's context.
 */
package adplay.ir.api;

import android.content.DialogInterface;

import org.json.JSONException;

/**
 * "Maybe later": the next popup waits laterPeriod.
 */
final class NeutralButtonListener implements DialogInterface.OnClickListener {
	final ShowDialogRunnable dialog;

	NeutralButtonListener(ShowDialogRunnable dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		try {
			// For example, with laterPeriod 3600000 the next popup waits one hour. If the key is
			// missing, the exception is only printed and nextPopup stays unchanged.
			AdPlayState.config.put(ConfigKey.nextPopup.name(), System.currentTimeMillis()
					+ AdPlayState.config.getLong(ConfigKey.laterPeriod.name()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AdStorage.saveConfig(dialog.dialogContext);
	}
}
