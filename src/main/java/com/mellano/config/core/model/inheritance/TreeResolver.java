package com.mellano.config.core.model.inheritance;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.List;

/**
 * Resolves the whole tree on a background thread. Other threads pause it with suspend and resume
 * it with resume, in matching pairs.
 */
public class TreeResolver {
    private static final boolean SHOULD_RESOLVE_VIRTUALS_ON_PREV = false;
    /**
     * Estimated node count used for progress. With 300000 nodes counted, getPercentage reports 50.
     */
    private static final int TOTAL_COUNT_ESTIMATION = 600000;
    ExpandedNodeImpl m_root;
    float m_totalCount; 
    int m_currentCount;
    boolean m_shouldContinue = true;
    int m_suspendCount = 0;
    boolean m_isSuspended = false;
    boolean m_resolveVirtualOnPrevLayers;
    boolean m_isAlive = true;
    IConfigLogger logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
	private long m_id;

	public TreeResolver(ExpandedNodeImpl root) {
        this(root, false);		
	}

	public TreeResolver(ExpandedNodeImpl root, boolean resolveVirtualOnPrevLayers) {
		m_root = root;
		m_totalCount = TOTAL_COUNT_ESTIMATION;
		m_resolveVirtualOnPrevLayers = resolveVirtualOnPrevLayers;
	}

	
	public void resolve() throws ConfigException {
		// the tree is resolved on a separate thread
		Thread t = new Thread(new TreeInitializerThread(m_root));
		// The resolver thread's ID is kept so that suspend and resume called from that thread
		// return at once; otherwise that thread would wait on itself.
		m_id = t.getId();
		t.start();
	}

	public void suspend() {
		if ((m_id == Thread.currentThread().getId())) {
			return;
		}
		synchronized (this) {
			m_suspendCount++;
			try {
				// Waits until the resolver has parked itself or has finished.
				while(!m_isSuspended && m_isAlive){
					try {
						//Gross hack:
						//to prevent dead lock when main thread works concurrent to
						//this thread this is not perfect but will make deadlock less probable and performance higher in any case
						//use maybe instead some mechanism of priority queue for threads and extend sync however
						//this will cost us the possibility of having more than one reader to the tree at any point
						//and will make unproper syncronized access to lead to exception and not to deadlock
						Object cm = m_root.getConfigManager();
						
						// If the caller holds the config manager's lock, waiting on it briefly
						// releases that lock so the resolver can take it. wait is only legal while
						// holding the lock.
						if (Thread.holdsLock(cm)) {
							try {
								cm.wait(5);
							} catch (InterruptedException e) {
								//we catch this since resume and cancel should still work  
							}
						}
						// A timed wait, so the conditions are checked again even without a notify.
						wait(500);//wait from time to time
					} catch (InterruptedException e) {
						logger.warning("config_TreeInitializerError", e);
					}
				}
			} catch (RuntimeException t) {
				// Undoes the count so the resolver is not left parked by a suspend that failed.
				m_suspendCount--;
				logger.error("config_TreeInitializerError", t);
				throw t;
			}
		}
	}
	
	public void resume() {
		if ((m_id == Thread.currentThread().getId())) {
			return;
		}
		synchronized (this) {
			// The resolver goes on once the count drops back to zero.
			m_suspendCount--;
			notifyAll();
		}
	}
	
	private class TreeInitializerThread implements Runnable {
		ExpandedNodeImpl root;
		public TreeInitializerThread(ExpandedNodeImpl root) {
			this.root = root;
		}
		public void run() {
			try {
				innerResolve(root);
				synchronized (TreeResolver.this) {
					
					if (m_shouldContinue) {
						// Marked fully resolved only when the run was not cancelled.
						root.getTreeContext().setFullyResolved(true);
					}
					// Setting this releases any suspend callers still waiting.
					m_isAlive = false;
					TreeResolver.this.notifyAll(); // to stop all waiters
				}
			} catch (ConfigException e) {
					logger.error("config_TreeInitializerError", e);
					synchronized (TreeResolver.this) {
						m_isAlive = false;
						TreeResolver.this.notifyAll(); // to stop all waiters
					}
			}
		}
		private void innerResolve(ExpandedNodeImpl root) throws ConfigException {
			if (!m_shouldContinue) {
				return;
			}	
			synchronized(TreeResolver.this) {
				//this is needed since the thread can stop until time where suspend will be called
				//(and resume called without suspend) thus we might not get to wait or even to be suspended
				while (m_suspendCount > 0) {
					try {
						m_isSuspended = true;
						// Wakes suspend callers so they see m_isSuspended set.
						TreeResolver.this.notifyAll();//notify that we are locked 
						TreeResolver.this.wait();
					} catch (InterruptedException e) {
						logger.warning("config_TreeInitializerError", e);
					}
				}
				m_isSuspended = false;
			}
			if (!m_shouldContinue) {
				return;
			}
			List children = root.getAllChildrenRawWithInclude();
			// Counts nodes whose children have been fetched, for getPercentage.
			m_currentCount++;
			for (int i = 0; i < children.size(); i++) {
				ExpandedNodeImpl child = (ExpandedNodeImpl)children.get(i);
				if (!m_shouldContinue) {
					return;
				}
					// A child's children are initialised before the walk descends into it.
					child.initChildren(m_resolveVirtualOnPrevLayers);
					innerResolve(child);
			}
		}
	}
	
	public int getPercentage() {
		// Capped at 90, so 100 is never reported from the estimate alone.
		return Math.min((int)(m_currentCount/m_totalCount*100), 90) ;
	}

	public void markAsCancelled() {
		// Suspends so the resolver is parked, sets the flag, then resumes so it sees the flag and
		// stops. If suspend failed, it has already undone its count, so resume is skipped.
		boolean suspend = true;
		try {
			this.suspend();
		} catch (Throwable t) {
			//continue cancelling, but do not resume
			suspend = false;
		}
		m_shouldContinue = false;
		if (suspend) {
			try {
				this.resume();
			} catch (Throwable t) {
			}
		}
	}
	public boolean shouldContinue() {
		return m_shouldContinue;
	}
}
