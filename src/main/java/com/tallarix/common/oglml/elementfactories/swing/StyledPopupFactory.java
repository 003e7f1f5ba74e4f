/*
 * Builds a balloon popup from a "popup" element, using its first child element as the description
 * of the balloon content. getStyledElement configures a BalloonTipControl subclass with group
 * ownership, title and menu size, and returns the control's triggers, each styled from the popup
 * element. The content is built in createBalloonContents; when delay resolves to "false", this
 * happens at once through getBalloonContents. After each build, restoreSelectionsAndRunOnLoads is
 * posted to the Swing event thread, where it reposts itself while OnLoadCount is positive and then
 * reports rebuildComplete.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.BalloonTipControl;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This element factory generates a popup balloon whose contents are built from the first child element.
 */
public class StyledPopupFactory extends AbstractElementFactory {

	// XML tag name
	public static final String TAG_NAME = "popup";

	@Override
	public Component[] getStyledElement(Element e, final IStyledElementContext<Component> context) throws OGLMLException {
		// Is there actually a popup tag to process?
		if (e == null) {
			return null;
		}

		// Check if this is a popup tag
		if (!e.getTagName().equals(TAG_NAME)) {
			return null;
		}
		
		Element contents = null;
		NodeList nl = e.getChildNodes();
		// Only element nodes count, so text and comment nodes before the first element are
		// skipped; a popup with no child element yields null.
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			if (node instanceof Element) {
				contents = (Element) node;
				break;
			}
		}
		if (contents == null) {
			return null;
		}
		final Element finalContents = contents;
		
		BalloonTipControl balloonControl = new BalloonTipControl(StringFixerRegistry.getSingleton().fixID(e.getAttribute("name"), context)) {

			// Waits for pending on-load work by reposting itself through invokeLater while the
			// context's OnLoadCount is a positive Integer. After that, it clears LoadElement at
			// window scope and passes the control's contents to rebuildComplete. A null context
			// skips both steps.
			protected void restoreSelectionsAndRunOnLoads(final boolean restoreComplete) {
				if (context != null) {
					final Object onLoadCount = context.getAttribute("OnLoadCount");
					if (onLoadCount instanceof Integer && ((Integer) onLoadCount).intValue() > 0) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								restoreSelectionsAndRunOnLoads(restoreComplete);
								return;
							}
						});
						return;
					} else {
						context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "LoadElement", null);
					}
				}
				// The contents as built are reported; building nothing is not tried again here, as
				// that build would schedule this step once more.
				if (context != null) {
					context.rebuildComplete(this.contents, null);
				}
			}

			@Override
			protected Component createBalloonContents() {
				try {
					boolean waitToLoadOverride = false;
					Object oldWaitToLoadValue = null;
					Component[] comps = null;
					try {
						int width = -1, height = -1;
						if (finalContents.hasAttribute("width")) {
							width = StringParseUtils
									.parseIntSafe(StringFixerRegistry
											.getSingleton()
											.fixID(finalContents.getAttribute("width"),
													context));
						}
						if (finalContents.hasAttribute("height")) {
							height = StringParseUtils.parseIntSafe(StringFixerRegistry.getSingleton()
									.fixID(finalContents.getAttribute("height"),
											context));
						}
						// When either dimension is missing or not positive, waitToLoad is set to
						// "true" in local scope for this build, and the previous local value is
						// saved so it can be restored.
						if (width <= 0 || height <= 0) {
							waitToLoadOverride = true;
							oldWaitToLoadValue = context.getAttribute(
									ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY,
									"waitToLoad");
							context.putAttribute(
									ISimpleContext.AttributeScope.SCOPE_LOCAL,
									"waitToLoad", "true");
						}
						comps = context
								.getOglmlElementFactory().getStyledElement(
								finalContents, context);
						// A positive width or height overrides only that axis of the first
						// component's preferred size; for example, width=200 with no height keeps
						// the preferred height and sets the width to 200.
						if (comps != null && comps.length > 0
								&& (width > 0 || height > 0)) {
							Dimension pref = new Dimension(comps[0]
									.getPreferredSize());
							if (width > 0) {
								pref.width = width;
							}
							if (height > 0) {
								pref.height = height;
							}
							comps[0].setPreferredSize(pref);
						}
					} finally {
						// Runs even if the build throws: it restores the saved waitToLoad value
						// and always posts restoreSelectionsAndRunOnLoads(true).
						if (waitToLoadOverride) {
							context.putAttribute(
									ISimpleContext.AttributeScope.SCOPE_LOCAL,
									"waitToLoad", oldWaitToLoadValue);
						}

						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								restoreSelectionsAndRunOnLoads(true);
							}
						});
					}
					// Only the first built component becomes the balloon content. An
					// OGLMLException makes it a bad-value label instead.
					if (comps != null && comps.length > 0)
						return comps[0];
				} catch (OGLMLException ex) {
					return displayBadValueException(finalContents, context, ex);
				}
				// Reached when the build produced no components.
				return null;
			}
		};
		// Popups are given equal owners when they share the same root context and the same
		// resolved group name, as defined by GroupOwnerObject equality.
		if (e.hasAttribute("group")) {
			balloonControl.setOwner(new GroupOwnerObject(context, StringFixerRegistry.getSingleton().fixID(e.getAttribute("group"), context)));
		}
		if (e.hasAttribute("title")) {
			balloonControl.setTitle(StringFixerRegistry.getSingleton().fixID(e.getAttribute("title"), context));
			balloonControl.setTitleLocked(true);
		}
		
		// The menu size is parsed with Integer.parseInt, not parseIntSafe, so a non-numeric width
		// or height here throws NumberFormatException.
		if (finalContents.hasAttribute("width")) {
			balloonControl.setMenuWidth(Integer.parseInt(StringFixerRegistry.getSingleton().fixID(finalContents.getAttribute("width"), context)));
		}
		if (finalContents.hasAttribute("height")) {
			balloonControl.setMenuHeight(Integer.parseInt(StringFixerRegistry.getSingleton().fixID(finalContents.getAttribute("height"), context)));
		}
		// Only a resolved value of exactly "false" builds the contents now.
		if ("false".equals(StringFixerRegistry.getSingleton().fixID(finalContents.getAttribute("delay"), context))){
			balloonControl.getBalloonContents();	//activates it now.
		}
		
		for (JComponent comp : balloonControl.getTriggers()) {
			fixComponentStyle(e, context, comp);
		}
		return balloonControl.getTriggers();
	}
	
	/**
	 * Identifies an owner by the outermost context, found by following getParentContext to its
	 * end, together with the group name. Popups created in nested contexts under one root with the
	 * same group therefore compare equal.
	 */
	protected static class GroupOwnerObject {
		
		private Object ownerObject;
		private String group;
		
		public GroupOwnerObject(IStyledElementContext<Component> context, String group) {
			while (context.getParentContext() != null) {
				context = context.getParentContext();
			}
			ownerObject = context;
			this.group = group;
		}

		/**
		 * hashCode and equals both use ownerObject and group and tolerate nulls, so objects that
		 * are equal also share a hash, as hashed lookups require.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((ownerObject == null) ? 0 : ownerObject.hashCode());
			result = prime * result + ((group == null) ? 0 : group.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			GroupOwnerObject other = (GroupOwnerObject) obj;
			if (ownerObject == null) {
				if (other.ownerObject != null)
					return false;
			} else if (!ownerObject.equals(other.ownerObject))
				return false;
			if (group == null) {
				if (other.group != null)
					return false;
			} else if (!group.equals(other.group))
				return false;
			return true;
		}
		
		
		
	}
}
