/*
 * Keeps a map from key to MessageQueue and ties each queue to a pub/sub subscription on the same
 * key, with the queue itself as the processor of matching descriptors. With a base directory, each
 * queue lives in a subdirectory named after its key that also holds a "pattern" file, and the
 * constructor rebuilds the queues from those subdirectories through load. Without a directory,
 * queues are memory-based. The service starts suspended.
 */
package casa.dodwan.queue;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.message.MessageReceiver;
import casa.dodwan.pubsub.PubSubService;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.Console;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Service;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The QueueService provides an access to a list of queues.
 * Queues are stored in a Map<String, MessageQueue>
 */

public class QueueService extends Service {

  private Console console_ = null;
  Bufferizer<Descriptor> descriptorBufferizer_ = new DescriptorZipBufferizer();

  private Map<String, MessageQueue> map_ = new HashMap<String, MessageQueue>();
  private PubSubService pubSubService_;
  File path_;

  public QueueService (PubSubService pubSubService, File dir) throws Exception{
    // Calls the inherited suspend directly, skipping the enabled check of the override below, so
    // the service always starts suspended.
    super.suspend();
    pubSubService_ = pubSubService;
    path_ = dir;
    if (path_ != null) {
      if (!path_.exists()) {
        path_.mkdirs();
      }
      else {
        // Only a directory that already existed can hold queues from an earlier run.
        load(path_);
      }
    }
  }

  /**
   * Returns the new queue, or null when the key is taken, in which case nothing is created or
   * subscribed. The MessageQueue is built before the pattern is written because its constructor
   * creates the key's directory when it is missing.
   */
  public MessageQueue addQueue(String key, final Descriptor pattern) {
    MessageQueue queue = null;
    if (map_.containsKey(key) == true) {
      System.out.println("The key " + key + ", is already registered.");
    } else {
      if(verbosity.isEnabled()) {
        System.out.println("QueueService.addQueue(" + key + ", " + pattern + ")");
      }
      Logger.log("queue", "create " + key);
      if (path_ == null) {
        queue = new MessageQueue(null, pubSubService_);
      } else {
        File f = new File(path_, key);
        queue = new MessageQueue(f, pubSubService_);
        try {
          descriptorBufferizer_.toFile(pattern, new File (f, "pattern"));
        } catch (Exception e) {
          System.out.println("QueueService.addQueue(): failed to record pattern in filesystem");
        }
      }
      // The queue is the subscription's processor, so matching descriptors reach MessageQueue.put
      // through process.
      pubSubService_.addSubscription(key, pattern, queue);
      map_.put(key, queue);
    }

    return (queue);
  }

  /**
   * Deletes depth-first: children go before their directory because File.delete only removes empty
   * directories.
   */
  private void rmdirs (File f) {
    if (f.exists()) {
      if (f.isDirectory()) {
        File[] files = f.listFiles();
        for (File subf : files) {
          rmdirs (subf);
        }
      }
      // in every case (be a file or an empty directory)
      f.delete();
    }
  }

  /**
   * Undoes addQueue: drops the subscription, deletes the queue's directory tree when disk-backed,
   * then forgets the queue; an unknown key only prints an error.
   */
  public void removeQueue(String key) {
    if(verbosity.isEnabled()) {
      System.out.println("QueueService.removeQueue(" + key + ")");
    }
    if (map_.containsKey(key) == false) {
      System.out.println("QueueService.removeQueue(" + key + ") failed: this queue does not exist");
    } else {
      pubSubService_.removeSubscription(key);
      if (path_ != null) {
        File f = new File(path_, key);
        rmdirs(f);
      }
      map_.remove(key);
      Logger.log("queue", "remove " + key);
    }
  }

  public Console console() {
    if(console_ == null) {
      console_ = new QueueServiceConsole(this);
    }
    return console_;
  }

  public Set<String> getKeys() {
    return map_.keySet();
  }

  public MessageQueue getQueue(final String key) {
    return map_.get(key);
  }

  public Collection<MessageQueue> getQueues() {
    return map_.values();
  }

  /**
   * Read from the pub/sub receiver under the key, not from the pattern file; null when no receiver
   * exists.
   */
  public Descriptor getPattern(final String key) {
    MessageReceiver receiver = pubSubService_.getReceiver(key);
    return ((receiver != null)? receiver.getPattern(): null);
  }

  /**
   * Each subdirectory becomes a queue through addQueue, which re-subscribes it and rewrites its
   * pattern file, while the MessageQueue constructor restores pending keys from its history. Plain
   * files, directories without a pattern file and patterns read back as null are skipped.
   */
  public void load(final File path) throws Exception {
    if (verbosity.isEnabled()) {
      System.out.println("QueueService.load(" + path.getAbsoluteFile() + ")");
    }
    File files[] = path.listFiles();
    for (File f: files) {
      if (!f.isDirectory()) {
        System.out.println("QueueService.load() error: " + f.getAbsoluteFile() + " is not a directory");
      } else {
        String file = f.getName();
        File pattern = new File(f, "pattern");
        if (!pattern.exists()) {
          System.out.println("QueueService.load() error: " + pattern.getAbsoluteFile() + " is not available");
        } else {
          Descriptor descriptor = descriptorBufferizer_.fromFile(pattern);
          if (descriptor != null) {
            addQueue(file, descriptor);
          }
        }
      }
    }
  }
  

  /**
   * Resumes only while enabled; otherwise nothing changes.
   */
  public void resume () {
    if(verbosity.isEnabled()) {
      System.out.println("QueueService.resume()");
    }
    if(isEnabled()) {
      super.resume();
    } else {
      if(verbosity.isEnabled()) {
        System.out.println("  Failure: this service is disabled");
      }
    }
  }

  /**
   * Level 0 disables verbose output; any other value, negative included, enables it.
   */
  public void setVerbosity (final int level) {
    switch(level) {
    case 0:
      verbosity.disable();
      break;
    default:
      verbosity.enable();
      break;
    }

    System.out.println("QueueService.setVerbosity(" + level + ")");
  }

  public void suspend () {
    if(verbosity.isEnabled()) {
      System.out.println("QueueService.suspend()");
    }
    if(isEnabled()) {
      super.suspend();
    } else {
      if(verbosity.isEnabled()) {
        System.out.println("  Failure: this service is disabled");
      }
    }
  }

  /**
   * With two queues this gives "QueueService\n nbQueues:2\n isEnabled:true\n isSuspended:false",
   * with no trailing newline.
   */
  public String toString() {
    StringBuilder buffer = new StringBuilder();

    buffer.append ("QueueService\n");

    buffer.append(" nbQueues:");
    buffer.append (String.valueOf(map_.size()));
    buffer.append ("\n");

    buffer.append(" isEnabled:");
    buffer.append (String.valueOf(isEnabled()));
    buffer.append ("\n");

    buffer.append(" isSuspended:");
    buffer.append (String.valueOf(isSuspended()));

    return(buffer.toString());
  }
}
