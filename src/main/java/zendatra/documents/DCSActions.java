/*
 * Connects local folder and check-in services to a remote DCS REST service. It tests connections
 * with Basic credentials, creates, renames, deletes, shares and unshares remote folders, and runs
 * nested local services to create folders and check in files. Most remote operations first request
 * access tokens for a folder through an app-link call. The link ID and access token are copied
 * into a header map, which is then passed to the DCSRestCalls method that does the work. Folder
 * creation builds a three-level chain under the caller's top folder: a per-user folder that is
 * reused if found, a randomly named intermediate folder, and the named document folder, each
 * created under the GUID returned by the step before. Failures become ServiceExceptions carrying
 * encoded locale messages, except in the connection test, which writes its outcome into the
 * binder.
 */
package zendatra.documents;

import zendatra.client.HTTPClientState;
import zendatra.common.EncodingUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.documents.client.DCSHttpClient;
import zendatra.documents.folders.CloudFolderUtils;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers with no shared state, so every call carries its own headers, GUIDs and
 * binders.
 */
public class DCSActions
{
  /**
   * Returns a fixed release string; the argument is ignored.
   */
  public static Object idcVersionInfo(Object dummy)
  {
    return "releaseInfo=" + "dev" + ",releaseRevision=$" + "Rev: 142974 $";
  }

  /**
   * Tests the connection to DCS by requesting the top level folder and puts the result into the binder.
   *
   * @param hostURL
   * @param user
   * @param pwd
   * @param binder
   * @param service
   * @throws ServiceException
   */
  public static boolean testDCSConnection(String hostURL, String user, String pwd, DataBinder binder, Service service) throws ServiceException
  {
    // Builds an HTTP Basic credential from user and password joined by a colon, so user a with
    // password b encodes the text a:b.
    String credentialsLogin = user + ":" + pwd;
    // getBytes without a charset uses the JVM default encoding, so non-ASCII credentials are
    // encoded according to that default.
    byte []bytes = credentialsLogin.getBytes();
    char[] chars =  EncodingUtils.encodeBase64(bytes, 0, bytes.length, null, 0, 0);
    String basicAuthStr = new String(chars);

    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put("Authorization", "Basic " + basicAuthStr);

    Map responseMap = null;
    HTTPClientState clientState = null;
    try
    {
      // Requests the caller's own top-level folder, so a 200 reply carrying an id shows the host
      // answered and accepted the credentials.
      String uri = DCSUtils.createRestApiUriSuffix("folders/self");

      Report.trace("hybridecm.client", "Request URL: " + hostURL + uri, null);
      clientState = DCSHttpClient.m_DCSHttpClient.createRequest(hostURL+uri, headers, "GET");
      // Any exception from building or sending the request lands in the catch below and becomes a
      // localized result in odcsTestResult instead of being rethrown.
      responseMap = DCSHttpClient.getDCSRestResponseEx(clientState, true);
    }
    catch (Exception e)
    {
      String localizeError = LocaleUtils.encodeMessage("csDCSClientGetError", e.getMessage());
      String testResult = LocaleResources.localizeMessage(localizeError,service);
      binder.putLocal("odcsTestResult",testResult);
      return false;
    }

    // A missing state or response map counts as a failed test even when no exception was raised.
    if (clientState == null || responseMap == null)
    {
      String localizeError = LocaleUtils.encodeMessage("csDCSFailedToReceiveResponse", null);
      String testResult = LocaleResources.localizeMessage(localizeError,service);
      binder.putLocal("odcsTestResult",testResult);
      return false;
    }

    int responseCode = clientState.m_statusCode;
    // Only 200 counts as success; every other code, including other 2xx codes, falls through to
    // the failure message built from the code and the status text.
    if (responseCode == 200)
    {
      String id = DCSJsonUtils.getEntryValueAsString(responseMap, "id", null);
      // A 200 reply without an id is still a failure, because the top-level folder GUID could not
      // be read.
      if (DCSUtils.isNullOrEmpty(id))
      {
        String localizeError = LocaleUtils.encodeMessage("csDCSUnableToRetrieveTopLevelFolderGUID", null);
        String testResult = LocaleResources.localizeMessage(localizeError,service);
        binder.putLocal("odcsTestResult",testResult);
        return false;
      }

      Report.trace("hybridecm", "Found vaild ID: " + id, null);
      String localizeSuccess = LocaleUtils.encodeMessage("wwDCSTestingSuccess", null);
      String testResult = LocaleResources.localizeMessage(localizeSuccess,service);
      // odcsTestSuccessFul is set only on this path, while odcsTestResult is set on every return,
      // so callers can branch on the flag and show the message.
      binder.putLocal("odcsTestSuccessFul", "1");
      binder.putLocal("odcsTestResult",testResult);
      return true;
    }

    String localizedFailure = LocaleUtils.encodeMessage("wwDCSTestingFailed", null, responseCode, clientState.m_statusMessage);
    String testResult = LocaleResources.localizeMessage(localizedFailure,service);
    binder.putLocal("odcsTestResult",testResult);
    return false;
  }

  /**
   * Fetches the primary folder GUID for the user via getFolder REST call
   *
   * @throws ServiceException
   */
  public static String getDCSUserGUIDViaRest() throws ServiceException, DataException
  {
    boolean errorExpected = true;
    // errorExpected is true, so failures of the folder request are left to the REST layer to
    // report.
    Map responseMap = DCSRestCalls.getFolderViaRest("self", errorExpected);
    String userGUID = DCSJsonUtils.getEntryValueAsString(responseMap, "id", null);
    // If the reply has no id, or only echoes self back, a GUID is built from the returned name:
    // name x gives F:USER:x. If the name is also missing, the null or self value is returned
    // unchanged.
    if (DCSUtils.isNullOrEmpty(userGUID) || userGUID.equalsIgnoreCase("self"))
    {
      String userNameUsed = DCSJsonUtils.getEntryValueAsString(responseMap, "name", null);
      if (!DCSUtils.isNullOrEmpty(userNameUsed))
      {
        userGUID = "F:USER:" + userNameUsed;
      }
    }

    Report.trace("hybridecm", "DCS User GUID: " + userGUID, null);
    return userGUID;
  }

  /**
   * Creates the user level, second level and document DCS folders and returns their GUIDs in that order.
   * @param folderName
   * @param folderDesc
   * @param userName
   * @param roleName
   * @throws ServiceException
   * @throws DataException
   */
  public static ArrayList<String> createDCSFolderWithHierarchyViaRest(String folderName, String folderDesc, String userName, String roleName) throws ServiceException, DataException
  {
    // self addresses the caller's top-level folder. Tokens are requested for it once, and the same
    // headers are used for all three creations below.
    String parentGUID = "self";
    String errorString = "csDCSUnableCreateDocFolder";
    // The refresh token is not copied into the headers, and csDCSUnableCreateDocFolder is the key
    // reported if tokens cannot be obtained.
    Map<String, String> accessHeaders = getAccessTokensViaRest(parentGUID, userName, roleName, false, true, errorString); //error expected if DCS fails

    ArrayList<String> folderGUIDList = new ArrayList<>();
    //Create user level folder (user's own folder under DCS top level)
    String userLevelGuid = getOrCreateUserLevelFolderViaRest(userName, parentGUID, accessHeaders);
    folderGUIDList.add(userLevelGuid);
    //Create intermediate folder under the user's folder
    String secondLevelGuid = createSecondLevelDCSFolderViaRest(userLevelGuid, accessHeaders);
    folderGUIDList.add(secondLevelGuid);
    //Now create the WCC specific document folder
    String folderGUID = createDCSFolderUseApplinksViaRest(folderName, folderDesc, secondLevelGuid, accessHeaders, null); //error expected if DCS fails
    folderGUIDList.add(folderGUID);
    // The list holds user, intermediate and document GUIDs in that order. Any failure throws
    // before the return, so a partial list is never returned, although folders created before the
    // failure are not removed here.
    return folderGUIDList;
  }

  /**
   * Reuses a child of parentGuid whose name matches userName, otherwise creates it. It never
   * returns null or empty: an empty creation result becomes a ServiceException.
   */
  public static String getOrCreateUserLevelFolderViaRest(String userName, String parentGuid, Map<String, String> accessHeaders) throws ServiceException, DataException
  {
    //Search for the user level DCS folder and if folder found, return folder
    //If user folder not found, create the user level DCS folder, return folder
    Report.trace("hybridecm", "Check if user level DCS folder exists - folder name: " + userName, null);
    // Lookup runs first so that repeated calls for the same user share one user-level folder
    // instead of creating duplicates.
    String fFolderGUID = getUserLevelDCSFolderGUIDViaRest(userName, parentGuid, accessHeaders);
    if (!DCSUtils.isNullOrEmpty(fFolderGUID))
    {
      Report.trace("hybridecm", "User level DCS folder found with fFolderGUID: " + fFolderGUID, null);
      return fFolderGUID;
    }
    Report.trace("hybridecm", "Create user level DCS folder with name: " + userName + " and fParentGUID: " + parentGuid, null);
    fFolderGUID = createDCSFolderUseApplinksViaRest(userName, null, parentGuid, accessHeaders, null);
    if (DCSUtils.isNullOrEmpty(fFolderGUID))
    {
      String userMessage = LocaleUtils.encodeMessage("csDCSNoFolderGUIDFound", null);
      String failMessage = LocaleUtils.encodeMessage("csDCSUnableCreateDocFolder", null);
      String msg = LocaleUtils.appendMessage(userMessage, failMessage);
      throw new ServiceException(msg);
    }
    return fFolderGUID;
  }

  /**
   * Returns the GUID of the child named folderName, or null. A match is considered only when the
   * search reports a count of exactly one; a count of 0 or 2 returns null even if an item's name
   * matches.
   */
  public static String getUserLevelDCSFolderGUIDViaRest(String folderName, String parentGUID, Map<String, String> accessHeaders) throws ServiceException, DataException
  {
    boolean errorExpected = true;
    Map responseMap = DCSRestCalls.getFolderChildWithNameViaRest(parentGUID, folderName, accessHeaders, null, errorExpected);
    int count = DCSJsonUtils.getEntryValueAsInteger(responseMap, "count", 0);
    if (count == 1)
    {
        List itemsList = DCSJsonUtils.getItemsList(responseMap, "items");
        // A count of one with no items list is treated as not found.
        if (itemsList == null)
        {
            Report.trace("hybridecm", "DCS Folder has no child...", null);
            return null; //No folder found
        }
        int listCount = itemsList.size();
        Report.trace("hybridecm", "DCS Folder items found: " + listCount, null);
        for (int i = 0; i < listCount; i++)
        {
            Object childObject = itemsList.get(i);
            // Entries that are not JSON objects are skipped.
            if (childObject == null || !(childObject instanceof Map))
            {
                continue;
            }
            Map childObjectMap = (Map)childObject;
            String fFolderGUID = DCSJsonUtils.getEntryValueAsString(childObjectMap, "id", null);
            String name = DCSJsonUtils.getEntryValueAsString(childObjectMap, "name", null);
            Report.trace("hybridecm", "DCS Folder Info - name: " + name + " and fFolderGUID: " + fFolderGUID, null);
            // Both names are URL-encoded and then compared ignoring case, so Docs and docs match.
            String encodedReturnedName = DCSUtils.encodeUrl(name);
            String encodedRequestedName = DCSUtils.encodeUrl(folderName);

            if (encodedReturnedName.equalsIgnoreCase(encodedRequestedName))
            {
                return fFolderGUID;
            }
        }
    }
    return null;
  }

  public static String createSecondLevelDCSFolderViaRest(String userLevelGuid, Map<String, String> accessHeaders) throws ServiceException, DataException
  {
    // The intermediate folder is named with a newly generated GUID string, so each document folder
    // gets its own uniquely named parent under the user folder.
    String secondLevelFolderName = StringUtils.createGUIDEx(32, 0, "");
    Report.trace("hybridecm", "Create second level DCS folder with name: " + secondLevelFolderName + " and fParentGUID: " + userLevelGuid, null);
    String fFolderGUID = createDCSFolderUseApplinksViaRest(secondLevelFolderName, null, userLevelGuid, accessHeaders, null);
    if (DCSUtils.isNullOrEmpty(fFolderGUID))
    {
      String userMessage = LocaleUtils.encodeMessage("csDCSNoFolderGUIDFound", null);
      String failMessage = LocaleUtils.encodeMessage("csDCSUnableCreateDocFolder", null);
      String msg = LocaleUtils.appendMessage(userMessage, failMessage);
      throw new ServiceException(msg);
    }
    return fFolderGUID;
  }

  public static String createDCSFolderUseApplinksViaRest(String folderName, String folderDesc, String parentGuid, Map<String, String> accessHeaders, String refreshToken) throws ServiceException, DataException
  {
    // isThrown is passed through to the REST call. A reply without an id is also turned into an
    // error that names the folder.
    boolean isThrown = true;
    Map responseMap = DCSRestCalls.createFolderViaRest(folderName, folderDesc, parentGuid, accessHeaders, refreshToken, isThrown);

    String fFolderGUID = DCSJsonUtils.getEntryValueAsString(responseMap, "id", null);
    if (DCSUtils.isNullOrEmpty(fFolderGUID))
    {
      String msg = LocaleUtils.encodeMessage("csDCSUnableCreateDocFolderName", null, folderName);
      throw new ServiceException(msg);
    }
    String name = DCSJsonUtils.getEntryValueAsString(responseMap, "name", null);
    Report.trace("hybridecm", "DCS Folder created with name: " + name + " and fFolderGUID: " + fFolderGUID, null);
    return fFolderGUID;
  }

  /**
   * Unlike the app-link variant, this passes no access headers and does not check the id, so it
   * returns null when the reply lacks one.
   */
  public static String createDCSFolderViaRest(String folderName, String folderDesc, String parentGuid) throws ServiceException, DataException
  {
    boolean isThrown = true;
    Map responseMap = DCSRestCalls.createFolderViaRest(folderName, folderDesc, parentGuid, null, null, isThrown);
    String fFolderGUID = DCSJsonUtils.getEntryValueAsString(responseMap, "id", null);
    String name = DCSJsonUtils.getEntryValueAsString(responseMap, "name", null);
    Report.trace("hybridecm", "DCS Folder created with name: " + name + " and fFolderGUID: " + fFolderGUID, null);
    return fFolderGUID;
  }

  public static void updateDCSFolderUseApplinksViaRest(String fDCSFolderGUID, String folderName, String folderDesc, String userName, String roleName) throws ServiceException, DataException
  {
    // errorString is null, so generateAccessTokensViaRest falls back to the
    // csDCSUnableToPerformAction key if token generation fails.
    String errorString = null;
    boolean isThrown = true;
    // Tokens are requested for the folder being renamed itself, not for its parent.
    Map<String, String> accessHeaders = getAccessTokensViaRest(fDCSFolderGUID, userName, roleName, false, true, errorString);

    DCSRestCalls.updateFolderNameViaRest(folderName, folderDesc, fDCSFolderGUID, accessHeaders, null, isThrown);
    Report.trace("hybridecm", "Updated DCS folder with name: " + folderName + " and fFolderGUID: " + fDCSFolderGUID, null);
  }

  public static void deleteDCSFolderUseApplinksViaRest(String secondLevelFolderGUID, String dcsFolderGUID, String folderName, String userName, String roleName) throws ServiceException, DataException
  {
    //Access tokens are generated for the second level folder, which is then deleted with them.
    //If allowed, a 404 from DCS is treated as the folder already being gone.

    boolean isAllowDeleteOn404 = SharedObjects.getEnvValueAsBoolean("AllowCloudFolderDeletionIfDCSFolderIs404", false);
    //Delete DCS folder
    Map accessResponseMap = generateAccessTokensViaRest(secondLevelFolderGUID, userName, roleName, false, null); //error not expected if DCS fails
    // Token generation ran with isThrowException false, so an HTTP error comes back inside the
    // map. Its code is read first so a 404 can be tolerated before the general error check.
    String httpCode = DCSUtils.getDCSRestHttpCode(accessResponseMap);
    // When the environment flag AllowCloudFolderDeletionIfDCSFolderIs404 is set, a missing folder
    // ends the method quietly. Without the flag, a 404 reaches checkDCSRestErrorMessage, which is
    // called with true and so is expected to throw.
    if (isAllowDeleteOn404 && httpCode.equals("404"))
    {
      Report.trace("hybridecm", "Delete - DCS folder not found - name: " + folderName + " and fFolderGUID: " + secondLevelFolderGUID + " isAllowDeleteOn404: " + isAllowDeleteOn404, null);
    }
    else
    {
      DCSUtils.checkDCSRestErrorMessage(accessResponseMap, true); //error expected if DCS fails
      // The refresh token is not copied, so the delete call receives only the link ID and access
      // token.
      Map<String, String> accessHeaders = checkAndCopyAccessTokens(accessResponseMap, false); //error expected if DCS fails

      boolean errorExpected = false;
      // errorExpected is false for the same reason: the delete reply's 404 must be inspected
      // before any error is raised.
      Map deleteResponseMap = DCSRestCalls.deleteFolderViaRest(secondLevelFolderGUID, accessHeaders, null, errorExpected);
      httpCode = DCSUtils.getDCSRestHttpCode(deleteResponseMap);
      if (isAllowDeleteOn404 && httpCode.equals("404"))
      {
        Report.trace("hybridecm", "Delete - DCS folder not found - name: " + folderName + " and fFolderGUID: " + secondLevelFolderGUID + " isAllowDeleteOn404: " + isAllowDeleteOn404, null);
      }
      else
      {
        DCSUtils.checkDCSRestErrorMessage(deleteResponseMap, true); //error expected if DCS fails
        Report.trace("hybridecm", "Deleted DCS folder with name: " + folderName + " and fFolderGUID: " + secondLevelFolderGUID, null);
      }
    }
  }

  /**
   * Returns the raw app-link response. If the call throws, a message containing csDCSNotConfigured
   * is rethrown unchanged so the configuration problem stays visible. Any other message becomes
   * csDCSNoAccessInfo followed by errorString, or by csDCSUnableToPerformAction when errorString
   * is null or empty.
   */
  public static Map generateAccessTokensViaRest(String fDCSFolderGUID, String userName, String roleName, boolean isThrowException, String errorString) throws ServiceException
  {
    Map responseMap = null;
    try
    {
      responseMap = DCSRestCalls.createAppLinkViaRest(fDCSFolderGUID, userName, roleName, null, null, isThrowException);
      return responseMap;
    }
    catch(Exception error)
    {
      String realMessage = error.getMessage();

      // The original message is only traced, not passed on, except in the not-configured case.
      if (realMessage.contains("csDCSNotConfigured"))
      {
        throw new ServiceException(realMessage);
      }

      String realError = "csDCSUnableToPerformAction";
      if (!DCSUtils.isNullOrEmpty(errorString))
      {
        realError = errorString;
      }
      Report.trace("hybridecm", "Error generating access token: " + realMessage, null);
      String userMessage = LocaleUtils.encodeMessage("csDCSNoAccessInfo", null);
      String failMessage = LocaleUtils.encodeMessage(realError, null);
      String msg = LocaleUtils.appendMessage(userMessage, failMessage);
      throw new ServiceException(msg);
    }
  }

  /**
   * Pairs token generation with validation. isThrowException and errorString go to
   * generateAccessTokensViaRest, and isAddRefreshToken goes to the copy step.
   */
  public static Map<String, String> getAccessTokensViaRest(String fDCSFolderGUID, String userName, String roleName, boolean isAddRefreshToken, boolean isThrowException, String errorString) throws ServiceException
  {
    Map responseMap = generateAccessTokensViaRest(fDCSFolderGUID, userName, roleName, isThrowException, errorString);
    return checkAndCopyAccessTokens(responseMap, isAddRefreshToken);  //error expected if DCS fails
  }

  /**
   * Link ID, access token and refresh token must all be present, even when the refresh token will
   * not be copied. Otherwise csDCSNoAccessInfo is thrown. The returned map is the accessHeaders
   * argument used by the REST helpers.
   */
  public static Map<String, String> checkAndCopyAccessTokens(Map responseMap, boolean isAddRefreshToken) throws ServiceException
  {
    Map<String, String> headers = new HashMap<String, String>();
    String linkID = DCSJsonUtils.getEntryValueAsString(responseMap, "appLinkID", null);
    String accessToken = DCSJsonUtils.getEntryValueAsString(responseMap, "accessToken", null);
    String refreshToken = DCSJsonUtils.getEntryValueAsString(responseMap, "refreshToken", null);

    //We MUST have token data back
    if (DCSUtils.isNullOrEmpty(linkID) || DCSUtils.isNullOrEmpty(accessToken) || DCSUtils.isNullOrEmpty(refreshToken))
    {
      String msg = LocaleUtils.encodeMessage("csDCSNoAccessInfo", null);
      throw new ServiceException(msg);
    }

    headers.put("AppLinkID", linkID);
    headers.put("AccessToken", accessToken);
    if (isAddRefreshToken)
    {
      headers.put("RefreshToken", refreshToken);
    }

    return headers;
  }

  /**
   * WCC Calls
   *
   * @param folderName
   * @param folderDesc
   * @param parentGuid
   * @param service
   * @return
   * @throws ServiceException
   * @throws DataException
   */
  public static String createWCCFolder(String folderName, String folderDesc, String parentGuid, Service service) throws ServiceException, DataException
  {
    // msg starts as the generic failure key; a specific reason is prepended before it is reported.
    String msg = LocaleUtils.encodeMessage("csDCSUnableCreateFolderFromDCS", null);
    // A fresh binder isolates the nested request from the caller's binder; only
    // ConflictResolutionMethod is copied across.
    DataBinder requestBinder = new DataBinder();
    DataBinder serviceBinder = service.getBinder();
    // Records the acting user's name for the nested folder creation.
    requestBinder.putLocal("dUser", service.getUserData().m_name); //Caller who is doing this action in WCC
    requestBinder.putLocal("fFolderName", folderName);
    if (!DCSUtils.isNullOrEmpty(folderDesc))
    {
      requestBinder.putLocal("fFolderDescription", folderDesc);
    }
    requestBinder.putLocal("fParentGUID", parentGuid);

    // An empty parent GUID is reported through service.createServiceException with
    // csFldInvalidParentSpecified prepended.
    if (DCSUtils.isNullOrEmpty(parentGuid))
    {
      msg = LocaleUtils.appendMessage(LocaleUtils.encodeMessage("csFldInvalidParentSpecified", null), msg);
      service.createServiceException(null,msg);
    }

    if (Report.m_verbose)
    {
      Report.trace("hybridecm", "WCC create folder with Name: " + folderName + " and fParentGUID: " + parentGuid, null);
    }

    String conflictResolution = serviceBinder.getLocal("ConflictResolutionMethod");
    // Forwarded only when the outer request supplies a non-empty value; otherwise the key is left
    // unset on the nested request.
    if (conflictResolution != null && conflictResolution.length() > 0)
    {
      requestBinder.putLocal("ConflictResolutionMethod", conflictResolution);
    }

    try
    {
      // Runs FLD_CREATE_FOLDER against requestBinder, and fFolderName and fFolderGUID are read
      // back from that same binder afterwards.
      CloudFolderUtils.executeNestedService(service, requestBinder, "FLD_CREATE_FOLDER");
    }
    catch (IdcException idcEx)
    {
      // The nested service's message is handed to service.createServiceException.
      service.createServiceException(null, idcEx.getMessage());
    }

    String fFolderName = requestBinder.getLocal("fFolderName");
    String fFolderGUID = requestBinder.getLocal("fFolderGUID");
    Report.trace("hybridecm", "WCC folder created with name: " + fFolderName + " and fFolderGUID: " + fFolderGUID, null);
    return fFolderGUID;
  }

  public static String createWCCFile(String filePath, String fileName, String parentGuid, Service service) throws ServiceException, DataException
  {
    String msg = LocaleUtils.encodeMessage("csDCSUnableCheckinFileFromDCS", null);
    // A missing name or path, and separately a missing parent GUID, each prepend their own reason
    // to csDCSUnableCheckinFileFromDCS.
    if ( DCSUtils.isNullOrEmpty(fileName) || DCSUtils.isNullOrEmpty(filePath) )
    {
      msg = LocaleUtils.appendMessage(LocaleUtils.encodeMessage("csCheckinPrimaryFileMissing", null), msg);
      service.createServiceException(null,msg);
    }
    if (DCSUtils.isNullOrEmpty(parentGuid))
    {
      msg = LocaleUtils.appendMessage(LocaleUtils.encodeMessage("csFldInvalidParentSpecified", null), msg);
      service.createServiceException(null,msg);
    }

    DataBinder requestBinder = new DataBinder();
    DataBinder serviceBinder = service.getBinder();
    // The file is registered as a temporary file of the request binder and named as the primary
    // file, with its path given in primaryFile:path.
    requestBinder.addTempFile(filePath);
    requestBinder.putLocal("primaryFile", fileName);
    requestBinder.putLocal("primaryFile:path", filePath);
    requestBinder.putLocal("fParentGUID", parentGuid);
    // Adds auto-numbering settings before the check-in when the server is not already
    // auto-numbering.
    computeDocName(requestBinder);

    if (Report.m_verbose)
    {
      Report.trace("hybridecm", "WCC create Folder With fileName: " + fileName + " and fParentGUID: " + parentGuid, null);
    }

    String conflictResolution = serviceBinder.getLocal("ConflictResolutionMethod");
    if (conflictResolution != null && conflictResolution.length() > 0)
    {
      requestBinder.putLocal("ConflictResolutionMethod", conflictResolution);
    }

    try
    {
      // Runs CHECKIN_UNIVERSAL, and the check-in results are read back from requestBinder.
      CloudFolderUtils.executeNestedService(service, requestBinder, "CHECKIN_UNIVERSAL");
    }
    catch (IdcException idcEx)
    {
      service.createServiceException(null, idcEx.getMessage());
    }

    String fFileName = requestBinder.getLocal("fFileName");
    String fFileGUID = requestBinder.getLocal("fFileGUID");
    String dDocNameReturned = requestBinder.getLocal("dDocName");
    String dID = requestBinder.getLocal("dID");

    Report.trace("hybridecm", "WCC File created With Name: " + fFileName + ", dDocName: " + dDocNameReturned + ", dID: " + dID + " and fFileGUID: " + fFileGUID, null);
    // Returns the revision ID dID; the file GUID, file name and dDocName are only traced.
    return dID;
  }

  /**
   * When the IsAutoNumber environment flag is off, turns auto-numbering on for this one request
   * and supplies a prefix: IDC_Name if set, else CONTENT_COPY, cut to at most 14 characters. A
   * 20-character IDC_Name keeps only its first 14.
   */
  public static void computeDocName(DataBinder requestBinder)
  {
    boolean isAutoNumber = SharedObjects.getEnvValueAsBoolean("IsAutoNumber", false);
    if (isAutoNumber)
    {
      return;  //If set up as auto number, just exit and let it compute docName
    }
    requestBinder.putLocal("IsAutoNumber", "1");

    // CONTENT_COPY is 12 characters, so the default prefix is never cut.
    String autoPrefix = "CONTENT_COPY";
    String idcName = SharedObjects.getEnvironmentValue("IDC_Name");
    if (!DCSUtils.isNullOrEmpty(idcName))
    {
      autoPrefix = idcName;
    }

    if (autoPrefix.length() > 14)
    {
      //Prefix is limited to 14 characters, so we discard remaining characters
      autoPrefix = autoPrefix.substring(0, 14);
    }
    requestBinder.putLocal("AutoNumberPrefix", autoPrefix);
  }

  /**
   * DCS Cloud calls to add DCS cloud folder sharing functionality
   *
   * @param folderGUID
   * @param user
   * @param roleName
   * @throws ServiceException
   * @throws DataException
   */
  public static void shareDCSFolderWithUserViaRest(String folderGUID, UserData user, String roleName) throws ServiceException, DataException
  {
    // The user's dEmail property is the only key used to find the remote account; no match throws
    // csDCSUnableToDiscoverUser naming that email.
    String email = user.getProperty("dEmail");
    boolean errorExpected = true;
    Map userCheckMap = DCSRestCalls.discoverUserFromEmailViaRest(email, null, null, errorExpected); //error expected if DCS fails
    String userID = DCSUtils.getUserIDFromResultMap(userCheckMap, email);
    if (DCSUtils.isNullOrEmpty(userID))
    {
      String msg = LocaleUtils.encodeMessage("csDCSUnableToDiscoverUser", null, email);
      throw new ServiceException(msg);
    }

    String errorString = "csDCSUnableShareDocFolder";
    // Tokens are requested for this user with role manager on the folder, independent of roleName,
    // which is the role being granted.
    Map<String, String> accessHeaders = getAccessTokensViaRest(folderGUID, user.m_name, "manager", false, true, errorString);
    Map responseMap = DCSRestCalls.shareFolderViaRest(folderGUID, roleName, userID, accessHeaders, null, errorExpected);
    String folderGUIDResponse = DCSJsonUtils.getEntryValueAsString(responseMap, "id", null);
    // Success requires an id in the share reply. The role and the user's displayName are read only
    // for the trace.
    if (DCSUtils.isNullOrEmpty(folderGUIDResponse))
    {
      String msg = LocaleUtils.encodeMessage("csDCSUnableShareDocFolder", null,folderGUID);
      throw new ServiceException(msg);
    }

    String roleNameResponse = DCSJsonUtils.getEntryValueAsString(responseMap, "role", null);
    Map userResponseMap = DCSJsonUtils.getEntryAsMap(responseMap, "user");
    String userNameResponse = DCSJsonUtils.getEntryValueAsString(userResponseMap, "displayName", null);

    Report.trace("hybridecm", "DCS Folder with fFolderGUID: " + folderGUIDResponse + " shared with user: " + userNameResponse  + " with role: " + roleNameResponse, null);
  }

  public static void unShareDCSFolderWithUserViaRest(String folderGUID, UserData user, String roleName) throws ServiceException, DataException
  {
    String email = user.getProperty("dEmail");
    boolean errorExpected = false;
    // Discovery here passes errorExpected false, and an empty user ID still throws below.
    Map userCheckMap = DCSRestCalls.discoverUserFromEmailViaRest(email, null, null, errorExpected);
    String userID = DCSUtils.getUserIDFromResultMap(userCheckMap, email);
    if (DCSUtils.isNullOrEmpty(userID))
    {
      String msg = LocaleUtils.encodeMessage("csDCSUnableToDiscoverUser", null, email);
      throw new ServiceException(msg);
    }

    String errorString = "csDCSUnableUnShareDocFolder";
    Map<String, String> accessHeaders = getAccessTokensViaRest(folderGUID, user.m_name, "manager", false, true, errorString);
    // The unshare call passes true, and a reply without an id is turned into
    // csDCSUnableUnShareDocFolder.
    Map responseMap = DCSRestCalls.unShareFolderViaRest(folderGUID, userID, accessHeaders, null, true);
    String folderGUIDResponse = DCSJsonUtils.getEntryValueAsString(responseMap, "id", null);
    if (DCSUtils.isNullOrEmpty(folderGUIDResponse))
    {
      String msg = LocaleUtils.encodeMessage("csDCSUnableUnShareDocFolder", null,folderGUID);
      throw new ServiceException(msg);
    }
    Map userResponseMap = DCSJsonUtils.getEntryAsMap(responseMap, "user");
    String userNameResponse = DCSJsonUtils.getEntryValueAsString(userResponseMap, "displayName", null);

    Report.trace("hybridecm", "DCS Folder with fFolderGUID: " + folderGUIDResponse + " un-shared with user: " + userNameResponse, null);
  }

  /**
   * Returns true only for a non-empty email that resolves to a remote user ID. Any exception
   * during the lookup yields false instead of propagating.
   */
  public static boolean checkForDCSUserEmail(String email)
  {
    if (email != null && email.length() > 0)
    {
      try
      {
        boolean errorExpected = true;
        Map userCheckMap = DCSRestCalls.discoverUserFromEmailViaRest(email, null, null, errorExpected); //errorExpected if DCS fails
        String userID = DCSUtils.getUserIDFromResultMap(userCheckMap, email);
        if (DCSUtils.isNullOrEmpty(userID))
        {
          return false;
        }
        return true;
      }
      catch (Exception e)
      {
        return false;
      }
    }
    return false;
  }
}
