package com.tallarix.common.oglml.wizard;

public class BasicWizardPage {
	
}
