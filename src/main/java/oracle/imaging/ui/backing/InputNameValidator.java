/*
 * Answers whether a name belongs to the list of inputs, keeping a lazily fetched copy of that list
 * from ListInputsCache. listInputs fills the copy on first use and registers this bean as a cache
 * consumer once. invalidateCache and cacheWasRefreshed both drop the copy, so the next listInputs
 * call fetches it again.
 */
package oracle.imaging.ui.backing;

import java.util.List;

import oracle.imaging.NameId;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.cache.CacheConsumer;
import oracle.imaging.ui.model.cache.CacheConsumerTicket;
import oracle.imaging.ui.model.cache.ListInputsCache;
import oracle.imaging.ui.model.exception.ImagingUIException;

public class InputNameValidator extends ImagingADFBean implements CacheConsumer {
	List<NameId> cachedInputList;
	CacheConsumerTicket cacheTicket_listInputs;

	public List<NameId> listInputs() throws ImagingUIException {
		LogPoint lp = logger.logEnteringMethod("listInputs");
		//update cached input list if null
		if (cachedInputList == null) {
			//register as a cache consumer if not already done so
			if (cacheTicket_listInputs == null) {
				// The ticket check keeps later refetches from registering this bean a second time.
				cacheTicket_listInputs = registerCacheConsumer(ListInputsCache.class, this);
			}
			//retrieve list of inputs
			cachedInputList = getCacheList(ListInputsCache.class, NameId.class);
		}
		logger.exiting(lp);
		return cachedInputList; 
	}
	
	@Override
	public void invalidateCache() {
		//force the cache list to be refetched.
        cachedInputList = null;
	}

	 
	/**
	 * Returns true if the named input is defined
	 */
	public boolean containsName(String name) {
		LogPoint lp = logger.logEnteringMethod("containsName");
		try {
			List<NameId> li = listInputs();
			for (int i=0; i < li.size(); i++) {
				// The match is exact and case-sensitive, and the first equal name returns true.
				if (li.get(i).getName().compareTo(name) == 0) {
					return true;
				}
			}
		}
		catch (Exception e) {
			// Any failure, including one from listInputs, is reported in the UI and the method
			// then answers false.
			reportErrorInUI(e);
		}
		finally {
			logger.exiting(lp);
		}
		return false;
	}

	public Boolean cacheWasRefreshed(Class cacheType) {
		//flush existing cache of inputs
		cachedInputList = null;
		// Always answers true after clearing.
		return true;
	}
}
