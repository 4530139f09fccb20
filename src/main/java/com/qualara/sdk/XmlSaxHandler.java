/*
 * Base class for SAX handlers that each build a result of type T, usable as a root parser or as a
 * nested child handler. parseStream runs a namespace-aware parser over a stream with this handler
 * and then returns buildResult. A parent can pass a subtree to a child through beginParse. The
 * child then becomes the reader's content, entity, error and DTD handler and receives the opening
 * element again. The base endElement gives the reader back to the parent and forwards the end
 * event, so a child covering nested elements must pass only its own closing tag to it.
 */
package com.qualara.sdk;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlSaxHandler<T> extends DefaultHandler {
    protected SAXParser parser;
    /**
     * Null for a root handler; set for a child that must return control on its closing element.
     */
    protected final XmlSaxHandler<?> parent;

    public XmlSaxHandler() {
        parent = null;
    }

    protected XmlSaxHandler(XmlSaxHandler<?> parent) {
        this.parent = parent;
    }

    /**
     * Meant to be called from the parent's startElement with that event's arguments, so the child
     * sees its own opening tag.
     */
    public final void beginParse(final SAXParser saxParser, final String nsUri, final String localName, final String qName,
            final Attributes attributes) throws SAXException {
        parser = saxParser;
        parser.getXMLReader().setContentHandler(this);
        parser.getXMLReader().setEntityResolver(this);
        parser.getXMLReader().setErrorHandler(this);
        parser.getXMLReader().setDTDHandler(this);

        startElement(nsUri, localName, qName, attributes);
    }

    @Override
    public void endElement(String nsUri, String localName, String qName) throws SAXException {
        // A root handler does nothing here.
        if (parent != null) {
            parser.getXMLReader().setContentHandler(parent);
            parser.getXMLReader().setEntityResolver(parent);
            parser.getXMLReader().setErrorHandler(parent);
            parser.getXMLReader().setDTDHandler(parent);
            // The parent also sees the child's closing tag, after the reader is switched back.
            parent.endElement(nsUri, localName, qName);
        }
    }

    public final T parseStream(final InputStream is) throws SAXException, ParserConfigurationException, IOException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        try {
            // Do not resolve external entities from untrusted input
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // Parser does not support these features
        }
        // Kept in the field so this handler can pass it on to child handlers' beginParse.
        parser = spf.newSAXParser();
        parser.parse(is, this);
        return buildResult();
    }

    /**
     * Called once, after the whole stream has been parsed, to produce parseStream's return value.
     */
    protected abstract T buildResult();
}
