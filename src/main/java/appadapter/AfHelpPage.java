/*
 * Chooses the header help page for four forms, but only when the request carries a non-blank
 * afPage value. Each matching service sets headerHelpPage to its own MA_ key; other services, or a
 * blank afPage, leave the binder untouched. The filter always returns CONTINUE.
 */
package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

public class AfHelpPage implements FilterImplementor {

	@Override
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
			throws DataException, ServiceException {

		String idcService = binder.getLocal("IdcService");
		// A blank or whitespace-only afPage counts as absent, so the standard help page stays in
		// place.
		if (isAvailable(binder.getLocal("afPage"))) {
			if ("ASSIGN_DOCINFO_FORM".equals(idcService)) {
				binder.putLocal("headerHelpPage", "MA_SCAN_PAGE");
			}
			if ("CHECKIN_NEW_FORM".equals(idcService)) {
				binder.putLocal("headerHelpPage", "MA_CHECK_IN");
			}
			if ("DOC_INFO_BY_NAME".equals(idcService)) {
				binder.putLocal("headerHelpPage", "MA_CONTENT_INFO");
			}
			if ("GET_UPDATE_FORM".equals(idcService)) {
				binder.putLocal("headerHelpPage", "MA_INFO_UPDATE");
			}
		}
		return CONTINUE;
    }

	private static boolean isAvailable(String value) {
		if (value != null && !value.trim().equals("")) {
			return true;
		}
		return false;		
	}	

	public static Object idcVersionInfo(Object o) {
		return "releaseInfo=" + //$NON-NLS-1$
				"dev," + //$NON-NLS-1$
				"releaseRevision=$Rev: 94482 $"; //$NON-NLS-1$
	}
}
