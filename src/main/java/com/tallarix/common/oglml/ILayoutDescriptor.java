package com.tallarix.common.oglml;

/**
 * A layout read from somewhere. XML layouts are {@link IXMLLayoutDescriptor}s.
 */
public interface ILayoutDescriptor {

}
