package com.tallarix.common.oglml;

/** Marks classes that are driven by OGLML element attributes. */
public interface IOGLMLAttribute {
}
