/*
 * Sends announcement messages through a channel, either once or repeatedly on a shared timer. The
 * message has an empty payload, and its descriptor carries "_btype" set to "hello" and "_sdr" set
 * to the local host. proceed sends one announcement at once and, when the period is nonzero,
 * schedules a TaskTrigger around this object with that period as both delay and interval. suspend
 * sends a single "bye" announcement, marks the sender suspended and cancels the task; resume
 * clears the suspension and restarts through proceed.
 */
package casa.dodwan.net;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Logger;
import casa.dodwan.util.Suspendable;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.TaskTrigger;
import casa.dodwan.util.Timer;
import casa.dodwan.util.TimerTask;

public class BeaconSender extends Suspendable implements Runnable {

	private Channel channel_;
	private long lastAnnounce_;
	private Message localAnnounce_;
	private String localHost_;

	private TimerTask task_ = null;
	private Timer timer_ = Timer.getInstance();
	private long period_ = 0;

	public BeaconSender(Channel channel, long period) {
		channel_ = channel;
		localHost_ = SystemEnvironment.host;
		this.period_ = period;

		localAnnounce_ = new Message();
		Descriptor d = new Descriptor();
		d.setAttribute("_btype", "hello");
		d.setAttribute("_sdr", localHost_);

		localAnnounce_.setDescriptor(d);
		localAnnounce_.setPayload(new byte[0]);

		Logger.log("beacon", "channel=" + channel_ + ",period=" + period);
	}

	public long period() {
		return period_;
	}

	public void setPeriod( long period ) {
		this.period_ = period;
	}
	
	public void setAttribute(String name, String value) {
		localAnnounce_.getDescriptor().setAttribute(name, value);
	}

	private void updateAnnounceMessage() {
		// Each run gives the descriptor a new document id, so successive beacons are separate
		// documents; targeted sends through sendAnnounce keep the current id.
		localAnnounce_.getDescriptor().setUniqueDocumentId();
		lastAnnounce_ = System.currentTimeMillis();
	}

	synchronized public void sendAnnounce(String rcv) {
		// A suspended sender writes nothing, which is why suspend sends its "bye" before calling
		// super.suspend().
		if ( !isSuspended_ ) {
			Descriptor d = localAnnounce_.getDescriptor();
			Logger.log("beacon", "> (" + d.getAttribute("_btype") + ")" + (rcv != null ? (" rcv=" + rcv) : ""));
			try {
				// An old "_rcv" is removed on broadcast, so the receiver of an earlier targeted
				// send does not carry over.
				if (rcv != null)
					d.setAttribute("_rcv", rcv);
				else
					d.removeAttribute("_rcv");
				channel_.write(localAnnounce_);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void run () {
		updateAnnounceMessage();
		sendAnnounce(null);
	}

    private void schedule(long delay, long period) {
        // Cancelling the old task first means rescheduling never leaves two tasks firing.
        if ( task_ != null ) {
            task_.cancel();
        }
        task_ = new TaskTrigger(this);
        timer_.schedule(task_, delay, period);
    }

	public void proceed() {
		run();
		if ( period_ != 0 ) {
			schedule (period_, period_);
		}
	}

	@Override
	public void suspend() {
		if ( !isSuspended_ ) {
			localAnnounce_.getDescriptor().setAttribute("_btype", "bye");
			sendAnnounce(null);
			// "hello" is restored at once so later sends, including those after resume, announce
			// presence again.
			localAnnounce_.getDescriptor().setAttribute("_btype", "hello");
			super.suspend();
			if ( task_ != null ) {
				task_.cancel();
				task_ = null;
			}
			Logger.log("beacon", "suspend");
		}
	}

	@Override
	public void resume() {
		Logger.log("beacon", "resume");
		super.resume();
		// With a zero period, resume only clears the suspension and sends nothing.
		if ( period_ != 0 ) {
			proceed();
		}
	}

}
