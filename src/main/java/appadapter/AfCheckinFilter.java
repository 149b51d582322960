/*
 * Links a checked-in content item to an application business object when the running service is
 * one of those named in the filter parameter. It first needs non-blank application, business
 * object type and business object values. It then either reuses the dAFID returned by the
 * QafDocument query or draws a new one from the MA_DAFID counter and inserts the relation row,
 * using the revision-specific insert when AfFeatureConfig says so. Finally it replaces the stored
 * relation attributes with the binder's current values. dAFID is always put into the binder before
 * any insert or delete, because those queries read it from there.
 */
package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.IdcCounterUtils;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/**
 * When one of the configured services (for example checkin or archive) is executed, this filter reads the
 * Application, BusinessObjectType and BusinessObject from the binder. Once this filter verifies the values exist,
 * we check if we already have the associated relation in the database; otherwise a new one is created.
 * The filter also checks the revision specific flag and does accordingly, and stores the relation attributes.
 */
public class AfCheckinFilter implements FilterImplementor {

	private static final String SELECT_QUERY = "QafDocument";
	private static final String NEXT_AFID_QUERY = "QafNextAFID";
	private static final String INSERT_ATTACH_DOC = "IafAttachDocument";
	private static final String INSERT_RELATION_ATTRIBUTES = "IafRelationAttribute";
	private static final String REMOVE_RELATION_ATTRIBUTES = "DafRelationAttributes";
	private static final String INSERT_ATTACH_DOC_WITH_REVISION = "IafAttachDocumentRevision";

	/**
	 * Filled on the first call only and then kept for the life of the class, so a different filter
	 * parameter on later calls is ignored.
	 */
	private static List<String> services;

	private static void updateServiceList(String serviceStr) {
		if (services != null) {
			return;
		}
		// Spaces around the commas are dropped, so "checkin, archive" yields "archive", which
		// matches the service name.
		String[] serviceArr = serviceStr.trim().split("\\s*,\\s*");
		services = Arrays.asList(serviceArr);
	}

	@Override
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException {
		updateServiceList((String) cxt.getCachedObject("filterParameter"));
		String idcService = binder.getLocal("IdcService");
		if (idcService != null && services.contains(idcService)) {
			try {
				// A blank or whitespace-only value for any of the three keys skips the filter;
				// binder.get throws when a key is absent, and that case is handled below.
				if (!isAvailable(binder.get("dAFApplication")) ||
				   !isAvailable(binder.get("dAFBusinessObjectType")) ||
				    !isAvailable(binder.get("dAFBusinessObject"))) {
					return CONTINUE;
				}
			} catch (DataException e) {
				SystemUtils.trace(null,"Did not find sufficient params to be processed as App adapter");
				return CONTINUE;
			}
			ResultSet afDocResultSet = ws.createResultSet(SELECT_QUERY, binder);
			String dAFID = null;
			if (afDocResultSet.isEmpty()) {
				// The counter is the one seeded at install time, so new ids continue above any
				// existing dAFID.
				BigInteger big_dAFID = IdcCounterUtils.nextBigIntValue(ws, "MA_DAFID");
				dAFID = String.valueOf(big_dAFID);
				binder.putLocal("dAFID", dAFID);

				if (AfFeatureConfig.isRevisionSpecific(binder)){					
				 ws.execute(INSERT_ATTACH_DOC_WITH_REVISION, binder);
				}
				else{
					ws.execute(INSERT_ATTACH_DOC, binder);
				}
			} else {
				// An existing relation reuses column 0 of the query's first row as its id and
				// inserts nothing.
				dAFID = afDocResultSet.getStringValue(0);
				binder.putLocal("dAFID", dAFID);
			}
			List<String> relAttrs = AfFeatureConfig.getRelationAttributeList(binder);
			if (relAttrs == null || relAttrs.isEmpty()) {
				return CONTINUE;
			}
			// Existing attribute rows for this dAFID are deleted first, so an attribute absent
			// from the binder this time ends up with no stored value.
			ws.execute(REMOVE_RELATION_ATTRIBUTES, binder);
			for (String attribute : relAttrs) {
				String value = binder.getLocal(attribute);
				if (value == null) {
					continue;
				}
				// The same two binder keys are overwritten on each pass, and the insert reads them
				// for the current attribute.
				binder.putLocal("attribute", attribute);
				binder.putLocal("dAFvalue", value);
				ws.execute(INSERT_RELATION_ATTRIBUTES, binder);
			}
		}
		return CONTINUE;
	}
	
	private boolean isAvailable(String value) {
		if (value != null && !value.trim().equals("")) {
			return true;
		}
		return false;		
	}
	
	public static Object idcVersionInfo(Object o) {
		return "releaseInfo=" + //$NON-NLS-1$
				"dev," + //$NON-NLS-1$
				"releaseRevision=$Rev: 172251 $"; //$NON-NLS-1$
	}
}
