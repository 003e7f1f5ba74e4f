package com.tallarix.common.oglml.widgets;

public abstract class BalloonTipControl {
	
}
