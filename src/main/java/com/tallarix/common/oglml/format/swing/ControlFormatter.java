/*
 * Applies compact style strings to Swing components. formatControl turns a string such as
 * "<bg#dark;fg#panelfg>" into commands through getFormatCommands and removes t:/f: selection-state
 * prefixes. It then sets colors, borders, outlines and alignment directly, or hands the command to
 * a sub-formatter chosen by its prefix. Named colors and style classes are registered at
 * construction, and createForContext builds child formatters from a parent's colors, styles,
 * sub-formatters and cache. Each component keeps its accumulated commands in a ComponentStyleInfo
 * client property, which lets toggle buttons reapply their whole style when the selection changes.
 */
package com.tallarix.common.oglml.format.swing;

import com.tallarix.common.connection.util.HierarchyHashMap;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IAttributeDescriptorProvider;
import com.tallarix.common.oglml.IListProvider;
import com.tallarix.common.oglml.ListAttributeDescriptor;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.swingbean.PropertyLineBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Its own getSubFormatter finds nothing, so prefixed commands beyond the ones handled inline take
 * effect only where a subclass overrides that hook.
 */
public class ControlFormatter extends GenericControlFormatter<Component> implements IAttributeDescriptorProvider{
	/**
	 * Group labels passed as the last descriptor argument in generateDescriptors. bdr# and grid#
	 * share the border group, and fg#, o# and txt-align: share the font group.
	 */
	public static final String SHARED_PROP_BORDER = "Border";		
	public static final String SHARED_PROP_FONT	= "Font/Text Style";
	public static final String SHARED_PROP_I	= "Icons";
	public static final String SHARED_PROP_HI	= "Icons";
	public static final String SHARED_PROP_DI	= "Icons";
	public static final String SHARED_PROP_BG = "Background";
	
	/**
	 * Built lazily by getDefault and used as the parent whenever createForContext is given null.
	 */
	private static ControlFormatter defaultCF = null;
	/**
	 * Filled once by generateDescriptors on the first getDescriptor call, keyed by the same
	 * prefixes that getKnownFormatters lists.
	 */
	private Map<String, IAttributeDescriptor> descriptors = null;
	/**
	 * Read once when the class is initialized, so the color table and the bg# flags follow the
	 * look active at that moment. The constructor's toggleButton choice instead calls
	 * UIUtils.isClassicUI() again on each construction.
	 */
	private static final boolean	isClassic	=	UIUtils.isClassicUI();

	public static ControlFormatter getDefault(){
		if (defaultCF == null){
			ExtensibleControlFormatter ecf = new ExtensibleControlFormatter(null, null, null, null);

			ecf.registerSubFormatter(new IconRemoveSubFormatter());
			ecf.registerSubFormatter(new IconURLSubFormatter());
			ecf.registerSubFormatter(new ToolTipFormatter());
			ecf.registerSubFormatter(new BorderFormatter());
			ecf.registerSubFormatter(new FontSizeFormatter());
			ecf.registerSubFormatter(new InsetsFormatter());
			ecf.registerSubFormatter(new NudgeFormatter());
			ecf.registerSubFormatter(new FontFormatter());
			ecf.registerSubFormatter(new LookFormatter());

			// Assigned only after all sub-formatters are registered, so later calls get the
			// finished instance.
			defaultCF = ecf;
			
		}
		return defaultCF;

	}
	
	public static ControlFormatter createForContext(GenericControlFormatter<Component> parent, IStyledElementContext<Component> context){
		if (parent==null)
			parent = getDefault();

		// Colors, palette colors and styles each get a new HierarchyHashMap built on the parent's
		// map, so the child registers into its own map object while starting from the parent's
		// entries.
		ExtensibleControlFormatter ecf = new ExtensibleControlFormatter(
				context, 
				new HierarchyHashMap<String, Color>(parent.getDefinedColors()), 
				new HierarchyHashMap<String, Color>(parent.getColorPaletteDefinedColors()),
				new HierarchyHashMap<String, String>(parent.getDefinedStyles()));

		// The same sub-formatter instances are registered again rather than copied. A parent that
		// is not an ExtensibleControlFormatter contributes none.
		if (parent instanceof ExtensibleControlFormatter){
			for (ISubFormatter sub : ((ExtensibleControlFormatter)parent).getAllSubFormatters())
				ecf.registerSubFormatter(sub);
		}
		
		// Child and parent work on the same cache object returned by getCache.
		ecf.setCache(parent.getCache());
		
		return ecf;
	}

	/**
	 * Records every command applied to one component outside a style tag, so reformatControl can
	 * replay the full style later.
	 */
	public class ComponentStyleInfo{
		/**
		 * Keyed by command prefix, so a later command with the same prefix replaces the earlier
		 * one, and the insertion order sets the order of the rebuilt string.
		 */
		private Map<String, String> styles = new LinkedHashMap<String, String>(); 
		/**
		 * Stays null until updateStyle first sees a non-empty command, so getStyleString and
		 * toString can return null.
		 */
		private String cachedStyleString;
		public void updateStyle(String[] newStyleCmds){
			if (newStyleCmds == null ) return;
			if (newStyleCmds.length == 0) return;
			boolean changed = false;
			for (String newStyleCmd : newStyleCmds) {
				// Empty commands are ignored and do not count as a change.
				if(!newStyleCmd.isEmpty()){
					String prefix = getCmdPrefix(newStyleCmd);
					// Removing first moves a replaced key to the end of the LinkedHashMap, where a
					// plain put would keep its old place. Example: entries "bg#dark" and
					// "fg#panelfg" updated with "bg#red" give "<fg#panelfg;bg#red>". Commands with
					// no ':' or '#' share the single null key, so only the last of them is kept.
					styles.remove(prefix);
					styles.put(prefix, newStyleCmd);
					changed = true;
				}
			}
			// With nothing added, the previously cached string is kept.
			if (!changed) return;
			// Rebuilds the whole set as one semicolon-separated string inside angle brackets, the
			// form that reformatControl later passes back to formatControl.
			StringBuffer sb = new StringBuffer("<");
			boolean first = true;
			for (Map.Entry<String, String> entry : styles.entrySet()){
				if (first)
					first = false;
				else 
					sb.append(';');
				sb.append(entry.getValue());
			}
			sb.append('>');
			cachedStyleString = sb.toString();
		}
		
		public String getStyleString() { return cachedStyleString; }

		@Override
		public String toString() { return getStyleString(); }
		
	}
	
	/**
	 * Uses the same map for both plain and palette colors.
	 */
	public ControlFormatter(IStyledElementContext<Component> context, Map<String, Color> definedColors, Map<String, String> definedStyles){
		this(context, definedColors, definedColors, definedStyles);
	}
	
	public ControlFormatter(IStyledElementContext<Component> context, Map<String, Color> definedColors, Map<String, Color> definedPaletteColors, Map<String, String> definedStyles){
		initContext(context);
		setSimpleContext(context);
		
		// Tested on the caller's arguments before the init calls, so the built-in colors and style
		// classes are added only when no colors or no styles were supplied. A non-empty map
		// suppresses the defaults entirely.
		boolean addColors = (definedColors == null || definedColors.isEmpty());
		boolean addStyles = (definedStyles == null || definedStyles.isEmpty());
		
		initDefinedColors(definedColors);
		initPaletteColors(definedPaletteColors);
		initDefinedStyles(definedStyles);
		
		// May run later on the event dispatch thread; see registerAllColors.
		if (addColors)
			registerAllColors();
		if (addStyles){
			// These style classes use the same command syntax that formatControl applies. Color
			// references such as "#timerfg" name entries registered in doRegisterColors.
			registerStyleClass("timerLabel", "fg#timerfg;size:Bigger;bg#dark;font:mono;txt-align:center;bdr:etched;");
			if (UIUtils.isClassicUI()){
				// t: entries apply while the button is selected and f: entries while it is not.
				// The two looks differ only in the unselected background.
				registerStyleClass("toggleButton", "t:bg#selectbg;t:fg#selectfg;f:bg#panelbg;f:fg#panelfg;"); 
			} else {
				registerStyleClass("toggleButton", "t:bg#selectbg;t:fg#selectfg;f:bg#buttonbg;f:fg#panelfg;"); 
			}
			registerStyleClass("navigationButton", "fg#panelfg;o#dark;t:fg#navigationfg;t:bg#navigationbg;f:fg#panelfg;f:bg#dark;");
			registerStyleClass("actionButton", "fg#foreground;bg#control;");
		}

		
	}
	
	
	/**
	 * Classic looks read standard Swing UIManager keys, while the other branch reads the Color.*
	 * keys. Every classic registration passes true as the third argument, while several
	 * non-classic ones omit it.
	 */
	private void doRegisterColors(){
		if (isClassic){
			// Corner/frame elements
			registerColor("dark", UIUtils.convertToStandardColor(UIManager.getColor("JPanel.darkBackground")), true);
			registerColor("panelbg", UIUtils.convertToStandardColor(UIManager.getColor("Panel.background")), true);
			registerColor("panelfg", UIUtils.convertToStandardColor(UIManager.getColor("Panel.foreground")), true);
			registerColor("control", UIUtils.convertToStandardColor(UIManager.getColor("Control.lightBackground")), true);
			registerColor("foreground", UIUtils.convertToStandardColor(UIManager.getColor("Control.lightForeground")), true);
			
			// Text elements
			registerColor("listbg", UIUtils.convertToStandardColor(UIManager.getColor("List.background")), true);
			registerColor("listfg", UIUtils.convertToStandardColor(UIManager.getColor("List.foreground")), true);
			registerColor("textbg", UIUtils.convertToStandardColor(UIManager.getColor("TextField.background")), true);
			registerColor("readonlybg", UIUtils.convertToStandardColor(UIManager.getColor("TextField.inactiveBackground")), true);
			registerColor("readonlyfg", UIUtils.convertToStandardColor(UIManager.getColor("TextField.inactiveForeground")), true);
			
			// Active state elements
			registerColor("tabbg", UIUtils.convertToStandardColor(UIManager.getColor("Menu.selectionBackground")), true);
			registerColor("tabfg", UIUtils.convertToStandardColor(UIManager.getColor("Menu.selectionForeground")), true);
			registerColor("timerfg", Color.decode("#1CFF00"), true);
			registerColor("selectbg", UIUtils.convertToStandardColor(UIManager.getColor("Tree.selectionBackground")), true);
			registerColor("selectfg", UIUtils.convertToStandardColor(UIManager.getColor("Tree.selectionForeground")), true);
			
			// Category specific elements
			registerColor("navigationbg", parseColor("#7C24E4"), true);
			registerColor("navigationfg", UIUtils.convertToStandardColor(UIManager.getColor("Panel.foreground")), true);

			// New ZAPLAX palette
			
			registerColor("transparent", new Color(0, 0, 0, 0), true);   
			registerColor("activetext", UIUtils.convertToStandardColor(UIManager.getColor("Color.activetext")), true);
			registerColor("inactivetext", UIUtils.convertToStandardColor(UIManager.getColor("Color.inactivetext")), true);
			registerColor("selected", UIUtils.convertToStandardColor(UIManager.getColor("Color.selected")), true);
			registerColor("selectedmuted", UIUtils.convertToStandardColor(UIManager.getColor("Color.selectedmuted")), true);
			registerColor("buttonbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.buttonbg")), true);
			registerColor("hoveroverlay", UIUtils.convertToStandardColor(UIManager.getColor("Color.hoveroverlay")), true);
			registerColor("inputbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.inputbg")), true);
			registerColor("readonlyborder", UIUtils.convertToStandardColor(UIManager.getColor("Color.readonlyborder")), true);
			registerColor("controlbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.controlbg")), true);
			registerColor("scrollbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.scrollbg")), true);
			registerColor("scrollthumb", UIUtils.convertToStandardColor(UIManager.getColor("Color.scrollthumb")), true);
			registerColor("tabsecondbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.tabsecondbg")), true);
			registerColor("tableheader", UIUtils.convertToStandardColor(UIManager.getColor("Color.tableheader")), true);
			registerColor("tablezebra", UIUtils.convertToStandardColor(UIManager.getColor("Color.tablezebra")), true);

			registerColor("red", UIUtils.convertToStandardColor(UIManager.getColor("Color.red")), true);
			registerColor("orange", UIUtils.convertToStandardColor(UIManager.getColor("Color.orange")), true);
			registerColor("yellow", UIUtils.convertToStandardColor(UIManager.getColor("Color.yellow")), true);
			registerColor("green", UIUtils.convertToStandardColor(UIManager.getColor("Color.green")), true);
			registerColor("teal", UIUtils.convertToStandardColor(UIManager.getColor("Color.teal")), true);
			registerColor("blue", UIUtils.convertToStandardColor(UIManager.getColor("Color.blue")), true);
			registerColor("purple", UIUtils.convertToStandardColor(UIManager.getColor("Color.purple")), true);
			registerColor("pink", UIUtils.convertToStandardColor(UIManager.getColor("Color.pink")), true);

			registerColor("divider", UIUtils.convertToStandardColor(UIManager.getColor("Color.divider")), true);
			registerColor("modaloverlay", UIUtils.convertToStandardColor(UIManager.getColor("Color.modaloverlay")), true);
		}
		else{
			// Corner/frame elements
			registerColor("dark", UIUtils.convertToStandardColor(UIManager.getColor("Color.dark")));
			registerColor("panelbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.panelbg")), true);
			registerColor("panelfg", UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.panelfg")), true);
			registerColor("control", UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.control")));
			registerColor("foreground", UIUtils.convertToStandardColor(UIManager.getColor("Color.foreground")));
			
			// Text elements
			registerColor("listbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.listbg")), true);
			registerColor("listfg", UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.listfg")));
			registerColor("textbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.textbg")), true);
			registerColor("readonlybg", UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.readonlybg")));
			registerColor("readonlyfg", UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.readonlyfg")));
			
			// Active state elements
			registerColor("tabbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.tabbg")), true);
			registerColor("tabfg", UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.tabfg")));
			registerColor("timerfg", UIUtils.convertToStandardColor(UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.timerfg"))), true);
			registerColor("selectbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.selectbg")), true);
			registerColor("selectfg", UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.selectfg")));
			
			// Category specific elements
			registerColor("navigationbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.navigationbg")));
			registerColor("navigationfg", UIUtils.convertToStandardColor(UIManager.getColor("Color.legacy.navigationfg")));

			// New ZAPLAX palette
			
			registerColor("activetext", UIUtils.convertToStandardColor(UIManager.getColor("Color.activetext")));
			registerColor("inactivetext", UIUtils.convertToStandardColor(UIManager.getColor("Color.inactivetext")));
			registerColor("selected", UIUtils.convertToStandardColor(UIManager.getColor("Color.selected")));
			registerColor("selectedmuted", UIUtils.convertToStandardColor(UIManager.getColor("Color.selectedmuted")), true);
			registerColor("buttonbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.buttonbg")), true);
			registerColor("hoveroverlay", UIUtils.convertToStandardColor(UIManager.getColor("Color.hoveroverlay")));
			registerColor("inputbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.inputbg")));
			registerColor("readonlyborder", UIUtils.convertToStandardColor(UIManager.getColor("Color.readonlyborder")), true);
			registerColor("controlbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.controlbg")));
			registerColor("scrollbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.scrollbg")));
			registerColor("scrollthumb", UIUtils.convertToStandardColor(UIManager.getColor("Color.scrollthumb")));
			registerColor("tabsecondbg", UIUtils.convertToStandardColor(UIManager.getColor("Color.tabsecondbg")));
			registerColor("tableheader", UIUtils.convertToStandardColor(UIManager.getColor("Color.tableheader")), true);
			registerColor("tablezebra", UIUtils.convertToStandardColor(UIManager.getColor("Color.tablezebra")), true);

			registerColor("red", UIUtils.convertToStandardColor(UIManager.getColor("Color.red")), true);
			registerColor("orange", UIUtils.convertToStandardColor(UIManager.getColor("Color.orange")), true);
			registerColor("yellow", UIUtils.convertToStandardColor(UIManager.getColor("Color.yellow")), true);
			registerColor("green", UIUtils.convertToStandardColor(UIManager.getColor("Color.green")), true);
			registerColor("teal", UIUtils.convertToStandardColor(UIManager.getColor("Color.teal")), true);
			registerColor("blue", UIUtils.convertToStandardColor(UIManager.getColor("Color.blue")), true);
			registerColor("purple", UIUtils.convertToStandardColor(UIManager.getColor("Color.purple")), true);
			registerColor("pink", UIUtils.convertToStandardColor(UIManager.getColor("Color.pink")), true);

			registerColor("divider", UIUtils.convertToStandardColor(UIManager.getColor("Color.divider")));
			registerColor("modaloverlay", UIUtils.convertToStandardColor(UIManager.getColor("Color.modaloverlay")), true);
			// lightdivider, darkdivider and progressbarstripe are registered only in this branch.
			registerColor("lightdivider", UIUtils.convertToStandardColor(UIManager.getColor("Color.lightdivider")), true);
			registerColor("darkdivider", UIUtils.convertToStandardColor(UIManager.getColor("Color.darkdivider")), true);
			// formatControl treats a background color with alpha 0 as clearing the background
			// rather than painting it. The classic branch builds this entry with alpha 0 directly.
			registerColor("transparent", UIUtils.convertToStandardColor(UIManager.getColor("Color.transparent")), true);
			registerColor("progressbarstripe", UIUtils.convertToStandardColor(UIManager.getColor("Color.progressbarstripe")));
		}
	}
	/**
	 * UIManager colors are read on the event dispatch thread. Off that thread the work is queued
	 * with invokeLater, so the names are not yet registered when the constructor returns.
	 */
	private void registerAllColors(){
		Runnable r = new Runnable(){
			public void run(){
				doRegisterColors();
			}
		};
		if (!SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(r);
		else
			r.run();
	}

	/**
	 * Builds a new map on each call. It pairs every prefix that formatControl handles inline with
	 * this formatter as its descriptor provider and leaves out prefixes handled by sub-formatters.
	 */
	public Map<String, IAttributeDescriptorProvider> getKnownFormatters(){
		Map<String, IAttributeDescriptorProvider> descMap = new HashMap<String, IAttributeDescriptorProvider>();
		descMap.put("bg#", this);
		descMap.put("fg#", this);
		descMap.put("bdr#", this);
		descMap.put("grid#", this);
		descMap.put("o#", this);
		descMap.put("style:", this);
		descMap.put("bg-fill:", this);
		descMap.put("bg-align:", this);
		descMap.put("txt-align:", this);
		return descMap;
	}
	
	
	
	
	/**
	 * Replays the recorded ComponentStyleInfo string with insideStyleTag true, so the commands are
	 * not recorded a second time. The null selection state makes toggle buttons pick t:/f: from
	 * their current isSelected value. When no style was recorded, or its string is still null,
	 * nothing is applied.
	 */
	protected void reformatControl(JComponent comp){
		Object currentStyle = comp.getClientProperty("currentStyle");
		if (currentStyle != null)
			formatControl(currentStyle.toString(), comp, null, true);
	}

	/**
	 * Any other object under the currentStyle key is replaced by a fresh ComponentStyleInfo.
	 */
	protected void updateCurrentStyle(JComponent component, String[] styleCmds){
		Object obj = component.getClientProperty("currentStyle");
		if (!(obj instanceof ComponentStyleInfo)){
			obj = new ComponentStyleInfo();
			component.putClientProperty("currentStyle", obj);
		}
		((ComponentStyleInfo)obj).updateStyle(styleCmds);
	}
	/**
	 * Applies the commands in order, so a later command for the same property overrides an earlier
	 * one. A non-null selectionState chooses which t:/f: commands apply to components other than
	 * toggle buttons. insideStyleTag marks nested calls that must not add to the recorded style,
	 * and it must not be null because it is unboxed below.
	 */
	@Override
	public void formatControl(final String str, Component comp, Boolean selectionState, Boolean insideStyleTag){
		if (str==null || comp == null) {
			return;
		}
		final Component originalComp = comp;
		// A scroll pane is styled through its viewport view, while originalComp still decides
		// whether a border is installed.
		if (comp instanceof JScrollPane)
			comp =  ((JScrollPane)comp).getViewport().getView();
		final Component component = comp;
		
		String sRepStr = str;
		if (component instanceof JComponent){
			// "%element%" is replaced by the component's elementIndex client property, so
			// "style:row%element%" with index 3 becomes "style:row3".
			Object prop = ((JComponent)component).getClientProperty("elementIndex");
			if (prop != null)
				sRepStr = sRepStr.replace("%element%", prop.toString());
		}
		
		String[] cmds = getFormatCommands(sRepStr);
		if (cmds == null) return;

		final boolean inStyleTag = insideStyleTag;
		// Only top-level calls record their commands. style: expansions and replays pass true and
		// leave the record unchanged.
		if (!inStyleTag && component instanceof JComponent)
			updateCurrentStyle((JComponent)component, cmds);
		for(String cmd : cmds){
		
		    // These flags stay set after the prefix is stripped and steer the JTable and progress
		    // bar branches below.
		    boolean statefulPropertyTrue = cmd.startsWith("t:");
		    boolean statefulPropertyFalse = cmd.startsWith("f:");
		    // Check boxes skip this branch and follow the selectionState rules below. A command
		    // for the other state keeps its prefix, so none of the prefix tests below match it,
		    // and it reaches the sub-formatter lookup with a prefix such as "t:bg#".
		    if (component instanceof JToggleButton && !(component instanceof JCheckBox)){
		    	boolean addListener = false;
		    	
			    // Check if the current selection state should prevent us from propagating these changes (for JToggleButtons)
			    if(((JToggleButton)component).isSelected() && statefulPropertyTrue) {
					cmd = cmd.substring(2);
					addListener = true;
			    } else if(!((JToggleButton)component).isSelected() && statefulPropertyFalse) {
			    	cmd = cmd.substring(2);
			    	addListener = true;
			    }else if (statefulPropertyTrue || statefulPropertyFalse){
			    	addListener = true;
			    }
			    
    			// A listener is attached only on calls without a selection state. On each
    			// selection change it replays the recorded style, which swaps which of the t: and
    			// f: values apply.
    			if (addListener && selectionState == null){
    				Object listen = ((JToggleButton)component).getClientProperty("reformatListener");
    				// The reformatListener client property marks that a listener is already
    				// attached, so repeated formatting, including the replays themselves, adds no
    				// second one.
    				if (listen == null){
    					listen = new ItemListener(){
							public void itemStateChanged(ItemEvent ev) {
								reformatControl((JToggleButton)component);
							}
    					};
    					((JToggleButton)component).putClientProperty("reformatListener", this);
    					((JToggleButton)component).addItemListener((ItemListener)listen);
    				}
    			}
			}
			else if (statefulPropertyTrue || statefulPropertyFalse){
		        // Check if the current selection state should prevent us from propagating these changes
		        if (selectionState != null){
		        	// With a state, the non-matching command keeps its prefix and is not applied
		        	// as a color. With no state, both t: and f: commands apply, so for
		        	// "t:bg#a;f:bg#b" the later b wins.
		        	if(selectionState && statefulPropertyTrue)
		        		cmd = cmd.substring(2);
		        	else if(!selectionState && statefulPropertyFalse)
		        		cmd = cmd.substring(2);
		        } else
		        	cmd = cmd.substring(2);
		    }

		    // background starts true, so a bare "#name" command with no fg# or bg# prefix is
		    // applied as a background color.
		    boolean grid = false, border = false, background=true, outline = false;

		    // Each color prefix is cut so that exactly the '#' and the color name remain, e.g.
		    // "fg#panelfg" becomes "#panelfg" and "o#dark" becomes "#dark".
		    if(cmd.startsWith("fg#")){
				background = false;
				cmd = cmd.substring(2);
			} else if(cmd.startsWith("bg#")){
				// Opacity is changed here before the color is parsed, so it changes even if the
				// color then fails to parse. Combo boxes are left as they are.
				if(component instanceof JComponent && ! (component instanceof JComboBox)){
					if (UIUtils.rossCommonLookAndFeel()){
						((JComponent)component).putClientProperty("ForceBackground", true);
						((JComponent)component).setOpaque(false);
					}else
						((JComponent)component).setOpaque(true);
				}
				// Flag the component for automatic alpha processing when not using the classic UI.
				if(component instanceof JComponent && !isClassic)
					((JComponent)component).putClientProperty("ZaplaxBackgroundColor", true);
				background = true;
				cmd = cmd.substring(2);
			} else if(cmd.startsWith("bdr#")){
				border = true;
				cmd = cmd.substring(3);
			} else if(cmd.startsWith("grid#")){
				grid = true;
				cmd = cmd.substring(4);
			} else if(cmd.startsWith("o#")){
				outline = true;
				cmd = cmd.substring(1);
			} else if (cmd.startsWith("style:")){
				// Expands a registered style class recursively with insideStyleTag true, keeping
				// the caller's selection state. An unknown name does nothing.
				String styleID = cmd.substring(6);
				String definedStyle = getDefinedStyle(styleID);
				if (definedStyle != null)
					formatControl("<" + definedStyle + ">", component, selectionState, true);
				continue;
			} else if (cmd.startsWith("bg-fill:")){
				// Handle background specification.
				if (component instanceof JComponent){
					// Stored as given for painting code to read. A target that is not a JComponent
					// skips this block, and the command falls through to the sub-formatter lookup
					// at the end.
					String fill = cmd.substring(8);
					((JComponent)component).putClientProperty("bgFill", fill);
					continue;
				}
			} else if (cmd.startsWith("bg-align:")){
				// Handle background specification.
				if (component instanceof JComponent){
					// Same handling as bg-fill: the value is stored as a client property, and
					// non-JComponent targets fall through.
					String anchor = cmd.substring(9);
					((JComponent)component).putClientProperty("bgAnchor", anchor);
					continue;
				}
			} else if (cmd.startsWith("txt-align:")){
				// Handle text alignment.
				Component toFormat = component;
				// Spinners are aligned through the text field of their default editor.
				if (toFormat instanceof JSpinner){
					toFormat = ((JSpinner)toFormat).getEditor();
					if (toFormat instanceof JSpinner.DefaultEditor)
						toFormat = ((JSpinner.DefaultEditor)toFormat).getTextField();
				}
				String alignment = cmd.substring(10);
				// Direction words are matched with contains, so "northeast" sets both axes. When
				// both east and west appear, the later west calls win.
				if (toFormat instanceof AbstractButton){
					boolean horizontalSet = false,
					verticalSet = false;
					if (alignment.contains("east")){
						horizontalSet = true;
						((AbstractButton)toFormat).setHorizontalTextPosition(AbstractButton.LEADING);
						((AbstractButton)toFormat).setHorizontalAlignment(JLabel.RIGHT);
					}
					if (alignment.contains("west")){
						horizontalSet = true;
						((AbstractButton)toFormat).setHorizontalTextPosition(AbstractButton.TRAILING);
						((AbstractButton)toFormat).setHorizontalAlignment(JLabel.LEFT);
					}
					if (alignment.contains("north")){
						verticalSet = true;
						((AbstractButton)toFormat).setVerticalTextPosition(AbstractButton.TOP);
						((AbstractButton)toFormat).setVerticalAlignment(JLabel.TOP);
					}
					if (alignment.contains("south")){
						verticalSet = true;
						((AbstractButton)toFormat).setVerticalTextPosition(AbstractButton.BOTTOM);
						((AbstractButton)toFormat).setVerticalAlignment(JLabel.BOTTOM);
					}
					// With no direction word at all, the CENTER text position set here is replaced
					// by TRAILING below, so the alignment is centered and the text follows the
					// icon. "north" alone gives centered horizontal alignment and text position
					// with the top vertically.
					if (!horizontalSet){
						((AbstractButton)toFormat).setHorizontalTextPosition(AbstractButton.CENTER);
						((AbstractButton)toFormat).setHorizontalAlignment(JLabel.CENTER);
					}
					if (!verticalSet){
						if (!horizontalSet)
							((AbstractButton)toFormat).setHorizontalTextPosition(AbstractButton.TRAILING);
						((AbstractButton)toFormat).setVerticalTextPosition(AbstractButton.CENTER);
						((AbstractButton)toFormat).setVerticalAlignment(JLabel.CENTER);
					}
					continue;
				}
				// Labels get alignment only; their text position is left unchanged.
				if (toFormat instanceof JLabel){
					boolean horizontalSet = false,
					verticalSet = false;
					if (alignment.contains("east")){
						horizontalSet = true;
						((JLabel)toFormat).setHorizontalAlignment(JLabel.RIGHT);
					}
					if (alignment.contains("west")){
						horizontalSet = true;
						((JLabel)toFormat).setHorizontalAlignment(JLabel.LEFT);
					}
					if (alignment.contains("north")){
						verticalSet = true;
						((JLabel)toFormat).setVerticalAlignment(JLabel.TOP);
					}
					if (alignment.contains("south")){
						verticalSet = true;
						((JLabel)toFormat).setVerticalAlignment(JLabel.BOTTOM);
					}
					if (!horizontalSet){
						((JLabel)toFormat).setHorizontalAlignment(JLabel.CENTER);
					}
					if (!verticalSet){
						((JLabel)toFormat).setVerticalAlignment(JLabel.CENTER);
					}
					continue;
				}
				// Text fields take only the horizontal part, and any other component ignores
				// txt-align.
				if (toFormat instanceof JTextField){
					boolean horizontalSet = false;
					if (alignment.contains("east")){
						horizontalSet = true;
						((JTextField)toFormat).setHorizontalAlignment(JLabel.RIGHT);
					}
					if (alignment.contains("west")){
						horizontalSet = true;
						((JTextField)toFormat).setHorizontalAlignment(JLabel.LEFT);
					}
					if (!horizontalSet){
						((JTextField)toFormat).setHorizontalAlignment(JLabel.CENTER);
					}
				}
				continue;
			}

			if(cmd.startsWith("#")){
				final Color col = parseColor(cmd);
				// A color that cannot be parsed is skipped without any change.
				if (col == null)
					continue;

				// The branches are tried in order, so grid, border and outline take precedence
				// over the JTable, progress bar and plain color cases. A grid color on anything
				// but a JTable does nothing.
				if(grid){
					if ((component instanceof JTable))
						((JTable)component).setGridColor(col);
				} else if(border) {
					if (originalComp instanceof JComponent)
						PropertyLineBorder.install(component, col, null);
			    } else if (outline && component instanceof JComponent){
			    	Component toFormat = component;
					if (toFormat instanceof JSpinner){
						toFormat = ((JSpinner)toFormat).getEditor();
						if (toFormat instanceof JSpinner.DefaultEditor)
							toFormat = ((JSpinner.DefaultEditor)toFormat).getTextField();
					}
			    	((JComponent)toFormat).putClientProperty("OutlineColor", col);
				} else if (component instanceof JTable && statefulPropertyTrue){
					// A "t:" colour on a table sets its selection colours.
					if (background)
						((JTable)component).setSelectionBackground(col);
					else
						((JTable)component).setSelectionForeground(col);
				} else if (component instanceof JProgressBar && background){
					// An unprefixed color sets the track, t: sets the fill and f: sets the second
					// fill color, and outside classic looks the background and progressBg keys are
					// set as well. A foreground color on a progress bar skips this branch and
					// reaches setForeground.
					if(!statefulPropertyTrue && !statefulPropertyFalse){
						((JProgressBar)component).putClientProperty("TrackBackground", col);
						if (!isClassic)
							comp.setBackground(col);
					}
					if (statefulPropertyTrue){
						((JProgressBar)component).putClientProperty("FillBackground", col);
						if (!isClassic)
							((JProgressBar)component).putClientProperty("progressBg1", col);
					}
					else if (statefulPropertyFalse){
						((JProgressBar)component).putClientProperty("FillBackground2", col);
						if (!isClassic)
							((JProgressBar)component).putClientProperty("progressBg2", col);
					}
				}
					
				else if(background){
					// Alpha 0 means no background: the component is made non-opaque and its
					// background is reset to null, which in AWT makes getBackground return the
					// parent's color.
					if (col.getAlpha() == 0){
						if (component instanceof JComponent){
							((JComponent)component).setOpaque(false);
							((JComponent)component).putClientProperty("ForceBackground", false);
						}
						component.setBackground(null);
					}else{
						// Labels repeat the opacity handling because a bare "#name" command
						// reaches this point without passing the bg# branch.
						if (component instanceof JLabel){
							if (UIUtils.rossCommonLookAndFeel()){
								((JComponent)component).putClientProperty("ForceBackground", true);
								((JComponent)component).setOpaque(false);
							}else
								((JComponent)component).setOpaque(true);
						}
						component.setBackground(col);
					}
				} else {
			    	// Foreground on a spinner goes to its editor's text field.
			    	Component toFormat = component;
					if (toFormat instanceof JSpinner){
						toFormat = ((JSpinner)toFormat).getEditor();
						if (toFormat instanceof JSpinner.DefaultEditor)
							toFormat = ((JSpinner.DefaultEditor)toFormat).getTextField();
					}
					toFormat.setForeground(col);
				}
			}else{
				// Because getSubFormatter returns null in this class, such commands are dropped
				// unless a subclass supplies a formatter. A command with no ':' or '#' is looked
				// up with a null prefix.
				String cmdPrefix = getCmdPrefix(cmd);
				ISubFormatter formatter = getSubFormatter(cmdPrefix);
				if (formatter != null)
					formatter.formatControl(this, cmdPrefix, cmd, component);
			}
		    
		} // for
	}
	
	/**
	 * Returns the command up to and including its first ':' after any t:/f: state prefix, or
	 * failing that its first '#', and keeps the state prefix. "size:Bigger" gives "size:",
	 * "bg#dark" gives "bg#" and "t:bg#selectbg" gives "t:bg#". Null input, or a command with
	 * neither separator, gives null.
	 */
	protected String getCmdPrefix(String cmd){
		if (cmd == null) return null;

		// Skip a "t:" or "f:" state prefix if one exists.
		int start = (cmd.startsWith("t:") || cmd.startsWith("f:")) ? 2 : 0;
		// Find the first separator
		int sepIndex = cmd.indexOf(':', start);
		if (sepIndex < 0)
			sepIndex = cmd.indexOf('#', start);
		if (sepIndex < 0) return null;

		return cmd.substring(0, sepIndex + 1);
	}

	/**
	 * The hook that formatControl and getDescriptor use to find a sub-formatter for a prefix; this
	 * version always returns null.
	 */
	protected ISubFormatter getSubFormatter(String prefix){
		return null;
	}
	
	/**
	 * Runs once: later calls return immediately because the table is already set.
	 */
	protected void generateDescriptors(){
		if (descriptors != null)
			return; 
		
		descriptors = new HashMap<String, IAttributeDescriptor>();
		descriptors.put("bg#", new SimpleAttributeDescriptor("bg#", "Background Color", null, 
				IAttributeDescriptor.CLASS_COLOR, SHARED_PROP_BG));
		descriptors.put("fg#", new SimpleAttributeDescriptor("fg#", "Foreground Color", null, 
				IAttributeDescriptor.CLASS_COLOR, SHARED_PROP_FONT));
		descriptors.put("bdr#", new SimpleAttributeDescriptor("bdr#", "Border Color", null, 
				IAttributeDescriptor.CLASS_COLOR, SHARED_PROP_BORDER));
		descriptors.put("grid#", new SimpleAttributeDescriptor("grid#", "Grid Color", null, 
				IAttributeDescriptor.CLASS_COLOR, SHARED_PROP_BORDER));
		descriptors.put("o#", new SimpleAttributeDescriptor("o#", "Text Outline", null, 
				IAttributeDescriptor.CLASS_COLOR, SHARED_PROP_FONT));
		// Choices are computed on each getChoices call, so styles registered after the descriptor
		// was built still appear.
		descriptors.put("style:", new ListAttributeDescriptor("style:", "Defined Style", null, "com.tallarix.misc.options", new IListProvider(){
			public String[] getChoices(IAttributeDescriptor desc) {
				Map<String, String> definedStyles = getDefinedStyles();
				
				// A HierarchyHashMap offers its combined key set, and any other map offers its
				// plain key set.
				if (definedStyles instanceof HierarchyHashMap){
					Set<String> keys = ((HierarchyHashMap<String, String>)definedStyles).getCombinedKeySet();
					return keys.toArray(new String[keys.size()]);
				}
				
				return definedStyles.keySet().toArray(new String[definedStyles.size()]);
			}
		}, false, false, null));

		// Fixed choice list, with an HTML tooltip that explains each fill mode for editors.
		descriptors.put("bg-fill:", new ListAttributeDescriptor("bg-fill:", "Background Fill", 
				"<html><div width=\"350px\">Defines how a background image should fill the available space." +
				"<ul>" +
				"<li><strong>Crop</strong> = Fill entire area with image while maintaining the aspect ratio. Crop-off areas that do not fit.</li>" +
				"<li><strong>None</strong> = Do not resize the image in any way.</li>" +
				"<li><strong>Horizontal</strong> = Stretch the image to fill the horizontal space.</li>" +
				"<li><strong>Vertical</strong> = Stretch the image to fill the vertical space.</li>" +
				"<li><strong>Shrink</strong> = If the image is too large to fit in the available space, scale it to fit. If it is too small, do nothing.</li>" +
				"<li><strong>Fit</strong> = If the image is too large to fit, shrink it. If it is too small, scale it to fit.</li>" +
				"<li><strong>Tile</strong> = Copy the image as a series of tiles to fill the available space.</li>" +
				"<li><strong>Both</strong> = Stretch the image horizontally and vertically to fill the available space.</li>" +
				"<li><strong>Paint9</strong> = Divide the image into 9 areas (defined with Background Insets) to define fixed corners, vertically or horizontally stretched sides, and a stretched center.</li>" +
				"</ul>" +
				"</div></html>", "com.tallarix.misc.options", 
						new String[]{"Crop", "None", "Horizontal", "Vertical", "Shrink", "Fit", "Tile", "Both",  "Paint9"}, true, true, SHARED_PROP_BG));
		// Alignment descriptors use direction specifications: all directions for the background
		// and the compass points for text.
		descriptors.put("bg-align:", new SimpleAttributeDescriptor("bg-align:", "Background Alignment", null, 
				"com.tallarix.misc.direction:all", SHARED_PROP_BG));
		descriptors.put("txt-align:", new SimpleAttributeDescriptor("txt-align:", "Text Alignment", null, 
				"com.tallarix.misc.direction:nesw", SHARED_PROP_FONT));
	}
	/**
	 * Looks in the local descriptor table first, then asks the sub-formatter for that name when it
	 * is a descriptor provider. Returns null for a null name or when neither knows the name.
	 */
	@Override
	public IAttributeDescriptor getDescriptor(String attributeName) {
		if (attributeName == null)
			return null;
		generateDescriptors();
		
		IAttributeDescriptor desc = descriptors.get(attributeName);
		if (desc != null)
			return desc;
		ISubFormatter sub = getSubFormatter(attributeName);
		if (sub instanceof IAttributeDescriptorProvider)
			return ((IAttributeDescriptorProvider)sub).getDescriptor(attributeName);
		return null;
	}

	/**
	 * Lists only the nine prefixes handled inline. getKnownFormatters is built twice, once for the
	 * keys and once for the array size.
	 */
	public String[] getAttributeIDs() {
		return getKnownFormatters().keySet().toArray(new String[getKnownFormatters().size()]);
	}

}
