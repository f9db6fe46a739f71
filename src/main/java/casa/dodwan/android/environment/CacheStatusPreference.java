/*
 * Shows the state of the running service's message cache as a preference summary, read once when
 * the preference is built and refreshed on each click. The summary gives the message count and
 * used weight, plus capacity and used/free percentages when a positive capacity is configured.
 */
package casa.dodwan.android.environment;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import casa.dodwan.android.DodwanDroidService;
import casa.dodwan.cache.Cache;
import casa.dodwan.config.DodwanEnvironment;

public class CacheStatusPreference extends Preference {

	private Cache cache;
	
	
	public CacheStatusPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.cache = DodwanDroidService.getInstance().getDodwan().cacheService.cache;
		setSummary(getCacheStatus());
	}

	@Override
	protected void onClick() {
		super.onClick();
		setSummary(getCacheStatus());
	}

	private String getCacheStatus() {
		int maxWeight = DodwanEnvironment.getInstance().cache_capacity;
		long used = cache.getWeight();
		int nbElements = cache.getNbElements();
		
		String status;
		
		// A capacity of zero or less is treated as unlimited, so only usage is shown and no
		// division by the capacity takes place.
		if (maxWeight > 0) {
			// Percentages use integer division: capacity 1000 and used 250 give 25% used and 75%
			// free.
			long free = maxWeight - used;
			status = "Capacity: " + humanReadable(maxWeight) + "\n" +
					 "Used: " + nbElements + " msgs, " + humanReadable(used) + " (" + (used * 100 / maxWeight) + "%), \n" +
					 "Free: " + humanReadable(free) + " (" + (100 * free / maxWeight) + "%)";
		} else {
			status = "Used: " + nbElements + " msgs, " + humanReadable(used);
		}
		
		return status;
	}

	/**
	 * Truncates to whole units in steps of 1024, so 1,572,864 gives 1MB and 2048 gives 2kB.
	 */
	private String humanReadable(long value) {
		if (value >= 1024 * 1024)
			return String.valueOf(value / (1024 * 1024)) + "MB";
		else if (value >= 1024)
			return String.valueOf(value / 1024) + "kB";
		else
			return String.valueOf(value) + "B";
	}
	

}
