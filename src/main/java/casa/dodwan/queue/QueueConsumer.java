/*
 * Background thread that loops forever, taking messages from one MessageQueue with the given
 * timeout and logging each taken document id, or null when nothing came.
 */
package casa.dodwan.queue;

import casa.dodwan.message.Message;
import casa.dodwan.util.Logger;

public class QueueConsumer extends Thread {

  private MessageQueue queue_;
  private long timeout_;

  public QueueConsumer (final MessageQueue queue, final long timeout) {
    queue_ = queue;
    timeout_ = timeout;
  }

  public void run () {
    while (true) {
      Message msg = queue_.get(timeout_);
      Logger.log("queueConsumer", "<- " + ((msg == null)? null :
                                         msg.getDescriptor().getDocumentId()));
    }
  }
}
