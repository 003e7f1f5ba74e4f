package com.tallarix.common.connection.util;

import java.io.IOException;

/** A server that can be started and stopped. */
public interface IGenericServer {
	public void start() throws IOException;

	public void stop();

	public boolean isStarted();
}
