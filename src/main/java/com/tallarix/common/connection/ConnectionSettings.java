/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.tallarix.common.connection;

public class ConnectionSettings {
	
}
