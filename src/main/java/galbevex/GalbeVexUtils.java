/*
 * Reads per-archive settings for capturing failed archive imports. It sorts each import failure
 * into a collision, standard or severe bit flag, and uses configured flag masks to decide whether
 * to email users, move the failed document's batch row into an exceptions archive, or both.
 * initGalbeVexDataConfiguration must fill an GalbeVexData before
 * checkForReportToExceptionsFile reads it. The check stages values in the captured service binder,
 * runs MOVE_BATCHDOC_TO_ARCHIVE through executeMoveRowToExceptionsArchive, and may mail the
 * addresses that computeEmailAddressesForUsers builds. A static count of consecutive failures,
 * shared by all callers under one lock, stops capturing once a configured limit is reached.
 */
package galbevex;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcLocale;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DataUtils;
import zendatra.server.InternetFunctions;
import zendatra.server.Service;
import zendatra.server.UserProfileEditor;
import zendatra.server.UserProfileManager;
import zendatra.server.UserStorage;
import zendatra.server.archive.ArchiveUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;

import java.util.Vector;

/*
 ***************************************************************************
  Helper methods for capturing and reporting archiver import exceptions
 ***************************************************************************
*/

public class GalbeVexUtils
{
  /**
   * Each level is a distinct power of two, so levels can be OR'd into masks and tested with &; bit
   * i matches index i of m_errorFlagDescriptions.
   */
  public static final int ERROR_DOC_COLLISION = 1;
  public static final int ERROR_STANDARD = 2;
  public static final int ERROR_SEVERE = 4;

  /**
   * Order must follow the bit order of the ERROR_ constants, because createErrorLevelString shifts
   * the level right once per entry.
   */
  public static final String[] m_errorFlagDescriptions =
  {
    "collision",
    "standard",
    "severe"
  };

  /** Keep track of number of consecutive failures. */
  public static boolean []m_lastImportAnError =
    {
      false
    };
  /**
   * Written and read only inside blocks that lock the m_lastImportAnError array, which also holds
   * whether the last import failed.
   */
  public static int m_numNumConsecutiveFailures = 0;

  /**
   * Fills the configuration fields of the data object from environment values, using
   * archive-specific keys first. Every lookup falls back to a built-in default when the key is
   * absent, so this needs m_archiveName, m_binder and m_collection set beforehand.
   */
  public static void initGalbeVexDataConfiguration(
    GalbeVexData galbeVexData,
    ExecutionContext cxt) throws DataException, ServiceException
  {
    galbeVexData.m_capturingExceptions =
      getArchiveConfigBool(
        "IsArchiverCapturingExceptions",
        galbeVexData.m_archiveName,
        galbeVexData.m_binder, false, cxt);

    // Without configuration the exceptions archive is named ImportExceptions;
    // checkForReportToExceptionsFile later refuses to capture when the current archive has that
    // same name.
    String s = getArchiveConfigString(
        "ArchiverImportExceptionsArchiveName",
          galbeVexData.m_archiveName,
          galbeVexData.m_binder, cxt);
    galbeVexData.m_exceptionsArchiveName =
      (s != null) ? s : "ImportExceptions";

    // With no value or an unparsable value, the limit is 10 consecutive failures.
    galbeVexData.m_maxConsecutiveErrors =
      getArchiveConfigInt(
        "ArchiverMaxConsecutiveImportErrors",
        galbeVexData.m_archiveName,
        galbeVexData.m_binder,
        10, cxt);

    galbeVexData.m_sendEmailErrorLevelFlags =
      getArchiveConfigErrorFlags(
        "ArchiverEmailErrorLevels",
        galbeVexData.m_archiveName,
        galbeVexData.m_binder,
        "all", cxt);

    galbeVexData.m_captureExceptionErrorLevelFlags =
      getArchiveConfigErrorFlags(
        "ArchiverCaptureExceptionErrorLevels",
        galbeVexData.m_archiveName,
        galbeVexData.m_binder,
        "collision,standard", cxt);

    // The manual-import masks default to an empty string, which computeFlagsFromConfigString turns
    // into 0, so by default manual imports neither email nor capture.
    galbeVexData.m_manualImportSendEmailErrorLevelFlags =
      getArchiveConfigErrorFlags(
        "ArchiverManualImportEmailErrorLevels",
        galbeVexData.m_archiveName,
        galbeVexData.m_binder,
        "", cxt);

    galbeVexData.m_manualImportCaptureExceptionErrorLevelFlags =
      getArchiveConfigErrorFlags(
        "ArchiverManualImportCaptureExceptionErrorLevels",
        galbeVexData.m_archiveName,
        galbeVexData.m_binder,
        "", cxt);

    galbeVexData.m_fieldsToInheritListStr =
      getArchiveConfigString(
        "ArchiverImportExceptionsFieldsToInherit",
        galbeVexData.m_archiveName,
        galbeVexData.m_binder,
        cxt);

    s = getArchiveConfigString(
      "ArchiverImportExceptionsArchiveName",
        galbeVexData.m_archiveName,
        galbeVexData.m_binder,cxt);
    // The exceptions archive directory is built under the collection location.
    galbeVexData.m_exceptionsArchiveDir =
      ArchiveUtils.buildArchiveDirectory(galbeVexData.m_collection.m_location,
        galbeVexData.m_exceptionsArchiveName);

    s = getArchiveConfigString(
      "ArchiverErrorNotifyUser",
        galbeVexData.m_archiveName,
        galbeVexData.m_binder,
        cxt);
    // The value is split on commas with '^' as the escape character; with no value only sysadmin
    // is notified.
    if(s == null)
    {
      galbeVexData.m_emailNotifyUsers = new String[] {"sysadmin"};
    }
    else
    {
      Vector v = StringUtils.parseArrayEx(s, ',', '^', true);
      String []list = new String[v.size()];
      v.toArray(list);
      galbeVexData.m_emailNotifyUsers = list;
    }
  }

  /**
   * Calls must be made once per import result. For example, fail, fail, success leaves the counter
   * at 1, then 2, then 0.
   */
  public static
  void
  setLastImportStateAndUpdateFailureCounter(boolean importIsError)
  {
    synchronized(m_lastImportAnError)
    {
      m_lastImportAnError[0] = importIsError;
      if(importIsError)
      {
        ++m_numNumConsecutiveFailures;
      }
      else
      {
        m_numNumConsecutiveFailures = 0;
      }
    }
  }

  /**
   * Reads under the same lock as the updater so the count is never seen mid-update.
   */
  public static
  int
  getNumberOfConsecutiveFailures()
  {
    synchronized(m_lastImportAnError)
    {
      return m_numNumConsecutiveFailures;
    }
  }


  /**
   * Decides whether to report a failed import and, if so, moves the document's batch row to the
   * exceptions archive and may send mail. It returns true only when the move command reports
   * movedEntry. Any Throwable is logged and swallowed, so a caller never gets an exception from
   * here, only false.
   */
  public static
  boolean
  checkForReportToExceptionsFile(
    GalbeVexData eData, Workspace workspace)
  {
    boolean retVal = false;

    try
    {
      Exception e = eData.m_exception;
      // Only ServiceExceptions from a batch import in progress are handled, and only when
      // capturing is enabled.
      if(!eData.m_capturingExceptions ||
        !(e instanceof ServiceException) ||
        eData.m_curBatchIdcName == null ||
        eData.m_importState == null)
      {
        return false;
      }
      // Skips failures inside the exceptions archive itself, so a capture failure cannot be
      // captured again into the same archive.
      if(eData.m_exceptionsArchiveName == null ||
        eData.m_archiveName == null ||
         eData.m_archiveName.equalsIgnoreCase(eData.m_exceptionsArchiveName))
      {
        return false;
      }
      ServiceException sExcept = (ServiceException)e;
      // An exception carrying error code -33 is not processed.
      if(sExcept.m_errorCode == -33)
      {
        if(SystemUtils.m_verbose)
        {
          Report.debug("archiver",
            "checkForReportToExceptionsFile, process unnecessary eData=" +
            eData.toString(), null);
        }
        return false;
      }

      // The counter is only read here; setLastImportStateAndUpdateFailureCounter must be called
      // elsewhere to change it. With a limit of 10, the flag turns on once 10 consecutive failures
      // are recorded.
      eData.m_throwMaximumNumberOfConsecutiveErrorsException =
        getNumberOfConsecutiveFailures() >= eData.m_maxConsecutiveErrors;

      Service myService = eData.m_capturedService;
      DataBinder myBinder = eData.m_capturedBinder;
      String dID = eData.m_capturedArchiveId;
      if(myService == null || myBinder == null || dID == null)
      {
        return false;
      }

      // A non-empty cached document info row means an existing document was found, which is what
      // allows the collision level in determineErrorLevel.
      Object o = myService.getCachedObject("CACHED_DOC_INFO");
      if(o != null && o instanceof DataResultSet )
      {
        DataResultSet drset = (DataResultSet)o;
        if(drset.isRowPresent())
        {
          eData.m_conflictDocInfo = drset;
        }
      }
      eData.m_errorFlagLevel = determineErrorLevel(
        myService, eData.m_conflictDocInfo != null);

      // Automatic and manual imports use separate masks. For example, level ERROR_STANDARD (2)
      // against the default capture mask 3 gives 2 & 3 != 0, so it is captured.
      int sendMailFlags = (eData.m_isAuto) ?
        eData.m_sendEmailErrorLevelFlags :
        eData.m_manualImportSendEmailErrorLevelFlags;

      int captureErrorFlags = (eData.m_isAuto) ?
        eData.m_captureExceptionErrorLevelFlags :
        eData.m_manualImportCaptureExceptionErrorLevelFlags;

      boolean sendEmail = (eData.m_errorFlagLevel & sendMailFlags) != 0;

      // Once the consecutive-failure limit is reached, capture stops, but email can still be
      // selected.
      boolean captureException =
        (eData.m_errorFlagLevel & captureErrorFlags) != 0 &&
          !eData.m_throwMaximumNumberOfConsecutiveErrorsException;

      if(SystemUtils.m_verbose)
      {
        Report.debug("archiver",
          "checkForReportToExceptionsFile eData=" + eData.toString(), null);
      }

      if(!sendEmail && !captureException)
      {
        // Nothing to report or capture.
        return false;
      }
      // Find out what the batch file is. There's more than one way to do this
      String batchFileName = (String)eData.m_cxt.getCachedObject("batchFileName");
      if(batchFileName == null)
      {
        // Falls back to the aBatchFile value when the context does not cache the batch file name.
        batchFileName = eData.m_binder.getLocal("aBatchFile");
      }
      if(batchFileName == null)
      {
        // Can't do anything if we can't record the failure.
        return false;
      }
      // A document without a name is not reported, since the mail subject is built from the name.
      String docName = myBinder.getLocal("dDocName");
      if( docName == null || docName.length() == 0)
      {
        return false;
      }

      // check if the reason for failure was a duplicate dID or dDocName
      if( eData.m_conflictDocInfo != null &&
        eData.m_errorFlagLevel == ERROR_DOC_COLLISION)
      {
        // The dID of the conflicting document might be different than
        // the dID of our document. Lets track down some more information
        // on the conflicting document.
        String docInfoID =
          ResultSetUtils.getValue(eData.m_conflictDocInfo, "dID");
        // Requeries the conflicting document by its own dID; when that finds no row, the cached
        // row is used as DOC_INFO instead.
        DataBinder tempBinder = new DataBinder(SharedObjects.getEnvironment());
        tempBinder.putLocal("dID", docInfoID);
        ResultSet rset = workspace.createResultSet("QdocInfo", tempBinder);
        if(rset == null || !rset.isRowPresent())
        {
          SystemUtils.trace("archiver", "Could not find additional " +
              "information on conflicting document with ID " + docInfoID);
          myBinder.addResultSet("DOC_INFO", eData.m_conflictDocInfo);
        }
        else
        {
          DataResultSet copyDrset = new DataResultSet();
          copyDrset.copy(rset);
          myBinder.addResultSet("DOC_INFO", copyDrset);
        }
      }

      // These locals are visible to the move command. inputKeys names the four decision values
      // that executeMoveRowToExceptionsArchive copies into its own binder.
      myBinder.putLocal("batchFileName", batchFileName);
      myBinder.putLocal("batchIdcName", eData.m_curBatchIdcName);
      myBinder.putLocal("archiveName", eData.m_archiveName);
      myBinder.putLocal( "collectionName", eData.m_collection.m_name);
      myBinder.putLocal("sendMail", sendEmail ? "1" : "");
      myBinder.putLocal("captureException", captureException ? "1" : "");
      myBinder.putLocal("isMaxNumberOfConsecutiveErrors",
        eData.m_throwMaximumNumberOfConsecutiveErrorsException ? "1" : "");
      myBinder.putLocal("maxConsecutiveErrors", "" + eData.m_maxConsecutiveErrors);
      myBinder.putLocal("inputKeys","sendMail,captureException,isMaxNumberOfConsecutiveErrors,maxConsecutiveErrors");

      // These checks come after the binder is already changed, so a false return here can still
      // leave the staged locals in myBinder.
      if(eData.m_importState.m_propsWrapper == null)
      {
        // No batch is being imported.
        return false;
      }
      DataResultSet rset = eData.m_importState.m_lastFileSet;
      if(rset == null)
      {
        return false;
      }
      FieldInfo fi = new FieldInfo();
      if(!rset.getFieldInfo("dID", fi))
      {
        return false;
      }
      // Finds the failed document's row in the last batch file result set by matching its dID
      // column.
      Vector v = rset.findRow(fi.m_index, dID);
      if(v == null)
      {
        return false;
      }

      if(SystemUtils.m_verbose)
      {
        Report.debug("archiver",
                     "checkForReportToExceptionsFile" +
                     " sendEmail=" + sendEmail +
                     ", captureException=" + captureException +
                     ", dID=" + dID,
                     null);
      }

      DataResultSet rsDocDataTemp = new DataResultSet();
      rsDocDataTemp.copyFieldInfo(rset);
      // A shallow copy, so adding it to the new result set does not share the Vector object held
      // by the batch result set.
      v = (Vector)v.clone();
      rsDocDataTemp.addRow(v);
      // Builds a result set with the batch file's fields and only the single failed row, passed on
      // as BatchDocList.
      DataResultSet rsDocData = new DataResultSet();
      rsDocData.mergeFields(rsDocDataTemp);
      rsDocData.merge(null, rsDocDataTemp, false);

      // Restore the dID of the failed document in the binder.
      myBinder.putLocal("dID", dID);

      if(eData.m_exceptionsArchiveName != null)
      {
        myBinder.putLocal("exceptionArchiveName", eData.m_exceptionsArchiveName);
      }
      // The move result is returned even when no mail is sent.
      retVal =
        executeMoveRowToExceptionsArchive(eData,
          dID, rsDocData, myBinder, eData.m_curBatchIdcName, batchFileName);

      // Mail depends on reportErrorToEmail, which the move command can return through its
      // outputKeys, not directly on the sendEmail decision passed in as sendMail.
      boolean isSendMail =
        DataUtils.getLocalBoolean(myBinder, "reportErrorToEmail", false);
      if(isSendMail)
      {
        String []list = eData.m_emailNotifyUsers;
        // An empty recipient list also falls back to sysadmin.
        if(list == null || list.length == 0)
        {
          list = new String[] {"sysadmin"};
        }
        String emailStr =
          computeEmailAddressesForUsers(list, myBinder, workspace,
                                        eData.m_capturedService, eData.m_cxt);
        String subjectMsg=
            LocaleUtils.encodeMessage("csArchiverErrorNotifySubject", null, docName);
        String subjectMsgLocalized =
           LocaleResources.localizeMessage(subjectMsg,eData.m_capturedService);
        InternetFunctions.sendMailTo(emailStr,
          "ARCHIVER_ERROR_MAIL_MSG",
           subjectMsgLocalized,
           eData.m_capturedService);
      }
    }
    catch(Throwable t)
    {
      SystemUtils.dumpException("archiver", t);
      SystemUtils.err(t,"!csCouldNotHandleSpecialGalbeVex");
    }
    return retVal;
  }

  /**
   * Runs MOVE_BATCHDOC_TO_ARCHIVE in a fresh binder filled with the document, source batch and
   * error level, then copies back whatever keys the command lists in outputKeys. Command failures
   * are only logged, and the result still comes from movedEntry in outBinder.
   */
  protected static
  boolean
  executeMoveRowToExceptionsArchive(GalbeVexData eData,
                                    String dID,
                                    DataResultSet batchDocList,
                                    DataBinder outBinder,
                                    String sourceIdcName,
                                    String sourceBatchName)
  {
    DataBinder moveBinder;
    // A separate binder keeps command writes away from outBinder except for the keys named in
    // outputKeys.
    moveBinder = new DataBinder(eData.m_binder.getEnvironment());
    try
    {
      moveBinder.putLocal( "dID", dID);
      moveBinder.addResultSet("BatchDocList", batchDocList);
      moveBinder.putLocal("aArchiveName", eData.m_exceptionsArchiveName);
      moveBinder.putLocal("IDC_Name",eData.m_collection.m_name);

      moveBinder.putLocal("sourceIdcName", sourceIdcName);
      moveBinder.putLocal("sourceBatchName", sourceBatchName);

      moveBinder.putLocal("sourceArchiveDir", eData.m_archiveDir);

      String errLevelDes = createErrorLevelString(eData.m_errorFlagLevel);
      moveBinder.putLocal("errorLevel", errLevelDes);

      // Copies only the outBinder locals named in inputKeys that have values; missing ones are
      // left out, not set empty.
      String inputKeys = outBinder.getLocal("inputKeys");
      if (inputKeys != null)
      {
        Vector v = StringUtils.parseArray(inputKeys, ',', ',');
        String []inputKeysList = new String[v.size()];
        v.copyInto(inputKeysList);
        for(int i=0; i < inputKeysList.length; i++)
        {
          String val = outBinder.getLocal(inputKeysList[i]);
          if(val != null)
          {
            moveBinder.putLocal(inputKeysList[i], val);
          }
        }
      }

      if (eData.m_fieldsToInheritListStr != null)
      {
        moveBinder.putLocal( "ArchiverImportExceptionsFieldsToInherit",
          eData.m_fieldsToInheritListStr);
      }

      /* Executing the MOVE_BATCHDOC_TO_ARCHIVE command */
      eData.m_notInUse = true;
      // m_notInUse stays true only while the command runs, and the finally block resets it even
      // when the command throws.
      eData.m_archiveHandler.executeCommand("MOVE_BATCHDOC_TO_ARCHIVE", moveBinder);
    }
    catch (Exception e)
    {
      SystemUtils.dumpException("system", e);
    }
    finally
    {
      eData.m_notInUse = false;
    }

    /* now save any specified keys from local data into binder */

    String outputKeys = moveBinder.getLocal("outputKeys");
    // outputKeys is read even after a failed command, so any keys it set before failing are still
    // copied back.
    if (outputKeys != null)
    {
      Vector v = StringUtils.parseArray(outputKeys, ',', ',');
      String []outputKeysList = new String[v.size()];
      v.copyInto(outputKeysList);
      for(int i=0; i < outputKeysList.length; i++)
      {
        String val = moveBinder.getLocal(outputKeysList[i]);
        if(val != null)
        {
          outBinder.putLocal(outputKeysList[i], val);
        }
      }
    }

    // Defaults to false when the command did not set movedEntry.
    boolean retVal =
      DataUtils.getLocalBoolean(outBinder, "movedEntry", false);
    return retVal;
  }

  /**
   * Turns user names into a comma-joined email string, with '^' as the escape character. Users
   * missing from storage or without a nonblank dEmail are logged and skipped. The first user with
   * an email sets emailFormat on mailData and the locale on localeContext; later users do not
   * change either.
   */
  public static
  String
  computeEmailAddressesForUsers(
    String[] users,
    DataBinder mailData,
    Workspace ws,
    ExecutionContext localeContext,
    ExecutionContext cxt)
    throws DataException, ServiceException
  {
    Vector results = new Vector();
    boolean hasSetLocale = false;
    for(int i=0; i < users.length; ++i)
    {
      String notifyUser = users[i];
      UserData userData =
        UserStorage.retrieveUserDatabaseProfileData(notifyUser, ws, cxt);
      if(userData == null)
      {
        SystemUtils.trace("system", "User " + notifyUser + " for " +
          "notifying archiver errors is not in the content server.");
        continue;
      }
      String emailStr = userData.getProperty("dEmail");
      if(emailStr == null || emailStr.trim().length() == 0)
      {
        SystemUtils.trace("system", "User " + notifyUser + " for " +
          "notifying archiver errors does not have an email address.");
        continue;
      }
      // emailFormat comes from the pne_portal topic of the first user's profile and defaults to
      // html when unset.
      if (!hasSetLocale)
      {
        UserProfileManager manager =
          new UserProfileManager(userData,  null, cxt);
        manager.init();

        UserProfileEditor upEditor =
          manager.getProfileEditor();
        TopicInfo topicInfo =
          upEditor.loadTopicInfo("pne_portal");
        String emailFormat =
          topicInfo.m_data.getLocal("emailFormat");
        if (emailFormat == null)
        {
          emailFormat = "html";
        }
        mailData.putLocal( "emailFormat", emailFormat);

        setUserLocale(userData, localeContext);
        hasSetLocale = true;
      }
      results.addElement(emailStr);
    }
    // Joined with ',' and '^' as the escape character, the same scheme used when parsing
    // ArchiverErrorNotifyUser.
    return StringUtils.createString(
      results, ',', '^');
  }

  /**
   * Sets the user's locale, or the system locale if the user has none,
   * on the given context.
   */
  public static void setUserLocale(UserData udata, ExecutionContext cxt)
  {
    // Any failure is printed and ignored, leaving the context locale unchanged.
    try
    {
      String localeStr = (String) udata.getProperties().get("dUserLocale");
      IdcLocale locale = LocaleResources.getLocale(localeStr);
      // When the user's locale is unknown, the locale registered as SystemLocale is used.
      if(locale == null)
      {
        locale = LocaleResources.getLocale("SystemLocale");
      }
      setLocale(locale, cxt);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Caches the locale as both user and page locale on the context.
   */
  public static void setLocale(IdcLocale locale, ExecutionContext cxt)
  {
    // Does nothing when either argument is null.
    if (cxt != null && locale != null) {
      cxt.setCachedObject("UserLocale", locale);
      cxt.setCachedObject("PageLocale", locale);
    }
  }

  /**
   * Matches substrings, case-insensitively, anywhere in the string. For example,
   * "collision,standard" gives 1|2 = 3, "Normal" gives 2, "all" gives 7, and "" gives 0. A null
   * config throws, so callers pass a default.
   */
  static int computeFlagsFromConfigString(String config)
  {
    String lwrStr = config.toLowerCase();
    int flags = 0;
    // "all" sets every level, whatever else the string holds.
    boolean isAll = lwrStr.indexOf("all") >= 0;
    if(isAll ||
          lwrStr.indexOf("collision") >= 0)
    {
      flags |= ERROR_DOC_COLLISION;
    }
    if(isAll ||
          lwrStr.indexOf("standard") >= 0 ||
          lwrStr.indexOf("normal") >= 0)
    {
      flags |= ERROR_STANDARD;
    }
    if(isAll ||
          lwrStr.indexOf("severe") >= 0)
    {
      flags |= ERROR_SEVERE;
    }
    return flags;
  }

  /**
   * Returns the archive-specific value if present, otherwise the global value, otherwise null.
   */
  static
  String
  getArchiveConfigString(
    String key, String archiveName, DataBinder binder, ExecutionContext cxt)
    throws DataException
  {
    String val = null;
    if(archiveName != null && archiveName.length() > 0)
    {
      // For an archive named A, the key A:ArchiverMaxConsecutiveImportErrors is tried before the
      // plain key.
      String lookupKey = archiveName + ":" + key;
      val = SharedObjects.getEnvironmentValue(lookupKey);
    }
    if(val == null)
    {
      val = SharedObjects.getEnvironmentValue(key);
    }
    return val;
  }

  static
  int
  getArchiveConfigInt(
    String key, String archiveName, DataBinder binder, int def, ExecutionContext cxt)
    throws DataException
  {
    String resultStr = getArchiveConfigString(key, archiveName, binder, cxt);

    // parseInteger falls back to def when the value is missing or not numeric.
    return NumberUtils.parseInteger(resultStr, def);
  }

  static boolean getArchiveConfigBool(
    String key, String archiveName, DataBinder binder, boolean def, ExecutionContext cxt)
    throws DataException
  {
    String resultStr = getArchiveConfigString(key, archiveName, binder, cxt);

    return StringUtils.convertToBool(resultStr, def);
  }

  static int getArchiveConfigErrorFlags(
    String key, String archiveName, DataBinder binder, String def, ExecutionContext cxt)
    throws DataException
  {
    // The default string is used only when no value is configured; a configured empty string gives
    // 0 flags.
    String resultStr = getArchiveConfigString(key, archiveName, binder, cxt);
    if(resultStr == null)
    {
      resultStr = def;
    }
    return computeFlagsFromConfigString(resultStr);
  }

  /**
   * Always returns exactly one level bit, checked in order: collision, then severe, then standard.
   */
  static int determineErrorLevel(Service errorService, boolean hasOldDocInfo)
  {
    int flag = 0;
    // Collision needs both a found existing document and the service's InMethod:DetermineCommand
    // condition; conflict info alone falls through to severe or standard.
    if(hasOldDocInfo &&
        errorService.isConditionVarTrue("InMethod:DetermineCommand") )
    {
      flag = ERROR_DOC_COLLISION;
    }
    else if(errorService.isConditionVarTrue("ReportedErrorBeingThrown")) {
      flag = ERROR_SEVERE;
    }
    else
    {
      flag = ERROR_STANDARD;
    }
    return flag;
  }

  /**
   * Turns a level mask into names. For example, 3 gives "collision,standard" and 4 gives "severe"
   * after two right shifts. It gives "noerror" for 0, and bits above the three listed levels are
   * ignored.
   */
  static String createErrorLevelString(int errLevel)
  {
    String []list = m_errorFlagDescriptions;
    StringBuffer output = new StringBuffer();
    // Stops early once no bits remain.
    for(int i=0; errLevel != 0 && i < list.length; ++i, errLevel >>= 1)
    {
      if((errLevel & 0x1) != 0)
      {
        if(output.length() > 0)
        {
          output.append(",");
        }
        output.append(list[i]);
      }
    }
    if(output.length() == 0)
    {
      // there should always be one bit set
      output.append("noerror");
    }
    return output.toString();
  }
  /**
   * Returns some information about the version of this Java file.
   * @return String containing the releaseInfo and releaseRevision.
   */
  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed release descriptor string; the argument is ignored.
    return "releaseInfo=dev,releaseRevision=$Rev: 97157 $";
  }
}
