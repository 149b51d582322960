/*
 * Manages zip-file renditions of a content item, where the zip holds each rendition as an entry
 * plus a "manifest.hda" entry listing them in a "manifest" result set. Every operation works
 * through the BranoLioHelper given to init, which supplies the current zip path, the
 * static-rendition folder and the manifest data. deleteRendition drops named entries and rewrites
 * the manifest. After a conversion job finishes, mergeConversionResultWithCurrentRendition either
 * carries the current zip's renditions into the job's zip and copies that zip over the current
 * one, or moves a single returned file into the current zip. getHardBinder and getHardManifest
 * read the manifest for these steps.
 */
package branolio.storageimplementors;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.io.IdcRandomAccessByteFile;
import zendatra.io.zip.IdcZipEntry;
import zendatra.io.zip.IdcZipFile;
import zendatra.refinery.PostConversionActions;
import zendatra.resource.ResourceCacheState;
import zendatra.zip.IdcZipFunctions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import branolio.BranoLioHelper;

/**
 * init must be called with a non-null helper before any other method, since they all read
 * m_zipHelper without a null check.
 */
public class ZipStorageBase
{
    // Rendition model flag and extension
    public final static String F_ZIP_RENDITION_FLAG = "Z";                  //$NON-NLS-$
    /**
     * The rendition flag "Z" is also written into the job binder by
     * mergeConversionResultWithCurrentRendition to mark which rendition slot holds the zip.
     */
    public final static String F_ZIP_RENDITION_EXTENSION = "zip";           //$NON-NLS-$

    protected BranoLioHelper m_zipHelper = null;

    public ZipStorageBase()
    {
    }

    public void init(BranoLioHelper zipHelperS)
    {
        // A null argument is ignored and any helper set earlier is kept, so a second init(null)
        // does not clear the state.
        if (zipHelperS != null) {
            m_zipHelper = zipHelperS;
        }
    }

    public String getRenditionFlag()
    {
        return F_ZIP_RENDITION_FLAG;
    }

    public String getRenditionExtension()
    {
        return F_ZIP_RENDITION_EXTENSION;
    }

    /**
     * Removes the static-access copies of the extracted renditions, first on disk and then in the
     * resource cache.
     */
    public void deleteRenditionsForStaticAccess() throws ServiceException, DataException
    {
        FieldInfo[] fieldMaps = m_zipHelper.getFieldInfoMap(0);
        // With no field map for type 0, the rendition-name column cannot be found, so neither the
        // files nor the cache are touched.
        if (fieldMaps == null) {
            return;
        }
        String dId = m_zipHelper.m_branoLioData.get("dID");

        Report.trace("renditions",
                            "Removing static renditions from " + m_zipHelper.m_staticRenPathRoot, null);
        // The whole static folder is deleted in one step, so every rendition extracted there goes
        // at once, not just those in the list below.
        FileUtils.deleteDirectory(new File(m_zipHelper.m_staticRenPathRoot), true);

        // clean up cachedResources that are static renditions

        int extRenditionNameIndx = fieldMaps[0].m_index;

        m_zipHelper.m_defaultExtractedRenditionsList.first();
        while (m_zipHelper.m_defaultExtractedRenditionsList.isRowPresent()) {
            String rendName = m_zipHelper.m_defaultExtractedRenditionsList.getStringValue(extRenditionNameIndx);
            String cacheStaticPathId = "rendstaticUrl://" + dId + rendName; //$NON-NLS-$
            ResourceCacheState.removeTemporaryCache(cacheStaticPathId);
            m_zipHelper.m_defaultExtractedRenditionsList.next();
        }
    }

    /**
     * Removes the named renditions from the zip and its manifest.
     * Returns the names of the renditions that were deleted.
     */
    public List deleteRendition(String renditionsToDelete, int auxType, Map args) throws ServiceException,
            DataException
    {
        String zipPath = m_zipHelper.m_renPath;
        // The manifest result set for auxType is reloaded from the zip on disk first, so the match
        // below runs against what the zip holds right now.
        m_zipHelper.extractResultSetByType(zipPath, auxType, true, m_zipHelper.m_branoLioData);

        DataResultSet[] renListParam = new DataResultSet[1];
        FieldInfo[] infoFi = m_zipHelper.getResultSetWithInfoMap(auxType, renListParam, true);
        DataResultSet renList = renListParam[0];
        // infoFi[0] and infoFi[1] are taken as the name and entry-path columns of the manifest
        // result set.
        int nameIndex = infoFi[0].m_index;
        int pathIndex = infoFi[1].m_index;

        Vector<String> rendsToDelete = StringUtils.parseArray(renditionsToDelete, ',', '&');
        int deleteCount = rendsToDelete.size();
        List<String> deletedRenditions = new ArrayList<>();

        IdcRandomAccessByteFile randAccessBytes = null;
        IdcZipFile idcZip = null;
        try {
            IdcZipFunctions.initZipEnvironment();
            randAccessBytes = new IdcRandomAccessByteFile(zipPath, 1048576);
            idcZip = new IdcZipFile(randAccessBytes);
            idcZip.init(IdcZipFunctions.m_defaultZipEnvironment);

            boolean rebuildZip = false;
            // Each requested name is matched case-insensitively against the manifest and only its
            // first matching row is removed, because of the break. Names with no match are
            // skipped. For "a,b" where only "A" exists, the result is ["A"], spelled as the
            // manifest stores it.
            for (int i = 0; i < deleteCount; i++) {
                String renToDelete = rendsToDelete.elementAt(i);
                renList.first();
                while (renList.isRowPresent()) {
                    String renName = renList.getStringValue(nameIndex);
                    if (renToDelete.equalsIgnoreCase(renName)) {
                        deletedRenditions.add(renName);
                        rebuildZip = true;
                        String extRenditionPath = renList.getStringValue(pathIndex);
                        Report.trace("renditions",
                                "deleting rendition: " + renName + "; zip entry: " + extRenditionPath, null); //$NON-NLS-$
                        // The entry is dropped from the entry map by its path, so the data leaves
                        // the archive only when the zip is rewritten below.
                        idcZip.m_entries.remove(extRenditionPath);
                        renList.deleteCurrentRow();
                        break;
                    }
                    renList.next();
                }
            }

            // The zip is rewritten only if at least one rendition matched; otherwise the file on
            // disk is left unchanged.
            if (rebuildZip) {
                // rewrite the manifest without the deleted renditions
                DataBinder tmpBinder = new DataBinder();
                String resultSetName = m_zipHelper.getResultSetName(auxType);
                tmpBinder.addResultSet(resultSetName, renList);
                // The pruned result set replaces manifest.hda under the helper's result-set name
                // for this auxType, keeping the manifest and the remaining entries in step.
                IdcZipFunctions.addEntryFromDataBinder(idcZip, "manifest.hda", tmpBinder, null); //$NON-NLS-$
                idcZip.finish(-1);
            }

        } catch (Exception exp) {
            Report.trace("renditions", null, exp);
            // Any failure, I/O or data, reaches the caller as a ServiceException after being
            // traced; the finally block still closes both handles.
            throw new ServiceException(exp);
        } finally {
            try {
                if (idcZip != null) {
                    idcZip.close();
                }
                if (randAccessBytes != null) {
                    randAccessBytes.close();
                }
            } catch (IOException byteExp) {
                Report.trace(null, null, byteExp);
            }
        }
        return deletedRenditions;
    }


    /**
     * No-op.
     */
    public void deleteManifest() throws DataException, ServiceException
    {
    }

    /**
     * This method is called AFTER an IBR job is completed.
     * It merges the conversion results with the current rendition.
     */
    public void mergeConversionResultWithCurrentRendition(ExecutionContext cxt) throws ServiceException
    {
        // Both objects must have been cached on the context by the caller: the current zip's file
        // name and the parameter array, holding the post-conversion actions first and the job
        // binder second.
        String zipRendFileName = (String)cxt.getCachedObject("zipRendFileName"); //$NON-NLS-$
        Object[] parameter = (Object[])cxt.getCachedObject(
          "processRefineryConversionResults:parameters");     //$NON-NLS-$

        PostConversionActions ibrPca = (PostConversionActions)parameter[0];
        String ibrJobTmpDir = ibrPca.m_tempDir;

        DataBinder jobBinder = (DataBinder)parameter[1];
        String rendSteps = jobBinder.getLocal("AdditionalRenditions"); //$NON-NLS-$

        // AdditionalRenditions lists the renditions the job produced, and its size picks the
        // branch below. With zero entries the zip flag goes into dRendition1, with one into
        // dRendition2, and with two or more the second entry may be moved into the zip.
        Vector<String> rendList = StringUtils.parseArray(rendSteps, ',', ',');
        int numJobRenditions = rendList.size();

        String jobZipRendFileName = jobBinder.getLocal("BRANOLIO:filename"); //$NON-NLS-$
        if (jobZipRendFileName == null) {
            // IBR did not return a 'BRANOLIO' rendition
            if (numJobRenditions <= 1) {
                String rend = "dRendition1"; //$NON-NLS-$
                if (numJobRenditions == 1) {
                    rend = "dRendition2"; //$NON-NLS-$
                }
                jobBinder.putLocal(rend, F_ZIP_RENDITION_FLAG);
                return;

            } else if (numJobRenditions > 1) {
                String renditionForZip = rendList.elementAt(1);
                if (!renditionForZip.equalsIgnoreCase("BRANOLIO")) { //$NON-NLS-$
                    // The job temp directory and the returned file name are joined with no
                    // separator added, so m_tempDir is expected to end with one.
                    String rendfile = ibrJobTmpDir + jobBinder.getLocal(renditionForZip + ":filename"); //$NON-NLS-$
                    boolean moveSuccess = moveRenditionToZip(m_zipHelper.m_renPath, renditionForZip, rendfile);
                    if (moveSuccess) {
                        // On success the binder is made to report the zip as the job's second
                        // rendition, e.g. "web,pdf" becomes "web,BRANOLIO", with the zip's
                        // own file name.
                        jobBinder.putLocal("BRANOLIO:filename", zipRendFileName); //$NON-NLS-$
                        // reset the 'AdditionalRenditions' key in the binder
                        jobBinder.putLocal("AdditionalRenditions", rendList.elementAt(0) //$NON-NLS-$
                                + ",BRANOLIO"); //$NON-NLS-$
                    } else {
                        // set the job status to 'failed'
                        Report.trace("renditions",
                                "The IBR returned 2 renditions, to a content item with attachments. " //$NON-NLS-$
                                + "FAILED to move attachment '" + renditionForZip + "' to be an attachment.", null); //$NON-NLS-$ //$NON-NLS-$
                        // A failed move does not throw; it marks the conversion as failed in the
                        // binder with a message key so the job status shows the error.
                        jobBinder.putLocal("dConversionState", "Failed"); //$NON-NLS-$ //$NON-NLS-$
                        jobBinder.putLocal("dConvMessage", "!csZipMergeFailedAfterIBRSuccess"); //$NON-NLS-$ //$NON-NLS-$
                    }
                    return;
                }
            }

        } else {
            // The job did return a zip: the current zip's renditions are merged into it, and only
            // then does it replace the current zip file.
            String ibrZipPath = ibrJobTmpDir + jobZipRendFileName;
            boolean mergeOK = mergeIBRJobZipWithCurrentZip(m_zipHelper.m_renPath, ibrZipPath);
            if (mergeOK) {
                // The job zip overwrites the file at m_renPath, so the merge has to finish first
                // or renditions in the current zip would be lost.
                FileUtils.copyFileEx(ibrZipPath, m_zipHelper.m_renPath, 0);
            } else {
                // there was an error merging
                // set the job status to 'failed'
                Report.trace("renditions",
                        "The required zip rendition merge FAILED.", null); //$NON-NLS-$
                jobBinder.putLocal("dConversionState", "Failed"); //$NON-NLS-$ //$NON-NLS-$
                jobBinder.putLocal("dConvMessage", "!csZipMergeFailedAfterIBRSuccess"); //$NON-NLS-$ //$NON-NLS-$
            }
        }
    }

    public void convertToStorageModel(String orgModelFlag, IdcFileDescriptor orgDescriptor, Map args) throws ServiceException
    {
        if (orgModelFlag.equals("D")) { //$NON-NLS-$
        }
    }

    /**
     * Returns true if the rendition was moved into the zip.
     */
    protected boolean moveRenditionToZip(final String webZipPath, final String rendName, final String rendPath)
    {
        IdcRandomAccessByteFile randFile = null;
        boolean moveSuccess = false;
        try {
            IdcZipFunctions.initZipEnvironment();
            randFile = new IdcRandomAccessByteFile(webZipPath, 1048576);
            IdcZipFile webZip = new IdcZipFile(randFile);
            webZip.init(IdcZipFunctions.m_defaultZipEnvironment);

            DataResultSet webManifest = getHardManifest(webZip);

            // Looks up the rendition name in the manifest's first column to decide whether to add
            // a new entry or replace an existing one.
            List rendRow = webManifest.findRow(0, rendName, 0, 0);
            if (rendRow == null) {
                // rendition was not found in the web zip
                // we add a new entry to the zipfile (and manifest)
                String entryName = FileUtils.getName(rendPath);
                // A new entry is named after the file's own name, and that same name is stored as
                // the path in the new manifest row.
                IdcZipFunctions.addEntryFromFile(webZip, entryName, rendPath, null);

                // The new row fills six columns in manifest order: name, a fixed description,
                // entry path, then three empty fields.
                Vector newRow = new Vector();
                newRow.add(0, rendName);
                newRow.add(1, "rendition returned by IBR"); //$NON-NLS-$
                newRow.add(2, entryName);
                newRow.add(3, "");  //$NON-NLS-$
                newRow.add(4, "");  //$NON-NLS-$
                newRow.add(5, "");  //$NON-NLS-$
                webManifest.addRow(newRow);

                DataBinder tmpBinder = new DataBinder();
                tmpBinder.addResultSet("manifest", webManifest); //$NON-NLS-$
                IdcZipFunctions.addEntryFromDataBinder(webZip, "manifest.hda", tmpBinder, null); //$NON-NLS-$

            } else {
                // rendition was found in the web zip
                IdcZipFunctions.addEntryFromFile(webZip, (String)rendRow.get(2), rendPath, null);
            }

            webZip.finish(0);
            // Success is set only after finish returns, so any exception while adding entries or
            // writing the manifest yields false.
            moveSuccess = true;

        } catch (Exception exp) {
            // Errors are traced and turned into a false result, not thrown, so the caller can mark
            // the job failed itself.
            Report.trace("renditions", null, exp);
            moveSuccess = false;
        } finally {
            try {
                if (randFile != null) {
                    randFile.close();
                }
            } catch (IOException byteExp) {
                Report.trace(null, null, byteExp);
            }
        }
        return moveSuccess;
    }


    /**
     * Returns true if a merge was done.
     */
    protected boolean mergeIBRJobZipWithCurrentZip(final String webZipPath, final String ibrJobPath) throws ServiceException
    {
        // Copies every rendition in the current zip that has an original name into the job's zip
        // and adds matching rows to the job's manifest. The job zip is then rewritten, ready to be
        // copied over the current one.
        IdcRandomAccessByteFile webRandAccess = null;
        IdcRandomAccessByteFile ibrJobRandAccess = null;
        boolean mergeSuccess = false;
        try {
            IdcZipFunctions.initZipEnvironment();
            webRandAccess = new IdcRandomAccessByteFile(webZipPath, 1048576);
            IdcZipFile webZip = new IdcZipFile(webRandAccess);
            webZip.init(IdcZipFunctions.m_defaultZipEnvironment);

            DataResultSet webManifest = getHardManifest(webZip);
            ibrJobRandAccess = new IdcRandomAccessByteFile(ibrJobPath, 1048576);
            IdcZipFile ibrZip = new IdcZipFile(ibrJobRandAccess);
            ibrZip.init(IdcZipFunctions.m_defaultZipEnvironment);

            DataBinder ibrBinder = getHardBinder(ibrZip);
            DataResultSet ibrJobManifest = (DataResultSet)ibrBinder.getResultSet("manifest"); //$NON-NLS-$

            webManifest.first();
            while (webManifest.isRowPresent()) {
                boolean doCopy = false;
                Map<String, String>webRow = webManifest.getCurrentRowMap();

                String webextRenditionOriginalName
                    = webRow.get("extRenditionOriginalName"); //$NON-NLS-$
                String webextRenditionName = webRow.get("extRenditionName"); //$NON-NLS-$

                String copyName = webextRenditionName;

                // Only rows with a non-empty original name are carried across. A row with no value
                // in that column raises an exception here, which the catch below turns into a
                // false result.
                if (webextRenditionOriginalName.length() > 0) {
                    doCopy = true;
                    int renamer = 1;
                    List<String> collideRow = null;
                    // Renames until no row in the job manifest has the name, e.g. "att" taken
                    // gives "att[1]", and if that is taken too, "att[2]".
                    do {
                        collideRow = ibrJobManifest.findRow(0, copyName, 0, 2);
                        if (collideRow != null) {
                            copyName = webextRenditionName + "[" + renamer + "]";   //$NON-NLS-$
                            ++renamer;
                        }
                    } while (collideRow != null);
                }

                if (doCopy) {
                    Report.trace("renditions",
                            "copying rendition to current version: " + copyName, null); //$NON-NLS-$

                    String webextRenditionPath = webRow.get("extRenditionPath"); //$NON-NLS-$
                    IdcZipEntry webEntry = webZip.getEntry(webextRenditionPath, -1);
                    // A manifest row without its zip entry aborts the whole merge, and the job zip
                    // is not rewritten because finish is never reached.
                    if (webEntry == null) {
                        Report.trace("renditions",
                                "zip entry listed in manifest, but not in zip: " + webextRenditionName, null); //$NON-NLS-$
                        return false;
                    }

                    Vector row = new Vector();
                    row.add(0, copyName);
                    row.add(1, webRow.get("extRenditionDescription")); //$NON-NLS-$
                    // The copied row keeps the current zip's entry path, because putEntry below
                    // adds the entry under that same path in the job zip.
                    row.add(2, webextRenditionPath);
                    row.add(3, webextRenditionOriginalName);
                    row.add(4, webRow.get("extRenditionParams")); //$NON-NLS-$
                    row.add(5, webRow.get("extRenditionType")); //$NON-NLS-$
                    ibrJobManifest.addRow(row);

                    ibrZip.putEntry(webEntry, -1);
                }

                webManifest.next();
            }

            // The enlarged manifest is stored back in the job's binder so that any other result
            // sets in that binder are written out with it.
            ibrBinder.addResultSet("manifest", ibrJobManifest); //$NON-NLS-$
            IdcZipFunctions.addEntryFromDataBinder(ibrZip, "manifest.hda", ibrBinder, null); //$NON-NLS-$
            ibrZip.finish(-1);
            mergeSuccess = true;

        } catch (Exception exp) {
            Report.trace("renditions", null, exp);
            mergeSuccess = false;
        } finally {
            try {
                if (ibrJobRandAccess != null){
                    ibrJobRandAccess.close();
                }
                if (webRandAccess != null){
                    webRandAccess.close();
                }
            } catch (IOException byteExp) {
                Report.trace(null, null, byteExp);
            }
        }
        return mergeSuccess;
    }


    protected DataBinder getHardBinder(final IdcZipFile zip) throws IOException, DataException
    {
        // A zip without manifest.hda is treated as an error, not as empty, so callers never work
        // with a missing manifest.
        IdcZipEntry entry = zip.getEntry("manifest.hda", -1); //$NON-NLS-$
        if (entry == null) {
            String msg = LocaleUtils.encodeMessage(
                    "csZipRenditionManifestNotPresentInCurrentZip", null);  //$NON-NLS-$
            throw new DataException(msg);
        }
        return IdcZipFunctions.extractEntryAsDataBinder(entry);
    }


    protected DataResultSet getHardManifest(final IdcZipFile zip) throws IOException, DataException
    {
        final DataBinder binder = getHardBinder(zip);
        // The cast assumes the binder's "manifest" result set is a DataResultSet; if the binder
        // has none, the null is returned to the caller.
        return (DataResultSet)binder.getResultSet("manifest"); //$NON-NLS-$
    }


    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 142967 $"; //$NON-NLS-$
    }

}
