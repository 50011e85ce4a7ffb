/*
 * Static helpers used across the app: turning stream-host links into a host key, a file id and an
 * embed link, building season labels, device and storage queries, session reset, error reporting
 * and queued downloads. getEmbedLink calls getStreamLinkId, which calls getStreamHost, so all
 * three work from the same host keys, and a link whose host matches no key gives an empty string.
 * Preferences are written through Widget. downloadFile checks the free space from getStorageInfo
 * before it hands back a DownloadManagerFile. getNavigationBarHeight and hasNavBar call each
 * other, and the boolean flag stops the cycle.
 */
package es.zentarix.dixmax.android.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Patterns;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import es.zentarix.dixmax.android.Main;
import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.models.DownloadManagerFile;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Random;
import java.util.Stack;

import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;

public class Utils {

    /**
     * Parses the count from text, so "3" gives three labels made from the singular season word
     * followed by 1, 2 and 3. Non-numeric text throws NumberFormatException and a negative count
     * throws NegativeArraySizeException.
     */
    public static String[] seasonMaker(String sT, Context mcontext) {
        int count = Integer.parseInt(sT);
        String s = mcontext.getString(R.string.sName) + " ";
        String[] seasons = new String[count];
        for (int a = 0; a < count; a++) {
            seasons[a] = s + (a + 1);
        }
        return seasons;
    }

    /**
     * Both bounds are inclusive: from=1, to=6 calls nextInt(6) and adds 1, giving 1 to 6. When to
     * is less than from the bound is not positive and nextInt throws IllegalArgumentException.
     */
    public static int rand(int from, int to) {
        Random rand;
        rand = new Random();
        return rand.nextInt(to - from + 1) + from;
    }

    public static String getStreamHost(String string) {
        String[] parts = string.split("/");
        String hostPart = parts[2];
        String host = hostPart.contains("www.") ? hostPart.replaceAll("www.", "") : hostPart;
        return host.split("\\.")[0].toLowerCase();
    }

    /**
     * The id sits at a host-specific index in the '/'-split link. Index 3 is the first path
     * segment and index 4 skips one path segment. A link with too few segments throws
     * ArrayIndexOutOfBoundsException, and an unknown host returns "".
     */
    public static String getStreamLinkId(String string) {
        String hostId = "";
        switch (getStreamHost(string)) {
            case "streamcloud":
                String[] parts = string.split("/");
                hostId = parts[3].replace("/", "");
                break;
            case "openload":
                String[] parts1 = string.split("/");
                hostId = parts1[4].replace("/", "");
                break;
            case "streamango":
                String[] parts2 = string.split("/");
                hostId = parts2[4].replace("/", "");
                break;
            case "vidoza":
                String[] parts3 = string.split("/");
                hostId = parts3[3].replace("/", "").replace(".html", "");
                break;
            case "gamovideo":
                String[] parts4 = string.split("/");
                hostId = parts4[3].replace("/", "");
                break;
            // For this host the segment may have the form embed-ID.html. Both the prefix and the
            // suffix are stripped so that only ID is left.
            case "tvad":
                String[] parts5 = string.split("/");
                hostId = parts5[3].replace("/", "");
                if (string.contains("embed-")) {
                    hostId = hostId.replace("embed-", "");
                    hostId = hostId.replace(".html", "");
                }
                break;
        }
        return hostId;
    }

    /**
     * Rebuilds a playable embed link from the host key and the extracted id. The result is "" for
     * any host without a case here.
     */
    public static String getEmbedLink(String string) {
        String embedLink = "";
        switch (getStreamHost(string)) {
            case "streamcloud":
                embedLink = "http://streamcloud.pro/i/" + getStreamLinkId(string);
                break;
            case "openload":
                embedLink = "https://openload.co/embed/" + getStreamLinkId(string);
                break;
            case "streamango":
                embedLink = "https://streamango.com/embed/" + getStreamLinkId(string);
                break;
            case "vidoza":
                embedLink = "https://vidoza.net/embed-" + getStreamLinkId(string) + ".html";
                break;
            case "gamovideo":
                String fId = getStreamLinkId(string);
                // An id that still has the embed- form keeps only the text between the first and
                // second '-'.
                fId = (fId.contains("embed-")) ? fId.split("-")[1] : fId;
                embedLink = "http://gamovideo.com/embed-" + fId + "-640x360.html";
                break;
            case "tvad":
                embedLink = "https://tvad.me/embed-" + getStreamLinkId(string) + ".html";
                break;
        }
        return embedLink;
    }

    public static Boolean isEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Lowercasing first makes the result case-insensitive, so "ABC" and "abc" give the same
     * decimal string. That string may be negative, because String.hashCode is a signed int.
     */
    public static String hashCode(String text) {
        text = text.toLowerCase();
        return String.valueOf(text.hashCode());
    }

    /**
     * "name" gives the version name. Any other id, including an unknown one, gives the fixed
     * numeric code.
     */
    public static String getAppVersion(String id) {
        switch (id) {
            case "name":
                return "1.1.4";
            default:
                return String.valueOf(15);
        }
    }

    /**
     * "1" gives "1 " plus the lowercased singular word, and any other number gives the plural
     * word. Both results end with a trailing space.
     */
    public static String seasonSimpleMaker(String size, Context mContext) {
        return size + " " + ((Integer.parseInt(size) == 1) ? mContext.getString(R.string.sName).toLowerCase() + " " : mContext.getString(R.string.sPluralName) + " ");
    }

    /**
     * Returns the system dimen in pixels when the resource exists and either checkNav is true or
     * hasNavBar agrees; otherwise it returns 0. hasNavBar passes true, so the || short-circuits
     * and the two methods do not recurse.
     */
    private static int getNavigationBarHeight(Context context, boolean checkNav) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0 && (checkNav || hasNavBar(context))) {
            return context.getResources().getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     * Stored values are reset and Firebase signs out before Main starts, so the new screen sees
     * the logged-out state. The context must be an Activity, or the cast throws
     * ClassCastException.
     */
    public static void relogin(Context mContext) {
        Widget.putDataPref(mContext, "sid", mContext.getString(R.string.urlDefault));
        FirebaseAuth.getInstance().signOut();
        Widget.putDataPref(mContext, "floatlink", "need");
        Widget.putDataPref(mContext, "webserver", "stop");
        Toast.makeText(mContext, "Session caducada, inicia otra vez", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(mContext, Main.class);
        mContext.startActivity(intent);
        ((Activity) mContext).finish();
    }

    /**
     * The runnable is queued on the main looper even when the caller is already on the main
     * thread, so it runs later, never inline.
     */
    public static void runOnUiThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void externalPlayer(String url, Context mContext) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        // Tags the link with a video MIME type so that video player apps are offered. If no app
        // matches, startActivity throws ActivityNotFoundException.
        intent.setDataAndType(Uri.parse(url), "video/mp4");
        mContext.startActivity(intent);
    }

    /**
     * Builds a GET query from the error text and device fields and sends it on a new thread, so
     * the caller never waits. Network failures are ignored.
     */
    public static void registerError(String error) {
        int sdkVersion = Build.VERSION.SDK_INT;
        String phoneName = Build.MANUFACTURER;
        String phoneModelName = Build.MODEL;
        String response = "response null or empty";
        String encodedUrl;
        if (error != null && !error.isEmpty()) {
            String responseTmp = error;
            responseTmp = responseTmp.replace("&", "");
            // Text longer than 1000 characters is cut to its first 999 characters before encoding.
            if (responseTmp.length() > 1000) {
                responseTmp = responseTmp.substring(0, 999);
            }
            try {
                // If encoding throws, response keeps its placeholder text.
                response = URLEncoder.encode(responseTmp, "utf-8");
            } catch (Exception ignored) {
            }
        }
        encodedUrl = "https://service.example/api/v1/get/error_report?error=" + response + "&phone=" + phoneName + "&model=" + phoneModelName + "&os=" + sdkVersion;
        Thread threadA = new Thread(new Runnable() {
            public void run() {
                try {
                    Jsoup.connect(encodedUrl)
                            .timeout(50000)
                            .parser(Parser.htmlParser())
                            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Safari/537.36")
                            .get();
                } catch (IOException e) {
                }
            }
        });
        threadA.start();
    }

    // True when the device has no hardware menu/back keys or reports a soft navigation bar
    public static boolean hasNavBar(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        boolean shouldCheckNavBar = !hasMenuKey && !hasBackKey;

        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        // The final check passes true, so it reports a bar whenever the system height dimen is
        // positive.
        return ((id > 0 && resources.getBoolean(id)) || shouldCheckNavBar || getNavigationBarHeight(context, true) > 0);
    }

    public static boolean isTablet(Context context) {
        // Masks out the screen-size bits. Large and xlarge layouts count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Bubble sort that sorts the given array in place and returns that same array. It makes
     * length-1 passes, and an empty or one-element array is returned unchanged.
     */
    public static int[] sortArray(int[] a) {
        for (int i = 0; i < a.length - 1; i++) {
            for (int j = 0; j < a.length - 1; j++) {
                if (a[j] > a[j + 1]) {
                    int t = a[j];
                    a[j] = a[j + 1];
                    a[j + 1] = t;
                }
            }
        }
        return a;
    }

    /**
     * Byte counts for the data partition under the keys total, free and used. "free" counts only
     * the blocks available to the app. Any failure gives all three as 0.
     */
    public static HashMap<String, Long> getStorageInfo() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            long total = (statFs.getBlockCountLong() * statFs.getBlockSizeLong());
            long free = (statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong());
            HashMap<String, Long> output = new HashMap<>();
            output.put("total", total);
            output.put("free", free);
            output.put("used", total - free);
            return output;
        } catch (Exception E) {
            HashMap<String, Long> output = new HashMap<>();
            output.put("total", 0L);
            output.put("free", 0L);
            output.put("used", 0L);
            return output;
        }
    }


    /**
     * Walks the tree with an explicit stack instead of recursion. It sums only regular file
     * lengths, and it skips directories whose listFiles returns null, such as unreadable ones.
     */
    public static long getDirSize(File mainDirectory) {
        final Stack<File> dirlist = new Stack<>();
        dirlist.clear();

        dirlist.push(mainDirectory);

        long result = 0;
        while (!dirlist.isEmpty()) {
            File dirCurrent = dirlist.pop();

            File[] fileList = dirCurrent.listFiles();
            if (fileList == null) {
                continue;
            }
            for (File f : fileList) {
                if (f.isDirectory()) {
                    dirlist.push(f);
                } else {
                    result += f.length();
                }
            }
        }
        return result;
    }

    /**
     * Queues the download, waits for the DownloadManager to record a total size, then checks free
     * space. The sleep blocks the calling thread for a second.
     */
    public static DownloadManagerFile downloadFile(String URL, Activity mActivity, String title, String id, String server, int inxMirror) {
        DownloadManager downloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        String destination = Environment.DIRECTORY_DOWNLOADS;
        // Colons are removed below before the name is used as the file name.
        String fileName = id + "@" + server + " _ " + title;
        Uri uri = Uri.parse(URL);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(true)
                .setTitle(mActivity.getString(R.string.app_name))
                .setDescription(mActivity.getString(R.string.down_prog_only) + " " + title)
                .setDestinationInExternalFilesDir(mActivity, destination, fileName.replaceAll(":", ""));

        long idDownload = downloadManager.enqueue(request);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(idDownload);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            downloadManager.remove(idDownload);
            // An interrupted wait cancels the queued download and returns null.
            return null;
        }

        Cursor cursor = downloadManager.query(query);

        if (cursor.moveToFirst()) {
            int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            long fileSize = cursor.getLong(sizeIndex);
            cursor.close();

            // If free space is no larger than the reported size, the download is removed and the
            // result carries id -1. An unknown size is reported as -1, which passes this check.
            if ((long) getStorageInfo().get("free") <= fileSize) {
                downloadManager.remove(idDownload);
                return new DownloadManagerFile(downloadManager, -1L);
            } else {
                return new DownloadManagerFile(downloadManager, idDownload);
            }
        } else {
            cursor.close();
            // No row for the id means the download cannot be tracked, so it is removed and null is
            // returned.
            downloadManager.remove(idDownload);
        }
        return null;
    }

}
