package com.tallarix.common.oglml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;

/**
 * A document read from a URL, and the per-document caches of what a document fetched: layouts
 * under the "descriptorCache" user data and script text under "scriptCache", both keyed by URL.
 */
public class URLLayoutDescriptor extends XMLLayoutDescriptor {

	public URLLayoutDescriptor(Document document) {
		super(document);
	}

	/** Stores a descriptor under its URL without fragment. A sub-element is stored as its whole document. */
	public static void cacheDescriptor(Document document, String url, IXMLLayoutDescriptor descriptor) {
		if (descriptor instanceof SubElementLayoutDescriptor) {
			descriptor = ((SubElementLayoutDescriptor) descriptor).getParent();
		}
		getCache(document, "descriptorCache").put(url, descriptor);
	}

	/**
	 * The text of the absolute URL src as fetched once for this document. A src not read yet is
	 * read now and kept. Returns null if it cannot be read.
	 */
	public static String getCachedScript(Document document, String src) {
		Map<String, Object> cache = getCache(document, "scriptCache");
		Object text = cache.get(src);
		if (text == null) {
			try (InputStream in = URLLayoutDescriptorReader.open(new URL(src))) {
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				cache.put(src, text);
			} catch (IOException ex) {
				return null;
			}
		}
		return (String) text;
	}

	@SuppressWarnings("unchecked")
	private static synchronized Map<String, Object> getCache(Document document, String key) {
		Object cache = document.getUserData(key);
		if (!(cache instanceof Map<?, ?>)) {
			cache = new ConcurrentHashMap<String, Object>();
			document.setUserData(key, cache, null);
		}
		return (Map<String, Object>) cache;
	}
}
