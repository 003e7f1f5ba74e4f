package com.tallarix.common.oglml;

public interface IAttributeDescriptorProvider {
	/** The descriptor for the attribute, or null when unknown. */
	public IAttributeDescriptor getDescriptor(String attributeName);
}
