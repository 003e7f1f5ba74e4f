package com.tallarix.common.oglml.ogscript;

import java.io.File;

/** Uploads a file; parent is the UI object to attach any progress or message to, or null. */
public interface IUploadHandler {
	public void doFileUpload(File file, Object parent);
}
