package com.tallarix.common.oglml.htmlpatch;

import com.tallarix.common.oglml.format.GenericControlFormatter;

import java.awt.Component;

import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;

/**
 * <p>The patched HTMLEditorKit resolves a limitation of HTMLEditorKit where custom HTML elements may not be used.
 * This limitation is removed and allows this editor kit to be used as a suitable media for the display of OGLML
 * parsed documents.</p>
 * <p>The patched HTMLEditorKit uses an internal view factory for the purpose of supporting Generic Control objects.</p>
 *
 */
public class PatchedHTMLEditorKit extends HTMLEditorKit {

	private static final long serialVersionUID = -3478038121149317815L;
	
	private PatchedHTMLViewFactory defaultFactory;
	
	public PatchedHTMLEditorKit() {
		this(null);
	}
	
	public PatchedHTMLEditorKit(GenericControlFormatter<Component> formatter) {
		// Every getViewFactory call returns this one factory instance. The no-argument constructor
		// passes a null formatter straight through to it.
		defaultFactory = new PatchedHTMLViewFactory(formatter);
	}
	
	@Override
	public ViewFactory getViewFactory() {
		return defaultFactory;
	}

}
