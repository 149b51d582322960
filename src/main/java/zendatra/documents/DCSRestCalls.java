/*
 * Wraps the DCS REST API for folders, app links, files, shares and user lookup as static calls
 * that keep no state between them. Each method builds a relative URI from a resource path and
 * query parameters and turns it into a request suffix with DCSUtils.createRestApiUriSuffix. It
 * then sends the suffix through the matching DCSHttpClient verb method and returns the response
 * map unchanged, usually after passing it to DCSUtils.checkDCSRestErrorMessage together with the
 * caller's isThrowException flag. Callers that hold access headers and a refresh token pass them
 * straight through to the client, and isRetryCallWithRefreshedToken exposes the client's retry
 * decision. The two utilities near the end read or translate the HTTP status held in a response
 * map.
 */
package zendatra.documents;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.documents.client.DCSHttpClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Has no fields, and every method is static and independent of the others, so calls can be made in
 * any order.
 */
public class DCSRestCalls
{
    // DCS REST API Folders

       /**
    * Creates DCS folder under the parent folder.
    */
   public static Map createFolderViaRest( String folderName, String folderDesc,
        String parentGuid, Map<String, String> accessHeaders, String refreshToken,
        boolean isThrowException ) throws ServiceException, DataException
   {
        // The folder name is encoded and placed in the query before the suffix is built, so it
        // always opens the query string.
        String uri = "folders/" + parentGuid + "?name=" +
            DCSUtils.encodeUrl(folderName);
        String urlSuffix = DCSUtils.createRestApiUriSuffix(uri);

        // encode each parameter with prefix
        if( !DCSUtils.isNullOrEmpty( folderDesc ) )
        {
            // Appended after the suffix is built, so it joins the query started by ?name= above; a
            // null or empty description sends no description parameter at all.
            urlSuffix += "&description=" + DCSUtils.encodeUrl( folderDesc );
        }

        // Whether a failed response throws is left to checkDCSRestErrorMessage through
        // isThrowException; either way the same map is returned.
        Map responseMap = DCSHttpClient.restApiPOSTCall(urlSuffix, accessHeaders, refreshToken);
        DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );
        return responseMap;
   }

   /**
    * Gets the folder object information corresponding to this id.
    */
   public static Map getFolderViaRest( String folderGuid, boolean isThrowException )
        throws ServiceException, DataException
   {
        String uri = "folders/" + folderGuid;
        String urlSuffix = DCSUtils.createRestApiUriSuffix( uri );
        // Uses the client's single-argument GET, so no access headers or refresh token travel with
        // this request, unlike the folder-listing calls that take them.
        Map responseMap = DCSHttpClient.restApiGETCall( urlSuffix );
        DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );
        return responseMap;
   }

   /**
    * Gets the folder child with specified name under the parent folder.
    */
   public static Map getFolderChildWithNameViaRest(String parentGuid,
         String folderName, Map<String, String> accessHeaders,
         String refreshToken, boolean isThrowException ) 
           throws ServiceException, DataException
   {
        String uri = "folders/" + parentGuid +
                     "/items";
        String urlSuffix = DCSUtils.createRestApiUriSuffix( uri );
        // The filter is optional: with a null or empty name the request carries no filterName and
        // lists the parent's items unfiltered.
        if( !DCSUtils.isNullOrEmpty( folderName ) )
        {
            urlSuffix += "?filterName=" +
            DCSUtils.encodeUrl( folderName );
        }
        Map responseMap = DCSHttpClient.restApiGETCall( urlSuffix, accessHeaders,
            refreshToken );
        DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );
        return responseMap;
   }

   /**
    * Rename the DCS folder.
    */
   public static Map updateFolderNameViaRest( String folderName, String folderDesc,
        String folderGuid, Map<String, String> accessHeaders, String refreshToken,
        boolean isThrowException ) throws ServiceException, DataException
   {
        String uri = "folders/" + folderGuid;

        // encode each parameter with prefix as needed
        String queryString = "";
        // Each present value is prefixed with "&" and the collected string is joined to the path
        // after "?", so name "Plan" with no description gives folders/<guid>?&name=Plan before the
        // suffix is built.
        if( !DCSUtils.isNullOrEmpty( folderName ) )
        {
            queryString += "&name=" + DCSUtils.encodeUrl( folderName );
        }

        if( !DCSUtils.isNullOrEmpty( folderDesc ) )
        {
            queryString += "&description=" + DCSUtils.encodeUrl( folderDesc );
        }

        // When both values are null or empty, no query is attached and the PUT goes to the bare
        // folder path.
        if( !queryString.isEmpty() )
        {
            uri += "?" + queryString;
        }
        String urlSuffix = DCSUtils.createRestApiUriSuffix( uri );

        Map responseMap = DCSHttpClient.restApiPUTCall(
                urlSuffix, accessHeaders, refreshToken );
        DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );
        return responseMap;
   }

   /**
    * Deletes the folder.
    */
   public static Map deleteFolderViaRest( String folderGuid,
        Map<String, String> accessHeaders, String refreshToken,
        boolean isThrowException ) throws ServiceException, DataException
   {
        String uri = "folders/" + folderGuid;
        String urlSuffix = DCSUtils.createRestApiUriSuffix( uri );

        Map responseMap = DCSHttpClient.restApiDELETECall(urlSuffix, accessHeaders, refreshToken);
        // The error check runs only when the caller asks for exceptions; otherwise whatever the
        // client returned goes back for the caller to inspect, for example with
        // isReturnHttpCodeExpected.
        if( isThrowException )
        {
            DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );

        }
        return responseMap;
   }

   /**
    * Copies the folder specified to the destination folder.
    */
   public static Map copyFolderViaRest( String sourceGUID, String destinationGUID,
        Map<String, String> accessHeaders, String refreshToken,
        boolean isThrowException ) throws ServiceException, DataException
   {
        String uri = "folders/" + sourceGUID +
            "/copy";

        // The source id goes in the path and the destination id in the query as destinationID, so
        // the POST targets folders/<source>/copy?destinationID=<dest>.
        String queryString = "destinationID=" + destinationGUID;

        uri += "?" + queryString;

        String urlSuffix = DCSUtils.createRestApiUriSuffix( uri );

        Map responseMap = DCSHttpClient.restApiPOSTCall(urlSuffix, accessHeaders, refreshToken);
        DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );
        return responseMap;
   }

   /**
    * Returns the contents of the folder.
    */
   public static Map getFolderItemsViaRest( String folderGuid, String orderBy,
        String limit, String offset, Map<String, String> accessHeaders,
        String refreshToken, boolean isThrowException )
            throws ServiceException, DataException
   {
        String uri = "folders/" + folderGuid +
            "/items";

        String queryString = "";
        // Ordering and paging values are added only when non-empty; for orderBy "name", limit "50"
        // and an empty offset the uri becomes folders/<guid>/items?&orderby=name&limit=50.
        if( !DCSUtils.isNullOrEmpty( orderBy ) )
        {
            queryString += "&orderby=" + orderBy;
        }

        if( !DCSUtils.isNullOrEmpty( limit ) )
        {
            queryString += "&limit=" + limit;
        }

        if( !DCSUtils.isNullOrEmpty( offset ) )
        {
            queryString += "&offset=" + offset;
        }

        if( !queryString.isEmpty() )
        {
            uri += "?" + queryString;
        }

        String urlSuffix = DCSUtils.createRestApiUriSuffix( uri );

        Map responseMap = DCSHttpClient.restApiGETCall(
            urlSuffix, accessHeaders, refreshToken );

        // As with folder deletion, the response is checked only when isThrowException is true.
        if( isThrowException )
        {
            DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );

        }
        return responseMap;
   }

   // DCS REST AppLinks

   /*
   * Creates an app link for the folder with the given role and assigned user.
   * Throws when no app link id is returned and isThrowException is set.
   */
    public static Map createAppLinkViaRest( String folderGuid,
        String userName, String roleName, String locale,
        String timezone, boolean isThrowException )
    throws ServiceException, DataException
    {
        // Role and assigned user are always sent. Locale and time zone are added only when they
        // contain something besides spaces, because each check trims before measuring length.
        String uri = "applinks/folder/" + folderGuid
            + "?" + "dRoleName" + "=" + roleName
             + "&" + "dAssignedUser" +
             "=" + DCSUtils.encodeUrl( userName );
        if(locale != null && locale.trim().length()>0)
        {
            uri += "&" + "userLocale" + "=" + DCSUtils.encodeUrl( locale );
        }
        if(timezone != null && timezone.trim().length()>0)
        {
            uri += "&" + "userTimeZone" + "=" + DCSUtils.encodeUrl( timezone );
        }

        String urlSuffix = DCSUtils.createRestApiUriSuffix( uri );

        // Posted with the single-argument client call, so no caller headers or refresh token are
        // involved.
        Map responseMap = DCSHttpClient.restApiPOSTCall( urlSuffix );
        if( isThrowException )
        {
            DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );

        }

        // A response with no appLinkID, or an empty one, counts as failure even if the error check
        // passed. The combined csDCSNoAccessInfo and csDCSUnableToPerformAction message is thrown
        // only when isThrowException is true; otherwise the response is returned for the caller to
        // examine.
        String dAppLinkID = DCSJsonUtils.getEntryValueAsString( responseMap,
                "appLinkID" , null );
        if( isThrowException && DCSUtils.isNullOrEmpty( dAppLinkID ) )
        {
            String msg = LocaleUtils.appendMessage(
                  LocaleUtils.encodeMessage( "csDCSNoAccessInfo", null ),
                  LocaleUtils.encodeMessage( "csDCSUnableToPerformAction", null ));

            throw new ServiceException( msg );
        }
        return responseMap;
    }


   /**
    * Checks whether the call should be retried with a refreshed token.
    */
   public static boolean isRetryCallWithRefreshedToken( Map responseMap, Map<String, String> accessHeaders,
        String refreshToken ) throws ServiceException, DataException
   {
       // Delegates entirely to DCSHttpClient, so callers of this class can decide on a retry after
       // a failed call.
       return DCSHttpClient.isRetryCallWithRefreshedToken( responseMap, accessHeaders, refreshToken );
   }

    //DCS REST Files

   /**
    * Creates DCS file under the parent folder.
    */
    public static Map createFileViaRest( String parentGuid, String filepath,
            boolean isThrowException ) throws ServiceException, DataException
    {
        // Uses the same files/data endpoint as uploadFileAsStreamViaRest. The file at filepath is
        // sent under the name that FileUtils.getName takes from it, with null for the last two
        // client arguments.
        String uri = "files" + "/data";
        String urlSuffix = DCSUtils.createRestApiUriSuffix( uri );
        String filename = FileUtils.getName( filepath );

        Map responseMap;
        try( InputStream inputStream = new FileInputStream( filepath ) )
        {
            responseMap = DCSHttpClient.restApiUpload( urlSuffix, parentGuid,
                    filename, inputStream, null, null );
        }
        catch( IOException e )
        {
            throw new ServiceException( e.getMessage() );
        }
        DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );
        return responseMap;
    }

    /**
    * Upload an InputStream to DCS.
    */
   public static Map uploadFileAsStreamViaRest( String parentGuid, String filename,
        InputStream inputStream, Map<String, String> accessHeaders,
        String refreshToken, boolean isThrowException )
        throws ServiceException, DataException
   {
        String uri = "files" + "/data";
        String urlSuffix = DCSUtils.createRestApiUriSuffix( uri );
        // The caller's stream is handed to the client; this method neither reads nor closes it.
        Map responseMap = DCSHttpClient.restApiUpload(urlSuffix, parentGuid,
                filename, inputStream, accessHeaders, refreshToken);
        // The error check runs only when exceptions are requested, matching the other calls that
        // carry headers and a refresh token.
        if( isThrowException )
        {
            DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );

        }
        return responseMap;
   }

    /**
    * Returns information about the entry specified.
    */
   public static Map getFileInfoViaRest( String fileGuid, boolean isThrowException )
        throws ServiceException, DataException
   {
        String uri = "files/" + fileGuid;
        String urlSuffix = DCSUtils.createRestApiUriSuffix( uri );

        // Single-argument GET, so no access headers or refresh token are sent.
        Map responseMap = DCSHttpClient.restApiGETCall( urlSuffix );
        DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );
        return responseMap;
   }

    /**
    * Rename the DCS File.
    */
   public static Map updateFileNameViaRest( String fileGuid, String filename,
        boolean isThrowException ) throws ServiceException, DataException
   {
        // The new name travels as the name query parameter of a PUT to the file's path; no request
        // body is built here.
        String uri = "files/" + fileGuid +
            "?" + "name" + "=" + DCSUtils.encodeUrl( filename );
        String urlSuffix = DCSUtils.createRestApiUriSuffix( uri );

        Map responseMap = DCSHttpClient.restApiPUTCall( urlSuffix );
        DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );
        return responseMap;
   }

    /**
    * Deletes the file.
    */
   public static Map deleteFileViaRest( String fileGuid, boolean isThrowException )
        throws ServiceException, DataException
   {
        String uri = "files/" + fileGuid;
        String urlSuffix = DCSUtils.createRestApiUriSuffix( uri );

        // Single-argument DELETE; unlike deleteFolderViaRest, the error check always runs and
        // receives isThrowException.
        Map responseMap = DCSHttpClient.restApiDELETECall( urlSuffix );
        DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );
        return responseMap;
   }

    /**
    * Downloads the file from DCS.
    */
   public static Map getFileViaRest( String fileGuid, String version,
        Map<String, String> accessHeaders, String refreshToken,
        boolean isThrowException ) throws ServiceException, DataException
   {
        String uri = "files/" + fileGuid +
            "/data";
        String urlSuffix = DCSUtils.createRestApiUriSuffix( uri );

        // The version is appended after the suffix is built; with a null or empty version the
        // request carries no version parameter.
        if( !DCSUtils.isNullOrEmpty( version ) )
        {
            urlSuffix += "?" + "version" + "=" + version;
        }
        // The download response map is returned unchanged, and it is checked only when exceptions
        // are requested.
        Map responseMap = DCSHttpClient.restApiDownload(urlSuffix, accessHeaders, refreshToken);
        if( isThrowException )
        {
            DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );
        }
        return responseMap;
   }

    /**
    * Copies the file specified to the destination folder.
    */
   public static Map copyFileViaRest( String sourceGUID, String destinationGUID,
        Map<String, String> accessHeaders, String refreshToken,
        boolean isThrowException ) throws ServiceException, DataException
   {
        String uri = "files/" + sourceGUID +
            "/copy";
        // Mirrors copyFolderViaRest on the files path: the source id goes in the path and the
        // destination id in the destinationID query parameter.
        String queryString = "destinationID=" + destinationGUID;

        uri += "?" + queryString;
        String urlSuffix = DCSUtils.createRestApiUriSuffix( uri );

        Map responseMap = DCSHttpClient.restApiPOSTCall(urlSuffix, accessHeaders, refreshToken);
        DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );
        return responseMap;
   }

    /**
    * Utility method to check if return HTTP code from DCS is expected or not.
    *
    */
   public static boolean isReturnHttpCodeExpected( Map responseMap, String expectedCode )
   {
        // Returns true only when the expected code is non-empty, the map is non-null and its
        // DCS_HTTP_STATUS_CODE entry matches ignoring case. An entry of "204" against expected
        // "204" gives true, while a missing entry gives false rather than an exception.
        if( DCSUtils.isNullOrEmpty( expectedCode ) )
        {
            return false;
        }

        if( responseMap == null )
        {
            return false;
        }

        String httpCode = DCSJsonUtils.getEntryValueAsString( responseMap,
                "DCS_HTTP_STATUS_CODE", null );
        if( DCSUtils.isNullOrEmpty( httpCode ) )
        {
            return false;
        }

        if( httpCode.equalsIgnoreCase( expectedCode ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
    * Utility method to map DCS HTTP error to WCC Error.
    *
    */
   public static void mapDCSHttpErrorToWCCError( String httpCode, String priorMsg )
    throws ServiceException
    {
       // csDCSBadRequest is the fallback, so any code other than 403, 404 or 500, such as 400 or
       // 409, maps to it.
       String msg = "csDCSBadRequest";

       if( httpCode.equalsIgnoreCase( "403" ) )
       {
           msg = "csDCSNoPermission";
       }

       else
        if( httpCode.equalsIgnoreCase( "404" ) )
        {
            msg = "csDCSNotFound";
        }

        else if( httpCode.equalsIgnoreCase( "500" ) )
        {
            msg = "csDCSInternalError";
        }

        // The method never returns normally: every path ends in this throw, with error code -1 and
        // priorMsg handed to encodeMessage alongside the chosen key.
        throw new ServiceException( -1, LocaleUtils.encodeMessage( msg, priorMsg ) );
       }



    //DCS REST Shares
	public static Map shareFolderViaRest(String folderGUID, String roleName, String userID,
			Map<String,String> accessHeaders, String refreshToken, boolean isThrowException) throws ServiceException, DataException
	{
            // Folder id, user id and role all pass through encodeUrl, and the POST to
            // shares/<folder> carries userID and then role in the query.
            String uri = "shares/" + DCSUtils.encodeUrl(folderGUID);
            uri += "?" + "userID" + "=" + DCSUtils.encodeUrl(userID);
            uri += "&" + "role" + "=" + DCSUtils.encodeUrl(roleName);
            String urlSuffix = DCSUtils.createRestApiUriSuffix(uri);
            Map responseMap = DCSHttpClient.restApiPOSTCall(urlSuffix, accessHeaders, refreshToken);
            DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );
            return responseMap;
	}


	public static Map unShareFolderViaRest( String folderGUID, String userID,
                Map<String, String> accessHeaders, String refreshToken, boolean isThrowException ) throws ServiceException, DataException
	{
		// Removes one user's share with a DELETE to shares/<folder>/user, naming the user in the
		// userID query parameter.
		String uri = "shares/"+DCSUtils.encodeUrl( folderGUID )+"/user";
        uri += "?" + "userID" +
                "=" + DCSUtils.encodeUrl( userID );

                String urlSuffix = DCSUtils.createRestApiUriSuffix( uri );
		Map responseMap = DCSHttpClient.restApiDELETECall( urlSuffix, accessHeaders, refreshToken );
        DCSUtils.checkDCSRestErrorMessage( responseMap, isThrowException );
		return responseMap;
	}



	public static Map getFLdSharedUsersViaRest(String folderGUID, String roleName, String userID,
																	 boolean isThrowException) throws ServiceException, DataException
	{
		// Builds shares/<folder>/items with userID and role in the query and sends it with the
		// single-argument GET, so no caller headers are used.
		String uri = "shares/" + DCSUtils.encodeUrl(folderGUID);
		uri += "/items?" + "userID" + "=" + DCSUtils.encodeUrl(userID);
		uri += "&" + "role" + "=" + DCSUtils.encodeUrl(roleName);
		String urlSuffix = DCSUtils.createRestApiUriSuffix(uri);
		Map responseMap = DCSHttpClient.restApiGETCall(urlSuffix);
		DCSUtils.checkDCSRestErrorMessage(responseMap, isThrowException);
		return responseMap;
	}

	public static Map discoverUserFromEmailViaRest(String email, Map<String, String> accessHeaders, String refreshToken, boolean isThrowException) throws ServiceException, DataException {
		// The encoded email is the only search parameter; the matching users come back in the
		// response map for the caller to read.
		String uri = "users/search/items";
		uri += "?" + "email" + "=" + DCSUtils.encodeUrl(email);
		String urlSuffix = DCSUtils.createRestApiUriSuffix(uri);
		Map responseMap = DCSHttpClient.restApiGETCall(urlSuffix, accessHeaders, refreshToken);
		DCSUtils.checkDCSRestErrorMessage(responseMap, isThrowException);
		return responseMap;
	}

    public static Object idcVersionInfo (Object codeBase)
    {
        // Returns the same fixed release string on every call; the codeBase argument is ignored.
        return "releaseInfo=dev,releaseRevision=$Rev: 140510 $";
    }
}
