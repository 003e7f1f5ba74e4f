/*
 * A button that opens a help balloon, labelled with its name or "?" when the name is missing. It
 * stores the title, message and constraint flag itself and passes the size settings to a
 * BalloonTipControl. That control's overridden factory methods read these fields each time a
 * balloon is built, so setter calls affect only balloons built afterwards. The constructor creates
 * the balloon control first, then sets title, message, sizes, label and style.
 */
package com.tallarix.common.oglml.widgets.help;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.widgets.BalloonTipControl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;

import net.java.balloontip.BalloonTip;

/**
 * Control with balloon-tip help
 *
 */
public class HelpControl extends JButton {

    private final BalloonTipControl balloonControl;
    private String message;
    private String helpTitle;

    /**
     * Passed to each new HelpBalloonTip; false unless setConstrainBalloonToContainer is called
     * before the balloon is built.
     */
    private boolean constrainBalloonToContainer = false;

    public HelpControl(String name, String title, int menuWidth,
            int menuHeight, String message) {

        super(name);
        // Create the main balloon Tip control
        this.balloonControl = createBalloonTipControl();
        this.balloonControl.setTitleLocked(true);
        setTitle(title);
        setMessage(message);
        this.setMenuWidth(menuWidth);
        this.setMenuHeight(menuHeight);

        // A null or empty name falls back to "?", so name "" shows "?" while name "Help" shows
        // "Help".
        if (name != null && name.length() > 0) {
            this.setText(name);

        }
        else {
            this.setText("?");
        }

        applyStyle();

    }

    /**
     * Only stores the value for balloons built afterwards.
     */
    public void setTitle(String title) {
        this.helpTitle = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Sizes are stored only in balloonControl; this class keeps no copy, and the getters below
     * read them back from there.
     */
    public void setMenuWidth(int width) {
        this.balloonControl.setMenuWidth(width);
    }

    public void setMenuHeight(int height) {
        this.balloonControl.setMenuHeight(height);
    }
    
    /**
     * Ask the balloon not to overlap containing window.
     * @param constrain if, true constrain, if false, dont.
     */
    public void setConstrainBalloonToContainer(boolean constrain) {
        this.constrainBalloonToContainer = constrain;
    }

    public String getTitle() {
        return this.helpTitle;
    }

    public String getMessage() {
        return this.message;
    }

    public int getMenuWidth() {
        return this.balloonControl.getMenuWidth();
    }

    public int getMenuHeight() {
        return this.balloonControl.getMenuHeight();
    }

    /**
     * Close any currently balloon tip that is up.
     */
    public void closeBalloon() {
        this.balloonControl.close();

    }

    /**
     * Apply default style to the button.
     */
    protected void applyStyle() {

        this.setBackground(Color.WHITE);
        this.setForeground(UIManager.getColor("Color.listbg"));

        this.putClientProperty("look", "round");

        this.setFont(UIUtils.getFont(UIUtils.FontTypes.h4, true));

        ControlFormatter cf = ControlFormatter.getDefault();
        // The style string is handed to the shared default formatter after colors and font are
        // set.
        String style = "<nudge:0,0,0,0;m:0,0,0,0;>";
        cf.formatControl(style, this);
    }

    private BalloonTipControl createBalloonTipControl() {

        return new BalloonTipControl(this) {

            /**
             * Builds contents for the help balloon
             */
            @Override
            protected Component createBalloonContents() {

                // Reads the outer message when the balloon is built, together with the sizes held
                // by this balloon control.
                return HelpBalloonTip.createContent(
                        HelpControl.this.message, this.getMenuWidth(),
                        this.getMenuHeight());
            }

            @Override
            protected BalloonTip createBalloonTip(JComponent trigger,
                    String title, JComponent contents, Rectangle offsetRect) {

                // The title argument is not used; the outer helpTitle and constraint flag are read
                // instead, so the latest setter values apply.
                return new HelpBalloonTip(trigger, HelpControl.this.helpTitle,
                        contents, offsetRect,
                        HelpControl.this.constrainBalloonToContainer);
            }
        };
    }

}
