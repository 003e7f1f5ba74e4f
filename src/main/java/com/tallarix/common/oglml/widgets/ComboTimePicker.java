/*
 * Provides a time entry control: a text field masked by a FormattedDocument and wrapped in a
 * ComboBalloonTipControl whose balloon holds an up button, a unit label and a down button for each
 * colon-separated field of the pattern. The time is kept in value as a non-negative millisecond
 * count, optionally capped by maxValue. Typed text is committed by updateTime on Enter, on the
 * field's action, on focus loss and on balloon hide; that method normalises the text, parses it,
 * clamps the result and reformats it. The spinner buttons change value directly and call
 * updateLabel. Both paths end in fireStateChange, which notifies the registered ActionListeners.
 */
package com.tallarix.common.oglml.widgets;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.timers.TimerValueFormat;
import com.tallarix.swingbean.formatdoc.FormattedDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class ComboTimePicker {
	private FormattedDocument document; private TimerValueFormat format;
	private long value; private JTextField textField; private ComboBalloonTipControl popup;
	private ArrayList<ActionListener> listeners;
	private ActionEvent actionEvent;
	/**
	 * -1 means no upper cap; setIsRestricted derives a cap from the pattern's first unit.
	 */
	private long maxValue = -1;
	
	private static Color borderColor = new Color(84,89,96);
	private static Color backgroundColor = new Color(106, 111, 117);
	
	/**
	 * Creates a ComboTimePicker with a default Text Field, format and value.
	 */
	public ComboTimePicker() {
		this("", null);
	}
	
	public ComboTimePicker(String initialValue, String _form) {
		this(new JTextField(), initialValue, _form);
	}
	
	/**
	 * Basic Constructor
	 * @param field A TextField to control the input of this time picker.
	 * @param _form A String describing the format this picker should use.<br>If this is null, a default format will be used (HH:mm:ss).
	 */
	public ComboTimePicker(JTextField field, String initialValue, String _form) {
		this(field, initialValue, _form, "0");
	}
	
	public ComboTimePicker(JTextField field, String initialValue, String _form, String frameRate) {
		listeners = new ArrayList<ActionListener>();
		if(_form == null || _form.equals("")) _form = "HH:mm:ss";
		TimerValueFormat.FrameRate rateValue = null;
		// Only the six listed rates map to a FrameRate; any other string, including the default
		// "0", leaves the rate null. A null frameRate throws NullPointerException in this String
		// switch.
		switch(frameRate) {
			case "24": rateValue = TimerValueFormat.FrameRate.f24; break;
			case "29.97": rateValue = TimerValueFormat.FrameRate.f29_97; break;
			case "30": rateValue = TimerValueFormat.FrameRate.f30; break;
			case "50": rateValue = TimerValueFormat.FrameRate.f50; break;
			case "59.94": rateValue = TimerValueFormat.FrameRate.f59_94; break;
			case "60": rateValue = TimerValueFormat.FrameRate.f60; break;
		}
		format = new TimerValueFormat(_form, true, rateValue);
		textField = field;
		textField.putClientProperty("w.keyboard", "disabled");
		textField.addActionListener(
			new ActionListener() {
				public @Override void actionPerformed(ActionEvent e) {
					updateTime();
				}
			}
		);
		textField.addKeyListener(
			new KeyAdapter() {
				public @Override void keyTyped(KeyEvent key) {
					// Enter commits the text and closes the balloon, and the overridden hide then
					// runs updateTime again. popup is assigned later in this constructor, but it
					// is only read when a key arrives.
					if(key.getKeyChar() == KeyEvent.VK_ENTER) {
						updateTime();
						popup.hide();
					}
				}	
			}
		);
		textField.addFocusListener(
			new FocusListener() {
				
				public void focusGained(FocusEvent e) {
					// Selecting everything on focus lets typing replace the whole time.
					textField.selectAll();
				}
				
				public void focusLost(FocusEvent e) {
					updateTime();
				}
				
			}
		);
		StringBuffer docFormat = new StringBuffer();
		for(int i = 0; i < _form.length(); i++) {
			// Builds the input mask by turning each pattern letter from y, D, H, m, s, S, f into
			// '#' and copying every other character, so "HH:mm:ss" becomes "##:##:##".
			if("yDHmsSf".indexOf(_form.charAt(i)) < 0) {
				docFormat.append(_form.charAt(i));
			} else docFormat.append("#");
		}
		document = new FormattedDocument(docFormat.toString(), field, initialValue);
		textField.setDocument(document);
		// The balloon contents are the spinner grid, and closing the balloon commits whatever was
		// typed.
		popup = new ComboBalloonTipControl(textField) {
			@Override
			protected Component createBalloonContents() {
				return buildUI();
			}
			
			@Override
			public void hide() {
				super.hide();
				updateTime();
			}
		};
	}
	
	protected JPanel buildUI() {
		
		JPanel panel = new JPanel();
		panel.setOpaque(true);
		if(UIUtils.rossCommonLookAndFeel()) panel.setBorder(BorderFactory.createLineBorder(borderColor, 1));
		else panel.setBackground(Color.lightGray);
		// This overrides the light grey from the else branch, so the panel ends with
		// backgroundColor either way.
		panel.setBackground(backgroundColor);
		String[] fields = format.getPattern().split(":");
		// Splits 350 px across the columns after reserving one pixel per gap; for "HH:mm:ss" that
		// is (350 - 3 + 1) / 3 = 116 px per column.
		int componentWidth = (350 - fields.length + 1) / fields.length;
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1; gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		// Row 0 holds the up buttons, row 2 the down buttons and row 1 the unit labels between
		// them; every column after the first gets a 1 px left inset.
		gbc.gridy = 0;
		for(int i = 0; i < fields.length; i++) {
			gbc.gridx = i;
			int leftPadding = i == 0 ? 0 : 1;
			gbc.insets = new Insets(0, leftPadding, 0, 0);
			panel.add(buildButton(fields[i], true, componentWidth, 24), gbc);
		}
		gbc.gridy = 2;
		for(int i = 0; i < fields.length; i++) {
			gbc.gridx = i;
			int leftPadding = i == 0 ? 0 : 1;
			gbc.insets = new Insets(0, leftPadding, 0, 0);
			panel.add(buildButton(fields[i], false, componentWidth, 24), gbc);
		}
		JLabel jl = new JLabel();
		gbc.gridy = 1;
		for(int i = 0; i < fields.length; i++) {
			jl = new JLabel();
			jl.setHorizontalAlignment(SwingConstants.CENTER);
			jl.setText(format.getShortName(fields[i]));
			jl.setBackground(UIManager.getDefaults().getColor("Color.tablezebra"));
			jl.setPreferredSize(new Dimension(componentWidth, 32));
			jl.setOpaque(true);
			int leftPadding = i == 0 ? 0 : 1;
			gbc.insets = new Insets(0, leftPadding, 0, 0);
			gbc.gridx = i;
			panel.add(jl, gbc);
		}
		return panel;
	}
	
	private final long fieldToTickIncrease(String field, boolean up) {
		// y=year,D=day,H=hour,m=minute,s=second,S=millisecond,f=frame
		long tickIncrease = 0;
		// Only the field's first character decides the step, in milliseconds. "mm" gives 60000, a
		// year counts as 365 days, a frame is whatever the format converts one frame to, and an
		// unlisted letter gives 0.
		switch(field.charAt(0)) {
			case 'y': tickIncrease = 1000l * 60 * 60 * 24 * 365; break;
			case 'D': tickIncrease = 1000l * 60 * 60 * 24; break;
			case 'H': tickIncrease = 1000l * 60 * 60;  break;
			case 'm': tickIncrease = 1000l * 60;  break;
			case 's': tickIncrease = 1000;  break;
			case 'S': tickIncrease = 1;  break;
			case 'f': tickIncrease = format.framesToMilliseconds(1);  break;
		}
		// Down buttons use the same step negated.
		if(!up) tickIncrease *= -1;
		return tickIncrease;
	}
	
	protected JButton buildButton(final String field, boolean up, int width, int height) {
		JButton button = new JButton();
		
		UIUtils.formatTimerSpinnerButton(button, up);
		
		// The step is fixed once, when the button is built.
		final long tickIncrease = fieldToTickIncrease(field, up);
		button.setPreferredSize(new Dimension(width, height));
		button.addActionListener(
			new ActionListener() {
				public @Override void actionPerformed(ActionEvent e) {
					// The value never drops below zero and, when capped, never exceeds maxValue.
					// With value 30000, an "mm" down press gives 30000 - 60000, which clamps to 0.
					value = Math.max(value+tickIncrease,0);
					if(maxValue != -1) value = Math.min(value, maxValue);
					updateLabel();
				}
			}
		);
		return button;
		
	}
	
	protected void updateTime() {
		// String.split drops trailing empty parts, so "1:" yields just ["1"]; shorter input is
		// widened to the pattern's field count with null entries.
		String[] input = textField.getText().split(":");
		String[] form = format.getPattern().split(":");
		if(input.length < form.length) {
			String[] newArr = new String[form.length];
			for(int i = 0; i < input.length; i++) newArr[i] = input[i];
			input = newArr;
		}
		boolean changed = false;
		int i = 0;
		for(i = 0; i < input.length; i++) {
			// Missing or empty parts become the pattern with its letter replaced by zeros, so "HH"
			// gives "00". Short parts are padded with zeros on the right, so "1" under "HH"
			// becomes "10". Example: "1:" under "HH:mm:ss" is rewritten as "10:00:00".
			if(input[i] == null || input[i].equals("")) {
				changed = true;
				input[i] = form[i].replace(form[i].charAt(0),'0');
			} else {
				// Pad each field with zeros up to the width of its pattern
				if(input[i].length() < form[i].length()) {
					changed = true;
					int missing = form[i].length() - input[i].length();
					for(int j = 0; j < missing; j++) {
						input[i] += "0";
					}
				}
			}
		}
		if(changed) textField.setText(String.join(":", input));
		
		try {
			// A parse failure keeps the previous value, which is then written back over the text
			// below.
			value = Math.max(format.parseObject(textField.getText()),0);
			if(maxValue != -1) value = Math.min(value, maxValue);
		} catch (ParseException e1) {
		}
		
		try {
			textField.setText(format.valueToString(value));
		} catch (ParseException e) {
		}
		
		// Listeners are notified even when nothing changed or parsing failed.
		fireStateChange();
	}
	
	protected void updateLabel() {
		try {
			textField.setText(format.valueToString(value));
		} catch (ParseException e) {
		}
		fireStateChange();
	}
	
	protected void fireStateChange() {
		// Walks the listeners from last added to first and hands each one the same lazily created
		// ActionEvent, with this picker as source and "timeChange" as command.
		for(int i = listeners.size() - 1; i >= 0; i--) 
			if(listeners.get(i) instanceof ActionListener) {
				if(actionEvent == null) actionEvent = new ActionEvent(this, 0, "timeChange");
				listeners.get(i).actionPerformed(actionEvent);
			}
	}
	
	public void addActionListener(ActionListener listener) {listeners.add(listener);}
	public void removeActionListener(ActionListener listener) {listeners.remove(listener);}
	
	public void setValue(String text) {
		try {
			// Unparseable text leaves the value as it was, but the field is still rewritten and
			// listeners still fire.
			value = Math.max(format.parseObject(text),0);
			if(maxValue != -1) value = Math.min(value, maxValue);
		} catch (ParseException e) {
		}
		updateLabel();
	}
	
	public String getValue() {try {
			return format.valueToString(value);
		} catch (ParseException e) {
			return null;
		}
	}
	
	/**
	 * Returns the actual control for the Picker (combo button and label)
	 */
	public JComponent getComboControl() {return popup.getComboControl();}
	/**
	 * Gets the reference to this Picker's label component.
	 * @return The label component containing the text for this picker's value, <br>null if no label component exists.
	 */
	public JComponent getLabelComponent() {return popup.getLabel();}
	/**
	 * Gets the text from this Picker's label component
	 * @return The text from the label component, if getLabelComponent() does not return a compatible component, this will be null.
	 * @see #getLabelComponent()
	 */
	public String getLabelContents() {
		JComponent label = popup.getLabel();
		if(label instanceof JLabel) return ((JLabel)label).getText();
		if(label instanceof JTextArea) return ((JTextArea) label).getText();
		// The constructor passes the text field as the label, so this is the branch reached for
		// pickers built by this class.
		if(label instanceof JTextField) return ((JTextField) label).getText();
		return null;
	}
	
	/**
	 * Gets a reference to the Combo Balloon Tip for this Time Picker
	 * @return The balloon tip for this picker's editing window, <br>null if it doesn't have one (it should)
	 */
	public ComboBalloonTipControl getBalloonTip() {return popup;}
	
	/**
	 * Sets the editability of this Time Picker
	 * @param editable Set to true if this Time Picker should be editable, false if it should be read only
	 */
	public void setEditable(boolean editable) {
		// Disabling the combo panel also restyles the label and closes the balloon, through the
		// panel's enabled listener in ComboBalloonTipControl.
		this.getLabelComponent().setEnabled(editable);
		this.getComboControl().setEnabled(editable);
	}
	
	public void setIsRestricted(boolean restricted) {
		if(!restricted) {
			maxValue = -1;
			return;
		}
		// The cap is one of the next larger unit above the pattern's first letter, so "mm:ss" caps
		// at one hour, 3600000 ms. A year pattern gets no cap, and an unlisted first character
		// leaves maxValue as it was.
		char largest = format.getPattern().charAt(0);
		switch(largest) {
			case 'y': maxValue = -1; break; // None in the ms system
			case 'D': maxValue = 365*java.util.concurrent.TimeUnit.DAYS.toMillis(1); break; // 1 Year
			case 'H': maxValue = java.util.concurrent.TimeUnit.DAYS.toMillis(1); break; // 1 Day
			case 'm': maxValue = java.util.concurrent.TimeUnit.HOURS.toMillis(1); break; // 1 Hour
			case 's': maxValue = java.util.concurrent.TimeUnit.MINUTES.toMillis(1); break; // 1 Minute
			case 'S': maxValue = java.util.concurrent.TimeUnit.SECONDS.toMillis(1); break; // 1 Second
			case 'f': maxValue = java.util.concurrent.TimeUnit.SECONDS.toMillis(1); break; // 1 Second
		}
		// Only the stored value is clamped here; the text field is not rewritten and no listener
		// is notified.
		if(maxValue != -1) value = Math.min(value, maxValue);
	}
}
