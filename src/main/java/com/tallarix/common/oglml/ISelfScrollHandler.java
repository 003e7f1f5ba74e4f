package com.tallarix.common.oglml;

/** Marks a component that scrolls by itself, so scroll="..." does not wrap it again. */
public interface ISelfScrollHandler {
}
