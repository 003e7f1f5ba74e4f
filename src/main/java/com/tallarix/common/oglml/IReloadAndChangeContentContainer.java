package com.tallarix.common.oglml;

public interface IReloadAndChangeContentContainer extends IReloadableContainer {
	
}
