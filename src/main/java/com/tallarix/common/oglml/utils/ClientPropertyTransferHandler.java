/*
 * Lets a Swing component be dragged or copied as the value of one of its client properties. The
 * handler offers only copying. createTransferable reads the named property when a transfer starts
 * and returns a transferable with a single JVM-local flavor, which hands out that value inside a
 * new SerializableWrapper.
 */
package com.tallarix.common.oglml.utils;

import com.tallarix.common.lnf.util.SerializableWrapper;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/** Exports a component's client property by drag and drop, as a local object in a SerializableWrapper. */
public class ClientPropertyTransferHandler extends TransferHandler {
	private static final long serialVersionUID = 1L;

	/**
	 * A local-object flavor whose representation class is SerializableWrapper, so only receivers
	 * in the same JVM that ask for that class match it.
	 */
	private static final DataFlavor LOCAL_FLAVOR = new DataFlavor(
			DataFlavor.javaJVMLocalObjectMimeType + ";class=" + SerializableWrapper.class.getName(), "Object");

	private final String property;

	public ClientPropertyTransferHandler(String property) {
		this.property = property;
	}

	@Override
	public int getSourceActions(JComponent c) {
		return COPY;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		final Object value = c.getClientProperty(property);
		// Without a value no transferable is made, so nothing is exported.
		if (value == null) {
			return null;
		}
		return new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { LOCAL_FLAVOR };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return LOCAL_FLAVOR.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor)) {
					throw new UnsupportedFlavorException(flavor);
				}
				// A new wrapper is made on each request around the value read when the transfer
				// began, so later changes to the property are not seen.
				return new SerializableWrapper(value);
			}
		};
	}
}
