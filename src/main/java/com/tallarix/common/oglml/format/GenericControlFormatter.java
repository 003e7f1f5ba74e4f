package com.tallarix.common.oglml.format;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Applies style commands, written as a leading "<cmd;cmd>" block, to components of type T. It keeps
 * the named colours (with the subset shown in a palette) and the named style definitions that the
 * commands may refer to.
 */
public abstract class GenericControlFormatter<T> {
	private Map<String, Color> definedColors;
	private Map<String, Color> paletteColors;
	private Map<String, String> definedStyles;
	/** Shared lookups, such as loaded icons by URL; passed on to sub-context formatters. */
	private Map<String, Object> cache = new ConcurrentHashMap<String, Object>();
	private ISimpleContext simpleContext;

	/** Applies the commands of str to comp as a top-level call. */
	public void formatControl(String str, T comp){
		formatControl(str, comp, null, false);
	}

	/**
	 * selectionState picks the "t:" or "f:" commands when not null; insideStyleTag true leaves the
	 * component's stored style alone.
	 */
	public abstract void formatControl(String str, T comp, Boolean selectionState, Boolean insideStyleTag);

	/**
	 * The trimmed commands of a leading "<a;b>" block, or null when str has no such block.
	 * Example: "<bg#red; fg#white>Name" gives {"bg#red", "fg#white"}. A leading "<html>" is the
	 * start of HTML text, not a block.
	 */
	public String[] getFormatCommands(String str){
		if (str == null || !str.startsWith("<") || str.regionMatches(true, 0, "<html>", 0, 6))
			return null;
		int end = str.indexOf('>');
		if (end < 0)
			return null;
		String[] cmds = str.substring(1, end).split(";");
		for (int i = 0; i < cmds.length; i++)
			cmds[i] = cmds[i].trim();
		return cmds;
	}

	/** The text after a leading "<...>" block, or str itself when there is none. Null stays null. */
	public String removeFormatInfo(String str){
		if (!containsFormatting(str))
			return str;
		return str.substring(str.indexOf('>') + 1);
	}

	public boolean containsFormatting(String str){
		return getFormatCommands(str) != null;
	}

	/** Defines a named style; value is a list of commands without angle brackets. */
	public void registerStyleClass(String id, String value){
		definedStyles.put(id, value);
	}

	public void registerColor(String name, Color color){
		registerColor(name, color, false);
	}

	/** A null colour is not registered, so the name stays unset. inPalette also lists it in the palette. */
	public void registerColor(String name, Color color, boolean inPalette){
		if (color == null)
			return;
		definedColors.put(name, color);
		if (inPalette)
			paletteColors.put(name, color);
	}

	/**
	 * "#RRGGBB", "#AARRGGBB" or "#name" of a registered colour; anything else gives null.
	 */
	public Color parseColor(String str){
		if (str == null || !str.startsWith("#"))
			return null;
		String val = str.substring(1);
		if (val.matches("[0-9a-fA-F]{6}"))
			return new Color(Integer.parseInt(val, 16));
		if (val.matches("[0-9a-fA-F]{8}"))
			return new Color((int)Long.parseLong(val, 16), true);
		return definedColors.get(val);
	}

	public String getDefinedStyle(String id){
		return definedStyles.get(id);
	}

	public Map<String, String> getDefinedStyles(){
		return definedStyles;
	}

	public Map<String, Color> getDefinedColors(){
		return definedColors;
	}

	public Map<String, Color> getColorPaletteDefinedColors(){
		return paletteColors;
	}

	public Map<String, Object> getCache(){
		return cache;
	}

	public void setCache(Map<String, Object> cache){
		this.cache = cache;
	}

	/** The context this formatter belongs to; relative URLs resolve against it. */
	public void initContext(IStyledElementContext<T> context){
		setSimpleContext(context);
	}

	/** The context relative URLs (such as icon paths) are resolved against. */
	public ISimpleContext getSimpleContext(){
		return simpleContext;
	}

	public void setSimpleContext(ISimpleContext simpleContext){
		this.simpleContext = simpleContext;
	}

	protected void initDefinedColors(Map<String, Color> colors){
		definedColors = colors == null ? new HashMap<String, Color>() : colors;
	}

	protected void initPaletteColors(Map<String, Color> colors){
		paletteColors = colors == null ? new HashMap<String, Color>() : colors;
	}

	protected void initDefinedStyles(Map<String, String> styles){
		definedStyles = styles == null ? new HashMap<String, String>() : styles;
	}
}
