/*
 * Holds the components built from an include element and rebuilds them when the src changes or the
 * contents are reloaded. getLayoutDescriptor makes a relative src absolute against the context's
 * "srcurl" attribute and splits off a "#id" fragment. It then looks for an XML descriptor in a map
 * kept as "descriptorCache" user data on the owner document, and reads the source on a miss.
 * rebuild has two modes. An event whose source is this container evicts the cached entry, loads on
 * a SwingWorker, and then asks the parent context to rebuild it. Any other event builds
 * synchronously in a fresh child context. close drops the id registration and cancels a pending
 * load.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.ILayoutDescriptorReader;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.SubElementLayoutDescriptor;
import com.tallarix.common.oglml.URLLayoutDescriptor;
import com.tallarix.common.oglml.URLLayoutDescriptorReader;
import com.tallarix.common.oglml.XMLLayoutDescriptor;
import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IIncludeReloadable;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.util.ContextUtils;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingWorker;

import org.w3c.dom.Element;

public class IncludeReloadableContainer implements IIncludeReloadable, IReloadableContainer, IMustBeClosed {
	/**
	 * The components from the last synchronous build; null before the first one.
	 */
	private Component[] components;
	/**
	 * Parent found through the built components during a build; cleared at the start of each
	 * build.
	 */
	private Object parentObject;
	private Element element;
	private IStyledElementContext<Component> parentContext;
	/**
	 * Child context the components are built in; it is closed and replaced on each synchronous
	 * build.
	 */
	private IStyledElementContext<Component> myContext;
	private String src;
	/**
	 * Fixed id under which this container is registered in the parent context; null when the
	 * element has no id.
	 */
	private String elementID;

	/**
	 * Splits at the first '#'. For example, "a.xml#main" gives {"a.xml", "main"}, "#main" gives
	 * {null, "main"}, "a.xml" gives {"a.xml", null}, and "a.xml#" gives {"a.xml", ""}.
	 */
	public static String[] splitURLAndID(String src) {
		String[] ret = new String[2];
		int index = src.indexOf('#');
		if (index == 0) {
			ret[1] = src.substring(1);
			return ret;
		} else if (index < 0) {
			ret[0] = src;
			return ret;
		} else {
			ret[0] = src.substring(0, index);
			ret[1] = src.substring(index + 1);
			return ret;
		}

	}

	/**
	 * At most one background load is pending; starting a new one cancels the previous one.
	 */
	private SwingWorker<ILayoutDescriptor, Object> reloadWorker = null;
	/**
	 * Names of attributes copied from the included root onto the include element by the last
	 * build, removed again before the next build.
	 */
	private String[] copiedAttributes = null;

	public IncludeReloadableContainer(Element element, IStyledElementContext<Component> context) {
		// Takes the raw src attribute; it is fixed only when a build reads it.
		this(element, context, element.getAttribute("src"));
	}

	public IncludeReloadableContainer(Element element, IStyledElementContext<Component> context, String src) {
		this.element = element;
		this.src = src;
		this.parentContext = context;
		if (element.hasAttribute("id")) {
			elementID = StringFixerRegistry.getSingleton().fixID(element.getAttribute("id"), context);
			// Registering under the fixed id lets the parent context find this container by id;
			// close removes the entry.
			parentContext.putElementById(elementID, this);
		}
	}

	@Override
	public Object getParentObject() {
		// Falls back to the AWT parent of the first component when the build found no parent
		// object.
		if (parentObject != null) {
			return parentObject;
		} else if (components != null && components.length > 0) {

			return components[0].getParent();
		} else {
			return null;
		}
	}

	public String getSrc() {
		return src;
	}

	/**
	 * A null src or an unchanged src does nothing. Otherwise the attribute is updated and the
	 * parent rebuilds this container with an element-sourced event, which takes the synchronous
	 * path.
	 */
	public void setSrc(String src) {
		if (src == null) {
			return;
		}
		if (!src.equals(this.src)) {
			this.src = src;
			element.setAttribute("src", src);
			parentContext.rebuild(this, new RebuildEvent(element));
		}

	}

	public void rebuild() throws OGLMLException {
		// An event sourced at this container selects the asynchronous reload branch.
		rebuild(new RebuildEvent(this));
	}

	@Override
	public boolean rebuild(RebuildEvent evt) throws OGLMLException {
		try {
			if (evt != null && evt.getSource() == this) {
				// this is a reload of the contents
				String src = StringFixerRegistry.getSingleton().fixID(element.getAttribute("src"), myContext);
				// A src with no ":/" and no leading '#' counts as relative. For example, with a
				// base of .../ui/main.xml, "panel.xml" becomes .../ui/panel.xml.
				if (src != null && src.indexOf(":/") < 0 && !src.startsWith("#")) {
					Object baseObj = parentContext.getAttribute("srcurl");
					if (baseObj instanceof URL) {
						src = new URL((URL) baseObj, src).toExternalForm();
					}
				}
				String[] parts = splitURLAndID(src);
				final String fSrc = src;
				if (parts[0] != null) {
					// Eviction makes getLayoutDescriptor miss the cache and read the source again
					// instead of returning the old descriptor.
					clearFromCache(element, parts[0]);
					if (reloadWorker != null) {
						// Cancelling the previous worker means only the newest load can reach the
						// parent rebuild, because done checks isCancelled.
						reloadWorker.cancel(true);
					}
					reloadWorker = new SwingWorker<ILayoutDescriptor, Object>() {

						@Override
						protected ILayoutDescriptor doInBackground() throws Exception {
							// Loading the descriptor can be slow, so it is
							// done on a background thread
							return getLayoutDescriptor(fSrc, parentContext, element);
						}

						@Override
						protected void done() {
							try {
								if (!isCancelled()) {
									// Runs on the event thread. A rebuild is asked of the parent
									// only if not cancelled and a descriptor was found. Load
									// errors thrown by get() are reported and the content is kept.
									if (get() != null) {
										// The event is sourced at the element, so the parent's
										// rebuild drives this container's synchronous branch,
										// which resolves the descriptor again.
										parentContext.rebuild(IncludeReloadableContainer.this, new RebuildEvent(element));
									}
								}
							} catch (Exception ex) {
								AbstractElementFactory.displayBadValueException(element, parentContext, ex);
							}
						}
					};
					reloadWorker.execute();
					return true;
				}
				// Reached only for a fragment-only src such as "#id", which is not loaded in the
				// background. The result is false when components already exist and true
				// otherwise.
				if (components != null && components.length != 0) {
					return false;
				}
				return true;
			} else {
				// this is a reload of the src string
				if (components != null && components.length != 0) {
					// something happened after this event was fired and blocked
					// the reload
					return false;
				}
			}
			if (myContext != null) {
				// The previous child context is closed before a new one is created, so a
				// synchronous build never shares one with the last build.
				myContext.close();
			}
			Object factoryReg = parentContext.getAttribute("contextFactoryRegistry");
			if (!(factoryReg instanceof ContextFactoryRegistry)) {
				// Fall back to the default registry
				factoryReg = ContextFactoryRegistry.getDefault();
			}
			// Uses the registry from the parent's "contextFactoryRegistry" attribute when it has
			// the right type, else the default registry.
			myContext = ((ContextFactoryRegistry) factoryReg).createContext(Component.class, parentContext, element);

			String src = StringFixerRegistry.getSingleton().fixID(element.getAttribute("src"), myContext);

			// The child context gets this container on its clean-up list.
			myContext.addElementToCleanUp(this);

			parentObject = null;

			// Attributes copied by the previous build are removed so they do not stay on the
			// element under a new layout.
			XMLUtils.removeAttributes(element, copiedAttributes);

			ILayoutDescriptor desc = getLayoutDescriptor(src, parentContext, element);
			if (desc instanceof IXMLLayoutDescriptor) {
				// Only a src with a URL part sets a local "srcurl" in the child context, so
				// relative includes inside the loaded layout resolve against it. A malformed path
				// leaves it unset.
				if (!src.startsWith("#")) {
					try {
						URL myURL = ContextUtils.getFromPath(parentContext, src);
						if (myURL != null) {
							myContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "srcurl", myURL);
						}
					} catch (MalformedURLException mex) {
						// Do nothing
					}

				}
				Element layoutElement = ((IXMLLayoutDescriptor) desc).getLayoutElement();
				if (layoutElement != null) {
					// Components are built from a copy, leaving the descriptor's element unchanged
					// for later builds.
					layoutElement = (Element) layoutElement.cloneNode(true);
				}
				Component[] retComps = null;
				if (layoutElement != null) {
					retComps = createComponents(layoutElement, myContext);
					// The root's attributes, except id, are copied onto the include element for
					// the build. An on-load task removes them again, and the names are kept so the
					// next build can remove them too.
					String[] copied = XMLUtils.copyAttributesWithExclusions(layoutElement, element, new String[] { "id" });
					copiedAttributes = copied;
					OGScriptStatics.addOnLoad(parentContext, new Runnable() {
						@Override
						public void run() {
							XMLUtils.removeAttributes(element, copied);
						}
					});
				}
				if (retComps != null) {
					for (Component comp : retComps) {
						if (comp instanceof JComponent) {
							JComponent jComp = (JComponent) comp;
							// Each built JComponent carries the include's id (possibly null) as
							// "skipid".
							jComp.putClientProperty("skipid", elementID);
							// The first JComponent that has an IReloadableContainer as its
							// "rebuilder" property, or is one itself, supplies parentObject.
							if (parentObject == null) {
								Object rebuilder = jComp.getClientProperty("rebuilder");
								if (rebuilder instanceof IReloadableContainer) {
									parentObject = ((IReloadableContainer) rebuilder).getParentObject();
								} else if (jComp instanceof IReloadableContainer) {
									parentObject = ((IReloadableContainer) jComp).getParentObject();
								}
							}
						}
					}
				}
				// A non-XML or missing descriptor leaves components as they were.
				components = retComps;

			}

			// True means nothing was built; false means components now exist.
			if (components == null || components.length == 0) {
				return true;
			} else {
				return false;
			}
		} catch (IOException ex) {
			throw new OGLMLException(ex);
		}
	}

	/**
	 * Overridable hook that builds the components for a cloned layout element in the child
	 * context.
	 */
	protected Component[] createComponents(Element layoutElement, IStyledElementContext<Component> myContext) throws OGLMLException {

		return myContext.getOglmlElementFactory().getStyledElement(layoutElement, myContext);
	}

	public Component[] getComponents() {
		return components;
	}

	/**
	 * Removes the entry stored under the URL part from the document's map and returns it. The
	 * result is null when there is no map or the entry is not a descriptor.
	 */
	protected ILayoutDescriptor clearFromCache(Element refElement, String rawURL) {
		Object cache = refElement.getOwnerDocument().getUserData("descriptorCache");
		if (!(cache instanceof Map<?, ?>)) {
			return null;
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> cacheMap = (Map<String, Object>) cache;
		Object ret = cacheMap.remove(rawURL);
		if (ret instanceof ILayoutDescriptor) {
			return (ILayoutDescriptor) ret;
		} else {
			return null;
		}

	}

	@SuppressWarnings("unchecked")
	protected static ILayoutDescriptor fetchFromCache(Element refElement, String rawURL) {
		Object cache = refElement.getOwnerDocument().getUserData("descriptorCache");
		if (!(cache instanceof Map<?, ?>)) {
			return null;
		}
		Object ret = ((Map<String, Object>) cache).get(rawURL);
		if (ret instanceof ILayoutDescriptor) {
			return (ILayoutDescriptor) ret;
		} else {
			return null;
		}
	}

	public static ILayoutDescriptor getLayoutDescriptor(String src, ISimpleContext context, Element refElement) throws IOException {
		// A null or empty src gives no descriptor.
		if (src == null || src.isEmpty()) {
			return null;
		}
		if (src != null && src.indexOf(":/") < 0 && !src.startsWith("#")) {
			Object baseObj = context.getAttribute("srcurl");
			if (baseObj instanceof URL) {
				src = new URL((URL) baseObj, src).toExternalForm();
			}
		}
		String[] split = splitURLAndID(src);


		if (split[0] != null) {
			ILayoutDescriptor existing = fetchFromCache(refElement, split[0]);
			// Only an XML descriptor counts as a cache hit. On a miss, the whole src, fragment
			// included, goes to URLLayoutDescriptorReader, with the context's "urlLoader" as its
			// cache when that is an ICacheableInfoFactory.
			if (!(existing instanceof IXMLLayoutDescriptor)) {
				Object urlLoader = context.getAttribute("urlLoader");
				ICacheableInfoFactory cache = null;
				if (urlLoader instanceof ICacheableInfoFactory) {
					cache = (ICacheableInfoFactory) urlLoader;
				}

				ILayoutDescriptorReader reader = new URLLayoutDescriptorReader(src, cache);
				ILayoutDescriptor newDesc = reader.getLayoutDescriptor();
				if (newDesc instanceof IXMLLayoutDescriptor) {
					// The descriptor is cached under the URL part alone, so "a.xml#x" and
					// "a.xml#y" share one entry.
					URLLayoutDescriptor.cacheDescriptor(refElement.getOwnerDocument(), split[0], (IXMLLayoutDescriptor) newDesc);
					((IXMLLayoutDescriptor) newDesc).getLayoutElement();
				}
				return newDesc;
			} else {
				IXMLLayoutDescriptor desc = (IXMLLayoutDescriptor) existing;
				if (split[1] != null) {
					// On a hit, the fragment is applied by wrapping the cached descriptor in a
					// SubElementLayoutDescriptor.
					return new SubElementLayoutDescriptor(split[1], desc);
				} else {
					return desc;
				}
			}

		} else if (split[1] != null) {
			Object documentElement = context.getAttribute("documentElement");
			// A fragment-only src needs an Element in the "documentElement" attribute, but the
			// descriptor is built from the reference element's owner document.
			if (documentElement instanceof Element) {
				return new SubElementLayoutDescriptor(split[1], new XMLLayoutDescriptor(refElement.getOwnerDocument()));
			} else {
				return null;
			}

		} else {
			return null;
		}

	}

	@Override
	public void close() {
		if (parentContext != null) {
			if (elementID != null) {
				parentContext.removeElementById(elementID, this);
			}
		}
		if (reloadWorker != null) {
			reloadWorker.cancel(true);
			reloadWorker = null;
		}
	}

}
