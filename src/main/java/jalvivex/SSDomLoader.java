/*
 * Parses Site Studio XML documents (projects, data files, element, region, placeholder and
 * conversions definitions) into DOM trees, validating each against the schema that
 * SS_SCHEMA_RESOLVER maps its object type to. loadDom looks up the schema URL for the type, builds
 * a SchemaLoader (or ProjectLoader for projects) that acts as both entity resolver and error
 * handler, and parses through JAXP. If the JAXP factory rejects the schema attributes, it retries
 * with the Xerces DOMParser driven by reflection. After parsing, the handler must confirm that the
 * required schema was actually resolved. finish() then post-processes the tree and cleanup()
 * releases temporary files, and any failure ends in reportXmlLoadFailure, which always throws.
 */
package jalvivex;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SSDomLoader
{
  /**
   * These URL constants are the system ids a document's schema reference must match exactly for
   * resolveEntity to map it to a local file; a document pointing elsewhere parses but is then
   * rejected as detached from its schema.
   */
  public static final String SS_PROJECT_FILE_URL =
    "http://www.miredex.com/jalvivex/ss_project_schema.xsd";

  public static final String SS_PROJECT_FILE_SCHEMA = "ss_project_schema.xsd";

  public static final String SS_DATA_FILE_URL =
    "http://www.miredex.com/wcm-data/ns/8.0.0";

  public static final String SS_DATA_FILE_SCHEMA = "ss_data_file.xsd";

  public static final String SS_ELEMENT_DEFINITION_URL =
    "http://www.oracle.com/jalvivex/ss_element_definition.xsd";

  public static final String SS_ELEMENT_DEFINITION_FILE =
    "ss_element_definition.xsd";

  public static final String SS_PLACEHOLDER_DEFINITION_URL =
    "http://www.oracle.com/jalvivex/ss_placeholder_definition.xsd";

  public static final String SS_PLACEHOLDER_DEFINITION_FILE =
    "ss_placeholder_definition.xsd";

  public static final String SS_CONVERSIONS_DEFINITION_URL =
    "http://www.oracle.com/jalvivex/ss_conversions_definition.xsd";

  public static final String SS_CONVERSIONS_DEFINITION_FILE =
    "ss_conversions_definition.xsd";

  /**
   * Both settings default to true, so deferred node expansion is disabled unless both are set to
   * false; turning off only one of them leaves it disabled.
   */
  public static boolean m_bDisableDeferNodeExpansion =
    SharedObjects.getEnvValueAsBoolean( "SSDisableDeferredNodeExpansion", true ) ||
    SharedObjects.getEnvValueAsBoolean( "SSDisableProjectDeferredNodeExpansion", true );

  // schema URL, local schema file name, website object type
  public static String SS_SCHEMA_RESOLVER[][] =
  {
    { SS_PROJECT_FILE_URL, SS_PROJECT_FILE_SCHEMA, "Project" },
    { SS_DATA_FILE_URL, SS_DATA_FILE_SCHEMA, "Data File" },
    {
      SS_ELEMENT_DEFINITION_URL,
      SS_ELEMENT_DEFINITION_FILE,
      "Element Definition"
    },
    {
      SS_ELEMENT_DEFINITION_URL,
      SS_ELEMENT_DEFINITION_FILE,
      "Region Definition"
    },
    {
      SS_PLACEHOLDER_DEFINITION_URL,
      SS_PLACEHOLDER_DEFINITION_FILE,
      "Placeholder Definition"
    },
    {
      SS_CONVERSIONS_DEFINITION_URL,
      SS_CONVERSIONS_DEFINITION_FILE,
      "Conversions Definition"
    }
  };

  /**
   * Main (external) entry point for loading an XML document String into DOM.
   * This method validates the DOM against the appropriate schema based on the
   * document type.
   *
   * @param xmlDocName name of the XML document; for error reporting only
   * @param xmlDocText the XML document - passed in as a String
   * @param objectType the Schema's resource ID
   *
   * @return Document the Document DOM object
   *
   * @exception ServiceException
   */
  public static Document loadDomFromString(String xmlDocName, String xmlDocText,
                                           String objectType)
    throws ServiceException
  {
    // A StringReader supplies characters directly, so no byte encoding has to be detected for
    // in-memory text.
    StringReader sr = new StringReader( xmlDocText );
    InputSource is = new InputSource( sr );

    // Passing an InputSource rather than a String tells loadDom not to treat the argument as a
    // file path.
    return loadDom( xmlDocName, is, objectType );
  }

  /**
   * Main (external) entry point for loading an XML document file into DOM. This
   * method validates the DOM against the appropriate schema based on the
   * document type.
   *
   * @param t the current transaction
   * @param xmlDocName name of the XML document; for error reporting only
   * @param xmlDocPath the path to the XML file
   * @param objectType the Schema's resource ID
   *
   * @return Document the Document DOM object
   *
   * @exception ServiceException
   */
  public static Document loadDomFromFile(Service t, String xmlDocName,
                                         String xmlDocPath, String objectType)
    throws ServiceException
  {
    // The path is passed as a String, which loadDom turns into a FileInputStream through the
    // schema handler before parsing.
    return loadDom( xmlDocName, xmlDocPath, objectType );
  }

  /**
   * Main (internal) entry point for loading an XML document into DOM. This
   * method validates the DOM against the appropriate schema based on the
   * document type.
   *
   * @param xmlDocName name of the XML document; for error reporting only
   * @param xmlDoc the XML document - passed in as an InputSource or a file path
   * @param objectType the Schema's resource ID
   *
   * @return Document the Document DOM object
   *
   * @exception ServiceException
   */
  public static Document loadDom(String xmlDocName, Object xmlDoc,
                                 String objectType)
    throws ServiceException
  {
    // doc and exception together carry the outcome through both parse attempts and the
    // post-checks; a null doc at the end means failure, and exception holds its cause, if any.
    Document doc = null;
    Throwable exception = null;

    // An object type with no row in SS_SCHEMA_RESOLVER yields null here and is rejected before any
    // parsing starts.
    String schemaLocation = getSchemaFromObjectType( objectType );

    if ( schemaLocation == null )
    {
      String msg =
        LocaleUtils.encodeMessage( "csSSUnsupportedValidatingParseObject",
                                   null, objectType );
      throw new ServiceException( msg );
    }

    boolean bIsProject =
      (objectType != null) && objectType.equalsIgnoreCase( "Project" );

    boolean bIsDataFile =
      (objectType != null) && objectType.equalsIgnoreCase( "Data File" );

    // Projects get a ProjectLoader, which always requires the project schema URL and
    // post-processes the tree; every other type uses the plain handler with the URL found for it.
    SchemaLoader schemaHandler;
    if ( bIsProject )
    {
      schemaHandler = new ProjectLoader( xmlDocName );
    }
    else
    {
      schemaHandler = new SchemaLoader( xmlDocName, schemaLocation, objectType );
    }

    // Validation is switched on per object type by an environment flag, which defaults to true for
    // every known type.
    boolean bValidate = getValidateOption( objectType );

    boolean bUseXerces = false;
    try
    {
      // Namespace awareness must be on for XML Schema validation to bind the document's elements
      // to their schema.
      DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();

      fact.setNamespaceAware( true );
      SSCommon.hardenXmlFactory( fact );

      if ( bValidate )
      {
        fact.setValidating( true );

        // Ignoring element-content whitespace only takes effect when the factory is validating,
        // which is why it is set inside this branch.
        fact.setIgnoringElementContentWhitespace( true );

        // Note from here to setSchemaSource() are specific to JAXP 1.2
        fact.setAttribute( "http://java.sun.com/xml/jaxp/properties/"
          + "schemaLanguage", "http://www.w3.org/2001/XMLSchema" );

        // the schemaSource below is only needed for the data file
        if ( bIsDataFile )
        {
          // The schemaSource attribute names the data file namespace URL; the handler's
          // resolveEntity maps it to the local ss_data_file.xsd.
          fact.setAttribute( "http://java.sun.com/xml/jaxp/properties/"
            + "schemaSource", "http://www.miredex.com/wcm-data/ns/8.0.0" );
        }
      }

      // Any exception from this Xerces-specific attribute, including IllegalArgumentException, is
      // caught and logged here, so it never triggers the fallback parser below.
      if ( m_bDisableDeferNodeExpansion )
      {
        try
        {
          fact.setAttribute(
            "http://apache.org/xml/features/dom/defer-node-expansion",
            Boolean.FALSE );
        }
        catch ( Exception ex )
        {
          SystemUtils.dumpException( "jalvivex-parser", ex );
        }
      }

      // Parse the document, using the schema handler for entity resolution
      // and error reporting.
      DocumentBuilder builder = fact.newDocumentBuilder();
      // The same handler object resolves schema requests, recording whether the required one was
      // seen, and aborts the parse on validation errors.
      builder.setEntityResolver( schemaHandler );
      builder.setErrorHandler( schemaHandler );

      // If the inputSource is a file pointer, go get the InputSource object
      if ( xmlDoc instanceof String )
      {
        // xmlDoc is a file name
        xmlDoc = schemaHandler.getInputSourceFromFile( (String) xmlDoc );
      }

      // Anything other than a file path String or an InputSource cannot be parsed and is reported
      // as an unknown input source.
      if ( !(xmlDoc instanceof InputSource) )
      {
        String msg =
          LocaleUtils.encodeMessage( "csSSUnknownParseInputSource", null );
        throw new ServiceException( msg );
      }

      // A validation error aborts this call, because the handler's error() rethrows the exception.
      doc = builder.parse( (InputSource) xmlDoc );

    }
    catch ( java.lang.IllegalArgumentException iae )
    {
      // The validating JAXP parser isn't available; try
      // using the non-JAXP Apache Xerces parser instead
      System.out.println( "Validating JAXP parser not found for" + " schema - trying Xerces..." );
      // Any IllegalArgumentException raised in the try block, including one from the
      // schemaLanguage attribute, leads here, and exception stays null so only the fallback's
      // outcome is reported.
      bUseXerces = true;
    }
    catch ( Throwable ex )
    {
      // Parse errors, I/O errors and the unknown-input ServiceException are all kept here and
      // reported after cleanup instead of propagating immediately.
      exception = ex;
    }

    // If JAXP 1.2 fails, then loading the document with same validation options as above.
    if ( bUseXerces )
    {
      // Reset so that only a document produced by the fallback parser can pass the checks below.
      doc = null;
      try
      {
        SSClassHelper helper = new SSClassHelper();
        helper.init( "org.apache.xerces.parsers.DOMParser" );
        // Each feature is applied on its own and skipped with a trace if the parser refuses it, so
        // one unsupported feature does not stop the load.
        if ( SSCommon.isXmlParserHardeningEnabled() )
        {
          Class argumentTypes[] =
          { Class.forName( "java.lang.String" ), Boolean.TYPE };
          setParserFeatureIfSupported( helper, argumentTypes,
                                       "http://javax.xml.XMLConstants/feature/secure-processing",
                                       true );
          setParserFeatureIfSupported( helper, argumentTypes,
                                       "http://xml.org/sax/features/external" +
                                       "-general-entities", false );
          setParserFeatureIfSupported( helper, argumentTypes,
                                       "http://xml.org/sax/features/external" +
                                       "-parameter-entities", false );
          setParserFeatureIfSupported( helper, argumentTypes,
                                       "http://apache.org/xml/features/nonval" +
                                       "idating/load-external-dtd", false );
        }

        // These reflective setFeature calls mirror the JAXP options above: validation, namespaces,
        // schema validation, dropped ignorable whitespace, plus full schema checking.
        if ( bValidate )
        {
          Class argumentTypes[] =
          { Class.forName( "java.lang.String" ), Boolean.TYPE };

          helper.invoke( "setFeature", argumentTypes,
                         new Object[]
            {
              "http://xml.org/sax/features/validation", new Boolean( true )
            } );

          helper.invoke( "setFeature", argumentTypes,
                         new Object[]
            {
              "http://xml.org/sax/features/namespaces", new Boolean( true )
            } );

          helper.invoke( "setFeature", argumentTypes,
                         new Object[]
            {
              "http://apache.org/xml/features/validation/schema",
              new Boolean( true )
            } );

          helper.invoke( "setFeature", argumentTypes,
                         new Object[]
            {
              "http://apache.org/xml/features/dom/include-ignorable-whitespace",
              new Boolean( false )
            } );

          helper.invoke( "setFeature", argumentTypes,
                         new Object[]
            {
              "http://apache.org/xml/features/validation/schema-full-checking",
              new Boolean( true )
            } );

          // the schemaLocation below is only needed for the data file
          if ( bIsDataFile )
          {
            helper.invoke( "setFeature", argumentTypes,
                           new Object[]
              {
                "http://apache.org/xml/properties/schema/external-schemaLocation",
                "http://www.miredex.com/wcm-data/ns/8.0.0 ss_data_file.xsd"
              } );
          }
        }

        // As in the JAXP path, failure to set this feature is only logged and the parse continues.
        if ( m_bDisableDeferNodeExpansion )
        {
          try
          {
            helper.invoke( "setFeature",
                           new Class[]
              {
                Class.forName( "java.lang.String" ), Boolean.TYPE
              }, new Object[]
              {
                "http://apache.org/xml/features/dom/defer-node-expansion",
                new Boolean( false )
              } );
          }
          catch ( Exception ex )
          {
            SystemUtils.dumpException( "jalvivex-parser", ex );
          }
        }

        // The same handler is attached so that schema resolution and the resolved-schema flag
        // behave as they do in the JAXP path.
        helper.invoke( "setEntityResolver", schemaHandler );
        helper.invoke( "setErrorHandler", schemaHandler );

        // If the inputSource is a file pointer, go get the InputSource object
        if ( xmlDoc instanceof String )
        {
          // xmlDoc is a file name
          xmlDoc = schemaHandler.getInputSourceFromFile( (String) xmlDoc );
        }

        if ( !(xmlDoc instanceof InputSource) )
        {
          String msg =
            LocaleUtils.encodeMessage( "csSSUnknownParseInputSource", null );
          throw new ServiceException( msg );
        }

        // The DOMParser keeps its result internally, so the tree is fetched with a separate
        // getDocument call after parse.
        helper.invoke( "parse", (InputSource) xmlDoc );
        doc = (Document) ( helper.invoke( "getDocument" ) );

      }
      catch ( Exception ex )
      {
        // Any fallback failure replaces whatever the first attempt recorded.
        exception = ex;
      }
    }

    // Validate that the DOM is attached to the proper schema.  NOTE: if the schema
    //  cannot be found, the load still succeeds, so we need to throw this exception
    //  if the schema can't be found
    if ( (doc!= null) &&
         !schemaHandler.m_bResolvedSchemaLocation )
    {
      // A well-formed document whose schema reference never matched the required URL still parses,
      // so it is discarded here and the load fails.
      doc = null;
      String msg =
        LocaleUtils.encodeMessage( "csSSWebsiteObjectDetachedFromSchema", null,
                                   objectType );
      exception = new ServiceException( msg );
    }

    // finish runs even when doc is null; ProjectLoader's version skips its checks in that case,
    // and an exception from it fails the load.
    try
    {
      schemaHandler.finish( doc );
    }
    catch ( Exception ex )
    {
      exception = ex;
      doc = null;
    }
    // cleanup always runs, after success or failure, so a temporary schema copy made during
    // resolution is deleted either way.
    schemaHandler.cleanup();

    // reportXmlLoadFailure always throws, so this method returns only a non-null document.
    if ( doc == null )
    {
      reportXmlLoadFailure( xmlDocName, objectType, exception );
    }

    return doc;
  }

  /**
   * Invokes setFeature by reflection and swallows any failure into a trace line, which lets
   * hardening features be requested from parser versions that lack them.
   */
  protected static void setParserFeatureIfSupported(SSClassHelper helper,
                                                    Class argumentTypes[],
                                                    String feature,
                                                    boolean value)
  {
    try
    {
      helper.invoke( "setFeature", argumentTypes,
                     new Object[]
        {
          feature, new Boolean( value )
        } );
    }
    catch ( Exception ex )
    {
      SystemUtils.trace( "jalvivex-parser",
                         "XML parser does not support feature " + feature + ": " + ex.getMessage() );
    }
  }

  /**
   * Report an XML-load failure.
   *
   * @param xmlDocName
   * @param objectType
   * @param exception
   */
  static void reportXmlLoadFailure(String xmlDocName, String objectType,
                                   Throwable exception)
    throws ServiceException
  {
    // msg starts as the raw exception message and is then wrapped in a load-error message that
    // names the object type and, when given, the document.
    String msg = null;
    ServiceException se = null;

    if ( exception != null )
    {
      msg = exception.getMessage();
      if ( exception instanceof SAXParseException )
      {

        SAXParseException ex = (SAXParseException) exception;
        msg =
            LocaleUtils.encodeMessage( "csSSWebsiteObjectSaxParseException",
                                       null,
                                       new Object[]
          {
            "" + objectType,
            "" + ex.getLineNumber(),
            "" + ex.getColumnNumber(),
            ex.getMessage()
          } );
      }
      exception.printStackTrace();
    }

    // Documents loaded from a string may have no name, so a second message key omits it.
    if ( (xmlDocName != null) && (xmlDocName.length() != 0) )
    {
      msg = LocaleUtils.encodeMessage( "csSSWebsiteObjectLoadError", msg,
                                       objectType, xmlDocName );
    }
    else
    {
      msg = LocaleUtils.encodeMessage( "csSSWebsiteObjectLoadError2", msg,
                                       objectType );
    }

    // Only a null cause or an Exception is logged through SystemUtils.error; an Error is not
    // logged here but is still attached to the thrown ServiceException.
    if ( (exception == null) || (exception instanceof Exception) )
    {
      SystemUtils.error( (Exception) exception, msg );
    }
    throw new ServiceException( msg, exception );
  }

  /**
   * Returns true if validation is active for the objectType, else false
   *
   * @param     objectType
   * @return    boolean
   */
  static public boolean getValidateOption(String objectType)
  {
    // Null or unknown object types fall back to false, so they are never validated.
    boolean bValidate = false;

    if ( objectType != null )
    {
      for ( int i = 0; i < SS_SCHEMA_RESOLVER.length; i++ )
      {
        String oType = SS_SCHEMA_RESOLVER[i][2];
        if ( objectType.equalsIgnoreCase( oType ) )
        {
          // The flag name is built from the matched row's type with spaces removed; for example,
          // "data file" matches "Data File" and reads JalviVexValidateDataFiles, defaulting to
          // true when unset.
          bValidate =
              SharedObjects.getEnvValueAsBoolean( StringUtils.removeWhitespace( "JalviVexValidate" + oType + "s" ),
                                                  true );
          break;
        }
      }
    }
    return bValidate;
  }

  //-------------------------------------------------------------------------------
  // getSchemaFromObjectType
  //-------------------------------------------------------------------------------
  static public String getSchemaFromObjectType(String objectType)
  {
    // Matching is case-insensitive and the first matching row wins; the schema URL is returned,
    // not the local file name, and null means the type is unsupported.
    String schemaLocation = null;

    int cntSchemaResolvers = SS_SCHEMA_RESOLVER.length;
    for ( int i = 0; i < cntSchemaResolvers; i++ )
    {
      String url = SS_SCHEMA_RESOLVER[i][0];
      String obType = SS_SCHEMA_RESOLVER[i][2];

      if ( objectType.equalsIgnoreCase( obType ) )
      {
        schemaLocation = url;
        break;
      }

    }

    return schemaLocation;
  }

  /**
   * Handles DOM parsing-related I/O (schema resolution, etc).
   */
  static class SchemaLoader extends DefaultHandler
  {
    /**
     * The required schema here is the schema URL from SS_SCHEMA_RESOLVER, which resolveEntity
     * compares with incoming system ids.
     */
    protected String m_xmlDocName = null;
    protected String m_requiredSchema = null;
    protected String m_websiteObjectType = null;

    /**
     * Set by resolveEntity once the required schema is requested; it is never reset, so each
     * handler serves a single parse, and loadDom builds a new one every call.
     */
    public boolean m_bResolvedSchemaLocation = false;

    SchemaLoader( String xmlDocName, String requiredSchema, String objectType )
    {
      m_xmlDocName = xmlDocName;
      m_requiredSchema = requiredSchema;
      m_websiteObjectType = objectType;
    }

    /**
     * Allows subclasses to post-process the parsed document.
     *
     * @param doc the Document DOM tree
     *
     * @throws Exception
     */
    public void finish( Document doc )
      throws Exception
    {
    }

    /**
     * Allows subclasses to clean up any working data.
     */
    public void cleanup()
    {
    }

    /**
     * Throw the fatal error.
     *
     * @param e
     *
     * @exception SAXException
     */
    public void fatalError( SAXParseException e )
      throws SAXException
    {
      // Fatal errors end the parse; loadDom catches the exception and reports it.
      throw e;
    }

    /**
     * Any exceptions or errors which occur during the DOM parse result
     * in termination of the parse.  This callback reports these errors.
     *
     * @param e
     *
     * @exception SAXException
     */
    public void error( SAXParseException e )
      throws SAXException
    {
      // Unlike the SAX default of ignoring recoverable errors, every validation error is logged
      // with type, line and column and then rethrown, so any schema violation fails the load.
      String msg =
        LocaleUtils.encodeMessage( "csSSWebsiteObjectSaxParseError", null,
                                   new Object[]
          {
            "" + m_websiteObjectType,
            "" + e.getLineNumber(), "" + e.getColumnNumber(), e.getMessage()
          } );
      SystemUtils.error( e, msg );
      throw e;
    }

    /**
     * Report a warning during the DOM parse.
     * Warnings are not fatal to the parsing so we're just going
     * to report them and continue.
     *
     * @param e
     *
     * @exception SAXException
     */
    public void warning( SAXParseException e )
      throws SAXException
    {
      String msg =
        LocaleUtils.encodeMessage( "csSSWebsiteObjectSaxParseWarning", null,
                                   new Object[]
          {
            "" + m_websiteObjectType,
            "" + e.getLineNumber(), "" + e.getColumnNumber(), e.getMessage()
          } );
      // Warnings are logged but not thrown, so the parse continues.
      SystemUtils.warning( e, msg );
      return;
    }

    /**
     * Handle SAX standard entity resolution.  This classes version resolves
     * the Site Studio schema requests by mapping them to the local schema
     * files.
     *
     * @param publicIdIgnored
     * @param systemId location of the schema
     *
     * @return InputSource
     *
     * @exception SAXException
     */
    public InputSource resolveEntity( String publicIdIgnored, String systemId )
      throws SAXException
    {
      InputSource is = null;

      // Only a system id exactly equal to the required schema URL is mapped; comparison is
      // case-sensitive here, although the later table lookup ignores case.
      if ( ( systemId != null ) &&
           ( m_requiredSchema != null ) &&
           systemId.equals( m_requiredSchema ) )
      {
        // keep track of the fact that we were able to resolve the specific
        // Site Studio schema location that we need
        m_bResolvedSchemaLocation = true;
        // The flag is set before the mapping, so a matched URL counts as resolved even if no local
        // file path is found.
        String oursystem = getMappedSchemaFilePath( m_requiredSchema );
        if ( oursystem != null )
        {
          systemId = oursystem;
          try
          {
            is = getInputSourceFromFile( systemId );
          }
          catch ( FileNotFoundException ex )
          {
            // A missing local schema file becomes a SAXException, which aborts the parse.
            throw new SAXException( ex );
          }
        }
      }
      // Under SAX rules a null return lets the parser open the system id itself; with hardening
      // enabled every unmapped entity is instead replaced by an empty input source.
      if ( (is == null) && SSCommon.isXmlParserHardeningEnabled() )
      {
        is = SSCommon.getEmptyXmlInputSource();
      }
      return is;
    }

    /**
     * Lookup a schema path and return the mapping.
     *
     * @param requiredSchema the schema URL (from the schema resolver)
     *
     * @return the mapped file path
     */
    public String getMappedSchemaFilePath( String requiredSchema )
    {
      // Scans SS_SCHEMA_RESOLVER case-insensitively and takes the first row with this URL; element
      // and region definitions share a URL, so both map to ss_element_definition.xsd.
      String localName = null;

      int cntSchemaResolvers = SS_SCHEMA_RESOLVER.length;
      for ( int i = 0; i < cntSchemaResolvers; i++ )
      {
        String url = SS_SCHEMA_RESOLVER[i][0];
        String file = SS_SCHEMA_RESOLVER[i][1];

        if ( url.equalsIgnoreCase( requiredSchema ) )
        {
          localName = file;
          break;
        }
      }

      String filePath = null;
      if ( localName != null )
      {
        // The local file name is appended directly to the component schema directory; an unknown
        // URL returns null.
        filePath = SSCommon.getComponentSchemaDir() + localName;
      }

      return filePath;
    }

    /**
     * This method gets an InputSource object that points to a file.
     */
    public InputSource getInputSourceFromFile( String xmlDocPath )
      throws FileNotFoundException
    {
      // The stream opened here is handed to the parser inside the InputSource and is not closed by
      // this method.
      InputSource inputSource = null;

      // xmlDoc is a file name
      FileInputStream fis = new FileInputStream( xmlDocPath );
      if ( fis != null )
      {
        inputSource = new InputSource( fis );
      }

      return inputSource;
    }
  }

  /**
   * Handles dom parsing and cleanup for Site Studio project files.
   * When enabled, the schema's &lt;key/ &gt; element is removed and every
   * section is instead checked manually for a present and unique nodeId.
   *
   * Also removes all text nodes from the DOM tree.
   */
  static class ProjectLoader extends SchemaLoader
  {
    /**
     * Defaults to true; when on, the project schema's key constraint is removed and nodeId
     * uniqueness is checked in Java after parsing.
     */
    public boolean m_bManuallyValidateNodeIdUniqueness =
      SharedObjects.getEnvValueAsBoolean( "SSManuallyValidateNodeIdUniqueness",
                                          true );

    /**
     * Path of the temporary schema copy made for this parse, or null; cleanup deletes it.
     */
    protected String m_alternateSchemaPath = null;

    /**
     * The required schema is fixed to the project schema URL, whatever the caller's object type
     * spelling.
     */
    ProjectLoader( String xmlDocName )
    {
      super( xmlDocName, SSDomLoader.SS_PROJECT_FILE_URL, "Project" );
    }

    /**
     * Validates node ids and removes text nodes from the parsed document.
     *
     * @param doc the Document DOM tree
     *
     * @exception Exception
     */
    public void finish( Document doc )
      throws Exception
    {
      // A null tree means the parse already failed, so there is nothing to check or clean.
      if ( doc != null )
      {
        // perform some additional validation that the XML parser does not do
        if ( m_bManuallyValidateNodeIdUniqueness )
        {
          // Runs before the text nodes are removed; a ServiceException here makes loadDom discard
          // the document.
          validateNodeIdUniqueness( doc );
        }
        // Strips every text node, not only whitespace, leaving elements and attributes; CDATA
        // sections are a different node type and are kept.
        removeDomWhitespace( doc );
      }
    }

    @Override
    public void cleanup()
    {
      super.cleanup();
      // delete the generated alternate schema file
      if ( (m_alternateSchemaPath != null) &&
           (m_alternateSchemaPath.length() != 0) )
      {
        // The copy lives in the temporary directory under a counter-based name, so deleting it
        // here keeps temporary files from piling up over repeated loads.
        FileUtils.deleteFile( m_alternateSchemaPath );
      }
    }

    /**
     * Overriding this method to trigger the manual removal of the &lt;key/ &gt;
     * element from the schema; node id uniqueness is then checked by
     * validateNodeIdUniqueness instead.
     *
     * @param requiredSchema the schema URL (from the schema resolver)
     *
     * @return the mapped file path
     */
    @Override
    public String getMappedSchemaFilePath( String requiredSchema )
    {
      // Starts from the normal local path and substitutes the key-free copy when one exists.
      String sysId = super.getMappedSchemaFilePath( requiredSchema );

      if ( m_bManuallyValidateNodeIdUniqueness )
      {
        // A copy is attempted only while none exists yet, so one parse makes at most one
        // successful copy; a failed attempt leaves the path empty and a later call tries again.
        if ( (m_alternateSchemaPath == null) ||
             (m_alternateSchemaPath.length() == 0) )
        {
          m_alternateSchemaPath = getAlternateProjectSchema( sysId );
        }
      }

      if ( (m_alternateSchemaPath != null) &&
           (m_alternateSchemaPath.length() != 0) )
      {
        // When no copy could be made, the original schema path is used and its key constraint
        // stays in force.
        sysId = m_alternateSchemaPath;
      }

      return sysId;
    }

    /**
     * Writes a copy of the project XSD to the temporary directory minus the
     * &lt;key/ &gt; element.
     *
     * @param sourceSchemaPath
     *
     * @return String the path of the copy, or null if none could be made
     */
    public String getAlternateProjectSchema( String sourceSchemaPath )
    {
      String alternateSchemaPath = null;

      // build an alternate file name
      String tempDirectory = DataBinder.getTemporaryDirectory();
      // The counter keeps names unique, so concurrent loads write separate copies.
      String alternateSchemaName = DataBinder.getNextFileCounter() + ".xsd";
      String alternateSchemaFile = FileUtils.directorySlashes( tempDirectory ) +
                                   alternateSchemaName;

      boolean bSucceeded = false;
      InputStream istream = null;
      OutputStream ostream = null;

      try
      {
        File file = new File( sourceSchemaPath );
        if ( file.exists() )
        {
          File file2 = new File( sourceSchemaPath );
          // The buffer is sized from the file length, and the bytes are then decoded as UTF-8 by
          // removeElement.
          byte[] b = new byte[(int) file2.length()];
          istream = new FileInputStream( file );
          istream.read( b );

          // remove the unwanted element
          b = removeElement( b, "xsd:key" );
          // removeElement returns null when no xsd:key was found, in which case nothing is written
          // and the original schema is kept.
          if ( b != null )
          {
            ostream = new FileOutputStream( alternateSchemaFile );
            ostream.write( b );
            // Success is recorded only after the write completes, and the path is published only
            // after the output stream also closes without error.
            bSucceeded = true;
          }
        }
      }
      catch ( Exception ex )
      {
        SystemUtils.dumpException( null, ex );
      }
      finally
      {
        // close the streams
        if ( istream != null )
        {
          try
          {
            istream.close();
          }
          catch ( Exception ex )
          {
            SystemUtils.dumpException( null, ex );
          }
        }
        if ( ostream != null )
        {
          try
          {
            ostream.close();
            if ( bSucceeded )
            {
              alternateSchemaPath = alternateSchemaFile;
            }
          }
          catch ( Exception ex )
          {
            SystemUtils.dumpException( null, ex );
          }
        }
      }

      // delete the file if no alternate file could be made
      if ( alternateSchemaPath == null )
      {
        // Removes any partly written file; when the source was missing, no file was ever created.
        FileUtils.deleteFile( alternateSchemaFile );
      }

      return alternateSchemaPath;
    }

    /**
     * Remove every occurrence of the named element from the schema byte[].
     *
     * @param srcBytes
     * @param elementName
     *
     * @return byte[] the changed bytes, or null if nothing was removed
     */
    protected byte[] removeElement( byte[] srcBytes, String elementName )
    {
      // resultBytes stays null unless at least one element is removed, which callers treat as no
      // change.
      byte[] resultBytes = null;

      try
      {
        String dataString = new String( srcBytes, "UTF8" );
        String start = "<" + elementName;
        String end = "</" + elementName + ">";
        // Each pass finds the first opening tag and the first closing tag; for "<a><xsd:key
        // n='k'>x</xsd:key><b/></a>" it cuts from "<xsd:key" through "</xsd:key>", leaving
        // "<a><b/></a>".
        int iStart = dataString.indexOf( start );
        int iEnd = dataString.indexOf( end );
        // The loop stops when either tag is missing or the first closing tag comes before the
        // first opening one; a self-closing element with no closing tag is not removed.
        while ( (iStart != -1) &&
                (iEnd != -1) &&
                (iEnd > iStart) )
        {

          iEnd += end.length();

          String s1 = dataString.substring( 0, iStart );
          String s2 = dataString.substring( iEnd );
          String s3 = s1 + s2;
          dataString = s3;
          // The bytes are re-encoded after every removal, so the result always reflects the last
          // completed pass.
          resultBytes = dataString.getBytes( "UTF8" );
          iStart = dataString.indexOf( start );
          iEnd = dataString.indexOf( end );
        }
      }
      catch ( Exception ex )
      {
        SystemUtils.dumpException( null, ex );
      }
      return resultBytes;
    }

    /**
     * Site Studio project schema defines that every section MUST have a nodeId
     * attribute
     * [xs:attribute name=&quot;nodeId  type=&quot;xs:string use=&quot;required&quot;/ ].
     * Further there must be no duplication in the nodeId string/value.  This
     * is checked here.
     *
     * @param doc Project DOM
     *
     * @exception ServiceException
     */
    public void validateNodeIdUniqueness( Document doc )
      throws ServiceException
    {
      String tagName = "section";
      // getElementsByTagName returns sections at every depth in document order, so nested sections
      // are checked too.
      NodeList nodes = doc.getElementsByTagName( tagName );
      if ( (nodes != null) && (nodes.getLength() != 0) )
      {
        int len = nodes.getLength();
        Hashtable uhash = new Hashtable( len );
        int i;
        ServiceException ex;
        for ( i = 0; i < len; i++ )
        {
          Node n = nodes.item( i );
          if ( n != null )
          {
            // A null result is treated as a missing nodeId and fails at the first section that
            // lacks one.
            String nodeId = SSServiceHandler.getNodePropertyAllowMissing( n,
                                                                          "nodeId" );

            if ( nodeId == null )
            {
              String errMsg =
                LocaleUtils.encodeMessage( "csSSRequiredPropertyMissing", null,
                                           "nodeId" );
              ex = new ServiceException( errMsg );
              throw ex;

            }

            // Hashtable.put returns the previous value for the key, so a non-null result means a
            // repeat; for example, two sections with nodeId "n1" fail on the second with "n1" in
            // the message.
            if ( uhash.put( nodeId, n ) != null )
            {
              String errMsg =
                LocaleUtils.encodeMessage( "csSSDuplicateNodeIds", null,
                                           nodeId );
              ex = new ServiceException( errMsg );
              throw ex;

            }
          }
        }
        uhash.clear();
        uhash = null;
      }
      else
      {
        // a project must have at least one section
        String errMsg =
          LocaleUtils.encodeMessage( "csSSProjectHasNoSections", null );
        ServiceException ex = new ServiceException( errMsg );
        throw ex;
      }
    }

    /**
     * Recursively removes all text nodes from the dom tree.
     *
     * @param node
     */
    public static void removeDomWhitespace( Node node )
    {
      // The document node itself is not a text node, so a call with the whole Document recurses
      // through its children.
      if ( Node.TEXT_NODE == node.getNodeType() )
      {
        // a text node: remove it from its parent
        node.getParentNode().removeChild( node );
      }
      else
      {
        Node childNode = node.getFirstChild();
        while ( childNode != null )
        {
          // A child node could be deleted, so get the next sibling now
          Node nextChild = childNode.getNextSibling();
          removeDomWhitespace( childNode );
          childNode = nextChild;
        }
      }
    }
  }
}
