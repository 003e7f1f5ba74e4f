package com.tallarix.common.oglml.widgets;

import com.tallarix.common.oglml.format.GenericControlFormatter;

import java.awt.Component;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.text.html.HTMLDocument;

/**
 * A read-only, see-through pane showing HTML text in the component's font; like a label it takes
 * no keyboard focus. Relative images and links resolve against the formatter's context ("srcurl").
 */
public class HTMLSnippetPane extends JEditorPane {
	private static final long serialVersionUID = 1L;

	public HTMLSnippetPane(GenericControlFormatter<Component> formatter) {
		super("text/html", "");
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		Object base = formatter == null || formatter.getSimpleContext() == null ? null : formatter.getSimpleContext().getAttribute("srcurl");
		if (base instanceof URL)
			((HTMLDocument) getDocument()).setBase((URL) base);
	}
}
