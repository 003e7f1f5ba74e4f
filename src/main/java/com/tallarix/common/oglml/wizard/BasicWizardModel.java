package com.tallarix.common.oglml.wizard;

public class BasicWizardModel implements IWizardModel {
	
}
