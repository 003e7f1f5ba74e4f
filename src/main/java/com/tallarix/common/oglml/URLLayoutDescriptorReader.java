package com.tallarix.common.oglml;

import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.oglml.utils.EncPanelUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads and parses the XML at a URL ("file:", "http:" ...). For "url#id" the descriptor gives the
 * element with that id.
 */
public class URLLayoutDescriptorReader implements ILayoutDescriptorReader {
	private String src;

	/** The loader is the optional "urlLoader" of the context; reading goes through the URL itself. */
	public URLLayoutDescriptorReader(String src, ICacheableInfoFactory loader) {
		this.src = src;
	}

	public URLLayoutDescriptorReader(URL url, ICacheableInfoFactory loader) {
		this(url.toExternalForm(), loader);
	}

	/** Throws an IOException for a bad URL, an unreadable file or XML that does not parse. */
	@Override
	public ILayoutDescriptor getLayoutDescriptor() throws IOException {
		int hash = src.indexOf('#');
		URL url = new URL(hash < 0 ? src : src.substring(0, hash));
		IXMLLayoutDescriptor desc;
		try (InputStream in = open(url)) {
			desc = new URLLayoutDescriptor(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in, url.toExternalForm()));
		} catch (ParserConfigurationException | SAXException ex) {
			throw new IOException("Cannot parse " + url, ex);
		}
		return hash < 0 ? desc : new SubElementLayoutDescriptor(src.substring(hash + 1), desc);
	}

	/** Opens the URL for reading, through the place protected panel files are opened. */
	static InputStream open(URL url) throws IOException {
		return EncPanelUtils.getDefault().initInputStream(url.openStream());
	}
}
