package linkmanager;

import zendatra.common.IdcStringBuilder;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.conversion.CryptoUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.server.Service;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.HashMap;
import java.util.Map;

/**
 * LinkUtils implements routines on behalf of the LinkManager.
 * 
 */
public class LinkUtils {

	/**
	 * Create a random GUID of the specified length and place it into the binder
	 * under the given key, with a dash after every four hex digits.
	 * 
	 * @param key key for which result GUID is placed
	 * @param size the size of the key
	 * @param workBinder binder receiving the value
	 */
	public static void createGUID(String key, int size, DataBinder workBinder) {
		/* Compute byte array data based on size */
		int nChars = (size + 1) / 2;
		int fudge = (nChars - 1) / 2; // add fudge for dashes
		byte[] b = new byte[nChars];
		CryptoUtils.getRandomBytes(b);

		IdcStringBuilder builder = new IdcStringBuilder();
		builder.ensureCapacity((2 * nChars) + fudge);
		int count = 0;
		for (int i = 0; i < nChars; i++) {
			if (i != 0 && (i % 2) == 0) {
				builder.append("-");
				++count;
			}
			NumberUtils.appendHexByte(builder, b[i]);
		}
		builder.setLength(size + count); // Truncate for odd sizes and dash marker
		workBinder.putLocal(key, builder.toString());
	}

	/**
	 * Set up the secure and collaboration/hasEntitySecurity flags in a query
	 * binder. When a user is not an administrator, the search is restricted to
	 * items the user can see.
	 * 
	 * @param service service being used to build the search query
	 * @param binder binder to with secure search flags
	 * @return boolean true when secure search enabled, false when it is not
	 */
	public static boolean checkAndSetSecureLinkSearch(Service service, DataBinder binder) {
		/* Check for security setting and secure users */
		boolean isSecureSearch = SharedObjects.getEnvValueAsBoolean("LkIsSecureSearch", true);
		if (isSecureSearch) {
			UserData userData = service.getUserData();
			if (userData != null && SecurityUtils.isUserOfRole(userData, "admin")) {
				isSecureSearch = false;
			}
		}

		/* Preserve binder setup for search */
		if (isSecureSearch) {
			binder.putLocal("isSecure", "1");

			boolean hasCollaboration = SharedObjects.getEnvValueAsBoolean("UseCollaboration", false);
			if (hasCollaboration) {
				binder.putLocal("hasCollaboration", "1");
			}
			boolean hasEntitySecurity = SharedObjects.getEnvValueAsBoolean("UseEntitySecurity", false);
			if (hasEntitySecurity) {
				binder.putLocal("hasEntitySecurity", "1");
			}
		}
		return isSecureSearch;
	}

	/**
	 * Build the correct security-compatible URL for the web viewable file.
	 * 
	 * @param docParams parameters used to build the path (dID, dDocName, etc)
	 * @param service service used in computation of the correct string, as it
	 * contains the appropriate file storage object
	 * @return the computed URL string
	 * @throws DataException on data failures while creating file descriptor
	 * @throws ServiceException on processing errors when resolving the URL string
	 */
	public static String computeSecurityUrl(DataBinder docParams, Service service) throws DataException, ServiceException {
		// create file descriptor with proper parameters
		Map args = new HashMap();

		args.put("isContainer", "1");
		args.put("isPureRelative", "1");
		docParams.putLocal("RenditionId", "webViewableFile");

		// do actual work
		IdcFileDescriptor desc = service.m_fileStore.createDescriptor(docParams, args, service);
		String securityUrl = service.m_fileStore.getClientURL(desc, null, args, service);

		return securityUrl;
	}

	public static Object idcVersionInfo(Object object) {
		return "releaseInfo=dev,releaseRevision=$Rev: 101921 $";
	}

}
