package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.IReloadAndChangeContentContainer;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.swing.selection.SelectionInfoFactory;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.ParserWithInput;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.awt.Container;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSInput;

/**
 * Subclasses supply createContainer and populateContainer. This class builds the populated context
 * and the load bookkeeping. It also registers a "rebuilder" client property that rebuilds the
 * container, replaces its XML or appends to it.
 */
public abstract class AbstractReloadableContainerFactory<CType extends Container> extends AbstractElementFactory {

	
	/**
	 * Turns off container visibility if it's visible during the clearing process.
	 * After clearing, turns back on whatever it turned off.
	 * @param container the container to clear.
	 */
	protected void clearContainer(Container container) {
		// A null container is ignored.
		if (container == null) { 
			return;
		}
		
		boolean wasVisible = container.isVisible();
		// Outside Mac OS a visible container is hidden, with repaints ignored, while children are
		// removed. On Mac OS it stays visible, and the block below still re-asserts visibility and
		// repainting.
		if (wasVisible && !System.getProperty("os.name").contains("Mac OS")) {
			container.setIgnoreRepaint(true);
			container.setVisible(false);
		}

		//Now clear the container.
		container.removeAll();

		if (wasVisible) {
			container.setVisible(true);
			container.setIgnoreRepaint(false);
		}
	}
	
	/**
	 * Mutates the document load count and stores it in window scope for the given context.
	 * @param context the context to retrieve and increment the load count.
	 * @param amount to change the count. Use -1 to decrement, and 1 to increment.
	 * @return the current count after increment.
	 */
	protected int incrementLoadCounter(IStyledElementContext<Component> context, int amount) {
		// The count is read from local or parent scope but always written to window scope. A
		// missing or non-Integer value counts as 0, so a first call with 1 stores 1.
		int countInt = 0;
		
		Object countObj = context.getAttribute(
				ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT, 
				"OnLoadCount");
    
		if (countObj instanceof Integer) {
			countInt = (int)countObj;
		}
	
		countInt += amount;
	
		context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, 
				"OnLoadCount", countInt);
		
		return countInt;
	}
	
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
	@Override
    public Component[] getStyledElement(final Element xmlElement,
            final IStyledElementContext<Component> context) throws OGLMLException
    {

        // A closed context yields null, not an empty array.
        if (context.isClosed()) {
            return null;
        }

        final CType c = createContainer();

        Object factoryReg = context.getAttribute("contextFactoryRegistry");
        if (!(factoryReg instanceof ContextFactoryRegistry)) {
        	factoryReg = ContextFactoryRegistry.getDefault();
        }
        
        //Create a context for the container and populate the contents and attributes stored with the container
        final IStyledElementContext<Component> populatedContext = ((ContextFactoryRegistry)factoryReg).createContext(Component.class, context, xmlElement);

        // Stored so that population code working from the child context can reach the container.
        populatedContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "populatedContainer", c);

        // check to see if it is a selectable object and needs to be added to the list
        // determine if there is a lasso on this node and needs to find components and set them to be lasso acceptable
        checkLasso(xmlElement, context, c);

        // determine if the components within this container default to perform touch actions
        if(xmlElement.hasAttribute("touch")) {
        	populatedContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, 
                    "TouchHint", "true".equals(StringFixerRegistry.getSingleton().fixID(xmlElement.getAttribute("touch"), context)));
        }

        // Compared raw, unlike "touch", which goes through fixID.
        if ( "true".equals(xmlElement.getAttribute("widgetroot")) ) {
            populatedContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL,
            		"WidgetRootContainer", Boolean.TRUE);
        }
        
        checkBaseURL(xmlElement, populatedContext);

        if (c instanceof JComponent) {

            ((JComponent)c).putClientProperty("populatedContext", populatedContext);
            
            // When the parent context is a widget root container, the element is not attached to
            // the component.
            if ( !Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer")) ) {
                ((JComponent)c).putClientProperty("XMLElement", xmlElement);
            }
        }

        //If this element is set to wait to load, don't wait for the work. Just build it.
        boolean wait = "true".equals(xmlElement.getAttribute("wait")) ||
        	"true".equals(context.getAttribute("waitToLoad"));

        // Without wait, population is queued and the load counter is raised by one first. With
        // wait, population runs inline, and "waitToLoad" is passed down so nested containers also
        // build inline.
        if (!wait) {
	        
	        //Populate the container with the contents of this container tag.
	        OGLMLContainerWorkQueue.OGLMLWork runner = new OGLMLContainerWorkQueue.OGLMLWork() {
	        	//Used when invoking this work twice for the same work. See ContainerProcessorWork.buildCanContinue().
	        	private boolean doneBuild = false;
	        
	        	// This work runs twice. The first pass populates and re-queues itself. The second
	        	// pass, marked by doneBuild, lowers the load counter and revalidates. A closed
	        	// context makes even the first call behave as the second pass.
	        	@Override
	        	public void run() {
	        		if (context.isClosed()) {
	        			doneBuild = true;
	        		}
	        		
	        		if (!doneBuild) {
	        			doneBuild = true;
	        			
	        			try {
	        				//Store the XML so people don't have to guess at who needed to be woken up.
		        			context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, 
									"LoadElement", xmlElement);
		        			
		                    //Double-check that the context hasn't been closed *inside* the critical section.
		                    if (!(populatedContext.isClosed())) {
		                    	//Queue this work again in front so its second pass finishes the load.
		                    	OGLMLContainerWorkQueue.invokeFirst(context, this, true);
		                    	
		                    	// The second pass is queued before populating, so if
		                    	// populateContainer throws, the counter is still lowered later.
		                    	populateContainer(c, xmlElement, populatedContext);
		                    	
		                    	//If the build may continue, run the second pass right away.
		                    	if (ContainerProcessorWork.buildCanContinue(context) ) {
		                    		// Because doneBuild is already true, this inline call takes
		                    		// the completion branch. The queued copy is cancelled first,
		                    		// or the counter would drop twice and the queue would not
		                    		// count as empty there.
		                    		//And drop the queued copy.
		                    		this.cancel();
		                    		this.run();
		                    	}
		                    } else {
		                    	// No second pass was queued on this path, so the counter is
		                    	// lowered here instead.
		                    	incrementLoadCounter(context, -1);
		                    }
	        			} catch (Exception ex) {
		                    addBadValueLabel(c, displayBadValueException(xmlElement,  context, ex));
		                }
	        		} else {
	        			int count = incrementLoadCounter(context, -1);
	
	        			// Revalidation happens only once no loads are pending and the work queue
	        			// is empty, so it runs once after the last container finishes.
	        			if ( c instanceof JComponent && count <= 0 && 
	        					(OGLMLContainerWorkQueue.getQueue(context).
	        							getQueueSize() == 0)) {
	                        c.invalidate();
	                        
	                        //Must find and validate the correct Component, this may not be the root since fetchWidgets can
	                        // resolve to a separate root.
	                        Container cTop = ((JComponent)c).getTopLevelAncestor();	                        
	                        if(cTop != null) {                            
	                            cTop.validate();
	                            cTop.repaint();
	                        } else {
	                            c.validate();
	                            c.repaint();
	                        }
	        			}
	        		}
	        	}
	        };
	
	        // Track the pending load.
	        incrementLoadCounter(context, 1);
	                    
	        //Queue the population work.
	        OGLMLContainerWorkQueue.invokeLast(context, runner, true);
        } else {
        	// Passes waitToLoad down so children of this container also populate inline.
        	populatedContext.putAttribute(
                	ISimpleContext.AttributeScope.SCOPE_LOCAL, "waitToLoad", "true");
        	
            populateContainer(c, xmlElement, populatedContext);
        }

        // Register a rebuilder unless the container is itself reloadable.
        if (!(c instanceof IReloadableContainer) && c instanceof JComponent) {

            final JComponent jComp = (JComponent) c;

            //If the container doesn't already have a rebuilder registered
            Object obj = jComp.getClientProperty("rebuilder");
            // An existing rebuilder is kept, so the first registration wins.
            if (!(obj instanceof IReloadableContainer)) {

                //Register the rebuilder as a client property of the container
                jComp.putClientProperty("rebuilder", new IReloadAndChangeContentContainer() {

                    // setXml replaces this field. xmlElement stays the original and is still used
                    // for wait checks and error reporting.
                    Element element = xmlElement;

                    //Get the existing context for the container
                    IStyledElementContext<Component> myContext = populatedContext;

                    public Object getParentObject() {
                        return c.getParent();
                    }
                    
                    @SuppressWarnings("hiding")
					@Override
                    public boolean rebuild(final RebuildEvent evt) throws OGLMLException {

                        final AbstractReloadableContainerFactory<CType> factory = AbstractReloadableContainerFactory.this;

                        // if context is closed, we should not try to rebuild as that container
                        // is no longer being used
                        IStyledElementContext<Component> oldContext = myContext;
                        // A closed context means the container is no longer in use. This reports
                        // success without rebuilding.
                        if(oldContext != null && oldContext.isClosed()) {
                            return true;
                        }

                        //retVal is used to record whether or not a rebuild was able to take place.
                        //This should be true if we have a new context and re-populate the container
                        //But if the creation of the new context fails, this will remain false.
                        boolean retVal = false;

                        // The selection is captured before the old context closes. Collected
                        // closeables are closed, except the container itself, which is reused.
                        final Collection<IMustBeClosed> toClose = new LinkedList<IMustBeClosed>();
                        final ISelectionInfo oldInfo =
                            SelectionInfoFactory.getDefault().persistSelectionInfo(c, toClose);

                        //Close the old context...cleanly
                        oldContext.close();
                        for (IMustBeClosed close : toClose) {
                            if (close != null) {
                                // selection info has 'c' in it, don't try to
                                //close it here.
                                if (close != c) {
                                    close.close();
                                }
                            }
                        }

                        //Get a new context
                        Object factoryReg = context.getAttribute("contextFactoryRegistry");
                        if (!(factoryReg instanceof ContextFactoryRegistry)) {
                        	factoryReg = ContextFactoryRegistry.getDefault();
                        }
                        // The new context derives from the factory's parent context, not from the
                        // closed populated context.
                        final IStyledElementContext<Component> newContext = ((ContextFactoryRegistry)factoryReg).createContext(Component.class, context, element);

                        // Captured as the element at rebuild time. When the new context closes,
                        // the cleanup clears tracker data for that element.
                        Node builtElement = element;

                        if (newContext != null) {

                            boolean wait = "true".equals(xmlElement.getAttribute("wait")) ||
                            	"true".equals(context.getAttribute("waitToLoad"));

                            if (wait) {
	                        	newContext.putAttribute(
	                                	ISimpleContext.AttributeScope.SCOPE_LOCAL, "waitToLoad", "true");
                            }

                            //Attach the new container to the context
                            newContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "populatedContainer", c);

                            newContext.addElementToCleanUp(new IMustBeClosed() {
                                public void close() {
                                    NodeDataTracker.clear(builtElement, false);
                                }
                            });

                            // determine if the components within this container default to perform touch actions
                            if(element.hasAttribute("touch")) {
                            	newContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL,
                                        "TouchHint", "true".equals(StringFixerRegistry.getSingleton().fixID(element.getAttribute("touch"), context)));
                            }
                            
                            if ( "true".equals(element.getAttribute("widgetroot")) ) {
                                newContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL,
                                		"WidgetRootContainer", Boolean.TRUE);
                            }
                            
                            // A malformed baseurl leaves "srcurl" unset, so relative sources in
                            // the rebuilt content fall back to the parent's base.
                            if (element.hasAttribute("baseurl")) {
                            	URL internalURL = null;
                            	try {
	                                internalURL = new URL(
	                                		StringFixerRegistry.getSingleton().fixID(
	                                				element.getAttribute("baseurl"), context));
	                                newContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL,
	                                		"srcurl", internalURL);
                            	} catch (MalformedURLException murlex) {
                            		//do nothing.
                            	}
                            }

                            if (c instanceof JComponent) {
                                ((JComponent)c).putClientProperty("populatedContext", newContext);
                            }

                            //Store the new context
                            myContext = newContext;

                            //If this element is set to wait to load, don't wait for the work. Just build it.
		                    wait = "true".equals(element.getAttribute("wait"));
		
		                    if (wait) {
			                        	myContext.putAttribute(
			                            	ISimpleContext.AttributeScope.SCOPE_LOCAL, "waitToLoad", "true");
			                }
		                    
                            //Use this context to re-populate the container
                            OGLMLContainerWorkQueue.OGLMLWork work = new OGLMLContainerWorkQueue.OGLMLWork() {
                                @Override
                                public void run() {
                                    try {
                                        factory.populateContainer(c, element, myContext);
                                    } catch (OGLMLException ex) {
                                        addBadValueLabel(c, displayBadValueException(xmlElement,  context, ex));
                                    }
                                }
                            };
                            
                            // Population runs inline when the build may continue. Otherwise it
                            // goes to the front of the queue.
                            if (!ContainerProcessorWork.buildCanContinue(myContext)) {                        
                        		//Queue the work ahead of other pending work.
                        		OGLMLContainerWorkQueue.invokeFirst(myContext, work);
                            } else {
                            	work.run();
                            }

                            //Restore the selection and revalidate once the rebuild is done.
                            work = new OGLMLContainerWorkQueue.OGLMLWork() {
                                @Override
                                public void run() {
	                                // Runs after population, so the restored selection refers to
	                                // the rebuilt children. rebuildComplete is signalled last.
	                                SelectionInfoFactory.getDefault().restoreSelectionInfo(c, oldInfo);
                                    c.invalidate();
                                    //Must find and validate the correct Component, this may not be the root since fetchWidgets can
                                    // resolve to a separate root.
                                    Container cTop = ((JComponent)c).getTopLevelAncestor();
                                    if(cTop != null) {
                                        cTop.validate();
                                        cTop.repaint();
                                    } else {
                                    	c.validate();
                                    	c.repaint();
                                    }
                                    newContext.rebuildComplete(this, evt);
                                }
                            };

                            //Schedule work
                            if (OGLMLContainerWorkQueue.isBlockingBuild(myContext)) {                        
                        		work.run();
                            } else {
	                            OGLMLContainerWorkQueue.invokeLast(myContext, work);
                            }

                            // True only once a new context was made. A null context returns false
                            // after the old one has already been closed.
                            retVal = true;
                        }
                        return retVal;
                    }

                    /**
                     * Sets the XML and causes the container to be rebuilt.  The new replacement XML is
                     * made to be a child of the original XML as defined when constructing the panel.
                     */
                    @Override
                    public boolean setXml(String xml) {
                        if (xml != null) {
                            // A fragment without an XML declaration is wrapped in a stub root, so
                            // "<label/>" becomes "<?xml ...?><stub><label/></stub>". Text with a
                            // declaration is parsed as is. Either way only the root's children
                            // become content.
                            if (!xml.startsWith("<?xml")) {
                                //Wrap the fragment in a stub root tag; its children become the
                                // new children of the container.
                                xml = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?><stub>" )
                                    .append( xml.trim() )
                                    .append( "</stub>" ).toString();
                            }
                            ParserWithInput parser = ParserWithInput.getParserWithInput();
                            final LSInput input = parser.createInput( xml );
                            final Element newElement = parser.getParser().parse(input).getDocumentElement();

                            return this.setXml(newElement);
                        }
                        return false;
                    }

                    /**
                     * Sets the XML and causes the container to be rebuilt.  The new replacement XML is
                     * made to be a child of the original XML as defined when constructing the panel.
                     */
                    @Override
                    public boolean setXml(final Element replacement) {
                        if (replacement != null) {
                            // A shallow clone keeps the tag name and attributes, so the rebuild
                            // sees the same container settings with new children.
                            final Element newParent = (Element)element.cloneNode(false);
                            while(newParent.hasChildNodes()) {
                                newParent.removeChild(newParent.getFirstChild());
                            }
                            // finally we adopt the 'replacement' node into our document.  by doing this
                            // here we avoid possibly orphaning the original XML node.  it is critical that
                            // we move the orphan here prior to doing our work thread such that we know
                            // the incoming XML is no longer the primary owner of that node.
                            Element newElement = (Element)newParent.getOwnerDocument().adoptNode(replacement);
                            // Taking the first child each time keeps the children in their
                            // original order.
                            while(newElement.hasChildNodes()) {
                                final Node child = newElement.getFirstChild();
                                newElement.removeChild(child);
                                newParent.appendChild(child);
                            }
                            // Swapped in before the rebuild is scheduled, so the rebuild reads the
                            // new content. A later setXml clones from this element.
                            element = newParent;
                            // since this work we are doing needs to be done on the UI thread, if
                            // this is being executed on a different thread we need to schedule it
                            // accordingly.
                            final OGLMLContainerWorkQueue.OGLMLWork work = new OGLMLContainerWorkQueue.OGLMLWork() {
                                @Override
                                public void run() {
                                    try {
                                        rebuild(new RebuildEvent(null));
                                    } catch (OGLMLException ex) {
                                        // Reported only. No error label is added to the container.
                                        displayBadValueException(xmlElement, context, ex);
                                    }
                                }
                            };
                            // Queued only when off the UI thread and not in a blocking build. true
                            // is returned before a queued rebuild has run.
                            if (!context.isUIThread() &&
                            		!OGLMLContainerWorkQueue.isBlockingBuild(myContext)) {
                                OGLMLContainerWorkQueue.invokeLast(myContext, work);
                            } else {
                                // else just perform it right here since we are on the UI thread
                                work.run();
                            }

                            return true;
                        }
                        return false;
                    }


                    /**
                     * Appends the XML String (assumed to be an <OGML> type fragment that the {@link #getStyledElement} method
                     * can interpret) at the point in the DOM tree the XMLUpdatable occurred at to cause the container
                     * to be appended to with the elements from the XML fragment.  The fragment is parsed and
                     * passed on to {@link #append(Element)}.
                     * @param fragment the XML fragment to append onto this container
                     * @return true if we could identify the appropriate location to append the XML and were successful in appending it,
                     *         false otherwise
                     * @throws OGLMLException if issues occur while appending
                     */
                    @Override
                    public boolean append(String fragment) throws OGLMLException {
                        if (fragment != null) {
                            // Only a declaration is prepended, with no stub wrapper, so the
                            // fragment needs a single root element. That root is what
                            // append(Element) receives.
                            if (!fragment.startsWith("<?xml")) {
                                fragment = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" )
                                    .append( fragment.trim() ).toString();
                            }
                            final ParserWithInput parser = ParserWithInput.getParserWithInput();
                            LSInput input = parser.createInput( fragment );
                            final Element newElement = parser.getParser().parse(input).getDocumentElement();

                            return this.append(newElement);
                        }
                        return false;
                    }
                    
                    
                    /**
                     * Appends the well-formed and valid OGML fragment XML element as a set of children onto the
                     * current array of content.
                     * @param fragment the XML element hierarchy to append as children to this container.
                     * @return true if we could identify the appropriate location to append the XML and were
                     *         successful in appending it, false otherwise
                     * @throws OGLMLException if issues occur while appending  
                     */
                    @Override
                    public boolean append(Element fragment) throws OGLMLException {
                         // Delegates with the current element and context, so appends after setXml
                         // target the replaced content.
                         return AbstractReloadableContainerFactory.this.append(((CType)jComp), element, fragment, this.myContext);
                    }
                });
            }
        }

        fixComponentStyle(xmlElement, context, c);
        return new Component[] { c };
    }

    /**
     * Appends the well-formed and valid OGML fragment XML element as a set of children onto the
     * current array of content.
     *
     * Concrete implementation should override this with their specific code.
     * @param container the container to append the swing components as children.
     * @param originalElement the original DOM element provided to the container at creation time by reference.
     * @param fragment the XML element fragment to append as a set of child elements to this container factory.
     * @param context the existing context when this container was created.
     * @return true if we could successfully identifying the location to append the XML and were
     *         successful in appending it, false otherwise
     * @throws OGLMLException if issues occur while appending
     */
    public boolean append(final CType container, final Element originalElement, final Element fragment,
            IStyledElementContext<Component> context)
    		throws OGLMLException {
    	// By default appending is unsupported and reports false.
    	return false;
    }
    
    /**
     * Creates the container and initializes it as necessary to be used by the implementation.
     * @return the container that was created.
     */
    protected abstract CType createContainer(); // TODO - rename method name to something more meaningful

    /**
     * Populate child items into the root container object identified
     * @param container the root container we are adding elements as children to
     * @param xmlElement the reference to the DOM Element
     * @param context the existing context
     * @return {@code true} if the container was changed, otherwise {@code false} if it wasn't
     * @throws OGLMLException on parsing or rendering errors
     */
    public abstract boolean populateContainer(CType container, Element xmlElement, 
    		IStyledElementContext<Component> context) throws OGLMLException;
    
    /**
     * A no-op default for handling badly formatted data; some implementations may
     * choose to add their own handling.
     * @param container the container to add the error-JLabel to.
     * @param alertLabel the label that informs the user that an error occurred.
     */
    protected void addBadValueLabel(CType container, JLabel alertLabel) { // TODO - rename or provide a better method description
    	
    }

}
