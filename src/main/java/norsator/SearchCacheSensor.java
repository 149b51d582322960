/*
 * Lazily creates one search-cache noun reporting the number of cached queries and a hit-to-miss
 * ratio; the two count setters store the latest counts and recompute the ratio from both, so they
 * may be called in either order.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

public class SearchCacheSensor {

	private static volatile SearchCacheSensor searchCacheSensor;
	private static Object singletonSearchCacheSensor = new Object();

	public static SearchCacheSensor getInstance() {
		if (searchCacheSensor == null) {
			synchronized (singletonSearchCacheSensor) {
				if (searchCacheSensor == null)
					searchCacheSensor = new SearchCacheSensor();
			}

		}
		return searchCacheSensor;
	}

	// Define a Noun
	protected Noun dmsSearch = Noun.create("/dmsSearch");
	protected Noun genSearch = Noun.create(dmsSearch, "CS_Search","CS_SearchCache");

	// Define some states
	private State queriesCached = State.create(genSearch, "queriesCached",(byte) 3, "", "No. of queries stored in the Cache");
	private State hitMissRatio = State.create(genSearch, "hitMissRatio",(byte) 1, "","Hit Miss Ratio");

	/**
	 * Each setter stores its own count here and reads the other one to form the ratio.
	 */
	private  int hitCount = 0;
	private  int missCount = 0;

	//
	// A private constructor.
	//
	private SearchCacheSensor() {

	}

	public void updateCachedResultRowCount(int count) {
		this.queriesCached.update(count);
	}

	public void updateHitCount(int count) {
		hitCount = count;
		// The ratio is only published when misses are nonzero, e.g. hits 30 and misses 10 give
		// 3.0, while any hit count with zero misses leaves the previously published ratio
		// unchanged.
		if (missCount != 0)
			this.hitMissRatio.update((double) hitCount / missCount);
	}

	public void updateMissCount(int count) {
		missCount = count;
		if (missCount != 0)
			this.hitMissRatio.update((double) hitCount / missCount);
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
	}
}
