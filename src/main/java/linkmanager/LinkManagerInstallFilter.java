package linkmanager;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.IdcBigIntCounter;
import zendatra.data.IdcCounterUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.math.BigInteger;

/**
 * LinkManagerInstallFilter handles initialization tasks that must occur when
 * the system starts. These tasks include creating and initializing database
 * values.
 */
public class LinkManagerInstallFilter implements FilterImplementor {

	/**
	 * Initialize components based on the filter parameter. The upgrade runs for
	 * "extraBeforeCacheLoadInit" and the link patterns are loaded for
	 * "initSubjects".
	 * 
	 * @param ws binder workspace to conduct database queries
	 * @param binder data binder holding initialization information, informational
	 * @param cxt context for current operation
	 * @return 0 on success
	 */
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException {
		String param = null;
		Object paramObj = cxt.getCachedObject("filterParameter");
		if (paramObj != null && paramObj instanceof String) {
			param = (String) paramObj;
		} else {
			return 0; // Do nothing if there is no parameter for the filter.
		}

		IdcExtendedLoader loader = null;
		if (cxt instanceof IdcExtendedLoader) {
			loader = (IdcExtendedLoader) cxt;
			if (ws == null) {
				ws = loader.getLoaderWorkspace();
			}
		} else if (cxt instanceof Service) {
			loader = (IdcExtendedLoader) ComponentClassFactory.createClassInstance("IdcExtendedLoader", "zendatra.server.IdcExtendedLoader", "!csCustomInitializerConstructionError"); //$NON-NLS-1$
		}
		if (param.equals("extraBeforeCacheLoadInit")) {
			linkManageUpgrade(loader, ws);
		} else if (param.equals("initSubjects")) {
			loadPatterns(cxt);
		}
		return 0;
	}

	/**
	 * Upgrade the LinkManager component. The stored component update state is
	 * used to decide whether the upgrade has already been performed.
	 * 
	 * @param loader IdcExtendedLoader
	 * @param ws binder workspace
	 */
	protected void linkManageUpgrade(IdcExtendedLoader loader, Workspace ws) throws DataException {
		BigInteger counterIndex = BigInteger.ONE;

		// Previous version/upgrade flag
		String updateState = loader.getDBConfigValue("ComponentUpdate", "LinkManager", "7.51");

		if (updateState != null) {
			// Continue the class id counter from its current value
			DataBinder binder = new DataBinder();
			binder.putLocal("dCounterName", "LkClassID");
			ResultSet rset = ws.createResultSet("QnextCounter", binder);

			int index = ResultSetUtils.getIndexMustExist(rset, "dNextIndex");
			if (rset != null && rset.isRowPresent()) {
				counterIndex = new BigInteger(rset.getStringValue(index));
			}
		}

		checkAndCreateCounter(ws, "LkClassID", counterIndex);

		/* Check if update has already been performed */
		if (updateState != null && updateState.equals("3")) {
			return;
		}

		loader.setDBConfigValue("ComponentUpdate", "LinkManager", "7.51", "3");
	}

	protected void loadPatterns(ExecutionContext cxt) {
		DataResultSet drset = SharedObjects.getTable("LinkManagerPatterns");
		if (drset != null) {
			LinkPatterns lp = new LinkPatterns();
			lp.buildFromSet(drset, cxt);
			SharedObjects.putObject("linkManagerObjects", "LinkPatterns", lp);
		}
	}

	/**
	 * Check if the counter exists in the database, and if not, create it. An
	 * existing counter with a different increment is registered again.
	 * 
	 * @param ws workspace
	 * @param counterName name of counter to check and create
	 * @param initVal value that counter will start at if it is created
	 */
	protected void checkAndCreateCounter(Workspace ws, String counterName, BigInteger initVal) throws DataException {
		int blockSize = 1;

		IdcBigIntCounter ctr = IdcCounterUtils.getBigIntCounter(ws, counterName);
		if (ctr == null) {
			IdcCounterUtils.registerCounter(ws, counterName, initVal, blockSize);
		} else if (ctr.m_increment != blockSize) {
			BigInteger nxtVal = ctr.nextValue(ws);
			IdcCounterUtils.registerCounter(ws, counterName, nxtVal, blockSize);
		}
	}

	public static Object idcVersionInfo(Object object) {
		return "releaseInfo=dev,releaseRevision=$Rev: 172254 $";
	}
}
