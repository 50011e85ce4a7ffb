package es.zentarix.dixmax.android.servers;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

public class WebServer extends NanoHTTPD {

    public final static int PORT = 8080;

    private String html;

    public WebServer(String html) throws IOException {
        super(PORT);
        this.html = html;
        start();
    }

    @Override
    public Response serve(IHTTPSession session) {
        return newFixedLengthResponse(html);
    }
}
