/*
 * Builds a combo-box-like control: a panel with a label component in the centre and the base
 * control's first trigger button on the right, with a balloon popup attached below the whole
 * panel. The constructor wires listeners that copy focus, hover, enabled and background changes
 * onto client properties and colours of the panel, label and button, then repaint. popup sizes the
 * menu from the panel's width and the space left in its window before delegating to the base
 * class, and hide clears the popup flags again. The panel's "PopupVisible", "focusState" and
 * "hoverState" client properties are state shared with whatever paints the panel.
 */
package com.tallarix.common.oglml.widgets;

import com.tallarix.common.lnf.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.CustomBalloonTip;
import net.java.balloontip.styles.BalloonTipStyle;

public abstract class ComboBalloonTipControl extends BalloonTipControl {
	/**
	 * Shared marker passed to setOwner while the label is displayable; null replaces it once the
	 * label leaves a displayable hierarchy.
	 */
	protected static Object defaultComboOwner = new Object();
	private JComponent label; private JButton trigger; private JPanel buttonAndLabel;
	/**
	 * popup overwrites this with the panel width minus 3 on every call.
	 */
	private int menuWidth; // Will be < 0 if the menu width shouldn't be constrained
	private static EmptyBorder padding = new EmptyBorder(1,1,1,1);
	
	// Basic constructor inits label with a space. Must be resized, or set with setting if performance is of the essence
	public ComboBalloonTipControl() {
		this(new JLabel(" "));
	}
	
	public ComboBalloonTipControl(JComponent label) {
		super("");
		
		// The listener reads the label field when an event arrives, not this parameter; the next
		// line applies the owner once because the listener reacts only to later hierarchy changes.
		this.addLabelHierarchyListener(label);
		if(label.isDisplayable()) setOwner(defaultComboOwner);
		
		label.setName("Label.ComboTextLook");
		this.label = label;
		// Assumes the base constructor created at least one trigger and that the first one is a
		// JButton; otherwise the cast fails.
		trigger = (JButton) super.getTriggers()[0];
		this.addLabelFocusListener(label);
		this.addTriggerFocusListener();
		this.addMouseListener(label);
		this.addTriggerActionListener(label);
		
		UIUtils.formatComboBoxButton(trigger);
		UIUtils.formatComboText(label);
		
		buttonAndLabel = new JPanel(new BorderLayout());
		buttonAndLabel.putClientProperty("ComboBalloonTipControl", this);
		if(!UIUtils.isClassicUI()) {
			buttonAndLabel.setBorder(padding);
			buttonAndLabel.putClientProperty("hasBorder", true);
		}
		buttonAndLabel.add(label, BorderLayout.CENTER);
		// The label is registered with the base control as a second trigger, after the button that
		// was trigger 0.
		super.addTrigger(label);
		buttonAndLabel.add(trigger, BorderLayout.EAST);
		this.addButtonAndLabelEnabledListener();
		this.addButtonAndLabelBackgroundListener();
		
	}
	
	protected void addButtonAndLabelBackgroundListener() {
		buttonAndLabel.addPropertyChangeListener("background", new PropertyChangeListener() {
			
			public void propertyChange(PropertyChangeEvent evt) {
				// Keeps the label and button in the panel's colour whenever its background
				// property changes.
				Color newColor = (Color) evt.getNewValue();
				label.setBackground(newColor);
				trigger.setBackground(newColor);
			}
			
		});
	}
	
	protected void addButtonAndLabelEnabledListener() {
		buttonAndLabel.addPropertyChangeListener("enabled", new PropertyChangeListener() {
			
			public void propertyChange(PropertyChangeEvent evt) {
				// Re-enabling restores the combo text styling; disabling greys the label with the
				// text-field inactive colours and closes any open popup.
				if(buttonAndLabel.isEnabled()) {
					UIUtils.formatComboText(label);
				} else {
					label.setBackground(UIManager.getDefaults().getColor("TextField.inactiveBackground"));
					label.setForeground(UIManager.getDefaults().getColor("TextField.inactiveForeground"));
					hide();
				}
			}
			
		});
	}
	
	protected void addLabelHierarchyListener(JComponent label) {
		label.addHierarchyListener(new HierarchyListener() {
			
			public void hierarchyChanged(HierarchyEvent e) {
				if(ComboBalloonTipControl.this.label.isDisplayable()) {
					setOwner(defaultComboOwner);
				} else setOwner(null);
			}
		});
	}
	
	protected void addLabelFocusListener(JComponent label) {
		label.addFocusListener(new FocusListener() {
			
			public void focusGained(FocusEvent e) {
				buttonAndLabel.putClientProperty("focusState", true);
				buttonAndLabel.repaint();
			}
			
			public void focusLost(FocusEvent e) {
				// When the label loses focus, the focus state falls back to whether the popup is
				// open, so the panel still looks focused while its balloon shows; before any popup
				// this value is null.
				buttonAndLabel.putClientProperty("focusState", buttonAndLabel.getClientProperty("PopupVisible"));
				buttonAndLabel.repaint();
			}
			
		});
	}
	
	protected void addTriggerFocusListener() {
		trigger.addFocusListener(new FocusListener() {
			
			public void focusGained(FocusEvent e) {
				label.putClientProperty("ShowFocus", Boolean.TRUE);
				label.repaint();
			}
			
			public void focusLost(FocusEvent e) {
				label.putClientProperty("ShowFocus", Boolean.FALSE);
				label.repaint();
			}
		});
		trigger.setName("Button.ArrowDownLook");
	}
	
	protected void addMouseListener(JComponent label) {
		// Hover highlighting is skipped entirely in the classic UI.
		if(UIUtils.isClassicUI()) return;
		
		MouseAdapter mouseAdapter = new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				super.mouseEntered(e);
				
				buttonAndLabel.putClientProperty("hoverState", true);
				buttonAndLabel.repaint();
			}
			
			public void mouseExited(MouseEvent e) {
				super.mouseExited(e);
				
				buttonAndLabel.putClientProperty("hoverState", false);
				buttonAndLabel.repaint();
			}
		};
		
		// One adapter is shared, so entering either the label or the button marks the whole panel
		// as hovered.
		label.addMouseListener(mouseAdapter);
		trigger.addMouseListener(mouseAdapter);
	}
	
	protected void addTriggerActionListener(JComponent label) {
		trigger.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// Moves focus from the button to the label after a click, so keyboard input lands
				// in the label.
				if(trigger.isFocusOwner()) label.requestFocus();
			}
		});
	}
	
	/**
	 * Returns this control's combobox button and label component panel.
	 */
	public JComponent getComboControl() {return buttonAndLabel;}
	public JComponent getLabel() {return label;}
	public JButton getButton() {return trigger;}
	
	@Override protected BalloonTip createBalloonTip(
			JComponent trigger, String title, JComponent contents, Rectangle offsetRect) {
		// The balloon is anchored to the whole panel rather than the trigger passed in, and the
		// title is ignored. The style paints nothing and reports fixed insets of -8 top and 3
		// left, with LEFT_BELOW placement, ALIGNED attachment and no offsets.
		return new CustomBalloonTip(
				buttonAndLabel, contents, offsetRect, 
				new BalloonTipStyle() {
				
					private Insets insets = new Insets(-8, 3, 0, 0);
					
					public void paintBorder(Component c, Graphics g, int x, int y,
							int width, int height) {
					}
					
					public Insets getBorderInsets(Component c) {
						return insets;
					}
					
				},
				BalloonTip.Orientation.LEFT_BELOW,
				BalloonTip.AttachLocation.ALIGNED,
				0, //hOffset,
				0, //vOffset,
				false //verticalFlip
		);
	}
	
	public void hide() {
		super.hide();
		// ShowFocus ends true only if the button still has focus, since Boolean.FALSE adds nothing
		// to the OR.
		label.putClientProperty("ShowFocus", Boolean.FALSE || trigger.hasFocus());
		buttonAndLabel.putClientProperty("PopupVisible", Boolean.FALSE);
		// Outside the classic UI, the panel stays drawn as focused only when the label owns focus.
		if(!UIUtils.isClassicUI()) buttonAndLabel.putClientProperty("focusState", label.isFocusOwner());
		buttonAndLabel.repaint();
	}
	
	public void popup(JComponent trigger) {
		// If this control is disabled, the popup shouldn't even be attempted
		if(!buttonAndLabel.isEnabled()) {
			return;
		}
		// This will hide the menu if it was already visible (because it came from a button, and therefore, de-focused)
		trigger.requestFocus();
		setMenuWidth(buttonAndLabel.getWidth() - 3); // -3 handles some wierd alignment things (looks off otherwise)
		
		// Switch max menu height to account for actual height of top level ancestor
		Container root = buttonAndLabel.getTopLevelAncestor();
		if(root != null) {
			Point rootLocation = root.getLocationOnScreen();
			Point myLocation = buttonAndLabel.getLocationOnScreen();
			double myPosition = myLocation.getY() + buttonAndLabel.getHeight() + 10 - rootLocation.getY();
			// The height is the window space left below the panel after a 10 px margin, clamped to
			// 50..200. Example: window at y=100 and 600 high, panel at y=400 and 24 high gives
			// position 334, space 266, height 200; with only 30 px left the height becomes 50.
			// With no window the height is -1.
			setMenuHeight(Math.min(200, Math.max(50, root.getHeight() - (int) myPosition)));
		} else setMenuHeight(-1);
		
		// Pops up against the panel whatever trigger was passed, then marks the popup open for
		// painting.
		super.popup(buttonAndLabel);
		label.putClientProperty("ShowFocus", Boolean.TRUE);
		buttonAndLabel.putClientProperty("PopupVisible", Boolean.TRUE);
		if(!UIUtils.isClassicUI()) buttonAndLabel.putClientProperty("focusState", true);
		buttonAndLabel.repaint();
	}
	public int getMenuWidth() {
		// Never narrower than the panel: returns the larger of the panel width and either the set
		// width or, when that is negative, the contents' preferred width. After popup has set the
		// panel width minus 3, a 120 px panel yields 120.
		return (int) Math.max(buttonAndLabel.getWidth(), menuWidth < 0 ? super.getBalloonContents().getPreferredSize().getWidth() : menuWidth);
	}
	/**
	 * Sets the width of the PopUp. <br>Set this to <0 when you don't want the width to be constrained.
	 * Note, setting this smaller than the Popup width looks weird.
	 */
	public void setMenuWidth(int menuWidth) {
		this.menuWidth = menuWidth;
	}
}
