package com.tallarix.common.oglml.utils;

public class ClientPropertyTransferHandler extends javax.swing.TransferHandler {
	
}
