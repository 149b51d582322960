/*
 * Watermarks PDF content at two filter points. After a successful refinery conversion, it stamps
 * the converted PDF in the conversion temp directory and renames the result over the original
 * output. When a file service is about to send a web-rendition PDF, it stamps a temporary copy and
 * points the service at that copy. doFilter picks the path from the cached filter parameter, finds
 * a template ID (from the binder, the document's metadata or the stored rules) and builds a
 * PdfwTemplate. doWatermarkTempDir then chains applyWatermark, an optional applySecurity and
 * applyOptimization, each writing a new counter-named file. The instance fields carry the
 * workspace, context, user data and date format from doFilter to those later stages, so doFilter
 * must run first.
 */
package pdfwatermark;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.EncryptionProperties;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfEncryptor;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfNumber;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.VerticalAlignment;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.OsUtils;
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
import zendatra.filestore.FileStoreUtils;
import zendatra.refinery.PostConversionActions;
import zendatra.resource.ResourceUtils;
import zendatra.server.DocumentPathUtils;
import zendatra.server.FileService;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceManager;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class PdfwFileFilter implements FilterImplementor {
   /**
    * Context from the latest doFilter call; callOptimizer uses it to localize its error messages.
    */
   ExecutionContext m_cxt;
   /**
    * Workspace from the latest doFilter call; applyWatermark hands it to executeService for the
    * electronic-signature queries.
    */
   Workspace m_ws;
   /**
    * User data of the calling Service, set only when the context is a Service; executeService
    * attaches it to every internal service it runs, so for other contexts those services get null.
    */
   UserData m_userData = null;
   /**
    * Client date format of the calling Service, passed to each signature watermark when its
    * signatures are initialised; null when the context is not a Service.
    */
   IdcDateFormat m_UserDateFormat = null;

   /**
    * Applies watermarks to PDF content, either after a successful refinery
    * conversion or when a PDF file is served through a FileService.
    * 
    * 
    * @param ws    Workspace facilitating data interactions
    * @param binder    IdcDataBinder of the Service being filtered
    * @param cxt    ExecutionContext gives visibility across Services and filter points
    * @throws DataException
    * @throws ServiceException
    */
   public int doFilter( Workspace ws, DataBinder binder, ExecutionContext cxt ) throws DataException, ServiceException {
      trace( false, "doFilter", "Function entry" );

      // Stored before any branch so that helpers called later in this request, including
      // executeService and callOptimizer, see this request's workspace and context.
      m_cxt = cxt;
      m_ws = ws;

      trace( false, "doFilter", "Checking ExecutionContext ..." );
      if ( cxt instanceof Service ) {
         trace( false, "doFilter", "cxt is some kind of Service" );

         // Save this Service's UserData where lower Service facets can access it.
         Service cxt_svc = (Service) cxt;
         m_userData = cxt_svc.getUserData();

         // Kept for signature watermarks, which receive it in initSignatures.
         m_UserDateFormat = cxt_svc.getClientDateFormat();
      }

      String dIDContent = null;
      // The filter parameter names the filter point that invoked this filter; a missing or
      // non-String value falls through to the final CONTINUE without doing anything.
      Object po = cxt.getCachedObject( "filterParameter" );
      String param = null;

      if ( ( po != null ) && ( po instanceof String ) ) {

         param = (String) po;

         String svc = binder.getLocal( "IdcService" );
         trace( false, "doFilter", "At doFilter for Service " + svc + " with param " + param );

         // Only the conversion filter point may run without an IdcService in the binder; every
         // other path below reads svc, so it must be non-null there.
         if ( ( svc == null ) && !param.equals( "processSuccessfulConversion" ) ) {
            trace( false, "doFilter", "Aborting doFilter for NULL svc and parameter " + param );
            return CONTINUE;
         }

         if ( param.equals( "processSuccessfulConversion" ) ) {
            trace( false, "doFilter", "Got Filter " + "processSuccessfulConversion" );

            // At this filter point the context carries an array holding the PostConversionActions
            // at index 0 and the conversion's own binder at index 1, which is where dWebExtension
            // and dID are read from.
            Object[] o = (Object[]) cxt.getCachedObject( "storeRefineryConvertedFiles:parameters" );

            PostConversionActions poa = (PostConversionActions) o[0];

            Properties prop = poa.getConvertedProps();

            // Any state other than failed, compared without regard to case, is treated as a
            // successful conversion and goes on to watermarking.
            String conversionState = prop.getProperty( "dConversionState" );
            trace( false, "doFilter", "Got Conversion State = " + conversionState );

            if ( !conversionState.equalsIgnoreCase( "failed" ) ) {
               DataBinder db = (DataBinder) o[1];

               // Only conversions whose web rendition has the extension pdf are stamped; the
               // comparison is case-sensitive, so an extension of PDF is passed over.
               String ext = db.getLocal( "dWebExtension" );

               if ( ext.equals( "pdf" ) ) {
                  String outfile = prop.getProperty( "OutFile" );
                  trace( false, "doFilter", "Got OutFile = " + outfile );

                  // The temp directory and OutFile are joined by plain concatenation below; with
                  // no cached temp directory the converted output is left unmarked.
                  String tempDir = (String) cxt.getCachedObject( "ConversionTempDirectory" );
                  trace( false, "doFilter", "Found tempDir = " + tempDir );

                  if ( tempDir != null && tempDir.length() > 0 ) {
                     /*
                      *    Here, outfile contains the filespec suffix (path below tempDir)
                      */

                     // Extract the content ID from the binder (dID)
                     dIDContent = db.getLocal( "dID" );
                     // QdocInfo is keyed by dID alone, so the metadata belongs to the exact
                     // revision that was just converted.
                     DataBinder params = new DataBinder();
                     params.putLocal( "dID", dIDContent );

                     DataResultSet drsPdfInfo = new DataResultSet();
                     ResultSet rset = ws.createResultSet( "QdocInfo", params );

                     if ( ( rset == null ) || rset.isEmpty() ) {
                        trace( false, "doFilter", "Failed to get QdocInfo for content dID " + dIDContent );
                        return CONTINUE;
                     }
                     trace( false, "doFilter", "rset looks OK ..." );
                     // Copied into a DataResultSet because the later helpers rewind it with
                     // first() and read fields by name.
                     drsPdfInfo.copy( rset );

                     if ( rset != null ) {
                        trace( false, "doFilter", "Fetching Watermarking Template ID" );
                        // On this path the template comes only from the document's own
                        // xPdfwTemplateID field; rule matching is not used, and an empty or
                        // missing value leaves the output unmarked.
                        String templateID = drsPdfInfo.getStringValueByName( "xPdfwTemplateID" );
                        trace( false, "doFilter", "Found Watermarking Template ID = " + templateID );

                        if ( ( templateID != null ) && ( templateID.length() > 0 ) ) {
                           // Finally, have a template to use

                           trace( false, "doFilter", "Call getTemplate with PdfwTemplateID = " + templateID );
                           // The user name for the template is read from the outer binder under
                           // dDocAuthor, so the conversion path builds the template for the author
                           // rather than for a requesting user.
                           PdfwTemplate template = getTemplate( ws, cxt, binder, drsPdfInfo, templateID,
                                 "dDocAuthor" );

                           if ( template != null ) {
                              String markedFile = null;
                              try {
                                 trace( false, "doFilter", "Call doWatermarkTempDir with tempDir = " + tempDir + "; outfile = " + outfile );
                                 // The stamped file is written into the conversion temp directory
                                 // itself, then renamed over tempDir + outfile, so whatever
                                 // follows the conversion finds the watermarked PDF under the
                                 // original output name.
                                 markedFile = doWatermarkTempDir( cxt, "dDocAuthor", binder, drsPdfInfo, template, tempDir
                                       + outfile, tempDir );

                                 trace( false, "doFilter", "Call renameFile from " + markedFile + " to " + ( tempDir + outfile ) );
                                 FileUtils.renameFile( markedFile, tempDir + outfile );

                              } catch ( Exception ex ) {
                                 trace( false, "doFilter", "Semi-unexpected Exception " + ex );
                                 // Failures are reported but still return CONTINUE, so the
                                 // conversion keeps its unmarked output instead of failing.
                                 Report.error( "pdfwatermark", "Unexpected Exception watermarking converted content.", ex );
                                 return CONTINUE;
                              }
                           } else {
                              trace( false, "doFilter", "Error signal from getTemplate " );
                              Log.error( "PDFWatermark: Unable to load templateID " + templateID );
                              return CONTINUE;
                           }
                        }
                     }
                  }
               }
            }

            trace( false, "doFilter", "Done with static watermark filter plugin" );

            return CONTINUE;
         }

         // Do FileService things here ...
         if ( cxt instanceof FileService ) {
            // The file-serving branch needs the FileService to fetch the outgoing file and replace
            // it; other contexts reach the final return with no work.
            FileService fs = (FileService) cxt;

            trace( false, "doFilter", "At doFilter called by FileService for Service " + svc );

            // Only prepareForFileResponse is handled; svc cannot be null here because the earlier
            // guard returned for a null service outside the conversion parameter.
            if ( param.equals( "prepareForFileResponse" ) ) {
               if ( svc.equals( "GET_FILE" ) || svc.equals( "COLLECTION_GET_FILE" ) || svc.equals( "COLLECTION_GET_CONTENT_FILE" ) ) {
                  trace( false, "doFilter", "Doing prepareForFileResponse for " + svc );

                  String rend = binder.getLocal( "Rendition" );
                  trace( false, "doFilter", "Found Rendition = " + rend );
                  // A Rendition containing web anywhere, in any case, marks a web request; for
                  // example Web or myweb both qualify, while a missing Rendition does not.
                  boolean isWeb = ( ( rend != null ) && ( rend.toLowerCase().indexOf( "web" ) != -1 ) );

                  // Native or vault downloads pass through untouched unless the service itself
                  // flags the file as web viewable.
                  if ( !isWeb && !fs.m_isWebViewable ) {
                     trace( false, "doFilter", "Is Vault/Native access - disregard" );
                     return CONTINUE;
                  }

                  // FILE_DOC_INFO is the document row the file service has already placed in the
                  // binder; its first row supplies the extension that decides whether to stamp.
                  ResultSet rsDocInfo = binder.getResultSet( "FILE_DOC_INFO" );
                  if ( ( rsDocInfo == null ) || rsDocInfo.isEmpty() ) {
                     trace( false, "doFilter", "NULL FILE_DOC_INFO ResultSet - Cannot Continue" );
                     return CONTINUE;
                  }
                  rsDocInfo.first();
                  String fileExt = "";
                  if ( isWeb ) {
                     fileExt = rsDocInfo.getStringValueByName( "dWebExtension" );
                  } else {
                     fileExt = rsDocInfo.getStringValueByName( "dExtension" );
                  }

                  trace( false, "doFilter", "Got extension " + fileExt );
                  // isWeb is required here as well, so a file that got past the check above only
                  // through m_isWebViewable is still sent unmarked.
                  if ( ( fileExt != null ) && fileExt.equals( "pdf" ) && isWeb ) {
                     trace( false, "doFilter", "Test binder for forced template ID" );
                     DataResultSet drsPdfInfo = null;
                     String templateID = null;
                     // A PdfwTemplateID in the binder forces that template and skips rule
                     // matching; getAllowMissing yields null when the key is absent.
                     templateID = binder.getAllowMissing( "PdfwTemplateID" );

                     if ( templateID == null ) {
                        String dDocName = binder.getLocal( "dDocName" );
                        // Extract the content ID from the binder (dID)
                        dIDContent = binder.getLocal( "dID" );

                        if ( ( dDocName == null ) || ( dDocName.length() == 0 ) ) {
                           trace( false, "doFilter", "No dDocName - abandon attempt" );
                           return CONTINUE;
                        }

                        /*
                         *    Get the DOC_INFO
                         */
                        trace( false, "doFilter", "Call to getDocInfo for dDocName " + dDocName );
                        // With a dID present, getDocInfo queries by dID; without one it takes the
                        // current indexed revision for the name.
                        drsPdfInfo = getDocInfo( ws, binder.getLocal( "dDocName" ), null, dIDContent );
                        if ( drsPdfInfo != null ) {
                           trace( false, "doFilter", "For PDF Content got DOC_INFO " + drsPdfInfo.toString() );

                           // Possibly use currently defined Rules to locate an appropriate template
                           trace( false, "doFilter", "Call to getTemplateID for dDocName " + binder.getLocal( "dDocName" ) );
                           // Returns the template of the first rule whose criteria all match, or
                           // null, in which case the file is sent unmarked.
                           templateID = getTemplateID( drsPdfInfo );
                           trace( false, "doFilter", "Rules determined PdfwTemplateID = " + templateID );
                        }
                     }

                     if ( templateID != null ) {
                        // Finally, have a template to use
                        if ( drsPdfInfo == null ) {
                           // A forced template still gets document metadata, because the template
                           // and the later watermark steps read it; it stays null if the query
                           // finds nothing.
                           drsPdfInfo = getDocInfo( ws, binder.getLocal( "dDocName" ), null, binder.getLocal( "dID" ) );
                        }

                        trace( false, "doFilter", "Call getTemplate with PdfwTemplateID = " + templateID );
                        // Here the template is built for the requesting user, read from the binder
                        // under dUser.
                        PdfwTemplate template = getTemplate( ws, (Service) cxt, binder, drsPdfInfo, templateID, "dUser" );

                        if ( template == null ) {
                           trace( false, "doFilter", "Error signal from getTemplate " );
                           Log.error( "PDFWatermark: Unable to load templateID " + templateID );
                           return CONTINUE;
                        }
                        /*
                         *    Fetch the file
                         */
                        DataStreamWrapper streamWrapper = fs.getDownloadStream( false /* isWebRequest */);
                        // The download stream may not be backed by a local file; then the file
                        // store is asked to materialize one, and a failure there is only logged so
                        // the null check below decides the outcome.
                        String f = streamWrapper.m_filePath;

                        if ( f == null ) {
                           try {
                              trace( false, "doFilter", "Attempting  FileStoreUtils.forceDownloadStreamToFilePath( )" );
                              FileStoreUtils.forceDownloadStreamToFilePath( streamWrapper, fs.m_fileStore, fs );
                              f = streamWrapper.m_filePath;
                           } catch ( Exception ignore ) {
                              SystemUtils.dumpException( "system", ignore );
                           }
                        }
                        if ( f == null ) {
                           trace( false, "doFilter", "No file path found for dDocName " + binder.getLocal( "dDocName" ) );
                           // On this path a missing file ends the request with a ServiceException,
                           // unlike the GET_DYNAMIC_URL branch, which returns CONTINUE in the same
                           // case.
                           throw new ServiceException( -16, "syFileUtilsFileNotFound" );
                        }
                        File ff = new File( f );
                        if ( !ff.exists() ) {
                           trace( false, "doFilter", "No actual file found for dDocName " + binder.getLocal( "dDocName" ) );
                           throw new ServiceException( -16, "!syFileUtilsFileNotFound" );
                        }
                        ff = null;
                        trace( false, "doFilter", "In GET_FILE got streamWrapper.m_filePath " + f );

                        String markedFile = null;
                        try {
                           trace( false, "doFilter", "Do the watermark" );
                           // doWatermark writes into the shared watermark temp directory and never
                           // touches the stored file; setFile then makes the service send that
                           // copy instead.
                           markedFile = doWatermark( cxt, "dUser", binder, drsPdfInfo, template, f );
                           fs.setFile( markedFile );

                        } catch ( Exception ex ) {
                           trace( false, "doFilter", "Semi-unexpected Exception " + ex );
                           Report.error( "pdfwatermark", "Unexpected Exception watermarking content", ex );
                           return CONTINUE;
                        }

                        // Prevent default behaviour (i.e. return original file)
                        trace( false, "doFilter", "Call FileService.setSendFile( true )" );
                        fs.setSendFile( true );

                        trace( false, "doFilter", "Assert SuppressCacheControlHeader" );
                        fs.setConditionVar( "SuppressCacheControlHeader", true );
                     }
                  }
               } else if ( svc.equals( "GET_DYNAMIC_URL" ) ) {
                  trace( false, "doFilter", "Doing prepareForFileResponse for " + svc );

                  trace( false, "doFilter", "Check for forced GET_DYNAMIC_URL" );
                  // GET_DYNAMIC_URL responses are stamped only when the environment value
                  // pdfwForceDynRequest is exactly 1; any other value, or none, sends the file
                  // untouched.
                  Properties envProps = binder.getEnvironment();
                  String forceDynUrl = envProps.getProperty( "pdfwForceDynRequest" );
                  trace( false, "doFilter", "Found PDFW_FORCE_DYN_REQUEST_PROP value = " + forceDynUrl );
                  if ( ( forceDynUrl == null ) || !forceDynUrl.equals( "1" ) ) {
                     trace( false, "doFilter", "Native GET_DYNAMIC_URL - Disregard" );
                     return CONTINUE;
                  }

                  trace( false, "doFilter", "Get DataStreamWrapper ..." );
                  DataStreamWrapper streamWrapper = fs.getDownloadStream( false /* isWebRequest */);
                  String f = streamWrapper.m_filePath;
                  trace( false, "doFilter", "Found streamWrapper.m_filePath = " + f );
                  // Unlike GET_FILE, a stream that is not a simple file stream is also
                  // materialized, and a failure here gives up quietly with CONTINUE instead of
                  // throwing.
                  if ( f == null || !streamWrapper.m_isSimpleFileStream ) {
                     try {
                        trace( false, "doFilter", "Attempting  FileStoreUtils.forceDownloadStreamToFilePath( )" );
                        FileStoreUtils.forceDownloadStreamToFilePath( streamWrapper, fs.m_fileStore, fs );
                        f = streamWrapper.m_filePath;
                     } catch ( Exception ignore ) {
                        SystemUtils.dumpException( "system", ignore );
                        return CONTINUE;
                     }
                  }
                  if ( f == null ) {
                     trace( false, "doFilter", "No file path found for dDocName " + binder.getLocal( "dDocName" ) );
                     return CONTINUE;
                  }
                  File ff = new File( f );
                  if ( !ff.exists() ) {
                     trace( false, "doFilter", "No actual file found for dDocName " + binder.getLocal( "dDocName" ) );
                     return CONTINUE;
                  }
                  ff = null;
                  trace( false, "doFilter", "In GET_DYNAMIC_URL got streamWrapper.m_filePath " + f );
                  // The PDF test is a case-sensitive substring match on the path, so any path
                  // containing .pdf passes and one containing only .PDF is sent unmarked.
                  if ( f == null || f.indexOf( ".pdf" ) == -1 ) {
                     trace( false, "doFilter", "Not a PDF object - Disregard" );
                     return CONTINUE;
                  }

                  DataResultSet drsPdfInfo = null;
                  String dDocName = null;
                  String dRevLabel = null;

                  String u = binder.getLocal( "fileUrl" );
                  trace( false, "doFilter", "In GET_DYNAMIC_URL got fileUrl = " + u );

                  Properties docProps = new Properties();
                  trace( false, "doFilter", "Calling DocumentPathUtils.parseDocInfoFromInternalPath( )" + " with uriStem = " + u );
                  // Document name and revision label are recovered from the requested URL path; if
                  // it cannot be parsed the file is sent unmarked.
                  if ( !DocumentPathUtils.parseDocInfoFromInternalPath( u, docProps ) ) {
                     trace( false, "doFilter", "parseDocInfoFromInternalPath returns FALSE - giving up" );
                     return CONTINUE;
                  }
                  dDocName = docProps.getProperty( "dDocName" );
                  trace( false, "doFilter", "Found PDF dDocName = " + dDocName );

                  dRevLabel = docProps.getProperty( "dRevLabel" );
                  trace( false, "doFilter", "Also found PDF dRevLabel " + dRevLabel );

                  trace( false, "doFilter", "Test binder for forced template ID" );
                  // The forced-template key on this path is pdfwTemplateID, starting with a
                  // lower-case letter, while the GET_FILE path reads PdfwTemplateID; binder keys
                  // are looked up exactly as written.
                  String templateID = binder.getAllowMissing( "pdfwTemplateID" );
                  trace( false, "doFilter", "Found service DataBinder templateID = " + templateID );
                  // Without a document name there is no metadata to match rules against, so a
                  // forced template ID is then the only way to go on.
                  if ( dDocName == null && templateID == null ) {
                     trace( false, "doFilter", "No doc name or template defined - return raw PDF file " + f );
                     return CONTINUE;
                  }

                  if ( templateID == null ) {
                     /*
                      *    Get the DOC_INFO
                      */

                     trace( false, "doFilter", "Call to getDocInfo for dDocName = " + dDocName + "; dRevLabel = " + dRevLabel );
                     // Passing the revision label makes getDocInfo query by name and label; with a
                     // null label it falls back to the current indexed revision.
                     drsPdfInfo = getDocInfo( ws, dDocName, dRevLabel, null );
                     if ( drsPdfInfo != null ) {
                        // Possibly use currently defined Rules to locate an appropriate template
                        trace( false, "doFilter", "Call to getTemplateID for dDocName " + dDocName );
                        templateID = getTemplateID( drsPdfInfo );
                        trace( false, "doFilter", "Rules determined PdfwTemplateID = " + templateID );
                     }
                  }
                  if ( templateID != null ) {
                     // Finally, have a template to use
                     if ( ( drsPdfInfo == null ) && ( dDocName != null ) ) {
                        drsPdfInfo = getDocInfo( ws, dDocName, dRevLabel, null );
                     }

                     trace( false, "doFilter", "Call getTemplate with templateID = " + templateID );
                     PdfwTemplate template = getTemplate( ws, cxt, binder, drsPdfInfo, templateID, "dUser" );

                     if ( template == null ) {
                        trace( false, "doFilter", "Error signal from getTemplate " );
                        Log.error( "PDFWatermark: Unable to load templateID " + templateID );
                        return CONTINUE;
                     }

                     String markedFile = null;
                     try {
                        trace( false, "doFilter", "Call doWatermark with PdfwTemplateID = " + templateID );
                        markedFile = doWatermark( cxt, "dUser", binder, drsPdfInfo, template, f );

                        trace( false, "doFilter", "Setting markedFile = " + markedFile );
                        fs.setFile( markedFile );

                     } catch ( Exception ex ) {
                        trace( false, "doFilter", "Semi-unexpected Exception " + ex );
                        Report.error( "pdfwatermark", "Unexpected Exception watermarking content", ex );
                        return CONTINUE;
                     }

                     // Prevent default behaviour
                     trace( false, "doFilter", "Call FileService.setSendFile( true )" );
                     fs.setSendFile( true );

                     trace( false, "doFilter", "Assert SuppressCacheControlHeader" );
                     fs.setConditionVar( "SuppressCacheControlHeader", true );
                  }
               } else {
                  trace( false, "doFilter", "Called with unexpected Service " + svc );
               }
            } else {
               trace( false, "doFilter", "Called with unexpected parameter " + param );
            }
         }

         // Every return in doFilter is CONTINUE, so this filter never stops the filter chain; only
         // the GET_FILE missing-file checks end the request, by throwing.
         return CONTINUE;
      }

      trace( false, "doFilter", "At doFilter with NO proper filter parameter" );

      return CONTINUE;
   }

   /**
    * Chooses the query by which keys are present: a revision label wins over a dID, and with
    * neither the current indexed revision is looked up by name. For example getDocInfo(w, name,
    * null, "42") runs QdocInfo with dID 42 and ignores the name. Every variant returns null when
    * its query yields nothing or an empty set.
    */
   protected DataResultSet getDocInfo( Workspace w, String dDocName, String dRevLabel, String dID ) throws ServiceException, DataException {
      trace( false, "getDocInfo", "Called for dDocName = " + dDocName + "; dRevLabel = " + dRevLabel );

      if ( dRevLabel != null ) {
         trace( false, "getDocInfo", "Query by Name and Revision" );
         return getDocInfoByNameAndRev( w, dDocName, dRevLabel );
      }

      /*
       *    Without a revision label, query by dID when one is available
       */

      if ( dID != null ) {
         trace( false, "getDocInfo", "Query by Name and ID" );
         return getDocInfoByNameAndID( w, dDocName, dID );
      }

      trace( false, "getDocInfo", "Query by Name only" );
      return getDocInfoByName( w, dDocName );
   }

   /**
    * Runs QdocInfoCurrentIndexed with only dDocName and returns a copy of its rows, or null when
    * the query returns null or an empty set.
    */
   protected DataResultSet getDocInfoByName( Workspace w, String dDocName ) throws ServiceException, DataException {
      trace( false, "getDocInfoByName", "Called for dDocName = " + dDocName );

      DataBinder params = new DataBinder();
      params.putLocal( "dDocName", dDocName );
      ResultSet rset = w.createResultSet( "QdocInfoCurrentIndexed", params );

      DataResultSet curInfo = new DataResultSet();

      if ( ( rset != null ) && !rset.isEmpty() ) {
         curInfo.copy( rset );
         trace( false, "getDocInfoByName", "For dDocName got ResultSet " + curInfo.toString() );

         return curInfo;
      }

      return null;
   }

   /**
    * Runs QdocInfoByRevLabel with dDocName and dRevLabel; returns a copy of the rows or null on an
    * empty or missing result.
    */
   protected DataResultSet getDocInfoByNameAndRev( Workspace w, String dDocName, String dRevLabel ) throws ServiceException, DataException {
      trace( false, "getDocInfoByNameAndRev", "Called for dDocName = " + dDocName );

      DataBinder params = new DataBinder();
      params.putLocal( "dDocName", dDocName );
      params.putLocal( "dRevLabel", dRevLabel );
      ResultSet rset = w.createResultSet( "QdocInfoByRevLabel", params );

      DataResultSet curInfo = new DataResultSet();

      if ( ( rset != null ) && !rset.isEmpty() ) {
         curInfo.copy( rset );
         trace( false, "getDocInfoByNameAndRev", "For dDocName got ResultSet " + curInfo.toString() );

         return curInfo;
      }

      return null;
   }

   /**
    * dDocName appears only in the trace; the QdocInfo query is keyed by dID alone.
    */
   protected DataResultSet getDocInfoByNameAndID( Workspace w, String dDocName, String dID ) throws ServiceException, DataException {
      trace( false, "getDocInfoByNameAndID", "Called for dDocName = " + dDocName );

      DataBinder params = new DataBinder();
      params.putLocal( "dID", dID );
      ResultSet rset = w.createResultSet( "QdocInfo", params );

      DataResultSet curInfo = new DataResultSet();

      if ( ( rset != null ) && !rset.isEmpty() ) {
         curInfo.copy( rset );
         trace( false, "getDocInfoByNameAndID", "For dDocName got ResultSet " + curInfo.toString() );

         return curInfo;
      }

      return null;
   }

   /**
    * Rewinds the set and reads dID from its first row, returning null when the set has no rows;
    * drsPdfInfo must be non-null, and the cursor is left on the first row.
    */
   protected String getContentdID( DataResultSet drsPdfInfo ) {
      String dID = null;

      drsPdfInfo.first();
      if ( drsPdfInfo.isRowPresent() ) {
         dID = drsPdfInfo.getStringValueByName( "dID" );
      }
      return dID;
   }

   /**
    * Same pipeline as doWatermarkTempDir, with every intermediate and final file placed in the
    * shared watermark temp directory from PdfwUtils.
    */
   protected String doWatermark( ExecutionContext cxt, String userName, DataBinder binder, DataResultSet drsPdfInfo, PdfwTemplate template,
         String file ) throws DataException, ServiceException {
      String tempCopyDir = PdfwUtils.getPdfwTempDir();
      return doWatermarkTempDir( cxt, userName, binder, drsPdfInfo, template, file, tempCopyDir );
   }

   /**
    * Each stage writes a new file named from the binder-wide file counter, for example tempCopyDir
    * + 17 + .pdf, so no stage overwrites its input or the source file. The watermark and security
    * outputs are registered with addTempFile, and the returned path is the last stage's output,
    * which callers either rename into place or hand to the file service.
    */
   protected String doWatermarkTempDir( ExecutionContext cxt, String userName, DataBinder binder, DataResultSet drsPdfInfo, PdfwTemplate template,
         String file, String tempCopyDir ) throws DataException, ServiceException {
      // Start time, used only for the elapsed-time trace at the end.
      long timeOut = System.currentTimeMillis();

      String outPath = tempCopyDir + DataBinder.getNextFileCounter() + ".pdf";

      // The content dID is what applyWatermark uses to fetch electronic signatures for signature
      // watermarks.
      String dIDContent = getContentdID( drsPdfInfo );

      trace( false, "doWatermarkTempDir", "Found PDF dID " + dIDContent );

      applyWatermark( dIDContent, template, file, outPath );

      binder.addTempFile( outPath );

      // Security runs on the stamped output, so the marks end up inside the encrypted file, and
      // the unencrypted stamped copy is left only as a temp file.
      if ( template.doSecurity() ) {
         String secPath = tempCopyDir + DataBinder.getNextFileCounter() + ".pdf";

         applySecurity( cxt, drsPdfInfo, userName, template, outPath, secPath );

         outPath = secPath;

         binder.addTempFile( secPath );

      }

      // When optimization is off or fails, applyOptimization returns its input path, so outPath is
      // still the latest good file.
      outPath = applyOptimization( cxt, binder, tempCopyDir, outPath );

      long timeIn = System.currentTimeMillis();

      trace( false, "doWatermarkTempDir", "Time to watermark = " + ( timeIn - timeOut ) );

      return outPath;
   }

   /**
    * Walks the current rules in order and returns the template ID of the first rule whose criteria
    * all match the document's first row. The criteria string is split on tab characters, and each
    * entry is a field name, a space, then the expected value. For example an entry dSecurityGroup
    * Secure matches only when that field equals Secure. A rule with no criteria, or only entries
    * with no space after the first character, matches every document.
    */
   protected String getTemplateID( DataResultSet drsPdfInfo ) throws DataException, ServiceException {
      trace( false, "getTemplateID", "Function Entry" );
      String templateID = null;
      trace( false, "getTemplateID", "Fetching current rules" );
      DataResultSet drsRules = PdfwTemplateConversions.getCurrentRules();

      drsPdfInfo.first();

      trace( false, "getTemplateID", "Calling ResultSetUtils.createInfoList( )" );
      // fi[0], fi[1] and fi[2] then hold the column indexes of the rule name, criteria and
      // template ID, as read inside the loop.
      FieldInfo[] fi = ResultSetUtils.createInfoList( drsRules, PdfwDefs.DRS_RULES_COLS, true );
      trace( false, "getTemplateID", "InfoList ready for use" );

      drsRules.first();

      while ( drsRules.isRowPresent() ) {
         String pdfwRuleName = drsRules.getStringValue( fi[0].m_index ); // see PdfwDefs.DRS_RULES_COLS[0]
         trace( false, "getTemplateID", "Found pdfwRuleName " + pdfwRuleName );

         String pdfwCriteria = drsRules.getStringValue( fi[1].m_index ); // see PdfwDefs.DRS_RULES_COLS[1]
         trace( false, "getTemplateID", "Found pdfwCriteria " + pdfwCriteria );

         String pdfwTemplateID = drsRules.getStringValue( fi[2].m_index ); // see PdfwDefs.DRS_RULES_COLS[2]
         trace( false, "getTemplateID", "Found pdfwTemplateID " + pdfwTemplateID );

         Vector criteriaList = StringUtils.parseArray( pdfwCriteria, '\t', '^' );
         int critSize = criteriaList.size();

         boolean foundMatch = true;
         for ( int i = 0; i < critSize; i++ ) {
            String nameValuePair = (String) criteriaList.elementAt( i );

            // Only the first space splits name from value, so values may contain spaces: dTitle
            // Annual Report gives name dTitle and value Annual Report. An entry that has no space,
            // or starts with one, is skipped and does not block a match.
            int index = nameValuePair.indexOf( " " );
            if ( index > 0 ) {
               String name = nameValuePair.substring( 0, index );
               String value = nameValuePair.substring( index + 1 );

               trace( false, "getTemplateID", "For criteria " + i + " got name =  " + name + "; value = " + value );

               FieldInfo fiDocInfo = new FieldInfo();
               // A criterion naming a field that is not in the document metadata fails the whole
               // rule rather than being ignored.
               if ( !drsPdfInfo.getFieldInfo( name, fiDocInfo ) ) {
                  trace( false, "getTemplateID", "No DOC_INFO value found for field name =  " + name );
                  foundMatch = false;
                  break;
               }

               String val = drsPdfInfo.getStringValue( fiDocInfo.m_index );

               // Values are compared exactly and case-sensitively; a null field value never equals
               // a criterion value.
               if ( !value.equals( val ) ) {
                  trace( false, "getTemplateID", "Rule criteria value " + value + " does not match " + val + " for field name =  " + name );
                  foundMatch = false;
                  break;
               }
            }
         }
         if ( foundMatch ) {
            trace( false, "getTemplateID", "Got full criteria match for Rule " + pdfwRuleName + "; returning templateID = " + pdfwTemplateID );
            return pdfwTemplateID;
         }
         drsRules.next();
      }
      trace( false, "getTemplateID", "Returning NULL for NO MATCH" );
      return null;
   }

   /**
    * Resolves templateID to a stored path through PdfwUtils.getLatestObjectPath and builds a
    * PdfwTemplate for the user read from the binder under userKey. A null return means no path was
    * found, and every caller then skips watermarking and logs the template ID.
    */
   protected PdfwTemplate getTemplate( Workspace ws, ExecutionContext cxt, DataBinder binder, DataResultSet drsPdfInfo, String templateID,
         String userKey ) throws ServiceException, DataException {
      trace( false, "getTemplate", "Seeking template for ID = " + templateID );

      trace( false, "getTemplate", "Call PdfwUtils.getLatestObjectPath for ID = " + templateID );
      String templatePath = PdfwUtils.getLatestObjectPath( true, ws, cxt, templateID );

      if ( ( templatePath == null ) ) {
         trace( false, "getTemplate", "NULL path for template ID = " + templateID );
         return null;
      }

      String dUser = binder.getLocal( userKey );
      trace( false, "getTemplate", "Constructing Template " + templateID + " from path " + templatePath + " for user " + dUser );

      PdfwTemplate template = new PdfwTemplate( ws, cxt, dUser, drsPdfInfo, binder, templatePath );
      trace( false, "getTemplate", "Returning Template" );
      return template;
   }

   /**
    * Copies inFile to outFile with the template's marks drawn on the pages each mark selects. The
    * first page's size and rotation size an optional signature cover page, while every page is
    * then measured on its own. Per page, signature marks go first, then image marks, then text
    * marks, each drawn under or over the existing content. Any failure is wrapped in a
    * ServiceException.
    */
   protected void applyWatermark( String dIDContent, PdfwTemplate template, String inFile, String outFile ) throws DataException, ServiceException {
      trace( false, "applyWatermark", "Function Entry - Output to " + outFile );

      try {
         PdfReader reader = new PdfReader( inFile );
         PdfWriter writer = new PdfWriter( outFile );

         PdfDocument pdfDoc = new PdfDocument( reader, writer );

         int numPages = pdfDoc.getNumberOfPages();

         trace( false, "applyWatermark", "Content page count = " + numPages );

         // A document with no pages is copied through unchanged and logged instead of being
         // stamped.
         if ( numPages <= 0 ) {
            trace( false, "doFilter", "Attempt to watermark zero length file" );
            Log.error( "PDFWatermark:  Unable to watermark zero length file" );
            FileUtils.copyFile( inFile, outFile );
            return;
         }

         int coverPage = 0;
         int rot = 0;
         PdfPage firstPage = pdfDoc.getFirstPage();
         Rectangle pageRect = firstPage.getPageSize();

         // A page with no Rotate entry is treated as unrotated.
         PdfNumber rotationNumber = firstPage.getPdfObject().getAsNumber( PdfName.Rotate );
         if ( rotationNumber != null ) {
            rot = rotationNumber.intValue();
         }

         float pageWidth;
         float pageHeight;
         // Only 0 and 180 keep the media-box orientation; any other value swaps the sides, so a
         // 612 by 792 box rotated 90 gives pageWidth 792 and pageHeight 612.
         if ( ( rot == 0 ) || ( rot == 180 ) ) {
            pageWidth = pageRect.getWidth();
            pageHeight = pageRect.getHeight();
         } else {
            pageWidth = pageRect.getHeight();
            pageHeight = pageRect.getWidth();
         }

         trace( false, "applyWatermark", "Have pageRect = " + pageRect + "; rotation = " + rot );

         boolean doCoverPage = false;

         // Set up lists of appropriate type of watermark
         Vector imageMarks = template.getImageMarks();
         trace( false, "applyWatermark", "For imageMarks found size " + imageMarks.size() );
         Vector textMarks = template.getTextMarks();
         trace( false, "applyWatermark", "For textMarks found size " + textMarks.size() );
         Vector signatureMarks = template.getSignatureMarks();
         trace( false, "applyWatermark", "For signatureMarks found size " + signatureMarks.size() );

         // Signature data is fetched only when PDFW_ESIG_ENABLED is true and the template has at
         // least one signature mark; otherwise no cover page is added.
         boolean haveESig = SharedObjects.getEnvValueAsBoolean( "PDFW_ESIG_ENABLED", false );
         trace( false, "applyWatermark", "For haveESig found " + haveESig );

         // For signature watermarks, prepare signature details at user Locale
         if ( haveESig && ( signatureMarks.size() > 0 ) ) {
            trace( false, "applyWatermark", "Init the SignatureWatermarks" );

            DataResultSet drsSigs = null;
            DataResultSet drsUDSF = null;

            // Retrieve UDSF for locale processing
            DataBinder UDSFBinder = new DataBinder();
            trace( false, "applyWatermark", "Call for ESig UDSF" );
            // Both service calls run on m_ws with the saved user data, which is why doFilter must
            // set those fields before any watermarking starts.
            executeService( m_ws, "ESIG_GET_USER_DEFINED_FIELDS", UDSFBinder );
            trace( false, "applyWatermark", "Get the UDSF ResultSet" );
            drsUDSF = (DataResultSet) UDSFBinder.getResultSet( "ESigUserDefinedSignatureFields" );
            trace( false, "applyWatermark", "Found UDSF ResultSet with row count " + drsUDSF.getNumRows() );

            // Retrieve Signatures for Content Item
            DataBinder sigBinder = new DataBinder();
            sigBinder.putLocal( "dID", dIDContent );
            trace( false, "applyWatermark", "Call for ESig Signatures with dID " + dIDContent );
            executeService( m_ws, "ESIG_GET_CONTENT_SIGNATURES_INTERNAL", sigBinder );
            trace( false, "applyWatermark", "Get the Signatures ResultSet" );
            drsSigs = (DataResultSet) sigBinder.getResultSet( "ESigElecronicSignaturesResultSet" );
            // haveSigs gates only the cover page; the signature marks receive the result set
            // whether or not it has rows.
            boolean haveSigs = ( drsSigs.getNumRows() > 0 );
            trace( false, "applyWatermark", "Found Signatures ResultSet with row count " + drsSigs.getNumRows() );

            for ( int swmIdx = 0; swmIdx < signatureMarks.size(); swmIdx++ ) {
               PdfwSignatureWatermark sw = (PdfwSignatureWatermark) signatureMarks.elementAt( swmIdx );
               sw.initSignatures( m_UserDateFormat, drsSigs, drsUDSF );
               // Since && binds tighter than ||, this reads doCoverPage || (needs cover page &&
               // haveSigs): one mark needing a cover page is enough, but only if the content has
               // signatures.
               doCoverPage = doCoverPage || sw.needsCoverPage() && haveSigs;
            }
         }

         if ( doCoverPage ) {
            trace( false, "applyWatermark", "Insert an empty page using pageRect " + pageRect );
            PageSize ps = new PageSize( pageWidth, pageHeight );
            // The blank page goes in at position 1, before the original first page, sized to the
            // first page's visible orientation; every signature mark then draws its cover-page
            // content on it.
            pdfDoc.addNewPage( 1, ps );

            // Shifts every later page lookup by one, so original page n is read from actual page n
            // + 1.
            coverPage = 1;

            for ( int swmIdx = 0; swmIdx < signatureMarks.size(); swmIdx++ ) {
               PdfwSignatureWatermark sw = (PdfwSignatureWatermark) signatureMarks.elementAt( swmIdx );
               sw.applyCoverPageSignatureWatermark( pdfDoc, pageWidth, pageHeight );
            }
         }

         // opn counts original pages from 1 and is what marks use to choose pages and build page
         // text; with a cover page, original page 1 is read from actual page 2.
         int opn = 0; // "original content" page number
         boolean evenPage = true;
         while ( opn < numPages ) {
            opn++;
            int apn = opn + coverPage; // actual page number
            trace( false, "applyWatermark", "Doing actual page " + apn );
            evenPage = !evenPage;

            PdfPage page = pdfDoc.getPage( apn );
            page.setIgnorePageRotationForContent( true );

            // The under canvas writes into a new content stream placed before the page's existing
            // streams, so its marks sit beneath the page content; the over canvas appends after it
            // and draws on top.
            PdfCanvas under = new PdfCanvas( page.newContentStreamBefore(), page.getResources(), pdfDoc );
            PdfCanvas over = new PdfCanvas( page );

            Rectangle pageRectangle = page.getPageSize();
            int pageRot = 0;
            PdfNumber rotation = page.getPdfObject().getAsNumber( PdfName.Rotate );
            if ( rotation != null ) {
               pageRot = rotation.intValue();
            }

            // Width and height are recomputed for each page, so in a mixed-size document every
            // mark is placed against that page's own visible dimensions.
            if ( ( pageRot == 90 ) || ( pageRot == 270 ) ) {
               pageHeight = pageRectangle.getWidth();
               pageWidth = pageRectangle.getHeight();
            } else {
               pageHeight = pageRectangle.getHeight();
               pageWidth = pageRectangle.getWidth();
            }
            trace( false, "applyWatermark", "Page " + opn + " Width = " + pageWidth );
            trace( false, "applyWatermark", "Page " + opn + " Height = " + pageHeight );
            trace( false, "applyWatermark", "Page " + opn + " Rotation = " + pageRot );

            /*
             * Apply Signature Watermarks; if any
             */

            for ( int idxSignature = 0; idxSignature < signatureMarks.size(); ++idxSignature ) {
               PdfwSignatureWatermark sw = (PdfwSignatureWatermark) signatureMarks.elementAt( idxSignature );
               // Signature marks get both canvases and decide for themselves where and on which
               // pages to draw, given the original page number and the original page count.
               sw.applySignatureWatermark( under, over, pdfDoc, pageWidth, pageHeight, opn, numPages );
            }

            /*
             * Apply Image Watermarks; if any
             */

            for ( int idxImage = 0; idxImage < imageMarks.size(); ++idxImage ) {
               PdfwImageWatermark imgWmk = (PdfwImageWatermark) imageMarks.elementAt( idxImage );

               // doThisPage sees the original page number and count, so an inserted cover page
               // never shifts which pages a mark selects.
               if ( imgWmk.doThisPage( opn, numPages ) ) {
                  // The location is derived from the page's visible width and height and stored on
                  // the mark as its absolute position before drawing.
                  Point loc = imgWmk.getLocation( pageWidth, pageHeight );
                  imgWmk.setAbsLoc( (float) loc.getX(), (float) loc.getY() );

                  // saveState and restoreState bracket the image so any graphics-state change it
                  // makes does not carry over to later marks on the same canvas.
                  if ( imgWmk.isOver() ) {
                     over.saveState();
                     over.addImageAt( imgWmk.getImageData(), (float) loc.getX(), (float) loc.getY(), false );
                     over.restoreState();
                  } else {
                     under.saveState();
                     under.addImageAt( imgWmk.getImageData(), (float) loc.getX(), (float) loc.getY(), false );
                     under.restoreState();
                  }
                  trace( false, "applyWatermark", "Done Image Watermark for page " + opn );
               }
            }

            /*
             * Apply Text Watermarks; if any
             */

            for ( int idxText = 0; idxText < textMarks.size(); ++idxText ) {
               PdfwTextWatermark txtWmk = (PdfwTextWatermark) textMarks.elementAt( idxText );

               // showTextAligned( ) takes its rotation in radians
               float textWmkRotation = (float) Math.toRadians( txtWmk.getRotation() );
               trace( false, "applyWatermark", "Done Watermark for textWmkRotation= " + textWmkRotation );

               if ( txtWmk.doThisPage( opn, numPages ) ) {
                  Point loc = txtWmk.getLocation( pageWidth, pageHeight );
                  TextAlignment alignment = txtWmk.getElementAlignment();

                  if ( txtWmk.isOver() ) {
                     // The mark's RGB colour is converted to CMYK and set as the fill colour on
                     // the canvas that the layout Canvas draws into.
                     over.setFillColor( Color.convertRgbToCmyk( new DeviceRgb( txtWmk.getColor() ) ) );
                     Canvas canvas = new Canvas( over, page.getPageSize() );
                     Paragraph p = new Paragraph( txtWmk.getTextForPage( opn, numPages ) ).setFont( txtWmk.getBaseFont() )
                           .setFontSize( txtWmk.getFontSize() );
                     // The paragraph is anchored at the computed point with the mark's horizontal
                     // alignment, centred vertically on it, and rotated about it by the angle in
                     // radians.
                     canvas.showTextAligned( p, (float) loc.getX(), (float) loc.getY(), pdfDoc.getPageNumber( page ), alignment,
                           VerticalAlignment.MIDDLE, textWmkRotation );
                     over.saveState();
                     over.restoreState();
                     // Closing the layout Canvas finishes its drawing for this mark; the
                     // underlying PdfCanvas stays open for the next mark on the page.
                     canvas.close();
                     trace( false, "applyWatermark", "Done Text Watermark for page " + opn );
                  } else {
                     under.setFillColor( Color.convertRgbToCmyk( new DeviceRgb( txtWmk.getColor() ) ) );
                     Canvas canvas = new Canvas( under, page.getPageSize() );
                     Paragraph p = new Paragraph( txtWmk.getTextForPage( opn, numPages ) ).setFont( txtWmk.getBaseFont() )
                           .setFontSize( txtWmk.getFontSize() );
                     canvas.showTextAligned( p, (float) loc.getX(), (float) loc.getY(), pdfDoc.getPageNumber( page ), alignment,
                           VerticalAlignment.MIDDLE, textWmkRotation );
                     under.saveState();
                     under.restoreState();
                     canvas.close();
                  }
               }
            }
         }

         trace( false, "applyWatermark", "Done with watermarking" );
         // Closing the document completes outFile; callers read outFile only after this method
         // returns.
         pdfDoc.close();
         return;
      } catch ( Exception ex ) {
         trace( false, "applyWatermark", "Unexpected Exception " + ex );
         throw new ServiceException( ex );
      }
   }

   /**
    * Encrypts inFile into outFile using the template's passwords, print and copy settings. Both
    * passwords are first expanded by PdfwUtils.parseText for this user and document metadata, then
    * trimmed text is used; an empty result leaves that password unset.
    */
   protected void applySecurity( ExecutionContext cxt, DataResultSet drsPdfInfo, String userName, PdfwTemplate template, String inFile, String outFile )
         throws DataException, ServiceException {
      trace( false, "applySecurity", "Output to " + outFile );

      String userPwd = PdfwUtils.parseText( cxt, userName, drsPdfInfo, template.getUserPassword().trim() );
      trace( false, "applySecurity", "Parsed userPwd" );

      String ownerPwd = PdfwUtils.parseText( cxt, userName, drsPdfInfo, template.getOwnerPassword().trim() );
      trace( false, "applySecurity", "Parsed ownerPwd" );

      byte[] user = null;
      byte[] owner = null;

      // Empty passwords become null rather than empty arrays; getBytes uses the platform default
      // charset, so the bytes for non-ASCII passwords depend on it.
      if ( userPwd != null && userPwd.length() > 0 ) {
         user = userPwd.getBytes();
      }
      if ( ownerPwd != null && ownerPwd.length() > 0 ) {
         owner = ownerPwd.getBytes();
      }

      String allowPrinting = template.getAllowPrint();
      trace( false, "applySecurity", "Found allowPrinting " + allowPrinting );
      String allowCopy = template.getAllowCopy();
      trace( false, "applySecurity", "Found allowCopy " + allowCopy );

      int permissions = 512; // Start with Screen Readers Allowed
      // The permission value is a sum of PDF permission bits. For example, print YES with copy YES
      // gives 512 + 2048 + 4 + 16 = 2580; DEGRADED printing without copy gives 516, allowing only
      // low-quality printing; any other print value leaves printing off.
      if ( allowPrinting != null ) {
         if ( allowPrinting.equalsIgnoreCase( "YES" ) ) {
            trace( false, "applySecurity", "Setting Allow Printing" );
            /* Enable Printing + Print Quality */
            permissions += 2048 + 4;
         } else if ( allowPrinting.equalsIgnoreCase( "DEGRADED" ) ) {
            trace( false, "applySecurity", "Setting Allow DEGRADED Printing" );
            permissions += 4;
         }
      }
      if ( allowCopy != null && allowCopy.equalsIgnoreCase( "YES" ) ) {
         trace( false, "applySecurity", "Setting Allow Copy" );
         permissions += 16;
      }

      String security;
      // 128-bit AES at every level: 40-bit and 128-bit RC4 keys no longer keep a PDF closed
      int securityLevel = 2;
      security = template.getSecurityLevel();
      if ( ( security != null ) && security.equalsIgnoreCase( "128" ) ) {
         trace( false, "applySecurity", "Setting 128 bit Security" );
      }

      try {
         PdfReader reader = new PdfReader( inFile );
         EncryptionProperties props = new EncryptionProperties();
         props.setStandardEncryption( user, owner, permissions, securityLevel );

         PdfEncryptor.encrypt( reader, new FileOutputStream( outFile ), props );

      } catch ( Exception e ) {
         // Any failure, including an unreadable input, becomes a ServiceException carrying only
         // the exception's text.
         throw new ServiceException( "Unexpected Exception " + e );
      }
   }

   /**
    * Runs an external optimizer on inFile when PdfwOptimizerUseOptimizer is true. The command line
    * comes from PdfwOptimizerCommandLineTemplate, which must hold both $$INFILE$$ and $$OUTFILE$$;
    * a missing or blank template, or one lacking either token, throws. A zero exit with the output
    * present returns the new path and registers inFile as a temp file; every other outcome returns
    * inFile.
    */
   protected String applyOptimization( ExecutionContext cxt, DataBinder binder, String tempCopyDir, String inFile ) throws ServiceException {
      trace( false, "applyOptimization", "Called to optimize " + inFile );
      boolean useOpt = SharedObjects.getEnvValueAsBoolean( "PdfwOptimizerUseOptimizer", false );

      trace( false, "applyOptimization", "Found Use Optimizer flag = " + useOpt );
      if ( useOpt ) {
         String cmdLineTemplate = SharedObjects.getEnvironmentValue( "PdfwOptimizerCommandLineTemplate" );
         trace( false, "applyOptimization", "Found command line template = " + cmdLineTemplate );

         String outFile = tempCopyDir + DataBinder.getNextFileCounter() + ".pdf";
         trace( false, "applyOptimization", "Optimized output file = " + outFile );

         if ( cmdLineTemplate != null && cmdLineTemplate.trim().length() != 0 ) {
            int infileIdx = cmdLineTemplate.indexOf( "$$INFILE$$" );
            int outfileIdx = cmdLineTemplate.indexOf( "$$OUTFILE$$" );
            if ( infileIdx != -1 && outfileIdx != -1 ) {
               /*
                * Use Windows pathname separators on Windows
                */
               String osFam = OsUtils.getOSFamily();
               String outPath = null;
               String inPath = null;
               // On Windows both paths get backslashes before substitution, so C:/work/4.pdf
               // becomes C:\work\4.pdf; elsewhere they are used as given.
               if ( osFam.equals( "windows" ) ) {
                  outPath = FileUtils.windowsSlashes( outFile );
                  inPath = FileUtils.windowsSlashes( inFile );
               } else {
                  outPath = outFile;
                  inPath = inFile;
               }
               trace( false, "applyOptimization", "From outFile " + outFile + " got outPath " + outPath );
               trace( false, "applyOptimization", "From inFile " + inFile + " got inPath " + inPath );

               File fsci = new File( inFile );
               // The input check only traces; the optimizer is launched whether or not the file
               // exists.
               if ( fsci.exists() ) {
                  trace( false, "applyOptimization", "inFile exists ..." );
               } else {
                  trace( false, "applyOptimization", "Internal Error:  No inFile ..." );
               }

               // For a template optimize $$INFILE$$ -o $$OUTFILE$$ with input /t/4.pdf and output
               // /t/5.pdf, the command becomes optimize /t/4.pdf -o /t/5.pdf.
               String cmdBuf = PdfwUtils.replaceToken( cmdLineTemplate, "$$INFILE$$", inPath );
               cmdBuf = PdfwUtils.replaceToken( cmdBuf, "$$OUTFILE$$", outPath );
               trace( false, "applyOptimization", "Using optimizer command line " + cmdBuf );

               // callOptimizer splits this line on whitespace with no quoting, so neither the
               // program path nor the file paths may contain spaces.
               int sts = callOptimizer( cmdBuf );

               if ( sts == 0 ) {
                  File fsco = new File( outFile );
                  if ( fsco.exists() ) {
                     trace( false, "applyOptimization", "outFile exists ..." );

                     // The pre-optimization file is now an intermediate, so it joins the binder's
                     // temp files while the optimized file is returned.
                     binder.addTempFile( inFile );
                     trace( false, "applyOptimization", "Optimization process completed" );
                     return outFile;
                  } else {
                     trace( false, "applyOptimization", "Internal Error:  No outFile ..." );

                     // Prevent failure
                     return inFile;
                  }
               } else {
                  trace( false, "applyOptimization", "Optimization process returned non-zero status = " + sts );
               }
            } else {
               throw new ServiceException( "Optimizer command line template " + cmdLineTemplate + " missing " + "$$INFILE$$"
                     + " or " + "$$OUTFILE$$" );
            }
         } else {
            throw new ServiceException( "Optimizer command line template not found" );
         }
      } else {
         trace( false, "applyOptimization", "Optimization disabled" );
      }

      // Prevent failure ...
      return inFile;
   }

   /**
    * Starts the command with stderr merged into stdout and both discarded, waits for it, and
    * returns its exit status. While it runs, a PdfwOptimizerShutdownHook holding the process is
    * registered with the runtime, then removed and marked finished once the wait ends or fails.
    * I/O and interrupt failures become ServiceExceptions with messages localized through m_cxt.
    */
   protected int callOptimizer( String cmdLine ) throws ServiceException {
      trace( false, "callOptimizer", "Called with command line " + cmdLine );

      Runtime runtime = Runtime.getRuntime();
      Process process = null;
      PdfwOptimizerShutdownHook shutdownHook = null;
      int statusCode = 0;
      // A timeout of zero or below waits without limit; a positive value selects the polling
      // branch with its wait intervals.
      int timeout = 0;

      if ( timeout <= 0 ) {

         try {
            trace( false, "callOptimizer", "Launching process - no timeout" );
            // The first whitespace-separated token is the program and the rest are its arguments.
            process = new ProcessBuilder( cmdLine.trim().split( "\\s+" ) ).redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.DISCARD ).start();

            shutdownHook = new PdfwOptimizerShutdownHook( process );
            runtime.addShutdownHook( shutdownHook );

            process.waitFor();

            runtime.removeShutdownHook( shutdownHook );
            shutdownHook.finished();

            statusCode = process.exitValue();
         } catch ( IOException ioex ) {
            if ( shutdownHook != null ) {
               runtime.removeShutdownHook( shutdownHook );
               shutdownHook.finished();
            }
            String errMsg = LocaleUtils.encodeMessage( "csPdfwErrUnexpectedOptimizerException", null, ioex );
            throw new ServiceException( LocaleResources.localizeMessage( errMsg, m_cxt ) );
         } catch ( InterruptedException iex ) {
            // On interrupt the hook is removed and the process destroyed before the error is
            // raised.
            runtime.removeShutdownHook( shutdownHook );
            shutdownHook.finished();
            process.destroy();
            String errMsg = LocaleUtils.encodeMessage( "csPdfwErrUnexpectedOptimizerException", null, iex );
            throw new ServiceException( LocaleResources.localizeMessage( errMsg, m_cxt ) );
         }

      } else {

         // Polling backs off through these intervals and then keeps repeating the last one; after
         // the first five polls 50 + 100 + 250 + 250 + 500 = 1150 ms have passed.
         long[] waitIntervals = { 50, 100, 250, 250, 500, 500, 500, 500, 1000 };
         int waitIndex = 0;
         long totalWait = 0;
         long timeToWait = waitIntervals[waitIndex];
         try {
            trace( false, "callOptimizer", "Launching process with timeout" );
            process = new ProcessBuilder( cmdLine.trim().split( "\\s+" ) ).redirectErrorStream( true ).redirectOutput( ProcessBuilder.Redirect.DISCARD ).start();

            shutdownHook = new PdfwOptimizerShutdownHook( process );
            runtime.addShutdownHook( shutdownHook );

            boolean done = false;

            while ( !done ) {
               Thread.sleep( timeToWait );
               totalWait += timeToWait;

               try {
                  // exitValue throws IllegalThreadStateException while the process is still
                  // running, which is how each poll learns that it has not finished.
                  statusCode = process.exitValue();
                  runtime.removeShutdownHook( shutdownHook );
                  shutdownHook.finished();
                  done = true;
               } catch ( IllegalThreadStateException ex ) {
                  // Once total sleep exceeds timeout the process is destroyed and status 100 is
                  // returned, which applyOptimization handles like any non-zero status by keeping
                  // its input file.
                  if ( totalWait > timeout ) {
                     runtime.removeShutdownHook( shutdownHook );
                     shutdownHook.finished();
                     process.destroy();
                     statusCode = 100;
                     done = true;
                  } else {
                     if ( ( waitIndex + 1 ) < waitIntervals.length ) {
                        waitIndex++;
                        timeToWait = waitIntervals[waitIndex];
                     }
                  }
               }
            }
         } catch ( IOException ioex ) {
            if ( shutdownHook != null ) {
               runtime.removeShutdownHook( shutdownHook );
               shutdownHook.finished();
            }
            String errMsg = LocaleUtils.encodeMessage( "csPdfwErrUnexpectedOptimizerException", null, ioex );
            throw new ServiceException( LocaleResources.localizeMessage( errMsg, m_cxt ) );
         } catch ( InterruptedException iex ) {
            runtime.removeShutdownHook( shutdownHook );
            shutdownHook.finished();
            process.destroy();
            String errMsg = LocaleUtils.encodeMessage( "csPdfwErrUnexpectedOptimizerException", null, iex );
            throw new ServiceException( LocaleResources.localizeMessage( errMsg, m_cxt ) );
         }
      }

      return statusCode;
   }

   /**
    * Builds the pdfwatermark/cache/ folder under the vault's ~temp directory, creating each level
    * when missing, and returns its path with a trailing slash.
    */
   protected String getCacheDir() throws ServiceException {
      String dir = LegacyDirectoryLocator.getVaultDirectory() + "~temp/pdfwatermark/";
      FileUtils.checkOrCreateDirectory( dir, 2 );

      String cacheDir = dir + "cache/";
      FileUtils.checkOrCreateDirectory( cacheDir, 2 );

      return cacheDir;
   }

   /**
    * Runs the named service internally with the given binder and this filter's saved user data, so
    * results come back in that binder. A ServiceException passes through unchanged; any other
    * exception is wrapped in one.
    */
   private void executeService( Workspace w, String action, DataBinder binder ) throws ServiceException {
      try {
         Service svc = ServiceManager.getInitializedService( action, binder, w );

         // Process the service via doRequestInternal( )
         trace( false, "executeService", "Calling Service.doRequestInternal with (presumed) UserData " );

         svc.setUserData( m_userData );
         svc.doRequestInternal();
      } catch ( ServiceException se ) {
         trace( false, "executeService", "Unexpected ServiceException " + se );
         throw (se);
      } catch ( Exception e ) {
         trace( false, "executeService", "Unexpected Exception " + e );
         throw (new ServiceException( e ));
      }
   }

   /**
    * Returns a fixed release descriptor string; the argument is ignored.
    */
   public static Object idcVersionInfo( Object arg ) {
      return "releaseInfo=dev,releaseRevision=$Rev: 171769 $";
   }

   /**
    * Sends msg to the pdfwatermark trace section; the class-and-method prefix built into fullMsg
    * goes only to standard output, and only when force is true.
    */
   protected void trace( boolean force, String caller, String msg ) {
      String origin = this.getClass().getName() + "." + caller + "( )";
      String fullMsg = origin + " - " + msg;
      Report.trace( "pdfwatermark", msg, null );
      if ( force ) {
         System.out.println( fullMsg );
      }
   }

   /**
    * Shorthand for trace with force off.
    */
   protected void trace( String caller, String msg ) {
      trace( false, caller, msg );
   }

   /**
    * Serializes the binder to an .hda file named from the service name and the shared file
    * counter, then appends the binder environment to the same file as key = value lines. A failure
    * while appending is only traced.
    */
   protected void dumpBinder( DataBinder binder ) throws ServiceException {
      final String EOL = "\n";
      // Make the file-name unique for each service/project
      String svc = binder.getLocal( "IdcService" );
      String binderDump = svc + "_" + DataBinder.getNextFileCounter() + ".hda";
      String dir = "C:/temp/DEBUG_BINDERDUMP/";
      FileUtils.checkOrCreateDirectory( dir, 255 );

      ResourceUtils.serializeDataBinder( dir, binderDump, binder, true, false );

      // Env is still a separate entity, so we extract it separately
      try {

         FileOutputStream fos;
         // Opened in append mode so the environment lines follow the serialized binder rather than
         // replacing it.
         fos = new FileOutputStream( dir + binderDump, true );
         OutputStreamWriter osw = new OutputStreamWriter( fos );

         Enumeration envKeys = binder.getEnvironment().keys();
         osw.write( "Dumping Binder Environment ..." + EOL );
         osw.write( "============================" + EOL );
         while ( envKeys.hasMoreElements() ) {
            String k = (String) envKeys.nextElement();
            osw.write( k + " = " + binder.getEnvironmentValue( k ) + EOL );
         }
         osw.write( "=======================" + EOL );
         osw.write( "End of Binder Environment" + EOL );
         osw.write( EOL );

         osw.flush();
         osw.close();
      } catch ( Exception ex ) {
         trace( false, "dumpBinder", "Unexpected Exception " + ex + " writing to binder dump file " + dir + binderDump );
      }
   }

   /**
    * Traces each property name and value; a null props does nothing, and doTrace also echoes each
    * line to standard output.
    */
   protected void dumpProps( boolean doTrace, String caller, Properties props ) {
      if ( props != null ) {
         Enumeration keys = props.propertyNames();

         while ( keys.hasMoreElements() ) {
            String k = (String) keys.nextElement();
            String val = props.getProperty( k );
            trace( doTrace, caller, "Property " + k + " has value " + val );
         }
      }
   }

}
