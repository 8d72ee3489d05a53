/*
 * Shows the confirmation dialog for a video or survey token on AdPlayState.activity, with a
 * positive and a neutral button whose listeners receive this runnable. It also updates the
 * rotation state in config. nextIndex is advanced before the dialog is built, and nextPopup is set
 * after it is shown.
 */
package adplay.ir.api;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import adplay.ir.api.compat.SdkVersion;

import org.json.JSONException;
import org.json.JSONObject;

final class ShowDialogRunnable implements Runnable {
	final JSONObject messageObject;
    final Context dialogContext;
    
    ShowDialogRunnable(JSONObject messageObject, Context dialogContext) {
        this.messageObject = messageObject;
        this.dialogContext = dialogContext;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void run() {
        try {
            AdPlayState.config.put(ConfigKey.nextIndex.name(), AdPlayState.config.getInt(ConfigKey.nextIndex.name()) + 1);
        } catch (JSONException e) {
        }
		AlertDialog dialogRef = null;
		
        // The constructor that takes the Holo light theme is used only from Honeycomb on.
        if (SdkVersion.get() >= Build.VERSION_CODES.HONEYCOMB) {
            dialogRef = new AlertDialog.Builder(AdPlayState.activity,
                    AlertDialog.THEME_HOLO_LIGHT).create();

        } else {
            dialogRef = new AlertDialog.Builder(AdPlayState.activity).create();
        }

        try {
            // A token without a message still shows the dialog, just with no text.
            dialogRef.setMessage(messageObject.getString("message"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        dialogRef.setButton(DialogInterface.BUTTON_POSITIVE, "باشه",
                new PositiveButtonListener(this));
        dialogRef.setButton(DialogInterface.BUTTON_NEUTRAL, "شاید بعدا",
                new NeutralButtonListener(this));
        dialogRef.setCanceledOnTouchOutside(false);
        dialogRef.show();
        long currentTime = System.currentTimeMillis();
        try {
            // nextPopup becomes currentTime plus displayPeriod, so the next popup waits that long
            // from the moment this dialog appears.
            AdPlayState.config.put(ConfigKey.nextPopup.name(), currentTime + AdPlayState.config.getLong(ConfigKey.displayPeriod.name()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
}
