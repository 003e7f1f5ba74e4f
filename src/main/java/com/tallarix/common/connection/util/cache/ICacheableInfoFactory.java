package com.tallarix.common.connection.util.cache;

/**
 * The type of a context's optional "urlLoader" attribute, handed to the URL layout reader.
 */
public interface ICacheableInfoFactory {

}
