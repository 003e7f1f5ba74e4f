package com.tallarix.common.oglml.utils;

public interface IContainerComponent {
	
}
