package com.tallarix.common.oglml.timers;

public class TimerTagElementFactory implements com.tallarix.common.oglml.elementfactories.IStyledElementFactory<java.awt.Component> {
	
}
