/*
 * Connects a transmission service and a gossiping service through one Environment. It registers
 * gossiping as a sink of the transmission dispatcher so received data reaches it, then enables
 * both services.
 */
package casa.dodwan.util;

import casa.dodwan.cache.CacheService;
import casa.dodwan.gossip.GossipingService;
import casa.dodwan.transmission.TransmissionService;

public class Domain
{
	public CacheService cacheService;

	private Console console_ = null;

	public Environment environment = new Environment();

	public TransmissionService transmissionService = new TransmissionService(environment);
	public GossipingService gossipingService;

	public Domain(CacheService cacheService)
		throws Exception
	{
		gossipingService = new GossipingService(transmissionService, cacheService.cache, environment);

		transmissionService.dispatcher.addSink(gossipingService);

		transmissionService.enable();
		gossipingService.enable();
	}

	public Console console()
	{
		if (console_ == null)
			console_ = new DomainConsole(this);

		return console_;
	}

	/**
	 * Gossiping stops before transmission, and clearing the peers moves them to the environment's
	 * table of old peers.
	 */
	public void suspend()
	{
		gossipingService.suspend();
		transmissionService.suspend();

		environment.clearPeers();
	}

	public void resume()
	{
		transmissionService.resume();
		
		try
		{
			// Gives transmission a short head start before gossiping resumes; an interruption only
			// shortens the wait.
			Thread.sleep(200);
		}
		catch (Exception e)
		{
		}
		
		gossipingService.resume();
	}
}
