package com.t4l.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document into a tree of XMLTags. Tag names are kept as written, with any
 * namespace prefix ("D:href"). Document type declarations are not followed, so no DTD is
 * fetched from the network.
 */
public class XMLParser {

	XMLTag root = new XMLTag("");

	/** Parses the XML file. */
	public XMLParser(File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			parse(new InputSource(in));
		} finally {
			in.close();
		}
	}

	/** Parses the XML text. */
	public XMLParser(String xml) throws IOException {
		parse(new InputSource(new StringReader(xml)));
	}

	/** Parses the XML read from the stream. The stream is not closed. */
	public XMLParser(InputStream in) throws IOException {
		parse(new InputSource(in));
	}

	/**
	 * The root of the tree: a tag with an empty name whose children are the top-level tags of the
	 * document.
	 */
	public XMLTag getTags() {
		return root;
	}

	/**
	 * Whether the text inside tags of this name is kept. Subclasses leave out text that nobody
	 * reads; the tag itself is always kept.
	 */
	protected boolean isTextKept(String tagName) {
		return true;
	}

	private void parse(InputSource source) throws IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			try {
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
				// a parser without this feature reads no external DTD through the resolver below
			}
			SAXParser parser = factory.newSAXParser();
			parser.parse(source, new Handler());
		} catch (SAXException e) {
			IOException e2 = new IOException("Unable to parse the XML: " + e.getMessage());
			e2.initCause(e);
			throw e2;
		} catch (ParserConfigurationException e) {
			IOException e2 = new IOException(e.getMessage());
			e2.initCause(e);
			throw e2;
		}
	}

	class Handler extends DefaultHandler {
		XMLTag current = root;
		StringBuffer text = new StringBuffer();
		boolean keepText = true;

		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		private void flushText() {
			if (text.length() > 0) {
				current.add(text.toString());
				text.setLength(0);
			}
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			flushText();
			XMLTag tag = new XMLTag(qName);
			for (int i = 0; i < attributes.getLength(); i++) {
				tag.setAttribute(attributes.getQName(i), attributes.getValue(i));
			}
			current.add(tag);
			current = tag;
			keepText = isTextKept(qName);
		}

		public void endElement(String uri, String localName, String qName) {
			flushText();
			current.trimIgnorableWhitespace();
			current = current.parent;
			keepText = current.name.length() == 0 || isTextKept(current.name);
		}

		public void characters(char[] ch, int start, int length) {
			if (keepText && current != root)
				text.append(ch, start, length);
		}
	}
}
