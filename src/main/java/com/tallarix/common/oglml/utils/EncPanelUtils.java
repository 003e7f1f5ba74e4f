package com.tallarix.common.oglml.utils;

import java.io.InputStream;

/**
 * The place where panel files are opened for reading, where protected panels would be opened.
 * Nothing is decoded: streams pass through unchanged.
 */
public class EncPanelUtils {
	private static final EncPanelUtils DEFAULT = new EncPanelUtils();

	public static EncPanelUtils getDefault() {
		return DEFAULT;
	}

	public InputStream initInputStream(InputStream in) {
		return in;
	}
}
