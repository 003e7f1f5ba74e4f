package com.tallarix.common.oglml.widgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.CustomBalloonTip;
import net.java.balloontip.styles.RoundedBalloonStyle;

/**
 * Opens a balloon below its trigger when a trigger is clicked, and closes it on the next click.
 * The contents are created on first use and kept. Controls that share an owner (compared with
 * equals) show at most one balloon between them. The menu width and height size the balloon's
 * contents (-1 for the contents' preferred size; the height only limits it, scrolling beyond).
 */
public abstract class BalloonTipControl {

	/** Client property on each trigger holding its control. */
	public static final String PROP_BALLOON_TIP_CONTROL = "BalloonTipControl";

	private static final Map<Object, BalloonTipControl> openByOwner = new HashMap<Object, BalloonTipControl>();

	private final List<JComponent> triggers = new ArrayList<JComponent>();
	private String title;
	private boolean titleLocked;
	private Object owner, openOwner;
	private int menuWidth = -1, menuHeight = -1;
	protected Component contents;
	private BalloonTip balloon;

	/** The first trigger is a button showing the title. */
	public BalloonTipControl(String title) {
		this.title = title;
		addTrigger(new JButton(title));
	}

	public BalloonTipControl(JComponent trigger) {
		addTrigger(trigger);
	}

	/** Buttons trigger on action, other components on mouse press. */
	public void addTrigger(final JComponent trigger) {
		triggers.add(trigger);
		trigger.putClientProperty(PROP_BALLOON_TIP_CONTROL, this);
		if (trigger instanceof AbstractButton) {
			((AbstractButton) trigger).addActionListener(e -> toggle(trigger));
		} else {
			trigger.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					toggle(trigger);
				}
			});
		}
	}

	/** A balloon closed by its own close button counts as closed. */
	private void toggle(JComponent trigger) {
		if (balloon != null && balloon.isVisible())
			hide();
		else
			popup(trigger);
	}

	public JComponent[] getTriggers() {
		return triggers.toArray(new JComponent[0]);
	}

	public void setOwner(Object owner) {
		this.owner = owner;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isTitleLocked() {
		return titleLocked;
	}

	/** A locked title is kept when the control is renamed. */
	public void setTitleLocked(boolean titleLocked) {
		this.titleLocked = titleLocked;
	}

	public int getMenuWidth() {
		return menuWidth;
	}

	public void setMenuWidth(int menuWidth) {
		this.menuWidth = menuWidth;
	}

	public int getMenuHeight() {
		return menuHeight;
	}

	public void setMenuHeight(int menuHeight) {
		this.menuHeight = menuHeight;
	}

	/** The contents, created on the first call (and again while creation gives null). */
	public Component getBalloonContents() {
		if (contents == null)
			contents = createBalloonContents();
		return contents;
	}

	protected abstract Component createBalloonContents();

	/** Shows the balloon at the trigger, first closing this control's and its owner's open balloon. */
	public void popup(JComponent trigger) {
		hide();
		if (owner != null) {
			BalloonTipControl other = openByOwner.get(owner);
			if (other != null)
				other.hide();
		}
		Component c = getBalloonContents();
		if (c == null)
			return;
		JScrollPane scroll = new JScrollPane(c);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		Dimension p = c.getPreferredSize();
		scroll.getViewport().setPreferredSize(new Dimension(getMenuWidth() > 0 ? getMenuWidth() : p.width, getMenuHeight() > 0 ? Math.min(getMenuHeight(), p.height) : p.height));
		balloon = createBalloonTip(trigger, title, scroll, new Rectangle(0, 0, trigger.getWidth(), trigger.getHeight()));
		if (owner != null) {
			openOwner = owner;
			openByOwner.put(owner, this);
		}
	}

	/** A balloon below the trigger's rectangle, headed by the title when there is one. */
	protected BalloonTip createBalloonTip(JComponent trigger, String title, JComponent contents, Rectangle offsetRect) {
		JComponent body = contents;
		if (title != null && !title.isEmpty()) {
			body = new JPanel(new BorderLayout(0, 4));
			body.setOpaque(false);
			body.add(new JLabel(title), BorderLayout.NORTH);
			body.add(contents, BorderLayout.CENTER);
		}
		return new CustomBalloonTip(trigger, body, offsetRect, new RoundedBalloonStyle(5, 5, UIManager.getColor("Panel.background"), Color.GRAY),
				BalloonTip.Orientation.LEFT_BELOW, BalloonTip.AttachLocation.ALIGNED, 15, 10, false);
	}

	/** Closes the balloon if it is open. */
	public void hide() {
		if (balloon == null)
			return;
		balloon.closeBalloon();
		balloon = null;
		if (openOwner != null && openByOwner.get(openOwner) == this)
			openByOwner.remove(openOwner);
		openOwner = null;
	}

	public void close() {
		hide();
	}
}
