package com.tallarix.common.oglml.format.swing;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Color;
import java.awt.Component;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A ControlFormatter that passes commands outside its built-in prefixes to the sub-formatter
 * registered for their prefix.
 */
public class ExtensibleControlFormatter extends ControlFormatter {
	private final Map<String, ISubFormatter> subFormatters = new LinkedHashMap<String, ISubFormatter>();

	public ExtensibleControlFormatter(IStyledElementContext<Component> context, Map<String, Color> definedColors, Map<String, Color> definedPaletteColors, Map<String, String> definedStyles){
		super(context, definedColors, definedPaletteColors, definedStyles);
	}

	/** A later sub-formatter replaces an earlier one for the same prefix. */
	public void registerSubFormatter(ISubFormatter sub){
		subFormatters.put(sub.getPrefix(), sub);
	}

	@Override
	protected ISubFormatter getSubFormatter(String prefix){
		return subFormatters.get(prefix);
	}

	/** The registered sub-formatters, in registration order. */
	public Collection<ISubFormatter> getAllSubFormatters(){
		return subFormatters.values();
	}
}
