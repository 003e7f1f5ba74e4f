/*
 * Picks and initialises the wizard controller for a wizard XML element. The element's config map
 * decides the type: a "w.model" entry yields a script-backed controller built around a scriptable
 * object made from that entry, and anything else yields the plain controller. Callers reach the
 * factory through one lazily created shared instance.
 */
package com.tallarix.common.oglml.elementfactories.wizard;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.swing.AbstractElementFactory;
import com.tallarix.common.oglml.utils.ScriptableHelper;
import com.tallarix.common.oglml.wizard.IWizardController;

import java.awt.Component;
import java.util.Map;

import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;

public class OGLMLWizardControllerFactory {

	private static OGLMLWizardControllerFactory shared = null;
	
	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static OGLMLWizardControllerFactory getDefault() {
		if (shared == null) {
			shared = new OGLMLWizardControllerFactory();
		}
		return shared;
	}
	
	/** Create a wizard controller for the specified context/element
	 *  
	 * @param element
	 * @param context
	 * @return
	 * @throws OGLMLException
	 */
	public IWizardController createController(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		Map<String,String> configMap = AbstractElementFactory.getConfigMap(element, context);  
		// Both branches call init with the same element and context before returning the
		// controller.
		if ((configMap != null) && (configMap.containsKey("w.model"))) {
			/* Grab the scriptable object
			 * 
			 */
			ScriptableObject so = ScriptableHelper.createScriptableObject(configMap.get("w.model"), context);
			ScriptWizardController ctrl = new ScriptWizardController(context,so);
			ctrl.init(element, context);
			return ctrl;
		}else {
			OGLMLWizardController ctrl = new OGLMLWizardController();
			ctrl.init(element, context);
			return ctrl;
		}
	}
	
}
