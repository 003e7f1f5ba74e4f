/*
 * Sets a button's or label's icon from the URL in the command, reusing icons kept in the
 * formatter's shared cache under "icon:" plus the resolved URL. Only an image that loads
 * completely is cached and applied.
 */
package com.tallarix.common.oglml.format.swing;

import com.tallarix.common.util.ContextUtils;

import java.awt.Component;
import java.awt.MediaTracker;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "icon:url" sets the icon of a button or label. A relative url is resolved against the
 * formatter's context ("srcurl"). Loaded icons are kept in the formatter's cache.
 */
public class IconURLSubFormatter implements ISubFormatter {
	private static final Logger cat = LoggerFactory.getLogger(IconURLSubFormatter.class);

	public String getPrefix(){
		return "icon:";
	}

	public void formatControl(ControlFormatter cf, String prefix, String cmd, Component comp){
		if (!(comp instanceof AbstractButton || comp instanceof JLabel))
			return;
		String path = cmd.substring(prefix.length());
		Icon icon;
		try {
			// Without a context the path must be a full URL; a malformed path throws, is logged
			// below and leaves the icon unchanged.
			URL url = cf.getSimpleContext() == null ? new URL(path) : ContextUtils.getFromPath(cf.getSimpleContext(), path);
			// The key uses the resolved URL, so relative paths that resolve to the same URL share
			// one entry.
			String key = "icon:" + url;
			icon = (Icon)cf.getCache().get(key);
			if (icon == null) {
				ImageIcon loaded = new ImageIcon(url);
				// A failed load is not cached, so the next command with this URL tries to load it
				// again.
				if (loaded.getImageLoadStatus() != MediaTracker.COMPLETE) {
					cat.warn("Cannot load icon " + url);
					return;
				}
				cf.getCache().put(key, loaded);
				icon = loaded;
			}
		} catch (Exception e) {
			cat.warn("Bad icon path " + path, e);
			return;
		}
		// The type check at the top ensures that a component that is not a button is a JLabel.
		if (comp instanceof AbstractButton)
			((AbstractButton)comp).setIcon(icon);
		else
			((JLabel)comp).setIcon(icon);
	}
}
