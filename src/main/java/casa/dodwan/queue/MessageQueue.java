package casa.dodwan.queue;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.docware.Payload;
import casa.dodwan.docware.PayloadBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.pubsub.PubSubService;
import casa.dodwan.util.FileBasedRepository;
import casa.dodwan.util.Logger;
import casa.dodwan.util.MemoryBasedRepository;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Repository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

/**
 * This class implements a simple, FIFO, message queue.
 * Messages are inserted using the 'put' method.
 * Messages are retrieved using the 'get' method.
 *
 * Queued data (payloads, descriptors) are stored in repositories,
 * which reside either on disk (when a path is given) or in memory.
 */

public class MessageQueue implements Processor<Descriptor>{

  /**
   * Guards keys_ and the repositories together, and is the monitor that get() waits on and put()
   * notifies.
   */
  private Object lock_ = new Object();
  /**
   * Keys in arrival order. The head may name a message already removed by delete() or get(String),
   * and get() skips such entries.
   */
  private List<String> keys_ = new LinkedList<String>();
  /**
   * Stays null for in-memory queues, so only disk queues keep a history.
   */
  private PrintStream fout_ = null; // history

  private File                      path_;
  private PubSubService             pubSubService_;
  private Repository<String, Descriptor> descriptors_;
  private Repository<String, Payload> payloads_;

  public MessageQueue(File path, PubSubService service) {
    path_ = path;
    pubSubService_ = service;
    if (path_ == null) {
      descriptors_ = new MemoryBasedRepository<String, Descriptor> ();
      payloads_ = new MemoryBasedRepository<String, Payload>();
    }
    else {
      try {
        // Create the queue directory if it does not exist yet
        if (!path_.exists()) {
          path_.mkdirs();
        }

        descriptors_ = new FileBasedRepository<Descriptor>(new File(path_, "descriptors"), new DescriptorZipBufferizer());
        payloads_ = new FileBasedRepository<Payload>(new File(path_, "payloads"), new PayloadBufferizer());

        // check the history...
        File history = new File(path_, "history");
        File history2 = new File(history.getAbsoluteFile() + ".bak");
        // The history is opened in append mode with autoflush before it is read back, so it exists
        // and nothing is truncated. Every key ever put stays in the file, so only the keys whose
        // descriptor is still stored come back on restart.
        fout_ = new PrintStream(new FileOutputStream(history, true), true);

        // construct initial list from the history
        BufferedReader reader = new BufferedReader(new FileReader(history));
        String line = reader.readLine();
        while (line != null) {
          if (descriptors_.contains(line))
            keys_.add(line);
          line = reader.readLine();
        }
        reader.close();
      } catch (Exception e) {
        // Any failure here leaves the queue half built, possibly with null repositories or no
        // history, and the constructor still returns normally.
        e.printStackTrace();
      }
    }
  }

  /**
   * Inserts a message into the queue. The message content (payload) is read
   * from the PubSubService
   *
   * @param descriptor the descriptor of the message to insert into the queue
   */

  public void put (final Descriptor descriptor) {
    synchronized(lock_) {
      Logger.log("queue", "put(): entering locked section");

      // Test for duplicate entry...
      String key = descriptor.getDocumentId();
      // A key still in keys_ is refused, even if its data was already deleted. This check is
      // linear in the queue length.
      if (keys_.contains(key) == true) {
        System.out.println("MessageQueue.put(" + key + ") failed: this message is already in the queue");
        Logger.log("queue", "put() failed: duplicate message");
        return;
      }
      try {
        // Get document content from the pub/sub service
        byte[] payload = pubSubService_.getAsBytes(key);

        // Store descriptor and payload into the queue
        descriptors_.put(key, descriptor);
        // The descriptor is stored before the payload. If the payload store fails, the descriptor
        // stays behind without a key and get(long) never returns it.
        payloads_.put(key, new Payload (payload));

        // Add descriptor key to the tracking list
        keys_.add(key);
        // the history only exists for disk-based queues
        if (fout_ != null) {
          // One key per line, the same format the constructor reads back.
          fout_.println(key);
        }
        Logger.log("queue", "put(" + key + ")");
      } catch (Exception e) {
        e.printStackTrace();
        // On failure no waiter is woken, because no key was added.
        return;
      }

      Logger.log("queue", "put: lock.notify()");
      // Only one waiting get() is woken for each message put.
      lock_.notify();
    }
  }

  // Processor<Descriptor> interface

  public void process(final Descriptor descriptor) {
    put(descriptor);
  }

  public File getPath() {
    return path_;
  }

  public Repository<String, Descriptor> getDescriptor() {
    return descriptors_;
  }

  public Repository<String, Payload> getPayload() {
    return payloads_;
  }

  // -------------------------------------------------------------------------
  // blocking get()...
  // timeout value is in *milliseconds*.
  // -------------------------------------------------------------------------
  public Message get(final long timeout) {
    Message retval = null;

    try {
      // atomic...
      Logger.log("queue", "get(" + timeout + "): entering locked section");
      synchronized(lock_) {
        if (keys_.isEmpty()) {
          // A timeout of 0 means poll without blocking, and -1 means wait forever, since wait(0)
          // has no time limit.
          if (timeout == 0) {
            Logger.log("queue", "get(): returns null");
            return null;
          }
          Logger.log("queue", "get: lock.wait()");
          // The wait is done once, not in a loop. A spurious wakeup, or another consumer taking
          // the message first, reaches the empty check below and returns null before the timeout.
          lock_.wait((timeout == -1)? 0 : timeout);
          Logger.log("queue", "get: notified or timeout");
        }

        String key = null;
        Descriptor descriptor = null;
        Payload payload = null;

        // loop until we find a descriptor that has not been deleted
        do {
          if (keys_.isEmpty()) {
            Logger.log("queue", "get(): returns null");
            return null;
          }

          // The key is popped before the lookup, so a missing entry is dropped for good, not
          // retried.
          key = keys_.remove(0);

          descriptor = descriptors_.get(key);
          // Both the descriptor and the payload are deleted even when the other one is missing, so
          // leftover halves are cleaned up.
          descriptors_.delete(key);

          payload = payloads_.get(key);
          payloads_.delete(key);

        } while ((descriptor == null) || (payload == null));

        Logger.log("queue", "get(): returns " + key);
        retval = new Message(descriptor, payload.getBytes ());
      }
    } catch (InterruptedException e) {
      System.out.println("Message.get() interrupted");
      Logger.log("queue", "get(): interrupted. Returns null");
    }

    return retval;
  }

  /**
   * This leaves the stored data in place, so a later delete() is needed to free it.
   */
  public Message get(final String key) throws Exception {

    synchronized(lock_) { keys_.remove(key); }

    Descriptor descriptor = descriptors_.get(key);
    Payload payload = payloads_.get(key);
    if ((descriptor == null) || (payload == null)) {
      throw new Exception("Message does not exist");
    }

    Logger.log("queue", "get(): returns " + key);
    return new Message(descriptor, payload.getBytes ());
  }

  public void delete(final String key) {
    descriptors_.delete(key);
    payloads_.delete(key);
  }

  public Message get() {
    return get(-1);
  }

  public int nbMessages() {
    synchronized(lock_) {
      // This counts stored descriptors, not keys_. Entries whose key is gone still count, and
      // stale keys do not.
      return descriptors_.size();
    }
  }

  public static void main (final String[] args) throws Exception {
    // The queue is built with a null pub/sub service, so put() fails in getAsBytes when it uses
    // that service. The msg built below is only printed.
    MessageQueue queue = new MessageQueue(new File ("queue1"), null);
    if (args.length == 0) {
      Message msg = queue.get();
      if (msg != null) {
        System.out.println(msg.getDescriptor());
      }
      System.exit(0);
    }

    for (String id : args) {
      Descriptor descriptor = new Descriptor();
      descriptor.setDocumentId(id);
      String txt = new String("Text is " + id);
      Message msg = new Message(descriptor, txt.getBytes());

      System.out.println(msg);
      queue.put(descriptor);
    }
  }
}
//vim:et:sw=2:ts=2:cin
