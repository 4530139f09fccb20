/*
 * Stand-in for the AdMarvel SDK, the host that loads ad network adapters by class name: the
 * members its adapters and their listeners call, and AdMarvelHost, which does the host's part
 * (load an adapter, read the ad XML, request banners and interstitials, display, clean up).
 */
package com.admarvel.android.ads;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads an ad's XML; its parsed data is the first element with its attributes.
 */
public class AdMarvelXMLReader {
	private final AdMarvelXMLElement root;

	public AdMarvelXMLReader(String xml) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(xml));
		while (parser.next() != XmlPullParser.START_TAG) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) throw new IllegalArgumentException("no element in the ad XML");
		}
		root = new AdMarvelXMLElement();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			root.getAttributes().put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
	}

	public AdMarvelXMLElement getParsedXMLData() {
		return root;
	}
}
