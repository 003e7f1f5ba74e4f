package com.tallarix.common.oglml;

/** Supplies the current choices of a list attribute. */
public interface IListProvider {
	public String[] getChoices(IAttributeDescriptor desc);
}
