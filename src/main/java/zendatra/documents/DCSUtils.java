/*
 * Interprets replies from the remote document service in two shapes: IdcService replies in a
 * DataBinder, where a negative StatusCode means failure, and REST replies parsed into a Map, where
 * a negative errorCode means failure and the HTTP status sits under DCS_HTTP_STATUS_CODE. The
 * check methods build a nested localized message and either return a flag or throw a
 * ServiceException. validateDCSResponseEx adds a per-HTTP-code policy on top of
 * checkDCSRestErrorMessage, and the two validate wrappers choose how strict that policy is. The
 * other static helpers build request paths, copy app link credentials into a binder, map privilege
 * bits to role names and read the configured sharing level, with no state kept between calls.
 */
package zendatra.documents;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Map;

public class DCSUtils
{
	public static final String m_ExpiredTokenCode = "400";
    public static final String m_ExpiredTokenString = "Access token for app link has expired";
    /**
     * Map key for the HTTP status of a REST reply; every read of it here falls back to "-1" when
     * the entry is absent.
     */
    public static final String m_HTTPStatusCodeKey = "DCS_HTTP_STATUS_CODE";
    public static final String DCS_SHARING_LEVEL_NEVER = "never";
    public static final String DCS_SHARING_LEVEL_CREATE = "create";
    public static final String DCS_SHARING_LEVEL_ALWAYS = "always";

    /**
     * Reports failure only when isDCSServiceSuccessful rejects the binder. The message is
     * csDCSServiceFailed, wrapping StatusMessage when that is non-empty, and the exception code is
     * taken from StatusCode. For example, StatusCode "-3" with isThrowException true throws a
     * ServiceException with code -3.
     */
    public static boolean checkDCSStatusMessage(DataBinder responseBinder, boolean isThrowException)
            throws ServiceException
    {
        boolean hasError = false;
        String msg = "csDCSServiceFailed";
        int errorCode = -1;
        if (responseBinder == null)
        {
            hasError = true;
        }

        // check the status code first
        if (!isDCSServiceSuccessful(responseBinder))
        {
            String statusCode = responseBinder.getLocal("StatusCode");
            // The current errorCode (-1) is passed as the default, so a binder with no StatusCode
            // still yields -1.
            errorCode = DataBinderUtils.getInteger(responseBinder, "StatusCode", errorCode);

            String statusMessageKey = responseBinder.getLocal("StatusMessageKey");
            String statusReason = responseBinder.getLocal("StatusReason");
            String statusMessage = responseBinder.getLocal("StatusMessage");
            if (statusMessage != null && !statusMessage.isEmpty())
            {
                msg = LocaleUtils.encodeMessage("csDCSServiceFailed", statusMessage);
            }
            Report.trace("hybridecm", "DCS action failed with StatusCode: " +  statusCode +
                " StatusMessage: " + statusMessage + " StatusMessageKey: " +
                statusMessageKey + " StatusReason: " + statusReason, null);
            hasError = true;
        }
        // A status of -21 is reported as -1, so callers never see -21 on the exception.
        if (errorCode == -21)
        {
            errorCode = -1;
        }

        if (isThrowException && hasError)
        {
            throw new ServiceException(errorCode, msg);
        }

        return hasError;
    }


    public static boolean checkDCSRestErrorMessage(Map responseMap, boolean isThrowException)
            throws ServiceException
    {
        return checkDCSRestErrorMessageEx(responseMap, isThrowException, null);
    }

    /**
     * A null map counts as an error and skips the errorCode inspection, which leaves the generic
     * csDCSServiceFailed message. A non-null map fails only on a negative errorCode, never on the
     * HTTP status alone. On failure, errorMessage is wrapped in errorKey and then in
     * csDCSServiceFailed. For a 403 status that message is replaced by csDCSNoPermission wrapping
     * errorKey.
     */
    public static boolean checkDCSRestErrorMessageEx(Map responseMap, boolean isThrowException, Service service)
            throws ServiceException
    {
        boolean hasError = false;
        String msg = LocaleUtils.encodeMessage("csDCSServiceFailed", null);
        int errorCode = -1;

        if (responseMap == null)
        {
			Report.trace("hybridecm.client", "DCS REST call failed - no response found.", null);
            hasError = true;
        }

        // check the status code in case of all HTTP error code
        String httpCode = DCSJsonUtils.getEntryValueAsString(responseMap, m_HTTPStatusCodeKey, "-1");
        // The !hasError guard keeps the null-map case out of this branch, so the map is only
        // inspected when it exists.
        if (!hasError && !isDCSRestCallSuccessful(responseMap))
        {
            errorCode = DCSJsonUtils.getEntryValueAsInteger(responseMap, "errorCode", errorCode);

            String errorMessage = DCSJsonUtils.getEntryValueAsString(responseMap, "errorMessage", null);
            String errorKey = DCSJsonUtils.getEntryValueAsString(responseMap, "errorKey", null);
            if (errorMessage != null && !errorMessage.isEmpty())
            {
                msg = LocaleUtils.encodeMessage(errorKey, errorMessage);
                msg = LocaleUtils.encodeMessage("csDCSServiceFailed", msg);
            }
            Report.trace("hybridecm.client", "DCS REST call failed with errorCode: " + errorCode +
                " errorMessage: " + errorMessage, null);
            if (httpCode.equalsIgnoreCase("403"))
            {
                String msg403 = LocaleUtils.encodeMessage(errorKey, null);
                msg = LocaleUtils.encodeMessage("csDCSNoPermission", msg403);
                msg = LocaleUtils.encodeMessage("csDCSServiceFailed", msg);
            }

            hasError = true;
        }
        if (errorCode == -21)
        {
            errorCode = -1;
        }

        if (isThrowException && hasError)
        {
            // Without a service, the exception is built here and carries errorCode. The service
            // path below receives only the message.
            if (service == null)
            {
                throw new ServiceException(errorCode, msg);
            }

            service.createServiceException(null, msg);
        }

        return hasError;
    }

    /**
     * Returns the HTTP status as text, or "-1" when it is absent, without looking at errorCode.
     * Only a null map throws, with csDCSFailedToReceiveResponse appended to csDCSActionFailed.
     */
    public static String getDCSRestHttpCode(Map responseMap)
            throws ServiceException
    {
        String errorString = LocaleUtils.encodeMessage("csDCSActionFailed", null);
        int errorCode = -1;
        if (responseMap == null)
        {
            String msg = LocaleUtils.appendMessage(LocaleUtils.encodeMessage("csDCSFailedToReceiveResponse", null), errorString);
            throw new ServiceException(errorCode, msg);
        }

        // check the status code in case of all HTTP error code
        String httpCode = DCSJsonUtils.getEntryValueAsString(responseMap, m_HTTPStatusCodeKey, "-1");

        return httpCode;

    }

    // validate the response from DCS for list of files/folders under the folder
    public static void validateDCSGetFolderItemsResponse(Map responseMap, Service service)
            throws ServiceException
    {
        // Lenient policy: 403 and 404 replies return quietly, while other HTTP errors throw.
        boolean isAllHttpErrorFatal = false;
        String csErrorKey = "csDCSUnableToCopyDocFolder";

        //validate the response, throw exception if needed
        validateDCSResponseEx(responseMap, isAllHttpErrorFatal, csErrorKey, service);
    }

    // validate the response from DCS for filedata/rendition
    public static void validateDCSGetFileResponse(Map responseMap, Service service)
            throws ServiceException
    {
        // Strict policy: every reported error throws, including 403 and 404.
        boolean isAllHttpErrorFatal = true;
        String csErrorKey = "csDCSUnableToCopyDocFile";

        //validate the response, throw exception if needed
        validateDCSResponseEx(responseMap, isAllHttpErrorFatal, csErrorKey, service);
    }

    /**
     * The context message defaults to csDCSActionFailed and is replaced by csErrorKey when that
     * key is non-blank. A null map fails at once. Otherwise the error flag comes from
     * checkDCSRestErrorMessage, which never throws here, and the HTTP code chooses the outcome.
     * For example, a 404 with isAllHttpErrorFatal false returns quietly, and with true it throws
     * csDCSNotFound with csDCSUnableToCopyDocFile appended.
     */
    public static void validateDCSResponseEx(Map responseMap, boolean isAllHttpErrorFatal, String csErrorKey, Service service)
            throws ServiceException
    {
        String errorString = LocaleUtils.encodeMessage("csDCSActionFailed", null);
        int errorCode = -1;
        if (!isNullOrEmpty(csErrorKey))
        {
            errorString = LocaleUtils.encodeMessage(csErrorKey, null);
        }

        if (responseMap == null)
        {
            String msg = LocaleUtils.appendMessage(LocaleUtils.encodeMessage("csDCSFailedToReceiveResponse", null), errorString);
            if (service == null)
            {
                throw new ServiceException(errorCode, msg);
            }
            service.createServiceException(null, msg);
        }

        // Passing false makes this call return only a flag, so the policy below decides whether to
        // throw.
        boolean hasError = checkDCSRestErrorMessage(responseMap, false);
        if (hasError)
        {
            //get http status code and decide whether it is fatal or recoverable
            String httpCode = DCSJsonUtils.getEntryValueAsString(responseMap, "DCS_HTTP_STATUS_CODE", "-1");
            boolean isThrowException = true;
            // Any status other than 403, 404 or 500 lands here and is fatal, including the "-1"
            // default used when the map holds a negative errorCode but no HTTP status.
            String msg = "csDCSBadRequest";
            if (httpCode.equalsIgnoreCase("403"))
            {
                //for all 403 error, we do not throw the exception and just return.
                isThrowException = false;
                msg = "csDCSNoPermission";
            }
            else if (httpCode.equalsIgnoreCase("404"))
            {
                //for all 404 error, we do not throw the exception and just return.
                isThrowException = false;
                msg = "csDCSNotFound";
            }
            else if (httpCode.equalsIgnoreCase("500"))
            {
                msg = "csDCSInternalError";
            }

            msg = LocaleUtils.encodeMessage(msg, null);
            if (isAllHttpErrorFatal || isThrowException)
            {
                //for all or fatal error, we append message to the error string and throw an exception
                msg = LocaleUtils.appendMessage(msg, errorString);
                if (service == null)
                {
                    throw new ServiceException(errorCode, msg);
                }
                service.createServiceException(null, msg);
            }
        }
    }

    /**
     * Fills the same five binder locals as copyAppLinkInfoFromMap, so either source leaves the
     * binder in one layout. dAppLinkID and dAppLinkAccessToken are the fields that createUrlSuffix
     * later reads.
     */
    public static void copyAppLinkInfoFromBinder(DataBinder srcBinder, DataBinder destBinder)
    {
        DCSDataBinderUtils.copyLocalIfNotEmpty(srcBinder, destBinder, "dAppLinkID");
        DCSDataBinderUtils.copyLocalIfNotEmpty(srcBinder, destBinder, "dAppLinkAccessToken");
        DCSDataBinderUtils.copyLocalIfNotEmpty(srcBinder, destBinder, "dAppLinkRefreshToken");
        DCSDataBinderUtils.copyLocalIfNotEmpty(srcBinder, destBinder, "dLinkUrl");
        DCSDataBinderUtils.copyLocalIfNotEmpty(srcBinder, destBinder, "dRoleName");
    }

    /**
     * Maps REST reply keys to binder locals: appLinkID, accessToken, refreshToken, appLinkUrl and
     * role become dAppLinkID, dAppLinkAccessToken, dAppLinkRefreshToken, dLinkUrl and dRoleName.
     */
    public static void copyAppLinkInfoFromMap(Map responseMap, DataBinder destBinder)
    {
        DCSJsonUtils.copyToLocalIfNotEmpty(responseMap, destBinder, "appLinkID", "dAppLinkID");
        DCSJsonUtils.copyToLocalIfNotEmpty(responseMap, destBinder, "accessToken", "dAppLinkAccessToken");
        DCSJsonUtils.copyToLocalIfNotEmpty(responseMap, destBinder, "refreshToken", "dAppLinkRefreshToken");
        DCSJsonUtils.copyToLocalIfNotEmpty(responseMap, destBinder, "appLinkUrl", "dLinkUrl");
        DCSJsonUtils.copyToLocalIfNotEmpty(responseMap, destBinder, "role", "dRoleName");
    }

    public static boolean isDCSServiceSuccessful(DataBinder binder)
    {
        // A missing StatusCode defaults to 0 and counts as success, and only negative values fail.
        // For example, "-1" fails and "200" passes.
        boolean isError
                = (DataBinderUtils.getInteger(binder, "StatusCode", 0) < 0);
        if (isError)
        {
            return false;
        }
        return true;
    }

    public static boolean isDCSRestCallSuccessful(Map responseMap)
    {
        // Only errorCode is consulted, with 0 as the default when it is absent, so a reply with an
        // HTTP error status and no negative errorCode counts as successful.
        int errorCode = DCSJsonUtils.getEntryValueAsInteger(responseMap, "errorCode", 0);
        boolean isError = (errorCode < 0);
        if (isError)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the versioned API base, followed by parentGUID and "/" when parentGUID is non-empty.
     * A blank GUID yields the base path alone.
     */
    public static String createFolderUriRest(String parentGUID, String name, String desc)
    {
        StringBuilder builder = createRestApiUriEx();

        if (parentGUID != null && !parentGUID.isEmpty())
        {
            builder.append(parentGUID);
            builder.append("/");
        }


        return (builder.toString());
    }


    public static String createRestApiUriSuffix(String suffix)
    {
        StringBuilder builder = createRestApiUriEx();

        if (suffix != null && !suffix.isEmpty())
        {
            builder.append(suffix);
        }
        return (builder.toString());
    }

    /**
     * Returns a new builder on each call, holding "/documents/api/" plus the version from
     * DCSManager and a trailing "/", so callers can append to it freely.
     */
    public static StringBuilder createRestApiUriEx()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("/documents/");
        builder.append("api/");
        builder.append(DCSManager.getDCSApiVersion());
        builder.append("/");

        return builder;
    }

    /**
     * The JSON form starts with "/documents/link/web/IsJson=1" and the other form with
     * "/documents/desktop/IsJava=1". Later parameters are joined with "&". For example, service
     * GET_FILE with isIDCJson true and no binder gives
     * "/documents/link/web/IsJson=1&IdcService=GET_FILE".
     */
    public static String createUrlSuffix(String serviceName, boolean isAddDCSAuth, boolean isIDCJson, DataBinder binder)
    {
        StringBuilder builder = new StringBuilder();

        builder.append("/documents/");
        if (isIDCJson)
        {
            builder.append("link/web/");
            builder.append("IsJson=1");
        }
        else
        {
            builder.append("desktop/");
            builder.append("IsJava=1");
        }

        if (serviceName != null && serviceName.length() > 0)
        {
            builder.append("&");
            builder.append("IdcService=");
            builder.append(serviceName);
        }

        // The app link ID and token go into the query only when isAddDCSAuth is false, and each is
        // added only if it is non-empty.
        if (binder != null && !isAddDCSAuth)
        {
            String dAppLinkID = binder.getLocal("dAppLinkID");
            if (dAppLinkID != null && dAppLinkID.length() > 0)
            {
                builder.append("&");
                builder.append("dAppLinkID");
                builder.append("=");
                builder.append(dAppLinkID);
            }

            String dAppLinkAccessToken = binder.getLocal("dAppLinkAccessToken");
            if (dAppLinkAccessToken != null && dAppLinkAccessToken.length() > 0)
            {
                builder.append("&");
                builder.append("dAppLinkAccessToken");
                builder.append("=");
                builder.append(dAppLinkAccessToken);
            }
        }
        return (builder.toString());
    }

    /**
     * Bits are tested from highest to lowest, and the first match wins. So 9 gives the manager
     * role, 6 or 2 gives contributor, and 1 or 0 gives downloader.
     */
    public static String mapRoleToServicePrivilege(int privilege)
    {
        if ((privilege & 8) != 0)
        {
            return DCSManager.m_DCSRoleManager;
        }

        if ((privilege & 4) != 0)
        {
            return DCSManager.m_DCSRoleContributor;
        }

        if ((privilege & 2) != 0)
        {
            return DCSManager.m_DCSRoleContributor;
        }

        if ((privilege & 1) != 0)
        {
            return DCSManager.m_DCSRoleDownloader;
        }
        return DCSManager.m_DCSRoleDownloader;
    }

    public static boolean isNullOrEmpty(String string)
    {
        // Whitespace-only strings count as empty.
        if (string == null || string.trim().isEmpty())
        {
            return true;
        }
        return false;
    }
    public static String encodeUrl( String str )
    {
		// Same as encodeUrlAndSpace with usePluses set to true.
		return StringUtils.encodeUrlStyle( str, '%', true, "Full", "UTF-8");
    }    
    
    public static String encodeUrlAndSpace(String str, boolean usePluses)
    {
        return StringUtils.encodeUrlStyle(str, '%', usePluses, "Full", "UTF-8");
    }
    
    /**
     * Returns false when the setting is unset, blank or "never", and for any checkLevel other than
     * "always" or "create". A setting of "always" allows both levels. Any other setting allows
     * only "create". For example, a setting of "create" with checkLevel "always" returns false.
     * The comparisons are case-sensitive, and the setting is trimmed only for the blank test.
     */
    public static boolean checkDCSSharingLevel(String checkLevel)
	{
		String sharingLevel = SharedObjects.getEnvironmentValue( "OracleDocumentsSharingLevel" );
		if( sharingLevel == null ||
		    sharingLevel.trim().length() == 0 || DCS_SHARING_LEVEL_NEVER.equals( sharingLevel ) )
		{
			return false;
		}
		if( !DCS_SHARING_LEVEL_ALWAYS.equals( checkLevel ) &&
			!DCS_SHARING_LEVEL_CREATE.equals( checkLevel ) )
		{
			return false;
		}
		if( DCS_SHARING_LEVEL_ALWAYS.equals( sharingLevel ) )
		{
			return true;
		}
		else if( DCS_SHARING_LEVEL_CREATE.equals( checkLevel ) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Returns null when count is missing or zero, or when items is missing or empty. Otherwise the
	 * result is the first non-empty "id" found among the elements of items that are Maps. The count
	 * and the size of items bound which elements are examined.
	 */
	public static String getUserIDFromResultMap( Map userCheckMap, String email )
		throws ServiceException
	{
		int numUsers = DCSJsonUtils.getEntryValueAsInteger( userCheckMap, "count", 0 );
		if( numUsers == 0 )
		{
			return null;
		}
		ArrayList userList = (ArrayList) DCSJsonUtils.getItemsList( userCheckMap, "items" );
		if( userList == null || userList.size() == 0 )
		{
			return null;
		}
		
		String userID = null;
		for( int i = 0; i < numUsers && i < userList.size(); i++ )
		{
			Object childObject = userList.get( i );
			if( childObject != null &&
				childObject instanceof Map )
			{
			    userID = DCSJsonUtils.getEntryValueAsString((Map) childObject, "id", null);
			}
			
			if( !isNullOrEmpty( userID ) )
			{
				return userID;
			}
		}
		
		return userID;
	}
    
    /**
     * Returns a fixed release-info string and ignores its argument.
     */
    public static Object idcVersionInfo(Object arg)
    {
        String info = "releaseInfo=" + "dev" +
            ",releaseRevision=" + "$Rev: 140735 $";
        return info;
    }

    
}
