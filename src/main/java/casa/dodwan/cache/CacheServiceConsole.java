/*
 * Provides a text command interpreter over a CacheService and its Cache. processCommand matches
 * the first word against prefixes in a fixed order and passes the whole word array, command word
 * at index 0, to a handler. Each handler checks the argument count and prints help on a mismatch;
 * otherwise it calls the service or cache and writes results or failures to the given stream. The
 * capacity shown by status and changed by set lives in the shared DodwanEnvironment instance
 * rather than in the console.
 */
package casa.dodwan.cache;

import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.MessageSAR;
import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;
import casa.dodwan.util.DataFormatting;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
 * The Cache Service Console application
 */
public class CacheServiceConsole extends Console {

	/**
	 * Shared with the service that created this console; every handler acts through it.
	 */
	public CacheService cacheService_;
		
	public CacheServiceConsole(CacheService cacheService) {
		cacheService_ = cacheService;
		prompt_ = "cache% ";
	}

	public CacheServiceConsole(String prompt, CacheService cacheService) {
		cacheService_ = cacheService;
		prompt_ = prompt;
	}
	
	public void cacheDisable(String commandSet[], PrintStream writer) {
		int i = 1;
		// processCommand already rejects empty arrays, so this branch matters only for direct
		// calls; only the bare word disables, and extra arguments do nothing.
		if (commandSet.length < 1) {
			help("  ", writer);
		} else {
			if (commandSet.length == 1) {
				cacheService_.disable();
			} else {
	    	for (; i < commandSet.length; i++) {
	    		// todo
	    	}
			}
		}
	}		

	public void cacheEnable(String commandSet[], PrintStream writer) {
		int i = 1;								
		if (commandSet.length < 1) {
			help("  ", writer);
		} else {
			if (commandSet.length == 1) {
				cacheService_.enable();
			} else {
	    	for (; i < commandSet.length; i++) {
	    		// todo
	    	}
			}
		}
	}		
	
	/**
	 * Units are powers of 1024 and division truncates, so 1536 prints 1kB and 1048575 prints
	 * 1023kB; negative values, such as free space when weight exceeds capacity, fall to the byte
	 * branch.
	 */
	private String humanReadable(long bytes) {
		if (bytes >= 1048576) {
			return String.valueOf(bytes/1048576)+"MB";
		} else if (bytes >= 1024) {
			return String.valueOf(bytes/1024)+"kB";
		} else {
			return String.valueOf(bytes)+"B";
		}
 	}
		
	public void cacheKeys(String commandSet[], PrintStream writer) {
		if (commandSet.length != 1) {
			help("  ", writer);
		} else {
			cacheStatus(commandSet, writer);
			// Each listed document's weight is subtracted from the cache total; anything left
			// after the loop means the per-document weights do not add up to that total, and a
			// warning is printed.
			long cacheWeight = cacheService_.cache.getWeight();
			long timeNow = System.currentTimeMillis();
			writer.println("\nLifetime\tSize\tDocument keys\tFragments\n");
			Set keys = cacheService_.cache.getKeys();
			for (Iterator i = keys.iterator(); i.hasNext(); ) {
				String documentId = (String)i.next();
				Descriptor descriptor = cacheService_.cache.getDescriptor(documentId);
				long weight = cacheService_.cache.getWeight(documentId);
				boolean cancelled = cacheService_.cache.isCancelled(documentId);
				BitSet bitSet = cacheService_.cache.getFragments(documentId);
				cacheWeight -= weight;
				Date deadline = descriptor.getDeadline();
				// -1 marks a document with no deadline and prints as --:--:--; otherwise lifetime
				// is the milliseconds left until the deadline, negative once it has passed.
				long lifetime = -1;
				if (deadline != null) {
					lifetime = deadline.getTime()-timeNow;
				}
				// Cancelled documents show * instead of their size, and fragments show as held
				// over expected, e.g. 2/5 when two of five fragment bits are set.
				writer.println((lifetime == -1 ? "--:--:--" : DataFormatting.to_hh_mm_ss(lifetime))+"\t"+(cancelled ? "*" : weight)+"\t"+documentId+"\t"+bitSet.cardinality()+"/"+descriptor.getNbFragments());
			}
			if (cacheWeight != 0) {
				writer.println("\n\nUh oh! Invalid cache size...");
			}
		}	
	}	
	
	public void cacheLoad(String commandSet[], PrintStream writer) {
		boolean flush = true;
		int i = 0;
		if (commandSet.length <= 1) {
			help("  ", writer);
		} else {
			// Paths are read from the position after "-flush", or from index 1 with flushing off
			// when it is absent; "load -flush dir" thus loads dir with flushing on.
			i = ArgumentParsing.searchIndex("-flush", commandSet);
			if (i == -1) {
				i = 0;
				flush = false;
			}
			for (i++; i < commandSet.length; i++) {
				try {
					String cacheLocation = commandSet[i];
		    	writer.println("Loading the document stored in file "+cacheLocation);
		    	File file = new File(cacheLocation);
		  		cacheService_.load(file, flush);
		  	} catch(Exception exception) {
		    	writer.println(exception);
		  	}
		  }
		}
	}
	
	public void cacheClear(String commandSet[], PrintStream writer) {
		// Only the bare word clears; any argument shows help instead.
		if (commandSet.length > 1) {
			help("  ", writer);
		} else {
			try {
				writer.println("Clearing cache");
	    	cacheService_.cache.clear();
			} catch (Exception exception) {
				writer.println("  Failed to clear cache");
			}
		}
	}
		
	public void cacheRemove(String documentIds[], PrintStream writer) {
		int i = 1;
		if (documentIds.length == 1) {
			help("  ", writer);
		} else {
			writer.println("remove");
    	// Each id is removed in turn; a failure is reported for that id and the loop goes on.
    	for (; i < documentIds.length; i++) {
      	try {
      		cacheService_.cache.remove(documentIds[i]);
      	} catch (Exception exception) {
      		writer.println("  Failed to remove document "+documentIds[i]+" from cache");
      	}
    	}
		}
	}
	
	public void cacheCancel(String documentIds[], PrintStream writer) {
		int i = 1;
		if (documentIds.length == 1) {
			help("  ", writer);
		} else {
			writer.println("cancel");
    	for (; i < documentIds.length; i++) {
      	try {
      		cacheService_.cache.cancel(documentIds[i]);
      	} catch (Exception exception) {
      		writer.println("  Failed to cancel document "+documentIds[i]);
      	}
    	}
		}
	}

	public void cacheResume(String commandSet[], PrintStream writer) {
		if (commandSet.length != 1) {
			help("  ", writer);
		} else {
    	cacheService_.resume();
		}
	}

	public void cacheSave(String commandSet[], PrintStream writer) {
		// Needs exactly the command word, a document id and a target file path.
		if (commandSet.length != 3) {
			help("  ", writer);
		} else {
			String message = commandSet[1];
			String file = commandSet[2];
			try {
				MessageSAR.getAsFile(message, new File(file), cacheService_.cache);
			} catch (Exception exception) {
				writer.println("Could not save document in file '"+file+"'");
			}
		}
	}

	public void cacheSet(String commandSet[], PrintStream writer) {
		if (commandSet.length < 3) {
			help("  ", writer);
		} else {
			try {
				// Expects a form such as "set -c 1000"; a missing -c option silently drops the
				// request, while a malformed value goes to the shared parsing error handler.
				int cacheCapacity = ArgumentParsing.searchInt("-c", commandSet);
				DodwanEnvironment.getInstance().cache_capacity = cacheCapacity;
			} catch (ArgumentNotFoundException exception) {
				// cancel this request
			} catch (ArgumentParsingException exception) {
				Command.parsingException(exception);
			} catch (Exception exception) {
				writer.println(exception);
			}
		}
	}
		
	public void cacheShow(String documentIds[], PrintStream writer) {
		int i = 1;
		if (documentIds.length < 1) {
			help("  ", writer);
		} else {
			writer.println("show");
			for (; i < documentIds.length; i++) {
				// Ids with no descriptor in the cache are skipped without output.
				Descriptor descriptor = cacheService_.cache.getDescriptor(documentIds[i]);
				if (descriptor != null) {
					writer.println("Descriptor: "+descriptor);
				}
			}
		}
	}

	public void cacheStatus(String commandSet[], PrintStream writer) {
		if (commandSet.length != 1) {
			help("  ", writer);
		} else {
			int cacheCapacity = DodwanEnvironment.getInstance().cache_capacity;
			long cacheWeight = cacheService_.cache.getWeight();
			int cacheElements = cacheService_.cache.getNbElements();
			// Shows the same figures as the service's startup log, with sizes passed through
			// humanReadable; a capacity of 0 or less prints only the count and usage.
			if (cacheCapacity > 0) {
				long cacheFree = cacheCapacity - cacheWeight;
				writer.println("\nCache: "+cacheElements+" msgs, "+humanReadable(cacheCapacity)+" total, "+humanReadable(cacheWeight)+" used in payloads ("+(cacheWeight*100/cacheCapacity)+"%), "+humanReadable(cacheFree)+" free ("+((cacheFree*100)/cacheCapacity)+"%)"); 
			} else {
				writer.println("\nCache: "+cacheElements+" msgs, "+humanReadable(cacheWeight)+" used in payloads");	
			}
		}	
	}
	
	public void cacheSuspend(String commandSet[], PrintStream writer) {
		if (commandSet.length != 1) {
			help("  ", writer);
		} else {
			cacheService_.suspend();
		}
	}
	
	public void cacheVerbosity(String commandSet[], PrintStream writer) {
		if (commandSet.length != 2) {
			help("  ", writer);
		} else {
			// -1 stays when parsing fails, and the check below also rejects parsed negative
			// numbers, so only levels 0 and up reach the service.
			int verbosity = -1;
			try {
				verbosity = Integer.parseInt(commandSet[1]);	
			} catch (Exception exception) {
				writer.println("Could not parse verbosity level");
			}
			if (verbosity >= 0) {
				cacheService_.setVerbosity(verbosity);
			}
		}
	}

	public void help(String prefix, PrintStream writer) {
		writer.println(
			prefix+"[ena]ble / [d]isable\n"+
			prefix+"[su]spend / [res]ume\n"+
			prefix+"[st]atus\n"+
			prefix+"[v]erbosity <level>\n"+ 
			prefix+"[cl]ear\n"+ 
			prefix+"[k]eys\n"+ 
			prefix+"[sh]ow <docId>+\n"+ 
			prefix+"[ca]ncel <docId>+\n"+ 
			prefix+"[rem]ove <docId>+\n"+
			prefix+"[se]t <-c capacity>\n"+ 
			prefix+"[n]eighbourhood [e]nable / [d]isable / [su]spend / [res]ume\n"+
			prefix+"[p]rofile <-d desc>\n"+ 
			prefix+"[l]oad <-flush> [file|dir]+\n"+ 
			prefix+"[sa]ve [docId] [file]");					
	}
	
	public void processCommand(String commandSet[], BufferedReader reader, PrintStream writer) {
		if (commandSet.length < 1) {
			help("  ", writer);
		} else {
			// Prefixes are tested in this order and the first match wins, so "res" and "rem" need
			// three letters to be told apart, while two letters separate sa, se, sh, st and su; a
			// word matching none prints help.
			if (commandSet[0].startsWith("ca")) {
				cacheCancel(commandSet, writer);
			} else if (commandSet[0].startsWith("cl")) {
				cacheClear(commandSet, writer);
			} else if (commandSet[0].startsWith("di")) {
				cacheDisable(commandSet, writer);
			} else if (commandSet[0].startsWith("ena")) {
				cacheEnable(commandSet, writer);
			} else if (commandSet[0].startsWith("k")) {
				cacheKeys(commandSet, writer);
			} else if (commandSet[0].startsWith("h")) {
				writer.println("Cache Service: Command Set\n");
				help("  ", writer);
			} else if (commandSet[0].startsWith("l")) {
				cacheLoad(commandSet, writer);
			} else if (commandSet[0].startsWith("v")) {
				cacheVerbosity(commandSet, writer);
			} else if (commandSet[0].startsWith("rem")) {
				cacheRemove(commandSet, writer);
			} else if (commandSet[0].startsWith("res")) {
				cacheResume(commandSet, writer);
			} else if (commandSet[0].startsWith("sa")) {
				cacheSave(commandSet, writer);
			} else if (commandSet[0].startsWith("se")) {
				cacheSet(commandSet, writer);
			} else if (commandSet[0].startsWith("sh")) {
				cacheShow(commandSet, writer);
			} else if (commandSet[0].startsWith("st")) {
				cacheStatus(commandSet, writer);
			} else if (commandSet[0].startsWith("su")) {
				cacheSuspend(commandSet, writer);
			} else {
				writer.println("Unknown command");
				help("  ", writer);
			}
		}
	}
	
	public void resume(String commandSet[], PrintStream writer) {
		// Unlike cacheResume, this takes an array holding only arguments, so it must be empty.
		if (commandSet.length != 0) {
			help("  ", writer);
		} else {
			cacheService_.resume();
		}
	}	
	
	public void source(String commandSet[], PrintStream writer) {
		if (commandSet.length != 1) {
			help("  ", writer);
		} else {
			// Here index 0 is the file path, not a command word; the file's commands run through
			// the inherited parseCommandFile.
			String fileLocation = commandSet[0];
			parseCommandFile(fileLocation, writer);
		}
	}

	public void suspend(String commandSet[], PrintStream writer) {
		// Like resume above, this needs an empty array.
		if (commandSet.length != 0) {
			help("  ", writer);
		} else {
			cacheService_.suspend();
		}
	}
	
}
