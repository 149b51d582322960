/*
 * Parameters view that answers lookups from the current row of one ResultSet and falls back to a
 * DataBinder. Keys marked through putAndOverrideWithLocal skip the result set, so the binder's
 * local value wins. m_mustExist sets how strict the fallback lookup is, and getSystem converts
 * values through the binder.
 */
package branolio;

import zendatra.common.Report;
import zendatra.common.StackTrace;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;

import java.util.Properties;

public class BranoLioData implements Parameters {

	public Properties m_overrideParams = null;
	public DataBinder m_binder = null;
	public ResultSet m_rset = null;
	public boolean m_useResultSet = true;
	public boolean m_mustExist = false;

	public BranoLioData(DataBinder binder, ResultSet rset) {
		m_binder = binder;
		// An empty result set is dropped and m_rset stays null, so every lookup goes straight to
		// the binder.
		if (rset != null) {
			if (!rset.isEmpty()) {
				m_rset = rset;
			} else if (Report.m_verbose)
				Report.debug("renditions", "BranoLioData inited with empty ResultSet", new StackTrace());

		}
	}

	public String get(String key) throws DataException {
		return get(key, m_mustExist);
	}

	public String get(String key, boolean mustExist) throws DataException {
		String val = null;
		String isOverrideStr = null;
		if (m_overrideParams != null) {
			isOverrideStr = m_overrideParams.getProperty(key);
		}

		// The override table only flags keys: a key present there skips the row, and its value is
		// read from the binder below. Clearing m_useResultSet has the same effect for every key.
		if (isOverrideStr == null && m_rset != null && m_useResultSet)
			val = ResultSetUtils.getValue(m_rset, key);

		if (val == null) {
			// When the row gave no value, mustExist selects getActiveValueSearchAll and otherwise
			// getAllowMissing.
			if (mustExist)
				val = m_binder.getActiveValueSearchAll(key);
			else
				val = m_binder.getAllowMissing(key);

		}

		return val;
	}

	public void putAndOverrideWithLocal(String key, String val) {
		if (m_overrideParams == null)
			m_overrideParams = new Properties();

		// The stored "1" only marks the key, while the real value goes into the binder's local
		// data.
		m_overrideParams.put(key, "1");
		m_binder.putLocal(key, val);

	}

	@Override
	public String getSystem(String key) throws DataException {
		String val = get(key);
		// Only non-null values are converted, so a missing key still returns null.
		if (val != null)
			val = m_binder.convertToSystem(key, val);
		return val;
	}

	@Override
    public String toString() {
      // create a temporary binder that will cause members of the associated ResultSet
      // to be displayed
      DataBinder bndr = new DataBinder(m_binder.getLocalData());
      // The temporary binder shares the local data and lists the result set under the name "data",
      // so its rows appear in the output.
      if(m_rset != null)
        bndr.addResultSet("data",m_rset);
      
      return bndr.toString();
    }

	/**
	 * Version Info
	 */
	public static Object idcVersionInfo(Object obj) {
		final String VERSION = 
				"releaseInfo=dev,releaseRevision=$Rev: 101580 $";

		return VERSION;
	}

}
