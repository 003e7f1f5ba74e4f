package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.URLLayoutDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.BasicAPIElementFactory;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.oglml.utils.EncPanelUtils;
import com.tallarix.common.util.ContextUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingWorker;

import org.w3c.dom.Element;

/**
 * This is an ElementFactory for use in Swing that basically just extends {@link BasicAPIElementFactory}.
 * It differs in that it can use the StringFixerRegistry to fix the IDs in the script and file src attribute
 * to perform API calls, and can cache scripts being called as a src file.
 */
public class APIElementFactory extends BasicAPIElementFactory<Component> {

	/**
     * Timeout time in milliseconds
     */
    private static final int READ_TIMEOUT = 5 * 1000; // 5 seconds

    /**
     * Timeout time in milliseconds
     */
    private static final int CONNECT_TIMEOUT = 5 * 1000; // 5 seconds

    /**
     * The time in milliseconds that a failure to reach a domain is internally recorded for.
     */
    private static final int RETRY_TIME = 2 * 1000; // Keep failure for 2 seconds

    /**
     * Keyed by host, not by full URL, so one timeout holds back requests to every path on that
     * host. Being a WeakHashMap, an entry can drop out once its host string is no longer
     * referenced elsewhere, which ends the hold-back early. Scripts fetched on background workers
     * and on the event thread reach it at once, so every access is synchronized.
     */
    static private Map<String, Long> timeoutTimes = Collections.synchronizedMap(new WeakHashMap<String, Long>());

    /**
     * Checks if an url has recently timed out on a request. If a failure is recorded,
     * callers to this method will receive a reply indicating a recent failure for
     * {@link #RETRY_TIME} miliseconds.
     * @param url the url to check.
     * @return true if the URL failed in a very recent request (to prevent a sequential mass-number of requests failing)
     */
    public static boolean checkTimeout(URL url) {
        Long timeout = timeoutTimes.get(url.getHost());
        // The boundary is inclusive. With a failure logged at t=10000, calls up to t=12000 report
        // a recent failure, and from t=12001 requests go through again.
        if (timeout != null && System.currentTimeMillis() - timeout <= RETRY_TIME) {
            return true;
        }
        return false;
    }

    /**
     * Logs a failure to reach a URL so subsequent requests to the same URL
     * can be safely ignored for a small amount of time.
     * @param url the failed URL to log.
     */
    public static void logTimeout(URL url) {
        timeoutTimes.put(url.getHost(), System.currentTimeMillis());
    }

    /**
	 * Conditionally fetches the file URL content for the script.  If already fetched and cached, uses the previous cache result.
	 * @param context the context to give to a string fixer, in case it is required.
	 * @param refElement the XML node whose owner document is used for the script cache lookup.
	 * @param src the location attribute to fetch the raw data from, such as a file URL.  If the file URL is relative,
	 * it is resolved against the context's base URL.
	 * @return the raw String data from the file requested.  If for some reason cannot be downloaded, returns null.
	 * @throws MalformedURLException if it can not be determined how to turn the src into a URL.
	 */
    public static String fetchScriptCache(IStyledElementContext<?> context, Element refElement, String src) 
    		throws MalformedURLException {
    	// Null or empty src returns null before the context is consulted.
    	if (src == null || src.isEmpty()) {
    		return null;
    	}

    	// must do this prior to caching, so that the src will be fixed prior to caching
        // if content is embedded within the tag and not a URL, then we will have been extracted prior to this
        if(src != null && src.indexOf(":/") < 0 && !src.startsWith("#")) { // done to prevent fixing non url
        	Object baseObj = context.getAttribute("srcurl");
        	if(baseObj instanceof URL) {
        		src = new URL((URL)baseObj, src).toExternalForm();
        	}
        }

		// first we check the cache for the javascript script already being retrieved.
		String retScript = URLLayoutDescriptor.getCachedScript(refElement.getOwnerDocument(), src);

		// A cache hit skips both the network and the timeout check. The lookup uses the resolved
		// src, so one relative name under two bases gives two cache entries.
		if (retScript == null) {
			InputStream is = null;
			URL url = ContextUtils.getFromPath(context, src);
            // Returns null without opening a connection while the host is inside its retry window.
            if (checkTimeout(url)) {
                return null;
            }
			try {
				is = getInputStream(url);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// All bytes are collected before decoding, so a multi-byte UTF-8 character is
				// never split across reads.
				for(int input = is.read(); input >= 0; input = is.read()) {
					baos.write(input);
				}
				retScript = new String(baos.toByteArray(), "UTF-8");
			} catch (SocketTimeoutException e) {
				logTimeout(url);
				retScript = null;
			} catch(IOException e) {
			    retScript = null;
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		}

        // Applies to both cached and freshly read text. "editlock=x\nbody" becomes "body". If
        // there is no newline, indexOf gives -1, substring(0) keeps the whole text, and so the
        // script still starts with "editlock=".
        if(retScript != null && retScript.startsWith("editlock=")) {
        		retScript = retScript.substring(retScript.indexOf('\n') + 1);
        }

        return retScript;
    }

    /**
     * A utility for opening an {@link InputStream} on a URL while setting
     * time out parameters.
     * @param url The {@link URL} to open
     * @return An {@link InputStream} for the given URL
     * @throws IOException if there is any problem with the method on the
     * given URL.
     */
    static private InputStream getInputStream(URL url) throws IOException {
    	URLConnection connection = url.openConnection();
    	// Timeouts are set only for HTTP(S) connections. Other schemes keep the connection's own
    	// defaults.
    	if (connection instanceof HttpURLConnection) {
    		HttpURLConnection con = (HttpURLConnection)connection;
    		con.setConnectTimeout(CONNECT_TIMEOUT);
    		con.setReadTimeout(READ_TIMEOUT);
    	}
    	return EncPanelUtils.getDefault().initInputStream(connection.getInputStream());
    }

	public APIElementFactory() {
		super(Component.class);
	}
	
	@Override
	protected String fetchScriptContent(Element element, IStyledElementContext<?> context) {
		// When a non-empty fixed src is present, the fetched text replaces this result, even when
		// the fetch returns null. Only a MalformedURLException keeps the text from super.
		String scriptText = super.fetchScriptContent(element,  context);
		
        if (element.hasAttribute("src")) {        	
            String src = StringFixerRegistry.getSingleton().fixID(
            		element.getAttribute("src"), context);
            if (src != null && !src.isEmpty()) {
	        	try {
					scriptText = fetchScriptCache(context, element, src);
				} catch (MalformedURLException murlex) {
					// do nothing.
				}
            }
		}
		
		return scriptText;
	}

	@Override
	public Component[] getStyledElement(final Element element,
			final IStyledElementContext<Component> context)
			throws OGLMLException {
		
        // Only an element with src, no contentfunction and immediate="true" runs in the
        // background. A non-immediate element without contentfunction runs at onload. All others
        // run now and return their components.
        if (!element.hasAttribute("src") || element.hasAttribute("contentfunction") 
                || !"true".equals(StringFixerRegistry.getSingleton().fixID(element.getAttribute("immediate"), context))) {
            
            if (!"true".equals(StringFixerRegistry.getSingleton().fixID(element.getAttribute("immediate"), context)) 
                    && !element.hasAttribute("contentfunction")) {
                OGScriptStatics.addOnLoad(context, new Runnable() {
                    @Override
                    public void run() {
                        executeScript(element, context);
                    }
                });
            } else {
                Element ret = executeScript(element, context);

                return createElementsFromScriptResult(element, ret, context);
            }
        } else {
            // The queue is paused before the worker starts and resumed in done(). done() runs on
            // the event thread even if doInBackground throws, so the queue is always resumed and
            // the failure, which get() rethrows, is reported there.
            OGLMLContainerWorkQueue.pauseExecution(context);
            SwingWorker<Void, Void> sw = new SwingWorker<Void,Void>() {
            
                @Override
                protected void done() {
                    OGLMLContainerWorkQueue.resumeExecution(context);                    
                    try {
                        get();
                    } catch (Exception ex) {
                        AbstractElementFactory.displayBadValueException(element, context, ex);
                    }
                }

                @Override
                protected Void doInBackground() throws Exception {
                    executeScript(element, context);
                    return null;
                }
            };
            sw.execute();
        }
        
        // The deferred and background paths produce no components here.
        return new Component[0];
	}
}
