package com.tallarix.common.oglml.widgets;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.elementfactories.swing.AbstractElementFactory;
import com.tallarix.common.oglml.elementfactories.swing.ContainerProcessorWork;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.SimpleScrollablePanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * StyledTablePanel is a SimpleScrollablePanel display container. It
 * recognizes children which are &lt;tr&gt; elements; the elements contained
 * in each row are laid out in a GridBagLayout grid, while an occupancy matrix
 * tracks which cells each component takes.
 * 
 * If 'maxperrow' is declared on the table element, components that would go
 * past that column are wrapped onto following rows.
 * 
 * The attribute "orientation" with the value "vertical" on a cell element
 * places its components downwards instead of across.
 */
public class StyledTablePanel extends SimpleScrollablePanel {
	private static final long serialVersionUID = -6311507731603750561L;
	
	/**
	 * Indexed [row][column]. Rows are allocated lazily. A null entry means the cell is free, and a
	 * spanning component fills every cell it covers.
	 */
	private Component[][] occupancyMatrix;
	
	public static final String PROP_GRID_CONSTRAINTS = "GridBagConstraints";

	/**
	 * maxRow holds the highest row index placed, so a one-row table reports 0. maxCol holds the
	 * column after the last horizontal placement.
	 */
	int maxRow;
	
	int maxCol;
	
	/**
	 * Constructor
	 */
	public StyledTablePanel() {
		setOpaque(false);
	}
	
	public void init(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		if (context.isClosed()) return;
		setLayout(new GridBagLayout());
		occupancyMatrix = new Component[10][];
		// -1 disables wrapping. processRow wraps only when the value is above zero, so 0 also
		// disables it.
		int maxPerRow = -1;
		if (element.hasAttribute("maxperrow")) {
			maxPerRow = StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(element.getAttribute("maxperrow"), context));
		}
		removeAll();
		
		NodeList nl = element.getChildNodes();
		final int fMaxPerRow = maxPerRow;
		
		OGLMLContainerWorkQueue.OGLMLWork work = new OGLMLContainerWorkQueue.OGLMLWork() {
			// processRow sets this to the number of grid rows its <tr> used once all its children
			// are placed. It is added to currentY before the next child, so a wrapped row pushes
			// later rows down.
			private AtomicReference<Integer> yIncrement = new AtomicReference<Integer>(0);
			private int currentY = 0;
			// Position is kept in fields so that a queued run of this same object resumes at the
			// next child.
			private int i = 0;
			
			@Override
			public void run() {
				if (context.isClosed()) return;
				boolean isInQueue = false;
				while (i < nl.getLength()) {
					currentY += yIncrement.getAndSet(0);
					Node node = nl.item(i++);
					if (node instanceof Element) {
						// Queued at most once per run, and only while more children remain.
						if ((isInQueue == false) && (i < nl.getLength())
								&& !ContainerProcessorWork.isBlockingBuild(context)) {
							/*
							 * Queue the remaining work so that a time-consuming
							 * build can continue later; skipped during a
							 * blocking build.
							 */
							isInQueue = true;
							OGLMLContainerWorkQueue.invokeFirst(
									context, this);
						}
						try {
							// Tag names match in any case. Children other than tr and meta are
							// skipped.
							if ("tr".equals(((Element)node).getNodeName().toLowerCase())) {
								yIncrement.set(0);
								processRow((Element)node, currentY, fMaxPerRow, context, yIncrement);
							} else if ("meta".equals(((Element)node).getNodeName().toLowerCase())) {
								context.getOglmlElementFactory().getStyledElement((Element)node, context);
							}
						} catch (OGLMLException ex) {
							AbstractElementFactory.displayBadValueException((Element)node, context, ex);
							// Gives up!
							i = nl.getLength();
						}
						if (!ContainerProcessorWork.buildCanContinue(context)) return;
					}
				}
			}
		};
		// If building cannot go on now, the whole table is deferred to the queue.
		if (!ContainerProcessorWork.buildCanContinue(context)) {
			OGLMLContainerWorkQueue.invokeFirst(context, work);
		} else {
			work.run();
		}
	}
	
	/**
	 * Updates the occupancy matrix.
	 * 
	 * @param startX the origin offset in the X direction; the column.
	 * @param startY the origin offset in the Y direction; the row.
	 * @param width the width in cells
	 * @param height the height in cells
	 * @param occupant the occupying entity
	 * @throws TableCollisionException if the updated cell range is already occupied by 
	 * something other than null.
	 */
	private void updateOccupancyMatrix(int startX, int startY, int width, int height,
			Component occupant) throws TableCollisionException {
		// Grows to twice the rows needed. For example, startY 9 and height 3 against 10 rows gives
		// 24 rows.
		if (startY+height > occupancyMatrix.length) {
			Component[][] newMatrix = new Component[(startY+height)*2][];
			System.arraycopy(occupancyMatrix, 0, newMatrix, 0, occupancyMatrix.length);
			occupancyMatrix = newMatrix;
		}
		for (int yy=startY; yy<startY+height; ++yy) {
			Component[] row = occupancyMatrix[yy];
			if (row == null) {
				// New or grown rows are twice the columns needed. For example, startX 2 and width
				// 1 gives 6.
				row = new Component[(startX+width)*2];
				occupancyMatrix[yy] = row;
			} else if (startX+width > row.length) {
				Component[] newRow = new Component[(startX+width)*2];
				System.arraycopy(row, 0, newRow, 0, row.length);
				row = newRow;
				occupancyMatrix[yy] = row;
			}
			for (int i=startX; i<startX+width; ++i) {
				// A collision throws after any earlier cells of this call are already written.
				if (row[i] != null) {
					throw new TableCollisionException(
							"Collision in table at ["+i+", "+yy+"]");
				}
				row[i] = occupant;
			}
		}
	}
	
	/**
	 * Given this occupancy matrix, determine the next free X 
	 * coordinate in the specified row
	 * 
	 * @param startX the starting value for the column
	 * @param startY the row in question
	 *
	 * @return the leftmost unoccupied X cell.
	 */
	private int getNextCell(int startX, int startY) throws TableCollisionException {
		if (startY >= occupancyMatrix.length) {
			Component[][] newMatrix = new Component[startY*2][];
			System.arraycopy(occupancyMatrix, 0, newMatrix, 0, occupancyMatrix.length);
			occupancyMatrix = newMatrix;
		}
		Component[] row = occupancyMatrix[startY];
		// An unallocated row has no occupants, so startX itself is free.
		if (row == null) {
			return startX;
		}
		for (int i=startX; i<row.length; ++i) {
			if (row[i] == null) return i;
		}
		// Every allocated cell from startX on is taken, so the first column past the array is
		// free.
		return row.length;
	}

	/**
	 * Process the "row"
	 * 
	 * @param rowElement the row element to process
	 * @param fStartY the row in question.
	 * @param maxPerRow the maximum number of columns allowed
	 * @param context the styled element context
	 * @param yIncrement the increment in the y direction
	 */
	protected void processRow(final Element rowElement, final int fStartY, final int maxPerRow, final IStyledElementContext<Component> context, final AtomicReference<Integer> yIncrement) throws OGLMLException {
		NodeList nl = rowElement.getChildNodes();
		OGLMLContainerWorkQueue.OGLMLWork work = new OGLMLContainerWorkQueue.OGLMLWork() {
			// Counts grid rows used by this <tr>. It starts at 1 for the row itself and adds one
			// per wrap.
			private int forcedRowsAdded = 1;
			private int i = 0;
			
			private int startX = 0;
			
			private int startY = fStartY;
			
			// After each element, startY returns to oldStartY + forcedRowsAdded - 1. That is the
			// last wrapped row, and it undoes vertical advances. For example, fStartY 2 wrapped
			// twice gives 4.
			private int oldStartY = fStartY;
			@Override
			public void run() {
				try {
				if (context.isClosed()) return;
				boolean isInQueue = false;
				while (i < nl.getLength()) {
					// Skip text nodes...
					Node ventry = nl.item(i++);
					if (ventry instanceof Element) {
						if (!isInQueue && !ContainerProcessorWork.isBlockingBuild(context)) {
							/*
							 * Put the remaining work in the work queue on the first pass.
							 */
							isInQueue = true;
							OGLMLContainerWorkQueue.invokeFirst(
									context, this);
						}
						Component[] comps = null;
						try {
							comps = context.getOglmlElementFactory().getStyledElement((Element)ventry, context);
						} catch (OGLMLException ex) {
							// A failed element is replaced by the error component, so the row
							// still lays out.
							comps =  new Component[]{AbstractElementFactory.displayBadValueException((Element)ventry, context, ex)};
						}
						// Skips cells already taken, e.g. by rowspans from earlier rows.
						startX = getNextCell(startX, startY);
						
						int numPH = 0;
						if (((Element)ventry).hasAttribute("placeholders")) {
							String placeholders = StringFixerRegistry.getSingleton().fixID(((Element)ventry).getAttribute("placeholders"), context);
							// Only plain digits count. Otherwise no placeholders are added.
							if (placeholders.matches("\\d+")) {
								numPH = Integer.parseInt(placeholders);
							}
						}
						// Pads with empty transparent panels. For example, one component with
						// placeholders="3" gets two panels.
						if ((comps == null && numPH > 0) || (comps != null && comps.length < numPH)) {
							/*
							 * Generate more placeholders as required.
							 */
							int firstIndex = 0;
							if (comps == null) {
								comps = new Component[numPH];
							} else {
								Component[] newComps = new Component[numPH];
								System.arraycopy(comps, 0, newComps, 0, comps.length);
								firstIndex = comps.length;
								comps = newComps;
							}
							for (int kk=firstIndex; kk<numPH; ++kk) {
								JPanel panel = new JPanel();
								panel.setOpaque(false);
								comps[kk] = panel;
							}
						}
						
						if (comps != null) {
							for (Component comp : comps) {
								// Null entries take no cell.
								if (comp != null) {
									if (maxPerRow > 0) {
										// Skip to the next place...
										startX = getNextCell(startX, startY);
										// Columns run 0..maxPerRow-1. With maxPerRow 3, startX 3
										// moves to the first free cell of the next row.
										while (startX > maxPerRow-1) {
											startY++;
											forcedRowsAdded++;
											startX = 0;
											startX = getNextCell(startX, startY);
										}
									}
									// A fresh constraints object per component, since each is kept
									// as that component's client property.
									GridBagConstraints gbcCell = getGridData((Element)ventry, context);
									updateDimensions((Element)ventry, comp, context);
									// The cell is recorded before startX/startY advance past it.
									gbcCell.gridx = startX; gbcCell.gridy = startY;
									if ("vertical".equals(StringFixerRegistry.getSingleton().fixID(
											((Element)ventry).getAttribute("orientation"), context).toLowerCase())) {
										startY += gbcCell.gridheight;
									} else {
										startX += gbcCell.gridwidth;
									}
									// A TableCollisionException abandons the rest of this row.
									// yIncrement is then left unset, so the next <tr> starts from
									// the same row.
									updateOccupancyMatrix(gbcCell.gridx, gbcCell.gridy,
												gbcCell.gridwidth, gbcCell.gridheight,
												comp);
									add(comp, gbcCell);
									if (comp instanceof JComponent) {
										Object elemObj = ((JComponent)comp).getClientProperty("XMLElement");
										if (elemObj == null) {
											// XMLElement is set only if absent and the context is
											// not flagged WidgetRootContainer.
											if (!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer"))) {
												((JComponent)comp).putClientProperty("XMLElement", ventry);
											}
										}
										((JComponent)comp).putClientProperty(PROP_GRID_CONSTRAINTS, gbcCell);
									}
								}
							}
							startY = oldStartY + forcedRowsAdded - 1;
							if (startY > maxRow) maxRow = startY;
							if (startX > maxCol) maxCol = startX;
						}
						if (!ContainerProcessorWork.buildCanContinue(context)) return;
					}
				}
				// Set only once every child is done. An early return leaves it to the queued run;
				// a run that finishes drops its queued copy, so no later run sets it again.
				if (i >= nl.getLength()) {
					yIncrement.set(forcedRowsAdded);
					cancel();
				}
				} catch (TableCollisionException ex) {
					AbstractElementFactory.displayBadValueException(rowElement, context, ex);
				}
			};
		};
		if (!ContainerProcessorWork.buildCanContinue(context)) {
			OGLMLContainerWorkQueue.invokeFirst(context, work);
		} else {
			work.run();
		}
	}
	
	/**
	 * This is a very common function since all the margin types are the
	 * same but for the name of the attributes.
	 * 
	 * @param elem the element
	 * @param comp the comp
	 * @param context the context
	 */
	public static void updateDimensions(Element elem, Component comp, IStyledElementContext<Component> context) {
		// Preferred size is set first. The minimum falls back to it and fills unspecified
		// minw/minh from it. maxw/maxh then replace the preferred size.
		if (comp == null) return;
		Dimension prefDim = getUpdatedDimension(
				StringFixerRegistry.getSingleton().fixID(elem.getAttribute("width"), context),
				StringFixerRegistry.getSingleton().fixID(elem.getAttribute("height"), context),
				comp.getPreferredSize());
		if (prefDim != null) {
			comp.setPreferredSize(prefDim);
		}
		Dimension minDim = getUpdatedDimension(
				StringFixerRegistry.getSingleton().fixID(elem.getAttribute("minw"), context),
				StringFixerRegistry.getSingleton().fixID(elem.getAttribute("minh"), context),
				comp.getPreferredSize());
		if (minDim != null) {
			comp.setMinimumSize(minDim);
		} else if (prefDim != null) {
			comp.setMinimumSize(prefDim);
		}
		Dimension maxDim = getUpdatedDimension(
				StringFixerRegistry.getSingleton().fixID(elem.getAttribute("maxw"), context),
				StringFixerRegistry.getSingleton().fixID(elem.getAttribute("maxh"), context),
				comp.getPreferredSize());
		if (maxDim != null) {
			/*
			 * The maximum dimension is applied as the preferred size.
			 */
			comp.setPreferredSize(maxDim);
		}
	}
	
	/**
	 * This is a very common function, so break it out. It returns the
	 * updated dimension, or null if width and height are not specified or
	 * do not parse to positive values.
	 * 
	 * @param width the width value
	 * @param height the height value
	 * @param defaultDim the dimension supplying any unspecified width or height
	 * @return the updated dimension, or null
	 */
	public static Dimension getUpdatedDimension(String width, String height, 
			Dimension defaultDim) {
		Dimension retDim = new Dimension(-1, -1);
		// Only unsigned digits are read, so "10px" or "-5" count as unspecified, and so does 0.
		// Example: width "120", no height, default 80x20 gives 120x20.
		if ((width != null) && (width.matches("\\d+"))) {
			retDim.width = Integer.parseInt(width);
		}
		if ((height != null) && (height.matches("\\d+"))) {
			retDim.height = Integer.parseInt(height);
		}
		if ((retDim.width <= 0) && (retDim.height <= 0)) return null;
		if (retDim.width <= 0) retDim.width = defaultDim.width;
		if (retDim.height <= 0) retDim.height = defaultDim.height;
		return retDim;
	}

	/**
	 * Get grid data from an OGLML element.
	 * 
	 * @param element the OGLML element.
	 * @param context the styled element context.
	 * @return the grid data
	 */
	public GridBagConstraints getGridData(Element element, IStyledElementContext<Component> context) {
		if (element != null) {
			GridBagConstraints gbc = new GridBagConstraints();
			String value = getAttribute("fill", element, context);
			if ("horizontal".equals(value))
				gbc.fill = GridBagConstraints.HORIZONTAL;
			else if ("vertical".equals(value))
				gbc.fill = GridBagConstraints.VERTICAL;
			else if ("both".equals(value))
				gbc.fill = GridBagConstraints.BOTH;
			else
				gbc.fill = GridBagConstraints.NONE;

			value = getAttribute("anchor", element, context);
			if ("west".equals(value))
				gbc.anchor = GridBagConstraints.WEST;
			else if ("north".equals(value))
				gbc.anchor = GridBagConstraints.NORTH;
			else if ("east".equals(value))
				gbc.anchor = GridBagConstraints.EAST;
			else if ("south".equals(value))
				gbc.anchor = GridBagConstraints.SOUTH;
			else if ("northwest".equals(value))
				gbc.anchor = GridBagConstraints.NORTHWEST;
			else if ("northeast".equals(value))
				gbc.anchor = GridBagConstraints.NORTHEAST;
			else if ("southeast".equals(value))
				gbc.anchor = GridBagConstraints.SOUTHEAST;
			else if ("southwest".equals(value))
				gbc.anchor = GridBagConstraints.SOUTHWEST;
			else
				gbc.anchor = GridBagConstraints.CENTER;

			// Only the first value is used, so "2,3" gives rowspan 2. An unparseable value falls
			// back to 1.
			Integer[] intValue = getAttributeInt("rowspan", element, context);
			if (intValue != null) {
				gbc.gridheight = intValue[0];
			} else {
				gbc.gridheight = 1;
			}
			intValue = getAttributeInt("colspan", element, context);
			if (intValue != null) {
				gbc.gridwidth = intValue[0];
			} else {
				gbc.gridwidth = 1;
			}
			
			intValue = getAttributeInt("insets", element, context);
			// Needs exactly four values in Insets order: top, left, bottom, right. Any other count
			// gives zero insets.
			if ((intValue != null) && (intValue.length == 4)) {
				gbc.insets = new Insets(intValue[0], intValue[1], intValue[2],
						intValue[3]);
			} else {
				gbc.insets = new Insets(0, 0, 0, 0);
			}

			Double[] doubleValue = getAttributeDouble("weightx", element,
					context);
			if (doubleValue != null) {
				gbc.weightx = doubleValue[0];
			} else {
				gbc.weightx = 0;
			}

			doubleValue = getAttributeDouble("weighty", element, context);
			if (doubleValue != null) {
				gbc.weighty = doubleValue[0];
			} else {
				gbc.weighty = 0;
			}
			return gbc;
		} else {
			return null;
		}
	}

	/**
	 * Returns a double value for a given attribute name.
	 * 
	 * @param attribName the attribute name
	 * @param element the element
	 * @param context the styled element context
	 * @return the double values
	 */
	protected Double[] getAttributeDouble(String attribName, Element element,
			IStyledElementContext<Component> context) {
		String value = getAttribute(attribName, element, context);
		if (value != null) {
			// Values split on ',' or ';'. One bad part makes the whole attribute null, so the
			// caller's default applies.
			String[] values = value.split("[,;]");
			Double[] vals = new Double[values.length];
			try {
				for (int i = 0; i < values.length; i++) {
					vals[i] = Double.parseDouble(values[i]);
				}
			} catch (Exception e) {
				return null;
			}
			return vals;
		} else {
			return null;
		}
	}

	/**
	 * Returns an int value for a given attribute name.
	 * 
	 * @param attribName the attribute name
	 * @param element the element
	 * @param context the styled element context
	 * @return the int values
	 */
	protected Integer[] getAttributeInt(String attribName, Element element,
			IStyledElementContext<Component> context) {
		String value = getAttribute(attribName, element, context);
		if (value != null) {
			String[] values = value.split("[,;]");
			Integer[] vals = new Integer[values.length];
			try {
				for (int i = 0; i < values.length; i++) {
					vals[i] = StringParseUtils.parseInt(values[i]);
				}
			} catch (Exception e) {
				return null;
			}
			return vals;
		} else {
			return null;
		}

	}

	/**
	 * Returns a string value for a given attribute name. The value returned is the fixid of
	 * the value, in lower case.
	 * 
	 * @param attribName the attribute name
	 * @param element the element
	 * @param context the styled element context
	 * @return the fixed ID value.
	 */
	protected String getAttribute(String attribName, Element element,
			IStyledElementContext<Component> context) {
		String value = StringFixerRegistry.getSingleton().fixID(element.getAttribute(attribName), context);
		if (value != null) {
			// Lower-cased so that keyword values such as fill and anchor match in any case.
			value = value.toLowerCase();
		}
		return value;
	}
	
	public int getNumRows() {
		return maxRow;
	}
	
	public int getNumCols() {
		return maxCol;
	}
	
	/**
	 * Takes column then row. A spanning component is returned for every cell it covers. Cells
	 * never allocated give null.
	 */
	public Component getFromTable(int col, int row) {
		if (occupancyMatrix == null) return null;
		if (row >= occupancyMatrix.length) return null;
		if (occupancyMatrix[row] == null || col >= occupancyMatrix[row].length) return null;
		return occupancyMatrix[row][col];
	}

}
