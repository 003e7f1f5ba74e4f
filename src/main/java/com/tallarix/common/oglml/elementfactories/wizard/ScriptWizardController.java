package com.tallarix.common.oglml.elementfactories.wizard;

public class ScriptWizardController extends OGLMLWizardController {
	
}
