/*
 * Writes each content item of a folio into a zip stream, together with a metadata file holding the
 * item's revision fields. init wraps the caller's outputStream in a ZipOutputStream unless it
 * already is one. beginNode and endNode are called in nested order during the walk and keep
 * m_parentDir as the folder path of the current node, so folders and nested folios become
 * directories in the zip. finish closes the stream. In archive mode entries are named by node id;
 * otherwise they use the item's display name, made unique within the zip.
 */
package folios.iterators;

import folios.FolioDataHelper;
import folios.FolioIteratorCallback;
import folios.FolioManager;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.ResultSet;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.resource.ResourceUtils;
import zendatra.server.Service;
import zendatra.util.IdcMessage;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FolioZipIterator implements FolioIteratorCallback
{
  ZipOutputStream m_zos = null;
  /**
   * Folder path of the current node, ending in a slash, or empty at the top level; beginNode
   * appends to it and endNode trims it.
   */
  String m_parentDir = "";
  boolean m_hasItems = false;
  /**
   * Set from isZipArchive; selects entry names based on node id instead of display names.
   */
  boolean m_isArchive = false;
  FolioManager m_manager = null;
  /**
   * Entry names already used, so that two items with the same display name in the same folder get
   * distinct names.
   */
  Map m_entryFilenameMap = null;

  public void init(DataBinder folio, FolioManager manager, Map options)
       throws DataException, ServiceException
  {
     m_manager = manager;
     m_entryFilenameMap = new HashMap();
     OutputStream os = (OutputStream)options.get("outputStream");
     if (os instanceof ZipOutputStream)
        m_zos = (ZipOutputStream)os;
     else
        m_zos = new ZipOutputStream(os);
     m_isArchive = StringUtils.convertToBool((String)options.get("isZipArchive"), false);
  }

  public void finish() throws DataException, ServiceException
  {
     try
     {
        // Closing the ZipOutputStream also writes the zip directory; an I/O error here is reported.
        m_zos.close();
     }
     catch (IOException ioe)
     {
        throw new DataException("!csCpdCouldNotWriteZipFile", ioe);
     }
  }

  public void beginNode(int depth, String id, String type, DataBinder folio)
      throws DataException, ServiceException
  {
     Map props = FolioDataHelper.getNodeProperties(folio, id);
     String dFormat = (String)props.get("xcsd:dFormat");

     // Folder nodes and nested folios only add their localized name to the path; they get no entry
     // of their own.
     if (type.equals("node") || (dFormat != null && dFormat.equals("text/xcsr")))
     {
        String name = LocaleResources.localizeMessage(
           LocaleUtils.encodeMessage((String)props.get("xcst:name"), null), m_manager.m_service);
        m_parentDir = m_parentDir + name + "/";
        return;
     }

     String docName = (String)props.get("xcsd:dDocName");
     if (docName == null || docName.length() == 0)
        return;

     if (StringUtils.convertToBool((String)props.get("xcst:isLinkBroken"), false))
        return;

     String query = null;
     DataBinder serviceBinder = new DataBinder();

     boolean isLocked = StringUtils.convertToBool((String)props.get("xcst:lockContentID"), false);
     // A locked item, or any item in a folio whose root is marked xcst:isArchive, is read at its
     // stored dID; other items are read at the current indexed revision.
     boolean isArchive = StringUtils.convertToBool(FolioDataHelper.getRootProperty(folio, "xcst:isArchive"), false);
     if (isLocked || isArchive)
     {
        String dID = (String)props.get("xcsd:dID");
        serviceBinder.putLocal("dID", dID);
        query = "QdocInfo";
     }
     else
     {
        serviceBinder.putLocal("dDocName", docName);
        query = "QdocInfoCurrentIndexed";
     }

     ResultSet rset = m_manager.m_workspace.createResultSet(query, serviceBinder);

     // A missing revision stops the whole zip with an error that names the item.
     if (rset.isEmpty())
        throw new ServiceException(null,
           new IdcMessage("csCpdCouldNotFindItemToArchive", new Object[] {docName}));

     DataResultSet drset = new DataResultSet();
     drset.copy(rset);
     serviceBinder.addResultSet("DOC_INFO", drset);

     // The revision's first row becomes the local data of a binder, which is serialized to a
     // uniquely numbered .hda file in the temporary directory.
     Properties metaProps = drset.getCurrentRowProps();
     DataBinder metaBinder = new DataBinder();
     if (metaProps != null)
        metaBinder.setLocalData(metaProps);

     Report.trace("folios", "Write meta file. " + metaBinder.m_localData, null);
     String tmpMetaFileName = DataBinder.getNextFileCounter() + ".hda";
     ResourceUtils.serializeDataBinder(DataBinder.getTemporaryDirectory(), tmpMetaFileName, metaBinder, true, false);
     Report.trace("folios", "Done writing meta file.", null);

     Service service = m_manager.m_service;
     IdcFileDescriptor d = service.m_fileUtils.createDescriptorForRendition(serviceBinder, "webViewableFile");

     m_hasItems = true;
     String extension = serviceBinder.get("dWebExtension");

     // Each row pairs a source with an entry name: the first source is the web-viewable rendition
     // descriptor, the second is the path of the temporary metadata file.
     Object[][] fileList = new Object[2][2];
     if (m_isArchive)
     {
        fileList[0] = new Object[] { d, id + "/file." + extension };
        fileList[1] = new String[] { DataBinder.getTemporaryDirectory() + tmpMetaFileName, id + "/metadata.hda" };
     }
     else
     {
        String displayName = LocaleResources.getString((String)props.get("xcst:name"), service);
        String encoding = DataSerializeUtils.determineEncoding(service.getBinder(), service);

        String pathRoot = m_parentDir + displayName;
        // A name already in use gets a counter starting at 2: if Report is taken, the next item
        // becomes Report (2), then Report (3).
        if (m_entryFilenameMap.get(pathRoot) != null)
        {
           String newPathRoot;
           int count = 2;
           while (m_entryFilenameMap.get(newPathRoot = pathRoot + " (" + count++ + ")") != null) {}
           pathRoot = newPathRoot;
        }
        m_entryFilenameMap.put(pathRoot, pathRoot);

        // The unique name is recorded before escaping, then 7-bit URL escaped with the service's
        // encoding to form the entry name.
        pathRoot = StringUtils.urlEscape7Bit(pathRoot, '%', encoding);

        fileList[0] = new Object[] { d, pathRoot + "." + extension };
        fileList[1] = new String[] { DataBinder.getTemporaryDirectory() + tmpMetaFileName,
                                     pathRoot + "_metadata.hda" };
     }

     InputStream in = null;
     for (int i = 0; i < fileList.length; ++i)
     {
        try
        {
           Object fileObj = fileList[i][0];
           // A String source is opened as a local file; otherwise the rendition is read from the
           // file store.
           if (fileObj instanceof String)
              in = new FileInputStream((String)fileObj);
           else
              in = service.m_fileStore.getInputStream(d, null);
           ZipEntry entry = new ZipEntry((String)fileList[i][1]);
           m_zos.putNextEntry(entry);

           // write input stream
           byte[] buf = new byte[1024 * 16];
           int num = 0;
           while ((num = in.read(buf)) > 0)
              m_zos.write(buf, 0, num);

        }
        catch (Exception e)
        {
           throw new DataException("!csCpdCouldNotWriteZipFile", e);
        }
        finally
        {
           // The input stream and the entry are closed even on failure, so that the next entry can
           // still be started.
           FileUtils.closeObject(in);
           try
           {
              m_zos.closeEntry();
           }
           catch (Exception e1)
           {
              SystemUtils.traceDumpException("folios", "Error closing zip stream.", e1);
           }
        }
     }

     // The metadata file path is appended to the FolioTempFiles list cached on the service, so it
     // stays recorded after this call returns.
     ArrayList currentTempFiles = (ArrayList)service.getCachedObject("FolioTempFiles");
     if (currentTempFiles == null)
        currentTempFiles = new ArrayList();
     currentTempFiles.add(DataBinder.getTemporaryDirectory() + tmpMetaFileName);
     service.setCachedObject("FolioTempFiles", currentTempFiles);
  }

  public void endNode(int depth, String id, String type, DataBinder folio) throws DataException, ServiceException
  {
     Map props = FolioDataHelper.getNodeProperties(folio, id);
     String dFormat = (String)props.get("xcsd:dFormat");

     if (type.equals("node") || (dFormat != null && dFormat.equals("text/xcsr")))
     {
        // Removes the last folder from the path by searching before the final slash: A/B/ becomes
        // A/, and A/ finds no earlier slash and becomes empty.
        int index = m_parentDir.lastIndexOf('/', m_parentDir.length() - 2);
        if (index > 0)
        {
           m_parentDir = m_parentDir.substring(0, index + 1);
        }
        else
           m_parentDir = "";
     }
  }

  public static Object idcVersionInfo(Object arg)
  {
     return "releaseInfo=dev,releaseRevision=$Rev: 94326 $";
  }
}
