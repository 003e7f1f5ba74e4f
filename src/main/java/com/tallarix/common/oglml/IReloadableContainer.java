package com.tallarix.common.oglml;

public interface IReloadableContainer {
	
}
