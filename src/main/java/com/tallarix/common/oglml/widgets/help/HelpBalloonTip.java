package com.tallarix.common.oglml.widgets.help;

public class HelpBalloonTip extends net.java.balloontip.BalloonTip {
	
}
