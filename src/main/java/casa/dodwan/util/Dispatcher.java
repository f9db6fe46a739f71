package casa.dodwan.util;

import java.util.HashSet;
import java.util.Set;

/**
 * A data dispatcher (data multiplexor).
 * It is a sink that forwards data to the client sinks
 * that have been provided to it.
 */
public class Dispatcher<E> implements Sink<E>
{
	/**
	 * A HashSet, so a sink added twice receives each item once, in no set order.
	 */
	protected Set<Sink<E>> sinks_ = new HashSet<Sink<E>>();
	public Verbosity verbosity = new Verbosity();

/**
 * Adds a sink client
 *
 * @param sink The sink client to be added.
 */
	synchronized public void addSink(Sink<E> sink)
	{
		if (verbosity.isEnabled())
			System.out.println(this + "Dispatcher.addSink(" + sink + ")");

		sinks_.add(sink);
	}

/**
 * Gets the collection of sinks clients.
 *
 * @return The collection of sinks clients
 */
	synchronized public Set<Sink<E>> getSinks()
	{
		if (verbosity.isEnabled())
			System.out.println(this + "Dispatcher.getSinks()");

		// Returns the live set, not a copy. Iterating it should be done while holding this
		// dispatcher's lock.
		return sinks_;
	}

/**
 * Removes a sink client
 *
 * @param sink The sink client to be removed
 */
	synchronized public void removeSink(Sink<E> sink)
	{
		if (verbosity.isEnabled())
			System.out.println(this + "Dispatcher.removeSink(" + sink + ")");

		sinks_.remove(sink);
	}

/**
 * Forwards data to the sink clients.
 *
 * @param thing The data to be forwarded.
 */
	@Override
	synchronized public void write(E thing)
	{
		if (verbosity.isEnabled())
		{
			System.out.println(this + "Dispatcher.write(" + thing + ")");
			System.out.println(this + "  Dispatcher has " + sinks_.size() + " client sinks");
		}

		// The lock is held for all writes. A sink that throws is skipped so the rest still receive
		// the item, and the failure is only printed when verbosity is on.
		for (Sink<E> sink : sinks_)
		{
			try
			{
				if (verbosity.isEnabled())
					System.out.println(this + "  Dispatcher writing to sink " + sink);

				sink.write(thing);
			}
			catch (Exception e)
			{
				if (verbosity.isEnabled())
					System.out.println(this + "  Dispatcher failed to write to sink " + sink + ", exception: " + e);
			}
		}
	}
}
