package com.tallarix.common.oglml.elementfactories;

public abstract class AbstractContainerProcessorWork<T> extends OGLMLContainerWorkQueue.OGLMLWork {
	
}
