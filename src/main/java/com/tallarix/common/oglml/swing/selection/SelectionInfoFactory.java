package com.tallarix.common.oglml.swing.selection;

import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.util.IMustBeClosed;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTabbedPane;

/**
 * Keeps the selected tab of every tabbed pane inside a container (in tree order) across a
 * rebuild, and collects what in the old tree must be closed.
 */
public class SelectionInfoFactory {
	private static final SelectionInfoFactory defaultFactory = new SelectionInfoFactory();

	private static class TabSelection implements ISelectionInfo {
		private final List<Integer> selected = new ArrayList<Integer>();
	}

	public static SelectionInfoFactory getDefault() {
		return defaultFactory;
	}

	/** Records the selection under c and adds every IMustBeClosed component (c included) to toClose. */
	public ISelectionInfo persistSelectionInfo(Container c, Collection<IMustBeClosed> toClose) {
		TabSelection info = new TabSelection();
		for (Component comp : walk(c, new ArrayList<Component>())) {
			if (comp instanceof JTabbedPane) {
				info.selected.add(((JTabbedPane) comp).getSelectedIndex());
			}
			if (comp instanceof IMustBeClosed) {
				toClose.add((IMustBeClosed) comp);
			}
		}
		return info;
	}

	/**
	 * Selects again, pane by pane, the recorded tab where it still exists; a pane whose tab was
	 * chosen with selected="force" (RestoreSelection false) keeps that tab.
	 */
	public void restoreSelectionInfo(Container c, ISelectionInfo info) {
		if (!(info instanceof TabSelection)) {
			return;
		}
		int i = 0;
		for (Component comp : walk(c, new ArrayList<Component>())) {
			if (comp instanceof JTabbedPane && i < ((TabSelection) info).selected.size()) {
				JTabbedPane tab = (JTabbedPane) comp;
				int index = ((TabSelection) info).selected.get(i++);
				if (index >= 0 && index < tab.getTabCount() && !Boolean.FALSE.equals(tab.getClientProperty("RestoreSelection"))) {
					tab.setSelectedIndex(index);
				}
			}
		}
	}

	private static List<Component> walk(Component comp, List<Component> list) {
		list.add(comp);
		if (comp instanceof Container) {
			for (Component child : ((Container) comp).getComponents()) {
				walk(child, list);
			}
		}
		return list;
	}
}
