/*
 * Builds a zip of a folio's linked content, writing two entries for each item node: its
 * web-viewable rendition and an .hda file holding that document's metadata row. The traversal
 * calls init once, then beginNode and endNode for each node in nested order, then finish once.
 * Folder nodes (type "node" or format text/xcsr) append their localized name to m_parentDir on
 * enter and remove it on leave, so entry paths follow the folder tree. In archive mode, entries go
 * under the node id instead. m_entryFilenameMap holds every base path used so far, so repeated
 * names get a numbered suffix.
 */
package folios.iterators;

import folios.FolioDataHelper;
import folios.FolioIteratorCallback;
import folios.FolioManager;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.io.IdcByteHandlerException;
import zendatra.io.InputStreamIdcByteHandler;
import zendatra.io.zip.IdcZipEntry;
import zendatra.io.zip.IdcZipException;
import zendatra.io.zip.IdcZipOutputStream;
import zendatra.resource.ResourceUtils;
import zendatra.server.Service;
import zendatra.zip.IdcZipFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * <b>Note:</b> This class is not thread safe. Do not use the same instance for multiple threads.
 */
public class FolioIdcZipIterator implements FolioIteratorCallback
{
  //
  //--------------------------------------------------------------------------
  //  Member Variables
  //--------------------------------------------------------------------------
  //
  // Folio output stream; set when init() is invoked.
  IdcZipOutputStream m_zos = null;

  //String representing the current path, relative to the output zip's root folder
  String m_parentDir = "";

  //boolean that proves the folio indeed has some files
  boolean m_hasItems = false;

  //boolean selecting archive-style entry paths (node id based)
  boolean m_isArchive = false;

  // Manager object
  FolioManager m_manager = null;

  //Encoding for Zip Files
  String m_encoding = null;

  //
  //--------------------------------------------------------------------------
  //  Methods
  //--------------------------------------------------------------------------
  //

  //     Returns:   void
  //       Usage:   init(DataBinder folio, FolioManager manager, Map options)
  //
  //               Implement FolioIteratorCallback interface
  //               This is the standard implementation for handling a Folio initialization.
  public void init(DataBinder folio, FolioManager manager, Map options) throws DataException, ServiceException
  {
    // Initialize data members, etc...
    m_manager = manager;
    // A fresh map on each init means duplicate-name detection covers only the zip that this call
    // sets up.
    m_entryFilenameMap = new HashMap();
    // An IdcZipOutputStream is used as given, and a plain OutputStream is wrapped; any other value
    // leaves m_zos as it was.
    Object os = options.get("outputStream");
    if(os instanceof IdcZipOutputStream)
    {
      m_zos = (IdcZipOutputStream)os;
    }
    else if(os instanceof OutputStream)
    {
      // create a new IdcZipOutputStream from the provided OutputStream
      m_zos = IdcZipFunctions.newIdcZipOutputStream((OutputStream)os);
    }
    // end if

    // optionally provide an Encoding type to the stream, if one is listed in the options
    String encoding = (String)options.get("Encoding");
    // An absent option keeps the current value, which starts as null; every entry is later stamped
    // with m_encoding.
    if(encoding != null) m_encoding = encoding;

    // Parsed with a default of false; beginNode reads this flag to choose between node-id paths
    // and folder-name paths.
    m_isArchive = StringUtils.convertToBool((String)options.get("isZipArchive"), false);
  }
  // end init()


  //     Returns:   void
  //       Usage:   finish();
  //                completes the zip stream; errors are reported as a DataException.
  public void finish() throws DataException, ServiceException
  {
    try
    {
      // Must run after the last beginNode so the stream is completed after every entry; the two
      // zip and byte-handler exceptions are wrapped, and anything else still propagates.
      m_zos.finish(-1);
    }
    catch (IdcZipException ize)
    {
      throw new DataException("!csCpdCouldNotWriteZipFile", ize);
    }
    catch (IdcByteHandlerException ibhe)
    {
      throw new DataException("!csCpdCouldNotWriteZipFile", ibhe);
    }

  }
  // end finish()


  //
  //--------------------------------------------------------------------------
  //  Methods
  //--------------------------------------------------------------------------
  //

  //     Returns:   void
  //       Usage:   void beginNode(int depth, String id, String type, DataBinder folio)
  //               invoked on node enter.
  public void beginNode(int depth, String id, String type, DataBinder folio) throws DataException, ServiceException
  {
    //Basic intent here is to add all the files with their respective folder names
    //and metadata
    Map props = FolioDataHelper.getNodeProperties(folio, id);
    // A node counts as an item unless it is type "node" or has format text/xcsr; endNode uses the
    // inverse test, so the two must stay in step or the m_parentDir push and pop will no longer
    // match.
    String dFormat = (String)props.get("xcsd:dFormat");
    if(!type.equals("node") && (dFormat == null || !dFormat.equals("text/xcsr")))
    {
      String docName = (String)props.get("xcsd:dDocName");
      // Items with no document name, or with a link already marked broken, add no entries and
      // leave m_hasItems unchanged.
      if(docName == null || docName.length() == 0) return;
      if(StringUtils.convertToBool((String)props.get("xcst:isLinkBroken"), false)) return;

      //object beyond this point is item, beyond parent directory
      String query = null;

      // Look up the document info of the linked item
      DataBinder serviceBinder = new DataBinder();
      // A locked link, or a folio whose root is flagged as an archive, must show the exact
      // revision stored in xcsd:dID; otherwise the current indexed revision is found by dDocName.
      boolean isLocked = StringUtils.convertToBool((String)props.get("xcst:lockContentID"),false);
      boolean isArchive = StringUtils.convertToBool(FolioDataHelper.getRootProperty(folio, "xcst:isArchive"), false);
      if(isLocked || isArchive)
      {
        String dID = (String)props.get("xcsd:dID");
        serviceBinder.putLocal("dID",dID);
        query = "QdocInfo";
      }
      else
      {
        serviceBinder.putLocal("dDocName",docName);
        query = "QdocInfoCurrentIndexed";
      }

      ResultSet rset = m_manager.m_workspace.createResultSet(query,serviceBinder);
      DataResultSet drset = new DataResultSet();
      // The rows are copied into a DataResultSet and attached as DOC_INFO, which puts the document
      // fields into serviceBinder for the rendition lookup and the dWebExtension read below.
      drset.copy(rset);
      serviceBinder.addResultSet("DOC_INFO",drset);

      //add metadata file here
      Properties metaProps = drset.getCurrentRowProps();
      DataBinder metaBinder = new DataBinder();
      metaBinder.setLocalData(metaProps);
      // The counter gives each metadata file its own name in the shared temporary directory, so
      // several items never overwrite each other.
      String tmpMetaFileName = DataBinder.getNextFileCounter() + ".hda";
      ResourceUtils.serializeDataBinder(DataBinder.getTemporaryDirectory(),tmpMetaFileName,metaBinder,true,false);



      Service service = m_manager.m_service;

      IdcFileDescriptor d = service.m_fileUtils.createDescriptorForRendition(serviceBinder, "webViewableFile");
      m_hasItems = true;
      String extension = serviceBinder.get("dWebExtension");
      // each row: source (descriptor or file path), zip entry name
      Object[][] fileList = new Object[2][2];

      //We're messing with a collection as an archive here, so the entry path will be something like
      //the NODEGUID/file.extension and NODEGUID/metadata.hda
      if(m_isArchive)
      {
        // Example: id "N7" with extension "pdf" gives "N7/file.pdf" and "N7/metadata.hda"; node
        // ids are assumed distinct, so no suffixing is done here.
        fileList[0] = new Object[]{d, id + "/file." + extension};
        fileList[1] = new String[]{DataBinder.getTemporaryDirectory()+tmpMetaFileName, id + "/metadata.hda"};
      }
      else
      {
        String displayName = LocaleResources.localizeMessage((String) props.get("xcst:name"), service);
        String pathRoot = m_parentDir + displayName;
        // Example: with m_parentDir "Docs/" and name "Report", the first item claims
        // "Docs/Report", the second "Docs/Report (2)" and the third "Docs/Report (3)"; keys carry
        // no extension, so same-named items of different types are still numbered.
        if(m_entryFilenameMap.get(pathRoot) != null){
          String tmp = pathRoot;
          int count = 2;
          while(m_entryFilenameMap.get(tmp) != null){
            tmp = pathRoot + " (" + count++ + ")";
          }
          pathRoot = tmp;
        }
        m_entryFilenameMap.put(pathRoot,pathRoot);
        fileList[0] = new Object[]{d, pathRoot + "." + extension};
        fileList[1] = new String[]{DataBinder.getTemporaryDirectory()+tmpMetaFileName, pathRoot + "_metadata.hda"};
      }

      InputStream in = null;
      // Row 0 holds a file-store descriptor for the rendition, and row 1 holds the temporary
      // metadata file's path as a String.
      for (int i = 0; i < fileList.length; i++)
      {
        try
        {
          Object fileObj = fileList[i][0];
          long length = -1;

          // If the file descriptor is a String, then it must actually
          // be a path, so we will want to create one of our own.
          // Otherwise, we will grab fileStore's inputStream.
          if(fileObj instanceof String)
          {
            File f = new File((String)fileObj);
            in = new FileInputStream(f);
            length = f.length();
          }
          else
          {
            in = service.m_fileStore.getInputStream((IdcFileDescriptor)fileObj, null);
            Map storageData = service.m_fileStore.getStorageData((IdcFileDescriptor)fileObj, null, service);
            // The size comes from the store's "fileSize" value and falls back to -1 if it is
            // missing or not a number.
            length = NumberUtils.parseLong((String)storageData.get("fileSize"), -1);
          }

          IdcZipEntry entry = new IdcZipEntry((String)fileList[i][1]);
          // The byte handler pulls from the open stream with the length found above, so the stream
          // must stay open until putEntry returns.
          entry.m_bytesUncompressed = new InputStreamIdcByteHandler(in, length);
          // deflated
          entry.m_compressionMethod = 8;
          entry.m_encoding = m_encoding;
          m_zos.putEntry(entry, -1);
        }
        catch (Exception ioe)
        {
          // Any failure while opening or writing either entry ends the whole traversal, with the
          // cause kept inside the DataException.
          throw new DataException("!csCpdCouldNotWriteZipFile", ioe);
        }
        finally
        {
          // Runs for each entry, even on failure, so no file or store stream is left open between
          // iterations.
          FileUtils.closeObject(in);
        }
      }

      // Register the temporary metadata file in the service's
      // "FolioTempFiles" list so it can be cleaned up.
      ArrayList currentTempFiles = (ArrayList)service.getCachedObject("FolioTempFiles");
      // The list is created on the first item and written back each time, so it builds up across
      // every item in this request; no deletion happens in this class.
      if (currentTempFiles == null)
      {
        currentTempFiles = new ArrayList();
      }

      currentTempFiles.add(DataBinder.getTemporaryDirectory()+tmpMetaFileName);
      service.setCachedObject("FolioTempFiles", currentTempFiles);
    }
    else
    {
      // append the subfolder title to the parent-folder path
      String name = LocaleResources.localizeMessage(LocaleUtils.encodeMessage((String) props.get("xcst:name"),null), m_manager.m_service);
      // Example: entering "Docs" and then "Sub" takes m_parentDir from "" to "Docs/" to
      // "Docs/Sub/"; the trailing slash is what endNode relies on.
      m_parentDir += name + "/";
    }
  }
  // end beginNode()

  //
  //--------------------------------------------------------------------------
  //  Methods
  //--------------------------------------------------------------------------
  //
  //     Returns:   void
  //       Usage:   void endNode(int depth, String id, String type, DataBinder folio)
  //              invoked on node leave.
  public void endNode(int depth, String id, String type, DataBinder folio) throws DataException, ServiceException
  {
    Map props = FolioDataHelper.getNodeProperties(folio, id);
    String dFormat = (String)props.get("xcsd:dFormat");
    if(type.equals("node") || (dFormat != null && dFormat.equals("text/xcsr")))
    {
      // get rid of the slash (and anything after it) that we just left
      int index = m_parentDir.lastIndexOf('/', m_parentDir.length()-2);
      if(index > 0)
      {
        // retain everything up-to-and-including the last slash
        m_parentDir = m_parentDir.substring(0, index+1);
      }
      else
      {
        // root folder, fresh parent-dir start
        m_parentDir = "";
      }
    }
  }
  // end endNode()


  // Entry paths already written, used to avoid duplicate names
  Map m_entryFilenameMap = null;

  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed release string and ignores arg.
    return "releaseInfo=dev,releaseRevision=$Rev: 95069 $";
  }

}
// end class
