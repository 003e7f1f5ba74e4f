package com.tallarix.common.util;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/** A DOM load-and-save parser with a way to wrap XML text as its input. */
public class ParserWithInput {
	private final DOMImplementationLS ls;
	private final LSParser parser;

	protected ParserWithInput(DOMImplementationLS ls) {
		this.ls = ls;
		this.parser = ls.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
	}

	/** A new parser each call, since an LSParser is not safe to share between threads. */
	public static ParserWithInput getParserWithInput() {
		try {
			DOMImplementation impl = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
			return new ParserWithInput((DOMImplementationLS) impl.getFeature("LS", "3.0"));
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public LSParser getParser() {
		return parser;
	}

	public LSInput createInput(String xml) {
		LSInput input = ls.createLSInput();
		input.setStringData(xml);
		return input;
	}
}
