/*
 * Captures a document whose archive import failed into a separate exceptions archive, and decides
 * whether the failure should be reported by email. checkForCopyToArchive is the entry point. It
 * loads archive settings and copies the document's referenced files from the source archive into a
 * temp folder for that dID. checkCopyToExceptionsArchive then moves those files into a batch of
 * the exceptions archive, adds the BatchDocList rows to that batch, rewrites the batch, exports
 * and archive files, and removes the temp folder. Results go back to the caller as locals on the
 * shared binder, with their names listed in the comma-separated outputKeys local.
 * checkLastExceptionFile limits repeat emails for the same document and batch by way of a
 * lastexception.hda file.
 */
package galbevex;

import zendatra.common.FileUtils;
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
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.MonikerWatcher;
import zendatra.server.ServiceHandler;
import zendatra.server.archive.ArchiveUtils;
import zendatra.shared.AdditionalRenditions;
import zendatra.shared.CollectionData;

import java.io.File;
import java.util.Date;
import java.util.Vector;

public class ArchiveServiceExceptionsHandler extends ServiceHandler
{
  public CollectionData m_currentCollection = null;
  public DataBinder m_collectionData = null;
  public String m_archiveName = null;
  public String m_archiveDir = null;
  /**
   * Default window for suppressing repeat emails; initHandlerWithArchiveData replaces it with the
   * per-archive setting, falling back to this value.
   */
  public int m_minTimeBetweenDuplicateEmailsInHours = 4;
  /**
   * Default cap on documents held in the exceptions archive; it is also replaced per archive in
   * initHandlerWithArchiveData.
   */
  public int m_maxNumExceptionsDoc = 50;

  /**
   * Must run before the other methods use m_currentCollection, m_archiveDir or the two limits. It
   * reads the collection and archive directory cached on the service, then passes the current
   * field values as fallbacks when reading the per-archive config.
   */
  public void initHandlerWithArchiveData()
    throws DataException, ServiceException
  {
    this.m_currentCollection = ArchiveUtils.getCollection(this.m_binder);
    this.m_collectionData = ((DataBinder)this.m_service.
      getCachedObject("CollectionData"));

    this.m_archiveName = this.m_binder.getLocal("aArchiveName");
    this.m_archiveDir = ((String)this.m_service.getCachedObject("ArchiveDir"));

    this.m_minTimeBetweenDuplicateEmailsInHours = GalbeVexUtils.getArchiveConfigInt("ArchiveExceptionsMinTimeBetweenDuplicateEmailsInHours", this.m_archiveName, this.m_binder, this.m_minTimeBetweenDuplicateEmailsInHours, this.m_service);

    this.m_maxNumExceptionsDoc = GalbeVexUtils.getArchiveConfigInt("ArchiveExceptionsMaxNumberDocuments", this.m_archiveName, this.m_binder, this.m_maxNumExceptionsDoc, this.m_service);
  }

  /**
   * Returns early with no outputs when sourceArchiveDir or sourceBatchName is missing or empty. A
   * copy is attempted only when captureException converts to true, which defaults to false. The
   * finally block runs even if copying throws, so the email decision and output keys are always
   * set.
   */
  public void checkForCopyToArchive()
    throws DataException, ServiceException
  {
    initHandlerWithArchiveData();
    long curTime = System.currentTimeMillis();
    DataResultSet docList = (DataResultSet)this.m_binder.getResultSet("BatchDocList");

    String dID = this.m_binder.getLocal("dID");
    boolean movedEntry = false;
    boolean reportErrorToEmail = true;

    String sourceArchiveDir = this.m_binder.getLocal("sourceArchiveDir");
    if ((sourceArchiveDir == null) || (sourceArchiveDir.length() == 0))
    {
      return;
    }

    String sourceBatchName = this.m_binder.getLocal("sourceBatchName");
    if ((sourceBatchName == null) || (sourceBatchName.length() == 0))
    {
      return;
    }

    String captureExceptionStr = this.m_binder.getLocal("captureException");
    boolean attemptMoveOfDoc = StringUtils.convertToBool(captureExceptionStr, 
      false);
    try
    {
      if (attemptMoveOfDoc)
      {
        // sourceArchiveDir is concatenated directly, so it must already end in a separator.
        String tempDir = sourceArchiveDir + "temp/";
        FileUtils.checkOrCreateDirectory(tempDir, 0);
        // Each document gets its own temp subfolder named by dID. For example, dID 42 gives
        // temp/docs/42/, so the cleanup in checkCopyToExceptionsArchive deletes only that folder.
        String tempRelativeBatchDir = "docs/" + dID + "/";
        this.m_binder.putLocal("tempRelativeBatchDir", tempRelativeBatchDir);

        SystemUtils.trace("archiver", "Copying exceptions document, sourceArchiveDir=" + sourceArchiveDir + ", tempDir=" + tempDir + ", tempRelativeBatchDir=" + tempRelativeBatchDir);

        // isCopy is true, so the source archive files stay in place. The path columns of docList
        // are rewritten to point under tempRelativeBatchDir.
        moveCopyOrDeleteReferencedFiles(sourceArchiveDir, tempDir, tempRelativeBatchDir, docList, true, false);

        // Passed through the binder rather than as an argument; checkCopyToExceptionsArchive
        // returns false without it.
        this.m_binder.putLocal("tempFilesDir", tempDir);

        movedEntry = checkCopyToExceptionsArchive(curTime, dID, sourceArchiveDir, sourceBatchName, docList);
      }
    }
    finally
    {
      // The email flag is cleared when checkLastExceptionFile finds the same dID and batch were
      // reported within the duplicate window, or when that check fails.
      if ((reportErrorToEmail) && 
        (!checkLastExceptionFile(curTime, sourceArchiveDir, sourceBatchName, dID, true)))
      {
        reportErrorToEmail = false;
      }

      // An empty string, not "0", signals false.
      this.m_binder.putLocal("reportErrorToEmail", (reportErrorToEmail) ? "1" : "");

      if (movedEntry)
      {
        this.m_binder.putLocal("movedEntry", "1");
      }
      // Both names are appended even when movedEntry was not set on the binder.
      appendOutputKeys("reportErrorToEmail,movedEntry");
    }
  }

  /**
   * Returns true only when the document's files and rows were written into an exceptions batch. It
   * needs the tempFilesDir, sourceIdcName and tempRelativeBatchDir locals. If any is missing it
   * returns false before the try, so the finally cleanup does not run on that path.
   */
  protected boolean checkCopyToExceptionsArchive(long curTime, String dID, String sourceArchiveDir, String sourceBatchName, DataResultSet docList)
    throws DataException, ServiceException
  {
    boolean movedEntry = false;

    String tempFilesDir = this.m_binder.getLocal("tempFilesDir");
    if (tempFilesDir == null)
    {
      return false;
    }

    String sourceIdcName = this.m_binder.getLocal("sourceIdcName");
    if (sourceIdcName == null)
    {
      return false;
    }

    String tempRelativeBatchDir = this.m_binder.getLocal("tempRelativeBatchDir");
    if ((tempRelativeBatchDir == null) || (tempRelativeBatchDir.length() == 0))
    {
      return false;
    }
    try
    {
      String batchFileName = sourceBatchName;

      // The exceptions batch is found by the directory part of the source batch name, so all
      // documents from one source batch directory end up in the same exceptions batch.
      String rootBatchDir = getDirectory(batchFileName);
      DataBinder exceptionsArchiveData = null;
      // A read failure is treated like a missing archive. The exception is dumped only in verbose
      // mode, and the archive is created below.
      try
      {
        exceptionsArchiveData = ArchiveUtils.readArchiveFile(this.m_currentCollection.m_location, this.m_archiveName, false);
      }
      catch (Exception ignore)
      {
        if (SystemUtils.m_verbose)
        {
          SystemUtils.dumpException("archiver", ignore);
        }
      }
      // A missing IDC_Name marks the archive as not yet set up. addArchive runs on the service
      // with this binder, so a localized default description is placed on the binder first if none
      // was supplied.
      if ((exceptionsArchiveData == null) || (exceptionsArchiveData.getLocal("IDC_Name") == null))
      {
        if (this.m_binder.getLocal("aArchiveDescription") == null)
        {
          String des = LocaleResources.localizeMessage("!csGalbeVexExceptionsArchiveDescription", this.m_service);

          this.m_binder.putLocal("aArchiveDescription", des);
        }
        SystemUtils.trace("archiver", "Creating exceptions archive " + this.m_archiveName);

        this.m_service.doCode("addArchive");

        exceptionsArchiveData = ArchiveUtils.readArchiveFile(this.m_currentCollection.m_location, this.m_archiveName, false);

      }

      // If creation still left no readable archive, nothing is captured.
      if ((exceptionsArchiveData == null) || (exceptionsArchiveData.getLocal("IDC_Name") == null))
      {
        return false;
      }

      String archiveName = this.m_binder.getLocal("aArchiveName");
      if (archiveName != null)
      {
        this.m_binder.putLocal("exceptionArchiveName", archiveName);
        appendOutputKeys("exceptionArchiveName");
      }

      // exportsData lists the archive's batch files. An empty BatchFiles table is created so the
      // first capture has a place to add its row.
      DataBinder exportsData = ArchiveUtils.readExportsFile(this.m_archiveDir, null);
      DataResultSet batchTable = (DataResultSet)exportsData.getResultSet("BatchFiles");

      if (batchTable == null)
      {
        batchTable = new DataResultSet(ArchiveUtils.BATCHFILE_COLUMNS);
        exportsData.addResultSet("BatchFiles", batchTable);
      }
      int totalNum = 0;
      int rowCount = 0;
      int matchRow = -1;
      String exportBatchName = batchFileName;
      FieldInfo[] exportBatchIndices = ResultSetUtils.createInfoList(batchTable, new String[] { "aNumDocuments", "aBatchFile" }, true);

      // Sums aNumDocuments over every row and notes the first row whose directory matches
      // rootBatchDir; matchRow is that row's index, or -1 if none matches. For
      // example, rows a/x.hda with 3 documents and b/y.hda with 5, and rootBatchDir b/, give
      // totalNum 8, matchRow 1 and exportBatchName b/y.hda. Unparseable counts are treated as 0.
      for (batchTable.first(); batchTable.isRowPresent(); batchTable.next())
      {
        String numDocumentsStr = batchTable.getStringValue(exportBatchIndices[0].m_index);
        int numDocuments = NumberUtils.parseInteger(numDocumentsStr, 0);

        totalNum += numDocuments;
        String aBatchFile = batchTable.getStringValue(exportBatchIndices[1].m_index);

        String aRootDir = getDirectory(aBatchFile);
        if ((matchRow < 0) && rootBatchDir.equals(aRootDir))
        {
          matchRow = rowCount;
          exportBatchName = aBatchFile;
        }
        ++rowCount;
      }

      boolean isError = false;
      // Reaching the cap blocks the capture. The flag and the limit are returned as output keys.
      if (totalNum >= this.m_maxNumExceptionsDoc)
      {
        this.m_binder.putLocal("isMaxNumExceptions", "1");
        this.m_binder.putLocal("maxNumExceptions", "" + this.m_maxNumExceptionsDoc);

        appendOutputKeys("isMaxNumExceptions,maxNumExceptions");

        isError = true;
      }

      // A new batch starts with content file number 1, so its files go under rootBatchDir followed
      // by 1/.
      String contentFileNumber = "1";
      boolean foundExistingBatch = false;
      DataBinder batchData = null;
      DataResultSet exportedResults = null;
      if (!isError)
      {
        if (matchRow >= 0)
        {
          // An existing batch supplies its own ContentFileNumber and its earlier ExportResults.
          batchData = ArchiveUtils.readBatchData(this.m_archiveDir, exportBatchName);

          foundExistingBatch = true;
          contentFileNumber = batchData.getLocal("ContentFileNumber");

          exportedResults = (DataResultSet)batchData.getResultSet("ExportResults");

          if (exportedResults != null)
          {
            FieldInfo fi = new FieldInfo();
            exportedResults.getFieldInfo("dID", fi);
            // A dID already in the batch is not captured twice; the existing batch name is
            // returned instead.
            Vector oldVec = exportedResults.findRow(fi.m_index, dID);

            if (oldVec != null)
            {
              this.m_binder.putLocal("isAlreadyCaptured", "1");
              this.m_binder.putLocal("exceptionBatchName", exportBatchName);
              Report.trace("archiver", "checkCopyToExceptionsArchive already captured dID=" + dID + " exportBatchNam=" + exportBatchName, null);

              appendOutputKeys("isAlreadyCaptured,exceptionBatchName");
              isError = true;
            }

          }

        }
        else
        {
          batchData = new DataBinder(true);
        }
      }

      if (!isError)
      {
        // For example, rootBatchDir b/ with contentFileNumber 1 gives b/1/. Files are renamed out
        // of the temp folder into the archive directory, and the docList paths are rewritten again
        // to match.
        String targetBatchDir = rootBatchDir + contentFileNumber + "/";

        moveCopyOrDeleteReferencedFiles(tempFilesDir, this.m_archiveDir, targetBatchDir, docList, false, false);

        // The first capture uses docList itself as the batch result set. Later captures merge its
        // fields and rows into the existing set.
        if (exportedResults == null)
        {
          exportedResults = docList;
          batchData.addResultSet("ExportResults", exportedResults);
        }
        else
        {
          exportedResults.mergeFields(docList);
          exportedResults.merge(null, docList, false);
        }

        String priorBatchToDelete = null;
        String numRowsStr = "" + exportedResults.getNumRows();
        // An existing batch is rewritten under the next numbered name, so b/y.hda becomes
        // b/y~1.hda and b/y~1.hda becomes b/y~2.hda. The exports row gets the new name and row
        // count, and the old file is deleted only after the new one is saved.
        if (foundExistingBatch)
        {
          priorBatchToDelete = this.m_archiveDir + exportBatchName;

          exportBatchName = createNextBatchFileName(exportBatchName);
          batchTable.setCurrentRow(matchRow);
          batchTable.setCurrentValue(exportBatchIndices[0].m_index, numRowsStr);

          batchTable.setCurrentValue(exportBatchIndices[1].m_index, exportBatchName);

        }
        else
        {
          // A new batch is marked as the last content file and gets a NEW exports row that carries
          // the source instance name. The source batch directory's docmetadefinition.hda is copied
          // next to it.
          batchData.putLocal("ContentFileNumber", contentFileNumber);
          batchData.putLocal("IsLastFile", "1");
          DataBinder tempBinder = new DataBinder();
          tempBinder.putLocal("aBatchFile", exportBatchName);
          tempBinder.putLocal("aState", "NEW");
          tempBinder.putLocal("IDC_Name", sourceIdcName);
          tempBinder.putLocal("aIsTableBatch", "0");
          tempBinder.putLocal("aNumDocuments", numRowsStr);

          Vector newRow = batchTable.createRow(tempBinder);
          batchTable.addRow(newRow);

          String batchDirPath = this.m_archiveDir + rootBatchDir;
          FileUtils.checkOrCreateDirectory(batchDirPath, 0);

          String sourceBatchPath = sourceArchiveDir + sourceBatchName;
          String sourceBatchDir = getDirectory(sourceBatchPath);

          String docMetaDefName = "DocMetaDefinition".toLowerCase() + ".hda";

          String fromFilePath = sourceBatchDir + docMetaDefName;
          String toFilePath = batchDirPath + docMetaDefName;
          FileUtils.copyFile(new File(fromFilePath), new File(toFilePath), true);
        }

        // NumRows is the batch's full row count after merging, not just this document's rows;
        // aTotalLastExported below holds the same count.
        batchData.putLocal("NumRows", numRowsStr);
        ResourceUtils.serializeDataBinder(this.m_archiveDir, exportBatchName, batchData, true, false);

        if (priorBatchToDelete != null)
        {
          FileUtils.deleteFile(priorBatchToDelete);
        }

        ArchiveUtils.writeExportsFile(this.m_archiveDir, exportsData);

        exceptionsArchiveData.putLocal("aTotalLastExported", numRowsStr);
        exceptionsArchiveData.putLocal("aLastExport", LocaleUtils.formatODBC(new Date(curTime)));

        // Each listed field that has a value in the source archive's archive.hda is copied onto
        // the exceptions archive. Fields absent there keep their current value.
        String fieldsToInheritStr = this.m_binder.getLocal("ArchiverImportExceptionsFieldsToInherit");
        Vector fieldsToInheritList = StringUtils.parseArrayEx(fieldsToInheritStr, ',', '^', true);

        int numInheritFields = fieldsToInheritList.size();

        if (numInheritFields > 0)
        {
          DataBinder sourceArchiveBinder = new DataBinder();

          ResourceUtils.serializeDataBinder(sourceArchiveDir, "archive.hda", sourceArchiveBinder, false, false);

          for (int i = 0; i < numInheritFields; ++i)
          {
            String archiveField = (String)fieldsToInheritList.elementAt(i);
            String archiveValue = sourceArchiveBinder.getLocal(archiveField);
            if (archiveValue != null)
            {
              exceptionsArchiveData.putLocal(archiveField, archiveValue);
            }
          }
        }
        ArchiveUtils.writeArchiveFile(this.m_archiveDir, exceptionsArchiveData, false);

        // The collection's moniker is signalled only after the batch, exports and archive files
        // are all written.
        String monikerString = this.m_currentCollection.getMoniker();

        MonikerWatcher.notifyChanged(monikerString);

        this.m_binder.putLocal("exceptionBatchName", exportBatchName);
        this.m_binder.putLocal("exceptionCollectionName", this.m_currentCollection.m_name);

        // totalNum counts documents in the batches scanned before this capture; one is added for
        // this document.
        this.m_binder.putLocal("exceptionTotalDocsCaptured", "" + (totalNum + 1));

        appendOutputKeys("exceptionBatchName,exceptionCollectionName,exceptionTotalDocsCaptured");

        movedEntry = true;
      }
      return movedEntry;
    }
    finally
    {
      // Runs on every exit after the early checks and removes this document's temp folder whether
      // or not the capture succeeded.
      String tempDir = tempFilesDir + tempRelativeBatchDir;
      File tempDirFile = new File(tempDir);
      FileUtils.deleteDirectory(tempDirFile, true);
    }
  }

  /**
   * Adds a trailing slash so results can be compared and concatenated as directory prefixes.
   */
  public String getDirectory(String path)
  {
    return FileUtils.getDirectory(path) + "/";
  }

  /**
   * Builds a new name for a rewritten batch file by raising a numeric suffix after "~". A
   * non-numeric suffix parses as 0 and becomes 1. A "~" at position 0 is not treated as a suffix,
   * so "~3.hda" gives "~3~1.hda".
   */
  public String createNextBatchFileName(String batchName)
  {
    // 46 is '.', strip the file extension
    int index = batchName.lastIndexOf(46);

    if (index >= 0)
    {
      batchName = batchName.substring(0, index);
    }

    index = batchName.indexOf("~");

    int suffixNum = 1;
    if (index > 0)
    {
      String suffix = batchName.substring(index + 1);

      batchName = batchName.substring(0, index);

      suffixNum = NumberUtils.parseInteger(suffix, 0);
      ++suffixNum;
    }

    return batchName + "~" + suffixNum + ".hda";
  }

  /**
   * Applies the per-row operation to every row of archiveList and leaves the cursor past the last
   * row.
   */
  public void moveCopyOrDeleteReferencedFiles(String currentDir, String targetDir, String batchRelativeDir, DataResultSet archiveList, boolean isCopy, boolean isDelete)
    throws DataException, ServiceException
  {
    FieldInfo[] fileKeys = lookupFilePathKeys(archiveList);

    archiveList.first();

    while (archiveList.isRowPresent())
    {
      moveCopyOrDeleteReferencedFilesSpecificRow(currentDir, targetDir, batchRelativeDir, archiveList, isCopy, fileKeys);

      archiveList.next();
    }
  }

  /**
   * For each file path column present in the row, it drops the first two segments of the stored
   * path, prefixes batchRelativeDir, and then copies or renames the file there. For example,
   * x/y/z/a.doc with batchRelativeDir b/1/ becomes b/1/z/a.doc. The row value is changed before
   * the file operation.
   */
  public void moveCopyOrDeleteReferencedFilesSpecificRow(String currentDir, String targetDir, String batchRelativeDir, DataResultSet currentRow, boolean isCopy, FieldInfo[] fileKeys)
    throws DataException, ServiceException
  {
    for (int i = 0; i < fileKeys.length; ++i)
    {
      FieldInfo fi = fileKeys[i];
      // Columns absent from the result set carry a negative index and are skipped, as are empty
      // paths.
      if (fi.m_index < 0) {
        continue;
      }
      String relativePath = currentRow.getStringValue(fi.m_index);
      if (relativePath.length() <= 0) {
        continue;
      }
      String curPath = currentDir + relativePath;

      // drop the first two leading path segments
      int index = relativePath.indexOf("/");
      if (index >= 0)
      {
        relativePath = relativePath.substring(index + 1);
        index = relativePath.indexOf("/");
        if (index >= 0) {
          relativePath = relativePath.substring(index + 1);
        }
      }

      relativePath = batchRelativeDir + relativePath;

      currentRow.setCurrentValue(fi.m_index, relativePath);

      String targetPath = targetDir + relativePath;
      // Creates any missing subdirectories under targetDir before the file is placed.
      FileUtils.checkOrCreateSubDirectory(targetDir, relativePath);

      if (isCopy)
        FileUtils.copyFile(new File(curPath), new File(targetPath), true);
      else
        FileUtils.renameFile(curPath, targetPath);
    }
  }

  /**
   * Looks up the three file keys plus one dRenditionN:path column for each N from 1 to
   * AdditionalRenditions.m_maxNum. Absent columns are expected to come back with a negative index,
   * which the row method skips.
   */
  public FieldInfo[] lookupFilePathKeys(DataResultSet drset)
    throws DataException
  {
    String[] keys = { "primaryFile", "alternateFile", "webViewableFile" };

    Vector results = new Vector<>();
    for (int i = 0; i < keys.length; ++i)
    {
      results.addElement(keys[i]);
    }

    for (int j = 0; j < AdditionalRenditions.m_maxNum; ++j)
    {
      results.addElement("dRendition" + (j + 1) + ":path");
    }

    String[] filePathKeys = new String[results.size()];
    results.copyInto(filePathKeys);
    return ResultSetUtils.createInfoList(drset, filePathKeys, false);
  }

  /**
   * Returns false when lastexception.hda in archiveDir records the same dID and sourceBatchName
   * with a reportTime inside the window. Otherwise it saves this pair and the current time and
   * returns true. With a 4-hour window, a repeat after 3 hours returns false and keeps the saved
   * time, so the window counts from the last report. Any exception, such as a bad date, also
   * returns false. When checkPrevEntry is false, the file is overwritten without checking.
   */
  protected boolean checkLastExceptionFile(long curTime, String archiveDir, String sourceBatchName, String dID, boolean checkPrevEntry)
  {
    boolean retVal = true;
    try
    {
      DataBinder savedBinder = new DataBinder();
      if (checkPrevEntry)
      {
        boolean isThere = ResourceUtils.serializeDataBinder(archiveDir, "lastexception.hda", savedBinder, false, false);

        if (isThere)
        {
          String savedID = savedBinder.getLocal("dID");
          String savedSourceBatchName = savedBinder.getLocal("sourceBatchName");
          if ((savedID != null) && (savedID.equals(dID)) && (savedSourceBatchName != null) && (savedSourceBatchName.equals(sourceBatchName)))
          {
            String rptTime = savedBinder.getLocal("reportTime");
            if (rptTime != null)
            {
              Date rptTimeAsDate = savedBinder.parseDate("reportTime", rptTime);

              long rptTimeAsLong = rptTimeAsDate.getTime();
              // 3600000 milliseconds per hour times the hour setting; the long literal makes the
              // product a long, so large settings do not overflow int.
              if (curTime - rptTimeAsLong < 3600000L * this.m_minTimeBetweenDuplicateEmailsInHours)
              {
                retVal = false;
              }
            }
          }
        }
      }
      if (retVal)
      {
        savedBinder.putLocal("dID", dID);
        savedBinder.putLocal("sourceBatchName", sourceBatchName);

        savedBinder.putLocalDate("reportTime", new Date(curTime));

        ResourceUtils.serializeDataBinder(archiveDir, "lastexception.hda", savedBinder, true, false);
      }
    }
    catch (Exception e)
    {
      retVal = false;
      SystemUtils.dumpException(null, e);
    }
    return retVal;
  }

  /**
   * Keeps outputKeys as a comma-separated list. Repeated names are not filtered out.
   */
  public void appendOutputKeys(String keys)
  {
    String curKeys = this.m_binder.getLocal("outputKeys");
    if (curKeys != null)
    {
      curKeys = curKeys + "," + keys;
    }
    else
    {
      curKeys = keys;
    }
    this.m_binder.putLocal("outputKeys", curKeys);
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 97157 $";
  }
}
