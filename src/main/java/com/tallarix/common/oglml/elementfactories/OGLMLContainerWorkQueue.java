package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import java.util.LinkedList;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The build work of one window (kept as a window attribute of its contexts). It is drained on the
 * event thread in slices, so a long build leaves the display responsive: work that finds
 * {@link #buildCanContinue} false puts the rest of itself back in the queue and returns.
 */
public class OGLMLContainerWorkQueue {
	private static final Logger log = LoggerFactory.getLogger(OGLMLContainerWorkQueue.class);
	private static final String ATTRIBUTE = "OGLMLContainerWorkQueue";
	/** Milliseconds of building between two looks at the event queue. */
	private static final long SLICE = 100;

	/** One unit of queued work. A cancelled work is dropped from its queue. */
	public static abstract class OGLMLWork implements Runnable {
		private OGLMLContainerWorkQueue queue;

		public abstract void run();

		public void cancel() {
			if (queue != null) {
				queue.remove(this);
			}
		}
	}

	private final LinkedList<OGLMLWork> works = new LinkedList<OGLMLWork>();
	private int paused = 0;
	private boolean drainPosted = false;
	private long sliceStart = -1;

	public static synchronized OGLMLContainerWorkQueue getQueue(IStyledElementContext<?> context) {
		Object q = context.getAttribute(ATTRIBUTE);
		if (!(q instanceof OGLMLContainerWorkQueue)) {
			q = new OGLMLContainerWorkQueue();
			context.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, ATTRIBUTE, q);
		}
		return (OGLMLContainerWorkQueue) q;
	}

	public static void invokeFirst(IStyledElementContext<?> context, OGLMLWork work) {
		invokeFirst(context, work, false);
	}

	/** Puts work at the front; with unique, a copy already queued is moved rather than doubled. */
	public static void invokeFirst(IStyledElementContext<?> context, OGLMLWork work, boolean unique) {
		getQueue(context).add(work, true, unique);
	}

	public static void invokeLast(IStyledElementContext<?> context, OGLMLWork work) {
		invokeLast(context, work, false);
	}

	/** Puts work at the end; with unique, a copy already queued is moved rather than doubled. */
	public static void invokeLast(IStyledElementContext<?> context, OGLMLWork work, boolean unique) {
		getQueue(context).add(work, false, unique);
	}

	/** Stops draining until a matching resumeExecution (pauses nest). */
	public static void pauseExecution(IStyledElementContext<?> context) {
		OGLMLContainerWorkQueue q = getQueue(context);
		synchronized (q) {
			q.paused++;
		}
	}

	public static void resumeExecution(IStyledElementContext<?> context) {
		OGLMLContainerWorkQueue q = getQueue(context);
		synchronized (q) {
			q.paused--;
			q.postDrain();
		}
	}

	/** A blocking build (wait="true") does all its work inline instead of through the queue. */
	public static boolean isBlockingBuild(IStyledElementContext<?> context) {
		return "true".equals(context.getAttribute("waitToLoad"));
	}

	/** True while the current slice has time left and the queue is not paused, or in a blocking build. */
	public static boolean buildCanContinue(IStyledElementContext<?> context) {
		if (isBlockingBuild(context)) {
			return true;
		}
		OGLMLContainerWorkQueue q = getQueue(context);
		synchronized (q) {
			return q.paused <= 0 && (q.sliceStart < 0 || System.currentTimeMillis() - q.sliceStart < SLICE);
		}
	}

	public synchronized int getQueueSize() {
		return works.size();
	}

	private synchronized void add(OGLMLWork work, boolean first, boolean unique) {
		if (unique) {
			works.remove(work);
		}
		work.queue = this;
		if (first) {
			works.addFirst(work);
		} else {
			works.addLast(work);
		}
		postDrain();
	}

	private synchronized void remove(OGLMLWork work) {
		works.remove(work);
	}

	private synchronized void postDrain() {
		if (!drainPosted && paused <= 0 && !works.isEmpty()) {
			drainPosted = true;
			SwingUtilities.invokeLater(this::drain);
		}
	}

	/** Runs queued work on the event thread until the queue is empty, paused or the slice is used up. */
	private void drain() {
		synchronized (this) {
			drainPosted = false;
			sliceStart = System.currentTimeMillis();
		}
		try {
			while (true) {
				OGLMLWork work;
				synchronized (this) {
					if (paused > 0 || works.isEmpty() || System.currentTimeMillis() - sliceStart >= SLICE) {
						break;
					}
					work = works.removeFirst();
				}
				try {
					work.run();
				} catch (RuntimeException ex) {
					log.warn("Container work failed", ex);
				}
			}
		} finally {
			synchronized (this) {
				sliceStart = -1;
				postDrain();
			}
		}
	}
}
