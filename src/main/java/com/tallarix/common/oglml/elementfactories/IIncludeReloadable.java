package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;

/**
 * An include whose content is read from its src and can be read again.
 */
public interface IIncludeReloadable {

	public String getSrc();

	/** A changed src rebuilds the include from the new source. */
	public void setSrc(String src);

	/** Reads the source again and rebuilds the content. */
	public void rebuild() throws OGLMLException;
}
