package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;
import casa.dodwan.util.Sink;

/**
 * A subscription: hands each document that satisfies its pattern to its processor. Every
 * completed document is written to every receiver, so the receiver filters itself. A null
 * processor (relay-only subscription) does nothing.
 */
public class MessageReceiver implements Sink<Descriptor> {

	private Descriptor pattern_;
	private Processor<Descriptor> processor_;

	/**
	 * A null processor makes a relay-only subscription.
	 */
	public MessageReceiver(Descriptor pattern, Processor<Descriptor> processor) {
		pattern_ = pattern;
		processor_ = processor;
	}

	public Descriptor getPattern() {
		return pattern_;
	}

	public Processor<Descriptor> getProcessor() {
		return processor_;
	}

	public void write(Descriptor desc) throws Exception {
		// The null check comes first, so a relay-only receiver never tests the pattern; the
		// document is matched against the pattern.
		if (processor_ != null && desc.matches(pattern_)) {
			processor_.process(desc);
		}
	}
}
