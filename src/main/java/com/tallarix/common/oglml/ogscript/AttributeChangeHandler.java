package com.tallarix.common.oglml.ogscript;

public class AttributeChangeHandler implements IOGScriptHandlerProcessor<java.awt.Component> {
	
}
