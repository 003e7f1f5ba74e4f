package com.tallarix.common.oglml.widgets;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.util.ContextUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the image at src stretched over the component. A relative src is resolved against the
 * formatter's context. The preferred size is the given width and height; a missing one follows
 * the image's aspect, and with neither the image's own size is used.
 */
public class ImagePane extends JComponent {
	private static final long serialVersionUID = 1L;
	private static final Logger cat = LoggerFactory.getLogger(ImagePane.class);

	private final GenericControlFormatter<Component> formatter;
	private Image image;
	private int width = -1, height = -1;

	public ImagePane(GenericControlFormatter<Component> formatter) {
		this.formatter = formatter;
	}

	/** Plain digit strings set a size; anything else leaves that side free. */
	public void setImageSize(String width, String height) {
		this.width = width != null && width.matches("\\d+") ? Integer.parseInt(width) : -1;
		this.height = height != null && height.matches("\\d+") ? Integer.parseInt(height) : -1;
		revalidate();
	}

	/** Loads the image; an empty or unreadable src shows nothing. */
	public void setSrc(String src) {
		image = null;
		if (src != null && !src.isEmpty()) {
			try {
				URL url = formatter == null || formatter.getSimpleContext() == null ? new URL(src) : ContextUtils.getFromPath(formatter.getSimpleContext(), src);
				ImageIcon icon = new ImageIcon(url);
				if (icon.getImageLoadStatus() == MediaTracker.COMPLETE)
					image = icon.getImage();
				else
					cat.warn("Cannot load image " + url);
			} catch (Exception e) {
				cat.warn("Bad image source " + src, e);
			}
		}
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		int iw = image == null ? 0 : image.getWidth(null), ih = image == null ? 0 : image.getHeight(null);
		int w = width, h = height;
		if (iw > 0 && ih > 0) {
			if (w < 0 && h < 0) {
				w = iw;
				h = ih;
			} else if (w < 0) {
				w = h * iw / ih;
			} else if (h < 0) {
				h = w * ih / iw;
			}
		}
		return new Dimension(Math.max(w, 0), Math.max(h, 0));
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (image != null)
			g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
	}
}
