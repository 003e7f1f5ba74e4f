package com.tallarix.common.oglml.elementfactories;

public class OGLMLContainerWorkQueue {
	public static abstract class OGLMLWork {}
}
