/*
 * Exports the table, column, index and view metadata of one database schema into an XML file. The
 * static entry point first builds the output path from a directory, schema version and platform. A
 * generator instance then opens a JDBC connection, builds a DOM document in memory and writes it
 * out. All builder methods share mDocument and mSchemaDetails, so generateSchemaXML must set both
 * before any of them runs. The tree is a db-schema root with version, platform and component
 * attributes, holding a tables element (each table with columns and indexes) followed by a views
 * element (each view with columns only).
 */
package oracle.ias.update.plugin.ipm.internal;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XMLSchemaGenerator is used to generate XML representation of a given schema 
 * in the oracle IPM Database. It generates complete database schema metadata
 * corresponding to the given schema version in an XML document.
 * It performs the following :
 * 1. creates the mDocument object of type XML mDocument.
 * 2. generate the header information of the mDocument based on the input
 * 	  parameters given to this class(this will be schema version, platform,
 * 	  component)
 * 3. reads the IPM database schema metadata from the db and generate table
 *    information.
 * 4. reads the IPM database schema metadata from the db and generate view
 *    information.
 * 5. takes the created mDocument object from step 1 and all the details generated
 *    in step 2 to 4 and stores it an XML file in the provided path.
 * 
 */
public class XMLSchemaGenerator {

    //String of user name.
    private String mUserName;

    //String of password.
    private String mPassword;

    //JDBC's URL specifies the location of the DB.
    private String mJDBCURL;

    //Schema Version of the IPM DB schema for which the schema info needs to be exported.
    private String mSchemaVersion;

    //IPM's DB platform.
    private String mPlatform;

    //The Component from which this tool is being used.
    private String mComponent;

    //The XML mDocument object in which the DB schema info will be generated.
    private Document mDocument;

    //DB Connection.
    private Connection mConn;

    //SchemaDetails private instance to get the Database Schema details.
    private SchemaDetails mSchemaDetails;

    /**
     * Creates a generator for the given connection details, schema version and platform.
    */
    public XMLSchemaGenerator(String userName, String password, String jdbcURL, 
                              String schemaVersion, String platform) {
        this.mUserName = userName;
        this.mPassword = password;
        this.mJDBCURL = jdbcURL;
        this.mSchemaVersion = schemaVersion;
        this.mPlatform = platform;
        // The component attribute written to the root element is fixed to ipm no matter which
        // arguments the caller passes.
        this.mComponent = "ipm";
    }

    /**
     * This method is a method to generate the schema from the repository
     */
    public static void main(String[] args) throws Exception {
        // Arguments are positional and all six are required: user, password, JDBC URL, output
        // directory, schema version, platform; with fewer than six an
        // ArrayIndexOutOfBoundsException is thrown before any connection is made.
        String userName = args[0];
        String password = args[1];
        String jdbcurl = args[2];
        String schemaVersion = args[4]; //schemaVersion which has to be created
        String platform = args[5]; //platform which has to be created
        // Resolving the path here also creates the output directories, so they exist before the
        // database is touched.
        String xmlFileLocation = getSchemaFileLocation(args[3], schemaVersion, platform);
        XMLSchemaGenerator xmlSchemaGenerator = new XMLSchemaGenerator(userName, password, jdbcurl, 
                                                                       schemaVersion, platform);
        xmlSchemaGenerator.generateSchemaXML(xmlFileLocation);
    }

    /*
	 * This method generates an XML mDocument which contains meta-info about the 
	 * IPM database schema on which this tool is run against.
	 * 1. creates the mDocument object
	 * 2. generate the header information of the mDocument (this will be schema
	 * 	  version, platform, component)
	 * 3. reads the IPM database schema metadata from the db and generate table
	 *    information.
	 * 4. reads the IPM database schema metadata from the db and generate view
	 *    information.
	 * 5. stores it an XML file in the provided path.
	 */
    public void generateSchemaXML(String xmlFileLocation) throws Exception {
        Connection conn = null;
        //create mDocument 
        try {
            // getConnection opens the connection once and keeps it in mConn; the finally block
            // below closes it whether or not the export succeeds.
            conn = getConnection();
            // The document must exist before createDocumentElement, getTables and getViews run,
            // since they all create their nodes through mDocument.
            mDocument = createDocument();
            // SchemaDetails is built on the same connection with the user name, and every metadata
            // query below goes through it.
            mSchemaDetails = new SchemaDetails(conn, mUserName);
            //create schema info 
            Element rootElement = createDocumentElement();
            mDocument.appendChild(rootElement);
            // Tables are appended before views, which fixes their order in the written file.
            rootElement.appendChild(getTables());
            rootElement.appendChild(getViews());
            // Writing happens only after the whole tree is built, so an SQLException in any query
            // leaves this method without writing a file.
            writeXMLDocumentToFile(xmlFileLocation);
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    //create an empty XML mDocument object.
    private Document createDocument() throws ParserConfigurationException {
        // Uses the default JAXP factory; the returned document is empty and gets its root element
        // in generateSchemaXML.
        DocumentBuilderFactory documentBuilderFactory = 
            DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = 
            documentBuilderFactory.newDocumentBuilder();
        return documentBuilder.newDocument();
    }

    /**
     * Creates the root element for the mDocument.
     */
    private Element createDocumentElement() {
        // The root element is namespace-qualified, while its header values are plain unqualified
        // attributes; the child elements built in the other methods are created without a
        // namespace.
        Element rootElement = 
            mDocument.createElementNS("http://xmlns.oracle.com/ipm/upgrade", 
                                      "db-schema");
        rootElement.setAttribute("version", mSchemaVersion);
        rootElement.setAttribute("platform", mPlatform);
        rootElement.setAttribute("component", mComponent);
        return rootElement;
    }

    /**
     * This function prepares the XML document file name.
     * 
     * @param parentDir     Parent Directory
     * @param schemaVersion Schema Version
     * @param dbPlatform    Platform Name
     * 
     * Returns : XML document file name/absolute path with proper file name
     */
    private static String getSchemaFileLocation(String parentDir, 
                                                String schemaVersion, 
                                                String dbPlatform) {
        // The file name from SchemaDetailsReader is appended directly to parentDir with no
        // separator inserted, so parentDir must end with a separator for the file to land inside
        // it; for example, an argument of out/ gives out/ followed by that file name.
        StringBuilder sb = new StringBuilder();
        sb.append(parentDir);
        sb.append(
                SchemaDetailsReader.getSchemaFileName(schemaVersion, dbPlatform));
        String xmlFilePath = sb.toString();
        //Create all the parent directories specified in the path
        File xmlFile = new File(xmlFilePath);
        // mkdirs creates every missing directory on the path and does nothing when they already
        // exist; its boolean result is ignored.
        xmlFile.getParentFile().mkdirs();
        return xmlFilePath;
    }

    /**
     * Method returns all the views in the given schema
     * @return Element  view Elements
     * @throws SQLException
     */
    private Element getViews() throws SQLException {
        Element viewsElement = mDocument.createElement("views");
        ResultSet viewResultSet = null;
        viewResultSet = mSchemaDetails.getViews();
        try {
            // Each row's TABLE_NAME column holds the view name; a view gets a columns child but,
            // unlike a table, no indexes element.
            while (viewResultSet.next()) {
                String viewName = viewResultSet.getString("TABLE_NAME");
                Element viewElement = mDocument.createElement("view");
                viewElement.setAttribute("name", viewName);
                viewElement.appendChild(getColumns(viewName));
                viewsElement.appendChild(viewElement);
            }
        } finally {
            // Closing in finally releases the cursor even when a nested getColumns call throws.
            viewResultSet.close();
        }
        return viewsElement;

    }

    /**
     * Method returns all the tables in the given schema
     * @return Element  table Elements
     * @throws SQLException
     */
    private Element getTables() throws SQLException {
        Element tablesElement = mDocument.createElement("tables");
        ResultSet tableResultSet = null;
        try {
            tableResultSet = mSchemaDetails.getAllTablesNames();
            // Each table issues two more queries, one for columns and one for indexes, so the
            // number of database calls grows with the table count.
            while (tableResultSet.next()) {
                String tableName = tableResultSet.getString("TABLE_NAME");
                Element tableElement = mDocument.createElement("table");
                tableElement.setAttribute("name", tableName);
                // Inside each table element, columns are appended before indexes.
                tableElement.appendChild(getColumns(tableName));
                tableElement.appendChild(getIndexes(tableName));
                tablesElement.appendChild(tableElement);
            }
        } finally {
            if (tableResultSet != null) {
                // The null check covers a failure inside getAllTablesNames, where no result set
                // was ever assigned.
                tableResultSet.close();
            }
        }
        return tablesElement;
    }

    /**
     * Method returns all the columns for the specified table or view name
     * 
     * @param tableName
     * @return Element  column Elements
     * @throws SQLException
     */
    private Element getColumns(String tableName) throws SQLException {
        Element columnsElement = mDocument.createElement("columns");
        ResultSet columnsResultSet = null;
        try {
            columnsResultSet = mSchemaDetails.getColumnsForTable(tableName);
            // Each row becomes one column element, with the metadata TYPE_NAME as its type; an
            // empty result still yields an empty columns element rather than none.
            while (columnsResultSet.next()) {
                String columnName = columnsResultSet.getString("COLUMN_NAME");
                String columnType = columnsResultSet.getString("TYPE_NAME");
                Element columnElement = mDocument.createElement("column");
                columnElement.setAttribute("name", columnName);
                columnElement.setAttribute("type", columnType);
                columnsElement.appendChild(columnElement);
            }
        } finally {
            if (columnsResultSet != null) {
                columnsResultSet.close();
            }
        }
        return columnsElement;
    }

    /**
     * Method returns all the indexes for the specified table name,
     * skipping system generated (SYS_) and duplicate index names
     * 
     * @param tableName
     * @return Element  index Elements
     * @throws SQLException
     */
    private Element getIndexes(String tableName) throws SQLException {
        Element indexesElement = mDocument.createElement("indexes");
        ResultSet indexResultSet = null;
        try {
            indexResultSet = mSchemaDetails.getIndexesForTable(tableName);
            // Holds the names already emitted for this table, so only the first row with a given
            // index name produces an element.
            List alreadyAddedIndexes = new ArrayList();
            while (indexResultSet.next()) {
                String indexName = indexResultSet.getString("INDEX_NAME");
                // A row is skipped when its name is null, starts with SYS_, or was already
                // emitted; for rows IDX_A, IDX_A, null, SYS_C1 only one index element named IDX_A
                // is produced.
                if (indexName == null || indexName.startsWith("SYS_") || 
                    (alreadyAddedIndexes.contains(indexName))) {
                    continue;
                }
                Element indexElement = mDocument.createElement("index");
                indexElement.setAttribute("name", indexName);
                indexesElement.appendChild(indexElement);
                alreadyAddedIndexes.add(indexName);
            }
        } finally {
            if (indexResultSet != null) {
                indexResultSet.close();
            }
        }
        return indexesElement;
    }

    /**
     *  This method writes the mDocument object into an XML file.
     *
     * @param xmlFileLocation - The path of the XML file to write the mDocument
     * object to.
     * @throws Exception - If there is any exception while writing the mDocument 
     * object.
     */
    private void writeXMLDocumentToFile(String xmlFileLocation) throws Exception {
        TransformerFactory transformerFactory = 
            TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        // The Apache xslt indent-amount property sets two spaces per nesting level; it only takes
        // effect together with the indent property set below.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", 
                                      "2");
        DOMSource source = new DOMSource(mDocument);
        // The stream result targets the file path directly, so any existing file at that location
        // is replaced.
        StreamResult result = new StreamResult(new File(xmlFileLocation));

        transformer.setOutputProperty("indent", "yes");

        // transform serializes the entire DOM, root element and all descendants, in one pass.
        transformer.transform(source, result);
    }

    private Connection getConnection() throws SQLException {

        // The connection is opened on the first call and reused from mConn on later calls.
        if (mConn == null) {
            mConn = 
                    DriverManager.getConnection(mJDBCURL, mUserName, mPassword);
        }
        return mConn;
    }
}
