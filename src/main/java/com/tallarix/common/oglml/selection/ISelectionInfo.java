package com.tallarix.common.oglml.selection;

public interface ISelectionInfo {
	
}
