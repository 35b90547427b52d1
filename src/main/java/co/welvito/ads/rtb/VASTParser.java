/*
 * Turns VAST XML text into a VASTAd with the platform DOM parser, copying trimmed element texts
 * into the ad's fields and lists. getElementsByTagName matches descendants at any depth, so
 * AdSystem, AdTitle and Impression are found anywhere under the root. Duration, ClickThrough and
 * MediaFile are read only from inside the first Linear element. A single element that is absent
 * reads as null, and absent repeated elements add nothing to their list.
 */
package co.welvito.ads.rtb;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Reads a VAST document into a VASTAd. Only the first Linear creative is read.
 */
class VASTParser {

    /**
     * Returns null when the text is not a VAST document.
     */
    VASTAd parse(String vastXml) {
        Document document;
        try {
            // Any exception, malformed XML included, becomes null, so callers check only one
            // outcome.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(vastXml)));
        } catch (Exception e) {
            return null;
        }
        Element root = document.getDocumentElement();
        if (!root.getTagName().equals("VAST")) {
            return null;
        }
        VASTAd vastAd = new VASTAd();
        vastAd.adSystem = firstText(root, "AdSystem");
        vastAd.adTitle = firstText(root, "AdTitle");
        addTexts(root, "Impression", vastAd.impressions);
        // item(0) gives null when there is no Linear at all, which the check below relies on.
        Element linear = (Element) root.getElementsByTagName("Linear").item(0);
        if (linear != null) {
            vastAd.creative.duration = firstText(linear, "Duration");
            addTexts(linear, "ClickThrough", vastAd.creative.videoClicks);
            addTexts(linear, "MediaFile", vastAd.creative.mediaFiles);
        }
        return vastAd;
    }

    private static String firstText(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        // getTextContent joins plain text and CDATA alike, and trim drops surrounding whitespace:
        // "<MediaFile>\n url \n</MediaFile>" gives "url".
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    private static void addTexts(Element parent, String tag, List<String> texts) {
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent().trim());
        }
    }
}
