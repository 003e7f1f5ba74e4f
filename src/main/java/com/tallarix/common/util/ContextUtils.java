package com.tallarix.common.util;

import java.net.MalformedURLException;
import java.net.URL;

public class ContextUtils {

	/** The path as a URL, resolved against the context's "srcurl" when that is a URL. */
	public static URL getFromPath(ISimpleContext context, String path) throws MalformedURLException {
		Object base = context.getAttribute("srcurl");
		return base instanceof URL ? new URL((URL) base, path) : new URL(path);
	}
}
