package com.tallarix.common.util.stringfixers;

import com.tallarix.common.util.ISimpleContext;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes attribute values dynamic: every %name% whose name is an entry of a lookup in scope
 * (see {@link #LOOKUP_ATTRIBUTE}) is replaced by the entry's value. Unknown names, null and ""
 * come back unchanged.
 */
public class StringFixerRegistry {
	/** Context attribute holding the lookup map (name to value) that %name% resolves against. */
	public static final String LOOKUP_ATTRIBUTE = "OGLMLLookup";

	private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");
	private static final StringFixerRegistry singleton = new StringFixerRegistry();

	public static StringFixerRegistry getSingleton() {
		return singleton;
	}

	/** Any value is taken as its text (null stays null). */
	@SuppressWarnings("unchecked")
	public String fixID(Object obj, ISimpleContext context) {
		String value = obj == null ? null : obj.toString();
		if (value == null || value.indexOf('%') < 0 || context == null) {
			return value;
		}
		Object lookup = context.getAttribute(LOOKUP_ATTRIBUTE);
		if (!(lookup instanceof Map)) {
			return value;
		}
		Matcher m = PLACEHOLDER.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object v = ((Map<String, String>) lookup).get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v.toString() : m.group()));
		}
		return m.appendTail(sb).toString();
	}
}
