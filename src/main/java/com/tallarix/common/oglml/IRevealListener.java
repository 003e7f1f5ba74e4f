package com.tallarix.common.oglml;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

/** Reveals (state 0) or hides (state 1) the parts of the display registered under an id. */
public interface IRevealListener {
	public void revealStateChange(IStyledElementContext<Component> executionContext, String id, int state, boolean passFocus);
}
