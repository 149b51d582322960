package linkmanager;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcComparator;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.Sort;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataResultSet;
import zendatra.server.PageMerger;
import zendatra.shared.SharedObjects;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * LinkPatterns holds the active link pattern definitions of the content server,
 * sorted by order, and hands out copies of the list and clones of the patterns.
 */
public class LinkPatterns {
	protected DataResultSet m_patternSet;
	protected Vector m_patterns;
	protected Hashtable m_patternMap;

	/**
	 * Sort patterns result set based on order value, computing definitions in the
	 * process. Only active patterns (lkpEnabled true) are retained. When there are
	 * no active patterns, the pattern set may be empty. The original result set is
	 * stored as well. LinkPattern data holds all information associated with a
	 * particular pattern.
	 * 
	 * @param drset result set to build patterns from
	 * @param cxt execution context used to enable script evaluation of conditional
	 * flags
	 */
	public void buildFromSet(DataResultSet drset, ExecutionContext cxt) {
		Hashtable patternMap = new Hashtable();
		Vector patterns = new Vector();
		DataBinder workBinder = new DataBinder(SharedObjects.getSecureEnvironment());
		PageMerger pageMerger = new PageMerger(workBinder, cxt);
		try {
			drset.first();
			while (drset.isRowPresent()) {
				Properties props = drset.getCurrentRowProps();

				// Verify that the enabled script evaluates to true.
				workBinder.setLocalData(props);
				boolean isActive = checkActive(workBinder, pageMerger);

				if (isActive) {
					patterns.addElement(props);

					/* Create pattern object */
					LinkPattern pattern = new LinkPattern();
					pattern.init(props);
					patternMap.put(props.getProperty("lkpName"), pattern);
				}

				drset.next();
			}
		} finally {
			pageMerger.releaseAllTemporary();
		}

		// Sort collection based on the order property
		IdcComparator cmp = new IdcComparator() {
			public int compare(Object obj1, Object obj2) {
				Properties props1 = (Properties) obj1;
				Properties props2 = (Properties) obj2;

				int order1 = NumberUtils.parseInteger(props1.getProperty("lkpOrder"), 0);
				int order2 = NumberUtils.parseInteger(props2.getProperty("lkpOrder"), 0);
				int result = 0;
				if (order1 > order2) {
					result = 1;
				} else if (order1 < order2) {
					result = -1;
				}
				return result;
			}
		};
		Sort.sortVector(patterns, cmp);

		m_patternSet = drset;
		m_patternMap = patternMap;
		m_patterns = patterns;
	}

	/**
	 * Check that the script referred to in the binder local enabled flag evaluates
	 * to true.
	 * 
	 * @param binder binder to set page merger environment within
	 * @param pageMerger page merger to use in script evaluation
	 * @return true if the pattern is active
	 */
	public boolean checkActive(DataBinder binder, PageMerger pageMerger) {
		boolean result = true;
		String activeTest = binder.getLocal("lkpEnabled");
		if (activeTest == null) {
			return true; // Flag not set, so defined as being active
		}

		// Trim surrounding white space before building the script.
		activeTest = activeTest.trim();
		if (activeTest.length() == 0) {
			return true; // Flag is blank, so defined as being active
		}

		StringBuffer buff = new StringBuffer("<$if ");
		buff.append(activeTest);
		buff.append("$><$isActive=1$><$endif$>");

		try {
			pageMerger.evaluateScriptReportError(buff.toString());
			result = DataBinderUtils.getBoolean(binder, "isActive", false);
		} catch (Exception e) {
			Report.trace("linkmanager", null, e);
			result = false;
		}

		return result;
	}

	/**
	 * Get patterns in order. This method does a shallow clone of the Vector to
	 * ensure that the list itself is not changed out from under any local
	 * iteration.
	 * 
	 * @return the vector of sorted link patterns
	 */
	public Vector getPatterns() {
		return (Vector) m_patterns.clone();
	}

	/**
	 * Get a clone of the pattern object for a particular named value
	 * 
	 * @param name name of the pattern to look up
	 * @return pattern object, or null if there is none
	 */
	public LinkPattern getPattern(String name) {
		LinkPattern lp = (LinkPattern) m_patternMap.get(name);
		if (lp != null) {
			lp = lp.shallowClone();
		}
		return lp;
	}

	public static Object idcVersionInfo(Object object) {
		return "releaseInfo=dev,releaseRevision=$Rev: 76648 $";
	}
}
