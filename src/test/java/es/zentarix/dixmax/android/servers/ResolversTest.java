/*
 * Checks the resolvers that extract a direct video link from a host page by plain HTTP, run
 * against StubServer. Each resolver must return the expected link for a known page and null for a
 * missing one. A MyProgressDialog built on a bare Activity is passed wherever a resolver takes a
 * dialog. The StreamCloud and GamoVideo tests also check that the older method on the same URL
 * gives the same link as the newer one.
 */
package es.zentarix.dixmax.android.servers;

import android.app.Activity;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.utils.MyProgressDialog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResolversTest {

    private MyProgressDialog mpd;

    @BeforeClass
    public static void startServer() {
        // Started once for the whole class, before any resolver call reaches the stub hosts.
        StubServer.start();
    }

    @Before
    public void setUp() {
        // A fresh dialog per test, so the closed-dialog check in vidozaAndNowVideo does not depend
        // on an earlier test.
        mpd = new MyProgressDialog(Robolectric.buildActivity(Activity.class).setup().get(), R.mipmap.ic_launcher);
    }

    @Test
    public void vidozaAndNowVideo() {
        assertEquals("https://vidoza.net/vz201/v.mp4", Vidoza.getFasterLink(mpd, "https://vidoza.net/vz201.html"));
        assertNull(Vidoza.getFasterLink(mpd, "https://vidoza.net/missing.html"));
        assertEquals("http://www.nowvideo.sx/nv201/v.mp4", NowVideo.getFasterLink(mpd, "http://www.nowvideo.sx/video/nv201"));
        assertNull(NowVideo.getFasterLink(mpd, "http://www.nowvideo.sx/video/missing"));
        // A first page that fails to load (here not found) gives no link and closes the dialog.
        assertNull(NowVideo.getFasterLink(mpd, "http://www.nowvideo.sx/gone/v.mp4"));
        // The failed first load must leave the dialog no longer showing.
        assertFalse(mpd.isShowing());
    }

    @Test
    public void gamoVideoAndItsFallback() {
        assertEquals("http://gamovideo.com/gm202/v.mp4", GamoVideo.getFasterLink(mpd, "http://gamovideo.com/gm202"));
        String packed = "http://gamovideo.com/embed-gm203-640x360.html";
        // The second argument is passed as null; only the embed URL matters here.
        String link = GamoVideo.getFasterLinkV2(mpd, null, packed);
        // The path is matched as a 64-character hex token rather than compared literally, and the
        // link itself is the failure message.
        assertTrue(link, link.matches("http://s12\\.gamovideo\\.com:8777/[0-9a-f]{64}/v\\.mp4"));
        // The plain getFasterLink on the same packed embed page must return exactly the link that
        // getFasterLinkV2 gave.
        assertEquals(link, GamoVideo.getFasterLink(mpd, packed));
        assertNull(GamoVideo.getFasterLink(mpd, "http://gamovideo.com/missing"));
        assertNull(GamoVideo.getFasterLinkV2(mpd, null, "http://gamovideo.com/embed-missing-640x360.html"));
    }

    @Test
    public void streamCloudAndV2() {
        // An embed URL resolves directly to the video link, with null and false for the other two
        // arguments.
        assertEquals("https://streamcloud.eu/sc202/video.mp4", StreamCloud.getFasterStreamCloudUrl("https://streamcloud.eu/embed-sc202.html", null, false));
        String form = "https://streamcloud.eu/sc201/El_Ultimo_Tren.html";
        // The form page sc201 resolves to the same video link through StreamCloudV2 and through
        // StreamCloud.
        assertEquals("https://streamcloud.eu/sc201/video.mp4", StreamCloudV2.getFasterStreamCloudUrl(form));
        assertEquals("https://streamcloud.eu/sc201/video.mp4", StreamCloud.getFasterStreamCloudUrl(form, null, false));
        assertNull(StreamCloudV2.getFasterStreamCloudUrl("https://streamcloud.eu/missing/Nada.html"));
        assertNull(StreamCloud.getFasterStreamCloudUrl("https://streamcloud.eu/missing/Nada.html", null, false));
    }
}
