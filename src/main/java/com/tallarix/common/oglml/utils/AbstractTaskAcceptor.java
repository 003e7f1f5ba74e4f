package com.tallarix.common.oglml.utils;

public abstract class AbstractTaskAcceptor {
	
}
