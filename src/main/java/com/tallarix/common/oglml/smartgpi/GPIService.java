package com.tallarix.common.oglml.smartgpi;

import com.tallarix.common.oglml.utils.CloseableGPIListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps GPI listeners per GPI name and delivers each GPI's events to them. */
public class GPIService {

	private final Map<String, List<CloseableGPIListener>> listeners = new ConcurrentHashMap<String, List<CloseableGPIListener>>();

	/**
	 * @param gpi the GPI to listen to
	 * @param name the listener's name (for display), or null
	 */
	public void addGPIListener(String gpi, String name, CloseableGPIListener listener) {
		listeners.computeIfAbsent(gpi, k -> new CopyOnWriteArrayList<CloseableGPIListener>()).add(listener);
	}

	public void removeGPIListener(String gpi, CloseableGPIListener listener) {
		List<CloseableGPIListener> list = listeners.get(gpi);
		if (list != null) {
			list.remove(listener);
		}
	}

	/** Deliver a GPI event (a device's input) to the listeners of its GPI. */
	public void fireGPIEvent(GPIEvent e) {
		List<CloseableGPIListener> list = listeners.get(e.getGPI());
		if (list != null) {
			for (CloseableGPIListener listener : list) {
				listener.gpiNotify(e);
			}
		}
	}
}
