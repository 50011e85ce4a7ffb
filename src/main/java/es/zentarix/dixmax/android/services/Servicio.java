/*
 * Small helpers that work from a Context. One reads an ad-unit preference, one checks whether this
 * app's package belongs to a foreground process, and one gives the Wi-Fi IPv4 address as text. The
 * no-argument constructor leaves context null, and every method reads context, so callers need the
 * Context constructor.
 */
package es.zentarix.dixmax.android.services;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiManager;

import es.zentarix.dixmax.android.utils.Widget;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class Servicio {

    private Context context;

    public Servicio(Context ct) {
        context = ct;
    }

    public Servicio() {
    }

    /**
     * Returns false when the "id_int" preference contains "pub" and true for any other value.
     */
    public boolean isPremium() {
        String admob = Widget.getDataPref(context, "id_int");
        if (admob.contains("pub")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Scans all running processes. Any process with foreground importance whose package list
     * contains this app's package makes the result false. If none does, the result stays true.
     */
    public boolean isAppInBackground() {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }
        return isInBackground;
    }

    public String getDeviceIp() {
        WifiManager wim = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WifiManager packs the IPv4 address with the first octet in the lowest byte, while
        // ByteBuffer writes big-endian bytes, so the bytes are reversed. For example, 0x0100A8C0
        // gives 01 00 A8 C0, which reverses to 192.168.0.1.
        byte[] ipAddress = ByteBuffer.allocate(4).putInt(wim.getConnectionInfo().getIpAddress()).array();
        ArrayUtils.reverse(ipAddress);
        InetAddress myaddr = null;
        try {
            myaddr = InetAddress.getByAddress(ipAddress);
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        }
        return (myaddr == null) ? null : myaddr.getHostAddress();
    }

}
