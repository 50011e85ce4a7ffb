// Stand-in for XmlToJson of the XmlToJson library, which the package registry does not serve.
// An element becomes an object, repeated sibling elements an array and attributes keys. The text
// of an element without attributes or children is its value; otherwise it goes under "content".
// Prefixed names such as dc:creator stay as written.
package fr.arnaudguyon.xmltojsonlib;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

public class XmlToJson {

    private static final String CONTENT = "content";

    private final String xml;

    private XmlToJson(String xml) {
        this.xml = xml;
    }

    /**
     * Returns null when the text is not well-formed XML.
     */
    public JSONObject toJson() {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            int event = parser.next();
            while (event != XmlPullParser.START_TAG) {
                if (event == XmlPullParser.END_DOCUMENT) return null;
                event = parser.next();
            }
            JSONObject json = new JSONObject();
            json.put(parser.getName(), readElement(parser));
            return json;
        } catch (XmlPullParserException | IOException | JSONException e) {
            return null;
        }
    }

    // Reads from the element's start tag to its end tag.
    private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            object.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                addChild(object, name, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
        String content = text.toString().trim();
        if (object.length() == 0) return content;
        if (content.length() > 0) object.put(CONTENT, content);
        return object;
    }

    private static void addChild(JSONObject object, String name, Object child) throws JSONException {
        Object existing = object.opt(name);
        if (existing == null) {
            object.put(name, child);
        } else if (existing instanceof JSONArray) {
            ((JSONArray) existing).put(child);
        } else {
            object.put(name, new JSONArray().put(existing).put(child));
        }
    }

    public static class Builder {

        private final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        public XmlToJson build() {
            return new XmlToJson(xml);
        }
    }
}
