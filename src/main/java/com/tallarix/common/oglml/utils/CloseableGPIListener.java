package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.smartgpi.GPIEvent;
import com.tallarix.common.util.IMustBeClosed;

/** A GPI listener that a context closes (unregisters) when it goes away. */
public abstract class CloseableGPIListener implements IMustBeClosed {
	public abstract void gpiNotify(GPIEvent e);
}
