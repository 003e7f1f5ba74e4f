package com.tallarix.common.oglml;

/** A built part of the display that can rebuild itself from its XML. */
public interface IReloadableContainer {
	/** @return false when the rebuild must be handed to the parent object. */
	public boolean rebuild(RebuildEvent evt) throws OGLMLException;

	/** The object that takes over a rebuild this container refuses. */
	public Object getParentObject();
}
