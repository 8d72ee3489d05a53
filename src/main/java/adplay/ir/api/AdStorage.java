/*
 * Keeps ads as JSON files in three directories under the app's files directory, one each for
 * config, tokens and notifications, and runs the cycle that refreshes, downloads and presents
 * them. checkAndUpdate and checkPopup both first call refreshTokens, which replaces the stored
 * tokens and notifications from the server response and prunes content files. Then, depending on
 * flags, they call downloadNext, which fetches the file at nextIndex, and showNext or
 * showNextPopup. Rotation and timing state (nextIndex, nextPopup, nextTokenRequest,
 * nextNotification) lives in the shared AdPlayState.config, which reaches disk through saveConfig.
 * The download and show steps read that config without a null check, so it is expected to be
 * loaded first.
 */
package adplay.ir.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import adplay.ir.api.compat.SdkVersion;

import ir.garnoRen.plugin.adPlayActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class stores and loads the config, tokens and notifications and decides which ad to show
 */
public class AdStorage {

    /**
     * Reentry guard for checkAndUpdate: it is set at the start and cleared at the end, so a call
     * made while a pass is running returns at once.
     */
    static boolean busy = false;

    /**
     * Get the directory for storing AdPlay content. storageType can be "config", "token" or "notification"
     *
     * @param context The current context
     * @return The directory to store content files
     */
    public static File getStorageDir(Context context, String storageType) {
        // Builds filesDir/packageName/adPlay plus storageType, so "token" gives a directory named
        // adPlaytoken. isInsideDir uses this directory's canonical path as its prefix.
        File storageDir = new File(context.getFilesDir()
                + File.separator
                + context.getPackageName()
                + File.separator
                + "adPlay" + storageType);
        // Created on first use so that later listFiles calls and writes find the directory.
        if (!storageDir.isDirectory()) {
            storageDir.mkdirs();
        }

        return storageDir;
    }

    /**
     *
     * Read config file from application storage or load default config file
     * 
     */
    public static JSONObject loadConfigOrDefaults(Context context, File configFile) {
        // Defaults are put first, but the whole object is replaced when the file parses, so keys
        // absent from a stored file are not filled from these defaults. The defaults come back
        // only when the file is missing, unreadable or not valid JSON.
        JSONObject result = new JSONObject();
        // The buffer is sized from the file length. A missing file reports length 0, and the
        // FileInputStream then throws FileNotFoundException, which leaves the defaults in place.
        byte[] buf = new byte[(int) configFile.length()];
        try {
            result.put(ConfigKey.neverShowPopup.name(), false);
            result.put(ConfigKey.nextPopup.name(), 0);
            result.put(ConfigKey.nextTokenRequest.name(), 0);
            result.put(ConfigKey.totalView.name(), 0);
            result.put(ConfigKey.nextIndex.name(), 0);
            result.put(ConfigKey.nextNotification.name(), 0);
            result.put(ConfigKey.requestPeriod.name(),
                    86400000);
            result.put(ConfigKey.ipApi.name(),
                    "http://ip-api.com/json/");
            result.put(ConfigKey.displayPeriod.name(),
                    1000000);
            result.put(ConfigKey.laterPeriod.name(),
                    10800000);
            result.put(ConfigKey.notificationPeriod.name(),
                    86400000);
            result.put(ConfigKey.pluginVersion.name(),
                    1.2);
            result.put(ConfigKey.platform.name(), AdPlayState.platform);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(
                    new FileInputStream(configFile));
            // One read call fills the whole buffer, and the bytes are decoded as UTF-8 to match
            // what saveConfig writes.
            bufferedInputStream.read(buf, 0, buf.length);
            bufferedInputStream.close();
            String json = new String(buf, "UTF-8");
            result = new JSONObject(json);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Hands each stored installation token whose package is already installed to
     * handleInstallationResult. That method verifies the token with the server, reports it as
     * confirmed or failed, and deletes it once a result comes back. Tokens missing contentType or
     * packageIdentifier are logged and skipped.
     */
    public static void processInstallations() {
        if (AdPlayState.appContext == null) {
            return;
        }
        ArrayList<JSONObject> tokens = loadTokens(AdPlayState.appContext);
        if (tokens == null) {
            return;
        }
        for (int i = 0; i < tokens.size(); i++) {
            try {
                if (tokens
                        .get(i)
                        .get("contentType")
                        .equals("installation")
                        && PackageChecker.isInstalled(
                        tokens.get(i).getString(
                                "packageIdentifier"),
                        AdPlayState.appContext)) {
                    AdStorage.handleInstallationResult(AdPlayState.activity, tokens.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serialises the in-memory AdPlayState.config as UTF-8 into config/config, overwriting the
     * file. Write errors are ignored.
     */
    public static void saveConfig(Context context) {
        try {
            byte[] buf = AdPlayState.config.toString().getBytes("UTF-8");
            File directory = AdStorage.getStorageDir(context, "config");
            File configFile = new File(directory, "config");

            OutputStream outputStream = new FileOutputStream(configFile, false);
            outputStream.write(buf, 0, buf.length);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {

        }
    }

    /**
     * Writes one token as UTF-8 JSON into a file named by its tokenId, replacing any earlier file
     * with that id.
     */
    public static void saveToken(Context context, String tokenId,
                                 JSONObject content) {
        try {
            byte[] buf = content.toString().getBytes("UTF-8");
            File directory = AdStorage.getStorageDir(context, "token");
            File contentFile = new File(directory, tokenId);
            // In refreshTokens the tokenId comes from the server response, so it must resolve
            // inside the token directory. An id like ../config resolves to a sibling path, and
            // then nothing is written.
            if (!isInsideDir(directory, contentFile)) {
                return;
            }

            OutputStream outputStream = new FileOutputStream(contentFile, false);
            outputStream.write(buf, 0, buf.length);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {

        }
    }

    /**
     * Stores each notification under its tokenId. An entry without a tokenId is skipped, and the
     * rest are still saved.
     */
    public static void saveNotifications(Context context, ArrayList<JSONObject> contentArray) {
        for (int i = 0; i < contentArray.size(); i++) {
            try {
                saveNotification(context, contentArray.get(i).getString("tokenId"),
                        contentArray.get(i));
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Deletes the token file whose name equals the object's tokenId. If the object has no tokenId,
     * every comparison throws and nothing is removed.
     */
    public static void deleteToken(Context context, JSONObject content) {
        File directory = AdStorage.getStorageDir(context, "token");
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; i++) {
            try {
                if (files[i].getName().equals(content.getString("tokenId"))) {
                    files[i].delete();
                }
            } catch (JSONException e) {
            }
        }
    }

    public static void checkPopup(Context context, boolean fallback) {
        // Refresh and download run first, so the token list and the file at nextIndex are current
        // before the show decision.
        AdStorage.refreshTokens(context);
        AdStorage.downloadNext(context);
        long currentTime = System.currentTimeMillis();

        try {
            // A countryCode longer than two characters shows the next ad regardless of the
            // schedule. Otherwise the config must be loaded, nextPopup must have passed and
            // neverShowPopup must be false.
            if (AdPlayState.countryCode.length() > 2
                    || (AdPlayState.config != null
                    && AdPlayState.config
                    .getLong(ConfigKey.nextPopup.name()) <= currentTime && !AdPlayState.config
                    .getBoolean(ConfigKey.neverShowPopup.name()))) {
                // fallback picks the in-app dialog path (showNext) over launching adPlayActivity
                // (showNextPopup).
                if (fallback) {
                    AdStorage.showNext(context);
                } else {
                    AdStorage.showNextPopup(context);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file in one call and parses it. It returns null when the file is missing,
     * unreadable or not a JSON object, and loadTokens and loadNotifications use that null to drop
     * bad files.
     */
    public static JSONObject readJsonFile(Context context, File file) {
        JSONObject result = null;
        byte[] buf = new byte[(int) file.length()];
        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(
                    new FileInputStream(file));
            bufferedInputStream.read(buf, 0, buf.length);
            bufferedInputStream.close();
            String json = new String(buf, "UTF-8");
            result = new JSONObject(json);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (JSONException e) {
        }

        return result;
    }

    /**
     * Removes every file in the token directory. refreshTokens calls it just before saving the new
     * set, so tokens absent from the response disappear.
     */
    public static void clearTokens(Context context) {
        File directory = AdStorage.getStorageDir(context, "token");
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }

    /**
     * Same as saveToken, but it writes into the notification directory.
     */
    public static void saveNotification(Context context, String tokenId, JSONObject notificationObject) {
        try {
            byte[] buf = notificationObject.toString().getBytes("UTF-8");
            File directory = AdStorage.getStorageDir(context, "notification");
            File contentFile = new File(directory, tokenId);
            if (!isInsideDir(directory, contentFile)) {
                return;
            }

            OutputStream outputStream = new FileOutputStream(contentFile, false);
            outputStream.write(buf, 0, buf.length);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {

        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the test.
     * The trailing separator makes the directory itself fail, since an id of . canonicalises to
     * the directory. It also stops a sibling whose name merely starts with the directory name,
     * such as adPlaytokenX, from matching.
     */
    private static boolean isInsideDir(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Entries without a tokenId are skipped, and saveToken itself swallows write failures.
     */
    public static void saveTokens(Context context, ArrayList<JSONObject> contentArray) {
        for (int i = 0; i < contentArray.size(); i++) {
            try {
                saveToken(context, contentArray.get(i).getString("tokenId"), contentArray.get(i));
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Same matching rule as deleteToken, applied to the notification directory.
     */
    public static void deleteNotification(Context context, JSONObject notificationObject) {
        File directory = AdStorage.getStorageDir(context, "notification");
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; i++) {
            try {
                if (files[i].getName().equals(notificationObject.getString("tokenId"))) {
                    files[i].delete();
                }
            } catch (JSONException e) {
            }
        }
    }

    private static void scheduleDisplay(Context context, JSONObject token, File dir) {
        // The dialog is posted only when a network connection exists and an activity is
        // registered; otherwise nothing is shown.
        if (NetworkUtil.isConnected(context) && AdPlayState.activity != null) {
            AdPlayState.activity.runOnUiThread(new ShowDialogRunnable(token, context));
        }
    }

    /**
     * Empties the notification directory. refreshTokens pairs it with saveNotifications to replace
     * the whole set.
     */
    public static void clearNotifications(Context context) {
        File directory = AdStorage.getStorageDir(context, "notification");
        File[] files = directory.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }

    public static void handleInstallationResult(Context context, JSONObject token) {
        // Without a registered activity nothing happens. If the package is not installed yet,
        // ProcessInstallationRunnable is posted with the token. If it is installed, server
        // verification chooses between onInstallationConfirmed and onInstallationFailed, and the
        // token is deleted in either case. A null verification result keeps the token.
        if (AdPlayState.activity == null) {
            return;
        }
        try {
            if (!PackageChecker.isInstalled(
                    token.getString("packageIdentifier"),
                    context)) {
                AdPlayState.activity.runOnUiThread(new ProcessInstallationRunnable(token, context));
            } else {
                JSONObject result = ApiResponseParser.verifyInstallation(token);
                if (result != null) {
                    if (result.getBoolean("result")) {
                        AdPlayState.onInstallationConfirmed(token);
                    } else {
                        AdPlayState.onInstallationFailed();

                    }
                    deleteToken(context, token);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses every file in the token directory and drops unreadable ones. listFiles gives no
     * guaranteed order, and nextIndex indexes into this list.
     */
    public static ArrayList<JSONObject> loadTokens(Context context) {
        File directory = AdStorage.getStorageDir(context, "token");
        File[] files = directory.listFiles();
        ArrayList<JSONObject> alJson = new ArrayList<JSONObject>();
        for (int i = 0; i < files.length; i++) {
            JSONObject json = AdStorage.readJsonFile(context, files[i]);
            if (json != null) {
                alJson.add(json);
            }
        }
        return alJson;
    }

    /**
     * Posts the dialog for the token. When ShowDialogRunnable runs it advances nextIndex and sets
     * nextPopup, so showNext leaves both alone for video and survey tokens.
     */
    private static void showDialog(final Context context,
                                   final JSONObject token) {
        if (AdPlayState.activity != null) {
            AdPlayState.activity.runOnUiThread(new ShowDialogRunnable(token, context));
        }
    }

    /**
     * Same as loadTokens, but for the notification directory. sendNotification sends only the
     * first entry of this list.
     */
    public static ArrayList<JSONObject> loadNotifications(Context context) {
        File directory = AdStorage.getStorageDir(context, "notification");
        File[] files = directory.listFiles();
        ArrayList<JSONObject> alJson = new ArrayList<JSONObject>();
        for (int i = 0; i < files.length; i++) {
            JSONObject json = AdStorage.readJsonFile(context, files[i]);
            if (json != null) {
                alJson.add(json);
            }
        }
        return alJson;
    }

    /**
     * Reads config/config through loadConfigOrDefaults, so a missing or broken file yields the
     * default values.
     */
    public static JSONObject loadConfig(Context context) {
        File directory = AdStorage.getStorageDir(context, "config");
        File configFile = new File(directory, "config");
        return loadConfigOrDefaults(context, configFile);
    }

    public static void refreshTokens(Context context) {
        ArrayList<JSONObject> tokens = loadTokens(context);
        long currentTime = System.currentTimeMillis();
        // Without a loaded config nothing is refreshed, since the schedule fields used below live
        // in it.
        if (AdPlayState.config == null) {
            return;
        }
        try {
            // Skip the request while a video is stored or a survey's request time has not come yet
            for (int i = 0; i < tokens.size(); i++) {
                if (tokens
                        .get(i)
                        .getString("contentType")
                        .equals("video")) {
                    return;
                } else if (tokens
                        .get(i)
                        .getString("contentType")
                        .equals("survey")) {
                    if (AdPlayState.config
                            .getLong(ConfigKey.nextTokenRequest.name()) > currentTime) {
                        return;
                    }
                }
            }
            // Pushes nextTokenRequest 10000 ms ahead before contacting the server. While a survey
            // token is stored, a request that fails or returns nothing is then not repeated for
            // that long.
            AdPlayState.config.put(ConfigKey.nextTokenRequest.name(),
                    currentTime + 10000L);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Progress is reported as 0, then 50 on Wi-Fi only, then 70 after the lookup, then 100
            // once content arrives.
            AdPlayState.listener.onConnectionProgress(0);

            // The lookup runs only while countryCode is shorter than two characters, and with no
            // Wi-Fi or mobile connection in that state the refresh stops. When countryCode already
            // has two or more characters, the lookup is skipped and content is requested directly.
            if (NetworkUtil.isWifiConnected(context)
                    && (AdPlayState.countryCode.length() < 2)) {
                AdPlayState.listener.onConnectionProgress(50);
                AdPlayState.ipInfo = ServerRequest
                        .fetchServerInfo();
                AdPlayState.listener.onConnectionProgress(70);
            } else if (NetworkUtil.isMobileConnected(context)
                    && (AdPlayState.countryCode.length() < 2)) {
                AdPlayState.ipInfo = ServerRequest
                        .fetchServerInfo();
                AdPlayState.listener.onConnectionProgress(70);
            } else if (AdPlayState.countryCode.length() < 2) {
                return;
            }

            Hashtable<String, ArrayList<JSONObject>> response = ApiResponseParser.requestContent();
            // A null response leaves the stored tokens, notifications and content files untouched.
            if (response == null) {
                return;
            }

            AdPlayState.listener.onConnectionProgress(100);
            ArrayList<JSONObject> contentArray = response.get("tokens");
            // Old tokens are cleared before the new ones are saved, so the stored set matches the
            // response's tokens.
            clearTokens(context);
            saveTokens(context, contentArray);

            // The next scheduled request is currentTime plus requestPeriod. With the default
            // requestPeriod of 86400000, a refresh at time T sets nextTokenRequest to T +
            // 86400000.
            AdPlayState.config.put(ConfigKey.nextTokenRequest.name(),
                    currentTime + AdPlayState.config.getLong(ConfigKey.requestPeriod.name()));

            // Content files whose names are not the contentName of any new token are deleted. For
            // example, with tokens naming a.mp4 and b.mp4, a stored c.mp4 is removed.
            ArrayList<String> names = new ArrayList<String>();
            for (int i = 0; i < contentArray.size(); i++) {
                names.add(contentArray.get(i).getString("contentName"));
            }
            File[] files = ContentFiles.getContentFiles(context);
            for (int i = 0; i < files.length; i++) {
                if (!names.contains(files[i].getName())) {
                    files[i].delete();
                }
            }
            ArrayList<JSONObject> notificationArray = response
                    .get("notifications");
            // Notifications are replaced the same way as tokens: cleared, then saved from the
            // response.
            AdStorage.clearNotifications(context);
            AdStorage.saveNotifications(context, notificationArray);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the content of the token at nextIndex without advancing the index. An index past
     * the end is first reset to 0 in config; with 3 tokens and nextIndex 5, token 0 is downloaded
     * and 0 is stored. A token missing contentUrl, contentName or forceDownload ends the method
     * silently.
     */
    public static void downloadNext(Context context) {
        ArrayList<JSONObject> tokens = loadTokens(context);

        try {
            if (tokens.size() != 0) {
                int downloadIndex = AdPlayState.config
                        .getInt(ConfigKey.nextIndex.name());

                if (downloadIndex >= tokens.size()) {
                    downloadIndex = 0;
                    AdPlayState.config.put(ConfigKey.nextIndex.name(), 0);
                }
                ContentFiles.download(context, tokens.get(downloadIndex).getString(
                        "contentUrl"), tokens.get(downloadIndex)
                        .getString("contentName"), tokens.get(
                        downloadIndex).getBoolean("forceDownload"));
            }
        } catch (JSONException e) {
        }
    }

    public static void showNext(Context context) {
        // No connection and no stored tokens each post a failure runnable, and both end in
        // listener.onAdFail.
        if (!NetworkUtil.isConnected(context)) {
            if (AdPlayState.activity != null) {
                AdPlayState.activity.runOnUiThread(new AdFailRunnable());
            }
            return;
        }
        ArrayList<JSONObject> tokens = loadTokens(context);
        if (tokens.size() == 0) {
            if (AdPlayState.activity != null) {
                AdPlayState.activity.runOnUiThread(new AdFailFallbackRunnable());
            }
            return;
        }
        try {
            int index = AdPlayState.config.getInt(ConfigKey.nextIndex
                    .name());

            // Wraps to the start of the list when the rotation has run past its end.
            if (index >= tokens.size()) {
                index = 0;
                AdPlayState.config.put(ConfigKey.nextIndex.name(), 0);
            }

            // Video and survey tokens go to the dialog, which advances nextIndex itself.
            if (tokens
                    .get(index)
                    .getString("contentType")
                    .equals("video")
                    || tokens.get(index).getString(
                    "contentType").equals(
                    "survey")) {
                showDialog(context, tokens.get(index));

            } else if (tokens
                    .get(index)
                    .getString("contentType")
                    .equals("installation")) {
                // Installation tokens are verified first. A true result goes to
                // handleInstallationResult, a false one deletes the token, and a null result does
                // nothing. nextIndex is not advanced on this path.
                JSONObject result = ApiResponseParser.verifyInstallation(tokens
                        .get(index));
                if (result != null) {
                    if (result.getBoolean("result")) {
                        AdStorage.handleInstallationResult(context,
                                tokens.get(index));
                    }
                }

                if (result != null) {
                    if (!result.getBoolean("result")) {
                        deleteToken(context, tokens.get(index));
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Refreshes tokens and downloads the next file when autoDownload is set. It posts the popup
     * runnable when AdPlayState.shouldShowPopup() allows it and an activity is registered.
     * Finally, it shows the next ad through the dialog path if nextPopup has passed,
     * neverShowPopup is false and autoShow is set.
     */
    public static void checkAndUpdate(Context context) {

        if (busy != true) {
            busy = true;
        } else {
            return;
        }
        AdStorage.refreshTokens(context);

        if (AdPlayState.autoDownload) {
            AdStorage.downloadNext(context);
        }

        if (AdPlayState.shouldShowPopup() && AdPlayState.activity != null) {
            AdPlayState.activity.runOnUiThread(new ShowPopupRunnable());
        }

        long currentTime = System.currentTimeMillis();

        try {
            if (AdPlayState.config != null
                    && AdPlayState.config.getLong(ConfigKey.nextPopup.name()) <= currentTime
                    && !AdPlayState.config
                    .getBoolean(ConfigKey.neverShowPopup.name())
                    && AdPlayState.autoShow) {
                AdStorage.showNext(context);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared only after the whole pass, so calls made in between return at once.
        busy = false;
    }

    public static void sendNotification(Context context) {
        // Runs only from API level JELLY_BEAN on. nextNotification moves to currentTime plus
        // notificationPeriod before anything is sent, so calls within that period return early
        // even if no notification is stored. A config missing either key ends the method.
        if (SdkVersion.get() >= Build.VERSION_CODES.JELLY_BEAN) {
            long currentTime = System.currentTimeMillis();
            try {
                if (currentTime < AdPlayState.config.getLong(ConfigKey.nextNotification.name())) {
                    return;
                }
                AdPlayState.config.put(ConfigKey.nextNotification.name(), currentTime
                        + AdPlayState.config.getLong(ConfigKey.notificationPeriod.name()));

            } catch (JSONException e) {
                return;
            }
            ArrayList<JSONObject> tokens = loadNotifications(context);
            if (tokens != null && tokens.size() > 0) {
                // Only the first stored notification is sent in each period.
                NotificationSender.send(context, tokens.get(0));
            }
        }
    }

    /**
     * Launch variant of showNext: instead of a dialog it starts adPlayActivity with type video or
     * web and the token JSON as the json extra. AdLauncher reads that extra back from the
     * activity's intent.
     */
    private static void showNextPopup(final Context context) {
        if (!NetworkUtil.isConnected(context)) {
            if (AdPlayState.activity != null) {
                AdPlayState.activity.runOnUiThread(new AdFailRunnable());
            }
            return;
        }
        ArrayList<JSONObject> tokens = loadTokens(context);
        if (tokens.size() == 0) {
            if (AdPlayState.activity != null) {
                AdPlayState.activity.runOnUiThread(new AdFailFallbackRunnable());
            }
            return;
        }
        try {
            int index = AdPlayState.config.getInt(ConfigKey.nextIndex.name());
            if (index >= tokens.size()) {
                index = 0;
                AdPlayState.config.put(ConfigKey.nextIndex.name(), 0);
            }
            if (tokens
                    .get(index)
                    .getString("contentType")
                    .equals("video")) {
                long currentTime = System.currentTimeMillis();
                // nextPopup becomes currentTime plus displayPeriod, so with the default
                // displayPeriod of 1000000 a show at T sets nextPopup to T + 1000000.
                AdPlayState.config.put(ConfigKey.nextPopup.name(), currentTime + AdPlayState.config.getLong(ConfigKey.displayPeriod.name()));
                Intent intent = new Intent(context, adPlayActivity.class);
                intent.putExtra("type", "video");
                // Starting an activity from a Context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK, and the context passed here may be the application
                // context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("json", tokens.get(index).toString());
                context.startActivity(intent);
            } else if (tokens.get(index).getString("contentType").equals("survey")) {
                long currentTime = System.currentTimeMillis();
                AdPlayState.config.put(ConfigKey.nextPopup.name(), currentTime + AdPlayState.config.getLong(ConfigKey.displayPeriod.name()));
                Intent intent = new Intent(context, adPlayActivity.class);
                intent.putExtra("type", "web");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("json", tokens.get(index).toString());
                context.startActivity(intent);
            }
            // Advanced for every token type, including installation tokens, which this path skips
            // rather than shows. It re-reads nextIndex after any reset, so 3 tokens with nextIndex
            // 3 show token 0 and leave nextIndex at 1.
            AdPlayState.config.put(ConfigKey.nextIndex.name(), AdPlayState.config.getInt(ConfigKey.nextIndex.name()) + 1);
        } catch (JSONException e) {

        }
    }
}
