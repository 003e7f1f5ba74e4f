package com.tallarix.common.oglml.wizard;

public interface IWizardEventListener extends java.util.EventListener {
	
}
