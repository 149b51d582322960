/*
 * Accepts multipart HTTP posts that either attach supporting content to an existing document or
 * create or update a document from an uploaded file. doPost lowercases the request path to choose
 * the operation and reads the uploaded parts through an HttpUploader. Document metadata comes
 * either from a part named "document" holding XML, parsed by convertXmlStreamToDocument, or from
 * request parameters and session-staged metadata gathered by pullDocumentValuesFromRequest. The
 * metadata's id, application id and field values go to the local document service, whose string
 * result is written back as plain text. Failures print their stack trace to the same response and
 * are then reported through the base servlet.
 */
package oracle.imaging.services.upload;

import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.Document;
import oracle.imaging.InputStreamDataSource;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.NameId;
import oracle.imaging.ServicesFactory;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.SecureXmlUnmarshaller;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.services.HttpUploader;
import oracle.imaging.services.ImagingServlet;
import oracle.imaging.ui.document.DocumentBean;

import org.apache.myfaces.trinidad.model.UploadedFile;

/**
 * Servlet that receives posts of new documents, document versions and supporting content
 */
public class UploadServlet extends ImagingServlet
{
  /**
   * Only the field-definitions section of an application is requested, since that is all
   * pullDocumentValuesFromRequest reads; being static and final, the one set is shared by every
   * request.
   */
  private static final Application.SectionSet fieldDefsSectionSet = Application.SectionSet.of(new Application.SectionFlag[] {Application.SectionFlag.FIELDDEFINITIONS});
  
  /*---------------------------------------------------------------------------*
  | Method init
  *---------------------------------------------------------------------------*/
  /**
  * Initializes the servlet through the base class.
  * @param config the servlet config as provided by the container
  */
  public void init(ServletConfig config)
  {
    super.init(config);
  }

  /*---------------------------------------------------------------------------*
  | Method destroy
  *---------------------------------------------------------------------------*/
  /**
  * Releases the servlet through the base class.
  */
  public void destroy()
  {
    super.destroy();
  }

  /*---------------------------------------------------------------------------*
  | Method doPost
  *---------------------------------------------------------------------------*/
  /**
  * Permits a user to upload a file as either the first version of a document, as a follow up version, or as
  * supporting content of an existing document.
  * @param request the request carrying the uploaded files and the document parameters
  * @param response the currently open response associated with this Post.  if the upload fails the exception call stack will also
  *  be written to this same response.
  */
  protected void doPost(HttpServletRequest  request,
                        HttpServletResponse response)
  {
    LogPoint lp = getLogger().logEnteringMethod( "doPost");

    try {
      // When no services factory is returned, the method returns without writing anything itself.
      ServicesFactory servicesFactory = getImagingServicesFactory( request, response );
      if(null == servicesFactory) {
        return;
      }
      LocalDocumentService documentService = servicesFactory.getDocumentService();
      // The uploader wraps this request and response and supplies the uploaded parts as a map
      // keyed by form field name.
      HttpUploader uploader = new HttpUploader(servletContext, request, response);
      
      UploadedFile firstFile = null;

      // Lowercasing makes every operation match below case-insensitive, e.g.
      // "/Upload/SetSupportingContent" becomes "/upload/setsupportingcontent"; the contains check
      // with "?" also accepts a path that carries a query string.
      String reqPath = ImagingServlet.getRequestPathInfo( request).toLowerCase();
      if(reqPath.endsWith("/setsupportingcontent") || reqPath.contains("/setsupportingcontent?")) {
        String strDocumentId = request.getParameter( "documentId");
        // The documentId parameter is required and must be non-empty; otherwise the request ends
        // with 400 before any part is read.
        if(null == strDocumentId || 0 == strDocumentId.length()) {
          response.sendError(HttpServletResponse.SC_BAD_REQUEST);
          return;
        }
        String documentId = strDocumentId;
        
        String key = null;
        if(!uploader.isEmpty()) {
          // Only the first entry of the files map is used, so which part becomes the supporting
          // content depends on the map's iteration order; its form field name becomes the content
          // key.
          Map.Entry<String, UploadedFile> fileEntry = uploader.getFilesMap().entrySet().iterator().next();
          key = fileEntry.getKey();
          firstFile = fileEntry.getValue();
        }
        // Reached with null when the uploader has no parts or the first entry's value is null;
        // both end with 400.
        if(null == firstFile) {
          response.sendError(HttpServletResponse.SC_BAD_REQUEST);
          return;
        }
        DataHandler dataHandler = new DataHandler(new InputStreamDataSource(firstFile.getInputStream()));
        // The supporting-content branch returns without writing a response body.
        documentService.setSupportingContent(documentId, key, firstFile.getFilename(), dataHandler);
        return;
      }
      
      Document document = null;
      String result = null;
      Map<String, UploadedFile> uploadedFiles = uploader.getFilesMap();
      // Throwing here lands in the catch below, so the caller receives this message as a printed
      // stack trace.
      if(uploadedFiles == null) {
        throw new Exception("No files in the post.  Upload cancelled.");
      }
      
      for (Map.Entry<String, UploadedFile> uploadedFile : new LinkedList<Map.Entry<String, UploadedFile>>(uploadedFiles.entrySet())) {
        // Only a part named "document", in any case, is tried as XML metadata, and only until one
        // parse succeeds.
        if(null == document && "document".equalsIgnoreCase( uploadedFile.getKey() )) {
          try {
            document = convertXmlStreamToDocument(uploadedFile.getValue().getInputStream());
            uploader.getFilesMap().remove( uploadedFile.getKey());
            continue;
          }
          catch (Exception ignore) {
            // A part that fails to parse as XML falls through and can still be taken as the
            // content file below.
            ExceptionHandler.logAndIgnoreException(ignore);
            document = null;
          }
        }
        // The first part not consumed as metadata becomes the content to store.
        if(null == firstFile) {
          firstFile = uploadedFile.getValue();
        }
        // The scan stops as soon as both a content part and parsed metadata are found.
        if(null != firstFile && null != document) {
          break;
        }
      }
      if(null == firstFile) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
      if(null == document) {
        // Without an XML metadata part, metadata is built from request parameters or staged
        // session data; a null result ends with 400.
        document = pullDocumentValuesFromRequest(request, response);
        if(null == document) {
          response.sendError(HttpServletResponse.SC_BAD_REQUEST);
          return;
        }
      }
      
      // the request path selects between updating, versioning and creating a document;
      // any other path is rejected
      InputStream inputStream = firstFile.getInputStream();
      try {
      if( reqPath.endsWith("/updatedocument") || reqPath.contains("/updatedocument?")) {
        // The document id is turned into a string by concatenation before the call.
        result = documentService.updateDocument( document.getId()+"", inputStream, firstFile.getFilename(), document.getFieldValues(), false);
      }
      else if(reqPath.endsWith("/versiondocument") || reqPath.contains("/versiondocument?")) {
        // Versioning passes exactly the same arguments to updateDocument as updating does.
        result = documentService.updateDocument(document.getId()+"", inputStream, firstFile.getFilename(), document.getFieldValues(), false);
      }
      else if(reqPath.endsWith("/createdocument") || reqPath.contains("/createdocument?")) {
        // Creating needs the target application, taken from the id set in the metadata's
        // properties.
        result = documentService.createDocument(inputStream, firstFile.getFilename(), new NameId(document.getProperties().getApplicationId()),document.getFieldValues(), true);
      }
      else {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }
      }
      finally {
        try {
          inputStream.close();
        }
        catch (Exception ignore) {ExceptionHandler.logAndIgnoreException(ignore);}
      }
      
      // return the service result to the caller
      response.setContentType("text/plain");
      response.getOutputStream().print(result);
      response.getOutputStream().flush();
    }
    catch (Throwable  ex) {
      // The stack trace goes to the same response stream; if writing fails, that failure is only
      // logged so that reportThrowable still runs.
      try {
        PrintStream printStm = new PrintStream( response.getOutputStream());
        ex.printStackTrace( printStm);
        printStm.flush();
      }
      catch (Exception ignore) {ExceptionHandler.logAndIgnoreException(ignore);}

      reportThrowable( ex, lp);
    } finally {      
      // Exit logging runs on every path, including the early returns.
      getLogger().exiting( lp);
    }
  }

  /*---------------------------------------------------------------------------*
  | Method: convertXmlStreamToDocument
  *---------------------------------------------------------------------------*/
  /**
  * Helper function for converting a document xml stream into a Document object
  * @param xmlStream the xml input stream for a Document object, closed when done
  * @throws JAXBException when the stream cannot be parsed
  * @return Document object of a type representing the xml stream
  */
  private Document convertXmlStreamToDocument( InputStream xmlStream) throws JAXBException
  {
    Document document = null;
    try {
      // A new JAXB context is built on every call.
      JAXBContext context = JAXBContext.newInstance( Document.class);
      Unmarshaller unmarshaller = context.createUnmarshaller();
      // Class.cast lets a null result through but throws ClassCastException when the root element
      // maps to a type other than Document.
      document = Document.class.cast( SecureXmlUnmarshaller.unmarshal(unmarshaller,xmlStream));
    }
    finally {
      // The stream is closed whether or not unmarshalling succeeded; a failure while closing is
      // only logged.
      try {
        xmlStream.close();
      }
      catch (Exception ignore) {ExceptionHandler.logAndIgnoreException(ignore);}
    }
    return document;
  }


  /**
   * Retrieve the StagedDocumentMetadata from the passed in HttpRequests's session using a basic ORACLE_IPM defined key.
   * @param request Used to get the session object to retrieve the StagedDocumentMetadata from.
   * @return the retrieved StagedDocumentMetadata or null if empty.
   */
  private DocumentBean.StagedDocumentMetadata getStagedDocumentMetadata(HttpServletRequest request)
  {
    DocumentBean.StagedDocumentMetadata retVal = null;
    // getSession() creates a session when none exists, in which case the attribute is absent and
    // null is returned.
    HttpSession httpSession = request.getSession();
    retVal = (DocumentBean.StagedDocumentMetadata)httpSession.getAttribute("ORACLE_IPM_STAGEDDOCUMENTMETADATA_KEY");
    return retVal;
  }

  /*---------------------------------------------------------------------------*
  |   method: pullDocumentValuesFromRequest
  *---------------------------------------------------------------------------*/
  /**
  * Assumes the application Id or name is already supplied as a request parameter and populates a new document object
  * instance to be returned to the caller. The request parameter "documentId" is used as the document id, and the field
  * values are taken either from request parameters named after the field names or ids, or from the staged document metadata.
  * @param  request The standard request with request parameters for custom fields
  * @param  response the response associated with the request
  * @return A document object, or null when no services factory or staged metadata is available.
  * @throws Exception
  *
  */
  private Document pullDocumentValuesFromRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    LogPoint lp = getLogger().logEnteringMethod( "pullDocumentValuesFromRequest");
    // The document is created before the try and filled in step by step.
    Document document = new Document();
    try {
      ServicesFactory servicesFactory = getImagingServicesFactory( request, response );
      if(null == servicesFactory) {
        return null;
      }
  
      // documentId is optional here; with no such parameter the id is set from null.
      document.setId(ImagingServlet.getStringRequestParam(request, "documentId", null, false));
      
      // from the request parameter, we should be able to assign the parent application id or name
      NameId  applicationNameId = null;
      ApplicationService applicationService = servicesFactory.getApplicationService();
      String temp = ImagingServlet.getStringRequestParam(request, "applicationId", null, false);
      Boolean pullFieldsFromStagedMetadata = false;
      DocumentBean.StagedDocumentMetadata sdm = this.getStagedDocumentMetadata(request);
      if(null != temp) {
        try {
          // This exact literal selects the staged session metadata; when none is staged, null is
          // returned and doPost answers 400.
          if (temp.compareTo("USESTAGEDMETADATA")==0) {
              if (sdm==null) { 
                  getLogger().finest(lp, "no StagedDocumentMetadata - returning nul doc.");
                  return null;
              }
              applicationNameId = sdm.getApplicationId();
              pullFieldsFromStagedMetadata = true;
          } else {  
              applicationNameId = new NameId(Long.parseLong(temp));
          }  
        }
        catch (Exception ignore) {
          // Any failure in this block, including a non-numeric id such as "abc", is replaced by
          // this format error, which the outer handler logs.
          throw new Exception("Parameter format error (Long): applicationId");
        }
      }
      if(null == applicationNameId) {
        // The application name is the fallback when no applicationId is given; the true flag makes
        // a missing name raise an exception.
        applicationNameId = new NameId(ImagingServlet.getStringRequestParam(request, "applicationName", null, true)); // true == exception if missing
      }

      // the field definitions are needed to read the field values from the request
      Application application = applicationService.getApplication(applicationNameId, fieldDefsSectionSet);
      Document.Properties documentProperties = new Document.Properties();
      documentProperties.setApplicationId(application.getId());
      document.setProperties(documentProperties);
      List<Document.FieldValue> documentFields = null;
      if (pullFieldsFromStagedMetadata) {
       // Staged field values are used as they are, with no lookup of field definitions or type
       // conversion.
       documentFields = this.getStagedDocumentMetadata(request).getFieldValues();
      } else {
        documentFields = new LinkedList<Document.FieldValue>();
        List<Application.FieldDefinition> fieldDefs = application.getFieldDefinitions();
        long fieldId;
        String fieldName;
        String strFieldValue;
        Object fieldValue;
        for (Application.FieldDefinition fieldDef : fieldDefs) {
          fieldId = fieldDef.getId();
          fieldName = fieldDef.getName();
          // A field is looked up first by its name, then by its numeric id as a string; e.g. a
          // field named "Invoice" with id 42 may be posted as "Invoice" or "42", and the required
          // check applies only to the id lookup.
          strFieldValue = ImagingServlet.getStringRequestParam(request, fieldName, null, false);
          if(null == strFieldValue) {
            strFieldValue = ImagingServlet.getStringRequestParam(request, String.valueOf(fieldId), null, fieldDef.isRequired());
          }
  
          // Optional fields missing from the request are left out of the field list.
          if(null != strFieldValue) {
            fieldValue = strFieldValue;
            switch (fieldDef.getType()) {
              case NUMBER:
                // NUMBER values are parsed as Integer, so decimals or values outside the int range
                // throw NumberFormatException, which the outer handler logs.
                fieldValue = Integer.valueOf(strFieldValue);
              break;
              case DATE:
                // attempt drives a state machine: 0 to 14 each pick a format from the JVM default
                // locale, a successful parse sets -1 to leave the loop, and a failure moves to the
                // next index.
                int attempt = 0;
                GregorianCalendar cal = new GregorianCalendar();
                DateFormat dateFormat = null;
                // Only -1 or an exception ends the loop: after format 14 fails, attempt 15 reaches
                // the default case, which sets -2, so a failure there is rethrown.
                while(0 <= attempt) {
                  switch (attempt) {
                    case 0:  dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM); break;
                    case 1:  dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,  DateFormat.SHORT);  break;
                    case 2:  dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM); break;
                    case 3:  dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG,   DateFormat.LONG);   break;
                    case 4:  dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL,   DateFormat.FULL);   break;
                    case 5:  dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM); break;
                    case 6:  dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);  break;
                    case 7:  dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM); break;
                    case 8:  dateFormat = DateFormat.getDateInstance(DateFormat.LONG);   break;
                    case 9:  dateFormat = DateFormat.getDateInstance(DateFormat.FULL);   break;
                    case 10: dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM); break;
                    case 11: dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);  break;
                    case 12: dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM); break;
                    case 13: dateFormat = DateFormat.getTimeInstance(DateFormat.LONG);   break;
                    case 14: dateFormat = DateFormat.getTimeInstance(DateFormat.FULL);   break;
                    default: dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM); 
                      attempt = -2; // terminal condition: a failure with this last format is rethrown
                    break;
                  }
                  try {
                    // DateFormat.parse(String) works from the start of the text and need not
                    // consume all of it, so the first format that reads a valid prefix wins.
                    cal.setTime( dateFormat.parse(strFieldValue));
                    attempt = -1; // successfully parsed date
                  }
                  catch (Exception ex) {
                    if(-2 == attempt) {
                      throw ex; // failed all formats, throw the final format attempt failure
                    }
                    else {
                      attempt++; // try the next level
                    }
                  }
                }
                // setTime has replaced the calendar's initial current time with the parsed
                // instant.
                fieldValue = cal;
              break;
  
              case DECIMAL:
                BigDecimal decimalValue = new BigDecimal(strFieldValue);
                // The posted text is treated as an unscaled value: "12345" with a scale of 2 gives
                // 123.45.
                fieldValue = decimalValue.movePointLeft(fieldDef.getScale());
              break;
              // Other field types keep the raw string as their value.
              default:
              break;
            }
            documentFields.add(new Document.FieldValue(fieldDef, fieldValue));
          }
        }
      }
      document.setFieldValues(documentFields);
    }
    catch (Exception e) {
      // Exceptions are logged and then rethrown to the caller.
      getLogger().logException( lp, e);
      throw e;
    }
    finally {
      getLogger().exiting( lp);
    }
    return document;
  }

  /*---------------------------------------------------------------------------*
  | Method getDocumentSectionFlags
  *---------------------------------------------------------------------------*/
  /**
  * Internal utility method for translating a single section flag string or comma delimited string of section flags into an
  * enumerated section flag reference
  * @throws java.lang.Exception if any section flag is not recognized by the valueOf( function
  * @return the array of document section flags or null
  * @param strFlags sections string such as 'FIELDDEFINITIONS, INDEX, CONTENTINFO'
  */
  private Document.SectionFlag[] getDocumentSectionFlags( String strFlags) throws Exception
  {
    Document.SectionFlag[] sectionFlags = null;
    // A null or empty string yields null rather than an empty array.
    if(null != strFlags && 0 < strFlags.length()) {
      // Uppercasing lets "index" match the INDEX constant.
      strFlags = strFlags.trim().toUpperCase();
      if(strFlags.contains(",")) {
        // Empty tokens leave null slots: "INDEX,,CONTENTINFO" gives [INDEX, null, CONTENTINFO].
        String[] arrStrFlags = strFlags.split(",");
        sectionFlags = new Document.SectionFlag[arrStrFlags.length];
        for (int i = 0; i < arrStrFlags.length; i++) {
          String flag = arrStrFlags[i].trim();
          if(0 < flag.length()) {
            // valueOf throws IllegalArgumentException for any unrecognised flag name.
            sectionFlags[i] = Document.SectionFlag.valueOf(flag);
          }
        }
      }
      else {
        // Without a comma the whole trimmed string must name a single flag.
        sectionFlags = new Document.SectionFlag[] {Document.SectionFlag.valueOf(strFlags)};
      }
    }
    return sectionFlags;
  }
} // class UploadServlet
