/*
 * Schedules timed removals of documents from a cache, one task per document id. schedule registers
 * a task with a TaskManager, either at a given date or after a delay. When the task fires, process
 * reads the id back from it and removes that document from the cache, while cancel and clear drop
 * pending tasks before they fire.
 */
package casa.dodwan.cache;

import casa.dodwan.util.KeyBasedTask;
import casa.dodwan.util.TaskManager;
import casa.dodwan.util.TimerTaskProcessor;
import casa.dodwan.util.Verbosity;

import java.util.Date;
import java.util.Set;

public class PersistenceManager implements TimerTaskProcessor<KeyBasedTask<String>> {
	
	public PersistenceManager(Cache cache) {
		cache_ = cache;
		taskManager_ = new TaskManager<KeyBasedTask<String>>("PersistenceManager");
	}
	
	public Verbosity verbosity = new Verbosity();
	
	private Cache cache_;
	
	private TaskManager<KeyBasedTask<String>> taskManager_;
	
	public void cancel(String documentId) {
	  if (verbosity.isEnabled()) {
	  	System.out.println("PersistenceManager.cancel('"+documentId+"')");
	  }
		// Tasks are keyed by document id, so this drops only that document's pending removal.
		taskManager_.cancel(documentId);
	}

	public void clear() {
	  if (verbosity.isEnabled()) {
	  	System.out.println("PersistenceManager.clear()");
	  }
		taskManager_.clear();
	}

	public Set getKeys() {
		return taskManager_.getKeys();
	}

	public boolean isScheduled(String documentId) {
		boolean result = false;
		try {
			// Any failure during the lookup is treated as not scheduled.
			result = taskManager_.containsKey(documentId);
		} catch(Exception exception) {
			// do nothing
		}
	  if (verbosity.isEnabled()) {
	  	System.out.println("PersistenceManager.isScheduled('"+documentId+"'): "+result);
	  }
		return result;
	}
			
	public void process(KeyBasedTask<String> task) throws Exception {
		String documentId = task.getKey();
	  if (verbosity.isEnabled()) {
	  	System.out.println("PersistenceManager.process(task["+documentId+"])");
	  }
	  cache_.remove(documentId);
	}

	public void schedule(String documentId, Date when) throws Exception {
	  if (verbosity.isEnabled()) {
	  	System.out.println("PersistenceManager.schedule('"+documentId+"', "+when+")");
	  }
	  // The task holds this manager as its processor and the id as its key, which process later
	  // reads back to know what to remove.
	  taskManager_.schedule(documentId, new KeyBasedTask<String>(this, documentId), when);
	}

	public void schedule(String documentId, long delay) throws Exception {
	  if (verbosity.isEnabled()) {
	  	System.out.println("PersistenceManager.schedule('"+documentId+"', "+delay+")");
	  }
	  taskManager_.schedule(documentId, new KeyBasedTask<String>(this, documentId), delay);
	}

}
