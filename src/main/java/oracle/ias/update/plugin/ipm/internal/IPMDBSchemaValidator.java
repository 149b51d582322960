/*
 * Checks a live database schema against a reference definition read from an XML resource that is
 * chosen by schema version and platform. getOrCreateInstance caches one validator per resource
 * name in a static map, and each validator wraps a SchemaDetailsReader holding the expected
 * tables, views, indexes, columns and column types. The public checks turn a caller's metadata
 * ResultSet into a list of names or a table-to-columns map, optionally drop names by prefix, and
 * pass the actual and expected lists to containsAll in one of two directions. The required
 * direction tests that everything expected is present; the unexpected direction tests that nothing
 * is present beyond what is expected.
 */
package oracle.ias.update.plugin.ipm.internal;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class IPMDBSchemaValidator  {
  /* 
    Singleton class with unique instance for version and platform  
  */  
  private final String              mSchemaVersion;
  private final String              mDBPlatform;
  private final SchemaDetailsReader mExpectedSchema;
  /**
   * Shared by every caller and never cleared, so once a resource loads, later calls for the same
   * key return the cached validator.
   */
  private static Map<String, IPMDBSchemaValidator> sSchemaValidatorMap = 
                                                       new HashMap<String,  IPMDBSchemaValidator>();
 
  /**
   * Use this method to rerieve the singleton instance
   */
  public static IPMDBSchemaValidator getOrCreateInstance(String dbVersion, String dbPlatform) {
    // The cache key is the resource name, so any version and platform pair that maps to the same
    // file shares one validator.
    String xmlName = SchemaDetailsReader.getSchemaFileName(dbVersion, dbPlatform);
    IPMDBSchemaValidator schemaValidator = sSchemaValidatorMap.get(xmlName);
    if (schemaValidator != null) {
      return schemaValidator;
    }
  	InputStream is = null;
  	try {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
		  is = cl.getResourceAsStream(xmlName);
	    if ( is == null ) {
	      // The catch below also catches this exception and replaces it with the
	      // could-not-be-loaded message; a parse failure in the constructor ends the same way.
	      throw new RuntimeException("Reference schema definition for " + dbVersion + " for "  +
	        dbPlatform + " not found");
      }	         
    	schemaValidator = new IPMDBSchemaValidator(dbVersion, dbPlatform, is);
    	// The validator is cached only after construction succeeds, so a failed load is tried
    	// again on the next call.
    	sSchemaValidatorMap.put(xmlName, schemaValidator);
		} catch(Exception e) {
	    throw new RuntimeException("Reference schema definition for " + dbVersion + " for "  +
	      dbPlatform + " could not be loaded");
	 	} finally {
			// The stream is closed whether or not loading worked, and an IOException from close is
			// ignored.
			try {
				if (is != null)
					is.close();
			}catch(IOException e) {}
	  }
    return schemaValidator;
  }   

  /**
   * Accepts a result set  for table names and 
   * returns true if all required tables for an 
   * installation are found in the schema. 
   */
  public SchemaValidationResult containsAllTables(ResultSet tableQueryRS) throws SQLException {
    // Required direction: mismatches are the expected tables absent from the result set. The
    // ResultSet is read to its end, so the caller cannot reuse it.
    List<String> actualTablesList = getActualSchemaObjectsList(tableQueryRS,
                                                               "TABLE_NAME");
    List<String> expectedTablesList = mExpectedSchema.getTables(); 
    return verifyRequiredObjects(actualTablesList,
                                 expectedTablesList);
  }    

  /**
   * Use this method in "forward" validation like before patching.Pass a 
   * list of objects expected but unknown in IPM schema
   * Return true if the list of table names (TABLE_NAME column)
   * is the same as that supported by IPM.
   */
  public SchemaValidationResult containsUnexpectedTables(ResultSet tableQueryRS, 
                                                  String    exclusionPattern) 
    throws SQLException {
    List<String> actualTablesList = getActualSchemaObjectsList(tableQueryRS,
                                                               "TABLE_NAME");
    // Table names starting with the exclusion pattern are removed before the comparison; a null
    // pattern keeps every name.
    filterList(actualTablesList, exclusionPattern);                                                           
    List<String> expectedTablesList = mExpectedSchema.getTables();
    // Unexpected direction: mismatches are the actual tables that the reference does not list.
    return verifyUnexpectedObjects(actualTablesList,
                                   expectedTablesList);
  }

  /**
   * Use this method to test if all views expected by IPM are present 
   */
  public SchemaValidationResult containsAllViews(ResultSet viewQueryRS) throws SQLException {
    // Views are read from the TABLE_NAME column, the same column used for tables.
    List<String> actualViewsList = getActualSchemaObjectsList(viewQueryRS,
                                                              "TABLE_NAME");
    List<String> expectedViewsList = mExpectedSchema.getViews();
    return verifyRequiredObjects(actualViewsList,
                                 expectedViewsList);
  }    

  /**
   * Use this method in "forward" validation like before patching Pass a 
   * list of objects expected but unknown in IPM schema
   * Returns true if the list of view names (TABLE_NAME column)
   * is the same as that supported by IPM.
   */
  public SchemaValidationResult containsUnexpectedViews(ResultSet viewQueryRS) throws SQLException {
    List<String> actualViewsList = getActualSchemaObjectsList(viewQueryRS,
                                                              "TABLE_NAME");
    List<String> expectedViewsList = mExpectedSchema.getViews();
    return verifyUnexpectedObjects(actualViewsList, 
                                   expectedViewsList);
  }
  
  /**
   * Compares one table's index names against the reference indexes recorded for tableName,
   * reporting the expected indexes that are missing.
   */
  public SchemaValidationResult containsAllIndexes(String      tableName, 
                                            ResultSet   indexQueryRS)
    throws SQLException {
    List<String> actualIndexList = getActualSchemaObjectsList(indexQueryRS,
                                                              "INDEX_NAME");
    List<String> expectedIndexList = mExpectedSchema.getIndexes(tableName);
    return verifyRequiredObjects(actualIndexList,
                                 expectedIndexList);
  }    
  
  public SchemaValidationResult containsUnexpectedIndexes(String      tableName, 
                                                          ResultSet   indexQueryRS) 
    throws SQLException {
    List<String> actualIndexList = getActualSchemaObjectsList(indexQueryRS,
                                                              "INDEX_NAME");
    // Prefix filtering is literal and case-sensitive: for example, PK_DOCS and SQL120 are dropped,
    // while pk_docs is kept and can be reported as unexpected.
    filterList(actualIndexList, "SYS_");
    filterList(actualIndexList, "SQL");
    filterList(actualIndexList, "PK_");
    filterList(actualIndexList, "UQ_");
    List<String> expectedIndexList = mExpectedSchema.getIndexes(tableName);
    return verifyUnexpectedObjects(actualIndexList, 
                                   expectedIndexList);
  }

  /**
   * Whole-schema column check in the required direction; containsColumns does the work.
   */
  public SchemaValidationResult containsRequiredColumns(ResultSet colQueryRS) throws SQLException {
    return containsColumns(colQueryRS, true);
  }
   
  /**
   * Use this method in "forward" validation like before patching Pass a 
   * list of objects expected but unknown in IPM schema. 
   * Returns true if the list of column names in every
   * table (TABLE_NAME and COLUMN_NAME columns) is the same as that supported by IPM.
   */
  public SchemaValidationResult containsUnexpectedColumns(ResultSet colQueryRS) throws SQLException {
    return containsColumns(colQueryRS, false);
  }
    
  public SchemaValidationResult containsRequiredColumnsInATable(String     tableName, 
                                                         ResultSet  columnQueryRS)
    throws SQLException {
    List<String> actualColumnList = getActualSchemaObjectsList(columnQueryRS,
                                                               "COLUMN_NAME");
    // The expected list comes from the reference entry for this one table, and mismatches are bare
    // column names with no table prefix.
    List<String> expectedColumnList = mExpectedSchema.getColumnsInATable(tableName);
    return verifyRequiredObjects(actualColumnList,
                                 expectedColumnList);
  }
  
  /**
   * Use this method in "forward" validation like before patching Pass a 
   * list of objects expected but unknown in IPM schema| Returns true
   * if the list of columns in a table is the same as that supported by IPM.
   */
  public SchemaValidationResult containsUnexpectedColumnsInATable(String     tableName, 
                                                                  ResultSet  columnQueryRS) 
    throws SQLException {
    List<String> actualColumnList = getActualSchemaObjectsList(columnQueryRS,
                                                               "COLUMN_NAME");
    List<String> expectedColumnList = mExpectedSchema.getColumnsInATable(tableName);
    return verifyUnexpectedObjects(actualColumnList, 
                                   expectedColumnList);
  }
  
  public SchemaValidationResult containsRequiredColumnsInAView(String    viewName,
                                                        ResultSet columnQueryRS)
    throws SQLException {
    List<String> actualColumnList = getActualSchemaObjectsList(columnQueryRS, 
                                                               "COLUMN_NAME");
    List<String> expectedColumnList = mExpectedSchema.getColumnsInAView(viewName);
    return verifyRequiredObjects(actualColumnList,
                                 expectedColumnList);
  }
  
  /**
   * Pass a list of objects expected but unknown in IPM schema. Returns true if 
   * the list of columns in a view is the same as that supported by IPM.
   * Use this method in "forward" validation like before patching. 
   */
  public SchemaValidationResult containsUnexpectedColumnsInAView(String      viewName,
                                                                 ResultSet  columnQueryRS) throws SQLException {
    List<String> actualColumnList = getActualSchemaObjectsList(columnQueryRS, 
                                                               "COLUMN_NAME");
    List<String> expectedColumnList = mExpectedSchema.getColumnsInAView(viewName);
    return verifyUnexpectedObjects(actualColumnList, 
                                   expectedColumnList);
  }
  
  /**
   * Returns true if the Oracle Database datatype of every column of a table is the same
   * as that supported by IPM.
   * Returns false along with a list of nonconforming columns, if the Oracle Database datatype of any column of a table is unknown to IPM.
   * Returns false along with a list of nonconforming columns, if the Oracle Database datatype of any column of a table deviates from how IPM is created.
   */
  public SchemaValidationResult containsTableColumnsWithProperDatatypes(String tableName, 
                                                                        ResultSet colTypeQueryRS)
    throws SQLException {
    // Each nonconforming column adds one readable line here.
    List<String> colWithWrongDataTypeList = new ArrayList<String>();

    while (colTypeQueryRS.next()) {
      String columnName = colTypeQueryRS.getString("COLUMN_NAME");
      //If a column is unknown, skip datatype check. Unknown test already verified.
      if(!isUnexpectedColumn(tableName, columnName)) {
        String actualColumnType = colTypeQueryRS.getString("TYPE_NAME");
        String expectedColumnType = mExpectedSchema.getColumnType(tableName, columnName);
        // A column passes only when the reference type is non-null and exactly equals TYPE_NAME.
        // For example, expected VARCHAR2 with actual NUMBER adds "Column : TITLE , Data Type :
        // NUMBER , Expected Data Type : VARCHAR2".
        if(expectedColumnType!=null && expectedColumnType.equals(actualColumnType)){
          continue;    
        } 
        colWithWrongDataTypeList.add("Column : " +  columnName + 
              " , Data Type : " + actualColumnType + 
              " , Expected Data Type : " + expectedColumnType);
      }
    }
      // The check passes exactly when no mismatch line was collected.
      boolean testPassed = true;
      if(!colWithWrongDataTypeList.isEmpty()) {
          testPassed = false;
      }
      
    return new SchemaValidationResult(testPassed,colWithWrongDataTypeList);
    
  }  

  /**
   * Returns a list of table names expected in IPM 
   */
  public List<String> getExpectedTables() {
    return mExpectedSchema.getTables();
  }

  /**
   * Returns a list of view names expected in IPM 
   */
  public List<String> getExpectedViews() {
    return mExpectedSchema.getViews();
  }
   
  /**
   * Parses the reference definition from the stream; getOrCreateInstance, not this constructor,
   * closes the stream.
   */
  private IPMDBSchemaValidator(String dbVersion, String dbPlatform, InputStream is) 
    throws Exception {
    mSchemaVersion             = dbVersion;
    mDBPlatform                = dbPlatform;
    mExpectedSchema = new SchemaDetailsReader(is);
  }  
    
  /**
   * Groups the actual columns by TABLE_NAME, then checks every expected table and then every
   * expected view against that one map. compare=true selects the required direction and false the
   * unexpected one. The combined result fails if either part fails and lists table mismatches
   * before view mismatches. A table or view absent from the result set gets a null column list,
   * which containsAll treats as empty.
   */
  private SchemaValidationResult containsColumns(ResultSet colQueryRS, boolean compare) 
    throws SQLException {   
    Map<String, List<String>> actualColumnsMap = getTableOrViewToColumnsMap(colQueryRS,
                                                                            "TABLE_NAME", 
                                                                            "COLUMN_NAME");
    List<String> expectedTables = mExpectedSchema.getTables();
    List<String> expectedViews = mExpectedSchema.getViews();

    SchemaValidationResult res = SchemaValidationResult.TEST_PASSED;
    boolean testPassed = true;
    List<String> misMatchedColList = new ArrayList<String>();
    
    if(expectedTables.size() !=0 ){
      res = containsColumnsInATable(actualColumnsMap, expectedTables,compare);
      testPassed = res.isTestPassed();
      misMatchedColList = res.getMismatchedObjects();
    }
    
    if(expectedViews.size() !=0 ){
      res = containsColumnsInAView(actualColumnsMap, expectedViews,compare);
      // Once the table part has failed, testPassed stays false whatever the views return.
      if(testPassed){
        testPassed=res.isTestPassed();
      }
      misMatchedColList.addAll(res.getMismatchedObjects());
    }
    return new SchemaValidationResult(testPassed,misMatchedColList);

  }
  
  /**
   * For each expected view, compares its reference columns with the actual columns grouped under
   * the same name, and prefixes each mismatch with the view name, for example "View : V1 , Column
   * : C2".
   */
  private SchemaValidationResult containsColumnsInAView(Map<String, List<String>>  actualViewToColumnsMap, 
                                                        List<String>               expectedViews, 
                                                        boolean                    checkRequired) {  
    List<String>  misMatchedColList = new ArrayList<String>();
    boolean testPassed = true;
    for (String viewName : expectedViews) {
      List<String> expectedColumnList = mExpectedSchema.getColumnsInAView(viewName);
      SchemaValidationResult res;
      if(checkRequired){
        res = verifyRequiredObjects(actualViewToColumnsMap.get(viewName), 
                                                    expectedColumnList);
      } 
      else {
        res = verifyUnexpectedObjects(actualViewToColumnsMap.get(viewName), 
                                                       expectedColumnList);        
      } 
      if(res.getMismatchedObjects() != null){
        testPassed = false;
        for(String columnName : res.getMismatchedObjects()){
          misMatchedColList.add("View : "+viewName + " , Column : "+ columnName);
        }
     
      } 
    }
    return new SchemaValidationResult(testPassed,misMatchedColList);

  }
  
  /**
   * Same loop as containsColumnsInAView, but over expected tables, with mismatches formatted as
   * "Table : T1 , Column : C2".
   */
  private SchemaValidationResult containsColumnsInATable(Map<String,  List<String>>  actualTableToColumnsMap, 
                                                         List<String>                expectedTables, 
                                                         boolean                     checkRequired) {  
    List<String>  misMatchedColList = new ArrayList<String>();
    boolean testPassed = true;
    for (String tableName : expectedTables) {
      List<String> expectedColumnList = mExpectedSchema.getColumnsInATable(tableName);
      SchemaValidationResult res;
      if(checkRequired){
        res = verifyRequiredObjects(actualTableToColumnsMap.get(tableName), 
                                    expectedColumnList);
      } 
      else {
        res = verifyUnexpectedObjects(actualTableToColumnsMap.get(tableName), 
                                      expectedColumnList);        
      } 
      if(res.getMismatchedObjects() != null){
        testPassed = false;
        for(String columnName : res.getMismatchedObjects()){
          misMatchedColList.add("Table : "+tableName + " , Column : "+ columnName);
        }
         
      } 
    }
    return new SchemaValidationResult(testPassed,misMatchedColList);
  }
    
  /**
   * Removes, in place through the iterator, every name that starts with exclusionPattern; a null
   * pattern leaves the list unchanged.
   */
  private  void filterList(List<String> list, String exclusionPattern) {
     if (exclusionPattern == null)
       return;
     for(Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
       String name = iterator.next();
       if(name.startsWith(exclusionPattern))
         iterator.remove(); 
     }
  }
  
  /**
   * Collects the distinct non-null values of the named column in first-seen order; for example,
   * rows A, A, null, B give [A, B]. The ResultSet is consumed.
   */
  private List<String> getActualSchemaObjectsList(ResultSet rset, String schemaObjectName) 
    throws SQLException {
    List<String>  actualSchemaObjectList = new ArrayList<String>();
    // Store the distinct non-null object names in a list      
    while(rset.next()) {
      if( rset.getString(schemaObjectName) != null && !actualSchemaObjectList.contains(rset.getString(schemaObjectName))) {  
        actualSchemaObjectList.add(rset.getString(schemaObjectName)); 
      }
    }
    return  actualSchemaObjectList;  
  }
  
  /**
   * Groups each row's column name under its table or view name; duplicates within a group are
   * kept, and a null table name becomes a key like any other.
   */
  private  Map<String, List<String>> getTableOrViewToColumnsMap(ResultSet    rset, 
                                                                String       cnTable, 
                                                                String       cnColumn)
    throws SQLException {
    // Store the columns names in a Map      
    Map<String, List<String>>   tableOrViewToColumnsMap = new HashMap<String, List<String>>();
    while(rset.next()) {
      String tableOrViewName = rset.getString(cnTable);
      String columnName = rset.getString(cnColumn);
      List<String>    columnList = tableOrViewToColumnsMap.get(tableOrViewName);
      if(columnList==null){
        columnList=new ArrayList<String>();
        tableOrViewToColumnsMap.put(tableOrViewName,columnList);
      }
      columnList.add(columnName);
    }
    return  tableOrViewToColumnsMap;  
  }

  /**
   * True when the column is missing from the reference column list for that table.
   */
  private boolean isUnexpectedColumn(String tableName, String columnName){
    List<String> expectedColumns = mExpectedSchema.getColumnsInATable(tableName);
    return !expectedColumns.contains(columnName);
  }

  /**
   * Required direction: passes when the actual list holds every expected name, and the mismatches
   * are the expected names that were not found.
   */
  private SchemaValidationResult verifyRequiredObjects(List<String> actualSchemaObjectsList, List<String> expectedSchemaObjectsist) {
      return containsAll(actualSchemaObjectsList, expectedSchemaObjectsist);
  }
  
  /**
   * Unexpected direction: the arguments are swapped, so it passes when every actual name is in the
   * reference. For example, actual [A,B] with expected [A,C] gives [C] in the required direction
   * and [B] here.
   */
  private SchemaValidationResult  verifyUnexpectedObjects(List<String> actualSchemaObjectsList, List<String> expectedSchemaObjectsist) {
      return containsAll(expectedSchemaObjectsist,actualSchemaObjectsList);
  }
  
  /**
   * Passes when list1 contains every entry of list2; otherwise it returns the entries of list2
   * that list1 lacks. Both lists null or empty pass, a null list2 passes, and an empty list1 with
   * a non-empty list2 fails with all of list2.
   */
  private SchemaValidationResult containsAll(List<String> list1, List<String> list2) {
    if ((list1 == null || list1.isEmpty()) && (list2 == null || list2.isEmpty()))
      return SchemaValidationResult.TEST_PASSED;

    if (list1 == null || list1.isEmpty())
      return new SchemaValidationResult(false,list2);

    if (list2 == null || list1.containsAll(list2))
      return SchemaValidationResult.TEST_PASSED;
      
    // Works on a copy so removeAll leaves list2 untouched; for example, list1 [A] and list2
    // [A,B,C] give [B,C].
    List<String> m = new ArrayList<String>(list2);
    m.removeAll(list1);
    return new SchemaValidationResult(false,m);    
  }
  
}
