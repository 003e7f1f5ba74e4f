package com.tallarix.common.oglml.utils;

import java.awt.Component;

/** A component made of parts that each need the handlers attached to the whole. */
public interface IContainerComponent {
	public Component[] getSubComponents();
}
