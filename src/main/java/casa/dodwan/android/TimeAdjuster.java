package casa.dodwan.android;

import android.util.Log;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Sink;
import casa.dodwan.util.SystemEnvironment;

/**
 * Reads the time messages that neighbours send (GossipingService.sendTime: "_gtype" time,
 * "_time" the sender's clock in ms) and brings the local clock in line with the sender's; every
 * other message is ignored.
 */
public class TimeAdjuster implements Sink<Message> {

	@Override
	public void write(Message message) throws Exception {
		Descriptor d = message.getDescriptor();
		// _rcv, when present, names the one neighbour the message was sent to.
		String rcv = d.getAttribute("_rcv");
		// A time message sent to another neighbour may be overheard; it is not for this host.
		if (!"time".equals(d.getAttribute("_gtype"))
				|| (rcv != null && !rcv.equals(SystemEnvironment.host)))
			return;
		// A missing or non-numeric _time makes parseLong throw out of write.
		setClock(Long.parseLong(d.getAttribute("_time")));
	}

	/**
	 * Stand-in: setting the device clock needs root or the SET_TIME permission, which this host
	 * has not; the offset to the sender's clock is only logged.
	 */
	private void setClock(long time) {
		// Positive when the sender's clock is ahead: sender at 1000 ms and local at 400 ms log
		// 600.
		Log.i(DodwanApplication.LOG_TAG, "TimeAdjuster: clock offset to sender "
				+ (time - System.currentTimeMillis()) + " ms");
	}
}
