package com.tallarix.common.oglml.wizard;

public interface IWizardModel {
	
}
