/*
 * An interface whose one method reads a layout, failing with IOException.
 */
package com.tallarix.common.oglml;

import java.io.IOException;

public interface ILayoutDescriptorReader {

	public ILayoutDescriptor getLayoutDescriptor() throws IOException;
}
