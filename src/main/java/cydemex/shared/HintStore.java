/*
 * Keeps an in-memory store of query index hints built from a base table, a table of added rules
 * and a table of disabled rule keys, and answers hint lookups for query rewriting code.
 * loadTableIndexes reads the saved added and disabled tables from disk, merges all three through
 * getHintList, evaluates server scripts in each row's index and value, and rebuilds the static
 * lookup tables. changeHintRule edits the added or disabled table and writes both to disk under
 * m_syncObj, which also guards loading. The lookup methods then pick hints by table, column,
 * operator and value, keeping only those with the highest order.
 */
package cydemex.shared;

import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.FileUtilsCfgBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ScriptContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.script.ServerScriptExtensions;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

public class HintStore
{
  /**
   * Lowercased "table.column" of every hint row, mapped to "true"; containsHint reads only the
   * keys.
   */
  protected static Hashtable m_tableColumns = new Hashtable();
  /**
   * Maps lowercased keys to two-element node vectors of [hint, next node]. A
   * "table.column:operator" head holds the value-less hint, or null, and links a chain of nodes
   * for hints with values. Each such node is also stored under its own value key. A bare
   * "table.column" key holds the highest-order hint for that column.
   */
  protected static Hashtable m_hintStore = new Hashtable();
  /**
   * Value key to the HintValueChecker built from that hint's value list.
   */
  protected static Hashtable m_hintValueCheckers = new Hashtable();
  /**
   * Lowercased "table.column" to the name as configured.
   */
  protected static Hashtable m_specialDateColumns = new Hashtable();
  
  /**
   * Lock shared by saveHintsTables and loadHintsTables, so saving and loading the hint store file
   * run one at a time.
   */
  protected static Object m_syncObj = new Object();
  
  //index for hint
  public static final int HINT = 0;
  //index for next hint
  public static final int NEXTHINTINDEX = 1;
  //index for table name
  public static final int TABLE = 0;
  //index for column name
  public static final int COLUMN = 1;
  //index for index name
  public static final int INDEX = 2;
  //index for order number
  public static final int ORDER = 3;
  //index for value
  public static final int VALUE = 4;
  //index for allowCombine
  public static final int ALLOWCOMBINE = 5;
  //index for alias or value key
  public static final int ALIASORVALUEKEY = 6;

  /**
   * Action codes for changeHintRule; NOACTION matches no case, so it only writes the tables to
   * disk again.
   */
  public static final int ADD = 0;
  public static final int DISABLE = 1;
  public static final int REMOVE = 2;
  public static final int ENABLE = 3;
  public static final int NOACTION = 4;

  /**
   * Both paths are appended to the application data directory; saves write the tmp file first and
   * then rename it over the hda file.
   */
  public static final String HINT_STORE_LOCATION = "/querytransformer/hintstore.hda";
  public static final String HINT_STORE_TMP_LOCATION = "/querytransformer/hintstore.tmp";

  /**
   * Rebuilds all four lookup tables from the merged hint list with disabled rules removed. An
   * operator cell may list several comma-separated operators, and one hint array is built per
   * operator; a hint whose value list fails to parse is traced and skipped for that operator only.
   * The new tables are built in locals and assigned at the end, so lookups during a reload keep
   * using the previous tables.
   */
  public static void loadTableIndexes(ExecutionContext ctxt) throws DataException
  {
    //load list
    loadHintsTables();
    // Runs after loadHintsTables so the added and disabled rules saved on disk are already
    // registered when the tables are merged.
    DataResultSet drset = getHintList(true, ctxt);

    //hash of table name
    Hashtable tableColumns = new Hashtable();
    //values is a vector of vector
 		// first vector contains parsed hint from table
 		// second vector is the vector for the next hint alias and can be null
    Hashtable hintStore = new Hashtable();
    //hashtable of HintValueChecker
    Hashtable hintValueCheckers = new Hashtable();

    String[] hint;
    String table;
    String column;
    String operator;
    Vector operators;
    String index;
    String order;
    String tableColumn;
    Vector tmpHintVect;
    String value;
    String canCombine;

    drset.first();
    while(drset.isRowPresent())
    {
      // Columns 1 to 7 are table, column, operator, index, order, value and allow-combine, the
      // same order changeHintRule uses after eoKey.
      table = drset.getStringValue(1);
      column = drset.getStringValue(2);
      operator = drset.getStringValue(3);
      index = drset.getStringValue(4);
      order = drset.getStringValue(5);
      //To support multiple operators for the same hint
      operators = StringUtils.parseArray(operator, ',', ',');
      value = drset.getStringValue(6);
      canCombine = drset.getStringValue(7);
      hint = null;
      int size = operators.size();
      for (int i = 0; i < size; i++)
      {
        operator = (String)operators.elementAt(i);
        if (operator != null)
        {
          operator = operator.trim().toLowerCase();
          // For example table Revisions, column dDocName and operator IN give the key
          // "revisions.ddocname:in".
          String key = table.toLowerCase() + "." + column.toLowerCase() + ":" + operator.toLowerCase();
          hint = new String[7];
          hint[TABLE] = table;
          hint[COLUMN] = column;
          hint[INDEX] = index;
          hint[ORDER] = order;
          // Only a non-blank value makes a valued hint: it gets a checker, a lowercased VALUE and
          // a value key of the operator key plus ":" plus the value, such as
          // "revisions.ddocname:in:a,b".
          if (value.trim().length() > 0)
          {
            HintValueChecker valueChecker = null;
            int type = QueryTransformer.IN;
            // The range operator gets a range checker; every other operator gets a plain checker,
            // typed NOTIN for the not-in operator and IN otherwise.
            if (operator.equalsIgnoreCase(QueryTransformer.OPERATORS[QueryTransformer.RANGE]))
            {
              valueChecker = new HintRangeValueChecker();
              type = QueryTransformer.RANGE;
            }
            else
            {
              
              valueChecker = new HintValueChecker();
              if (operator.equalsIgnoreCase(QueryTransformer.OPERATORS[QueryTransformer.NOTIN]))
              {
                type = QueryTransformer.NOTIN;
              }
            }
            try
            {
              valueChecker.init(value, type);
              hint[VALUE] = value.toLowerCase();
              hint[ALIASORVALUEKEY] = key + ":" + hint[VALUE];
              hintValueCheckers.put(hint[ALIASORVALUEKEY], valueChecker);
            }
            catch (ServiceException ex)
            {
              Report.trace("queryoptimizer", ex, null);
              // Moves on to the next operator, so this operator gets no entry and no checker.
              continue;
            }
          }
          // An empty cell counts as "0"; otherwise StringUtils.convertToBool decides, defaulting
          // to false.
          if (canCombine.length() > 0)
          {
            if (StringUtils.convertToBool(canCombine, false))
            {
              hint[ALLOWCOMBINE] = "1";
            }
            else
            {
              hint[ALLOWCOMBINE] = "0";
            }
          }
          else
          {
            hint[ALLOWCOMBINE] = "0";
          }
          Vector hintVect = new Vector();
          hintVect.addElement(hint);
          //this is for the next hint
          hintVect.addElement(null);

          // A valued hint never becomes a head's own hint. If no head exists, an empty [null,
          // null] head is made for it. A value-less hint fills the head only while the head's slot
          // is empty, so the first value-less row for an operator wins.
          tmpHintVect = (Vector)hintStore.get(key);
          if (tmpHintVect == null)
          {
            if (hint[VALUE] == null)
            {
              hintStore.put(key, hintVect);
            }
            else
            {
              tmpHintVect = new Vector();
              tmpHintVect.addElement(null);
              tmpHintVect.addElement(null);
              hintStore.put(key, tmpHintVect);
            }
          }
          else
          {
            if (hint[VALUE] == null && tmpHintVect.elementAt(HINT) == null)
            {
              tmpHintVect.setElementAt(hint, HINT);
            }
          }
          // Pushes the new node onto the front of the head's chain, so valued hints are walked
          // newest first, and also stores it under its value key so parseIdcHints can reach it
          // directly.
          if (hint[VALUE] != null)
          {
            Vector nextHint = (Vector)tmpHintVect.elementAt(NEXTHINTINDEX);
            tmpHintVect.setElementAt(hintVect, NEXTHINTINDEX);
            hintVect.setElementAt(nextHint, NEXTHINTINDEX);
            hintStore.put(hint[ALIASORVALUEKEY], hintVect);
          }
        }
      }
      // Recorded once per row, even when every operator of the row was skipped.
      tableColumn = table.toLowerCase() + "." + column.toLowerCase();
      tableColumns.put(tableColumn, "true");

      // The bare "table.column" entry keeps the hint with the highest order. Orders compare as
      // strings, so "9" beats "10". The candidate is the hint built for the row's last operator.
      Vector storedHintVector = (Vector)hintStore.get(tableColumn);
      String[] storedHint = null;
      if (storedHintVector != null && (storedHint = (String[])storedHintVector.elementAt(0)) != null)
      {
        //take the hint with the higher order
        if (hint != null && storedHint[ORDER].compareTo(hint[ORDER]) < 0)
        {
          storedHint = hint;
        }
      }
      else
      {
        if (storedHintVector == null)
        {
          storedHintVector = new Vector();
          storedHintVector.add(null);
          storedHintVector.add(null);
        }
        storedHint = hint;
      }
      storedHintVector.setElementAt(storedHint, HINT);
      hintStore.put(tableColumn, storedHintVector);
      
      drset.next();
    }

    // Names come from QueryOptimizerSpecialDateColumns when set, else the three Revisions dates;
    // keys are lowercased for isSpecialDateColumn.
    Hashtable specialDateColumns = new Hashtable();
    //add special columns
    String spDateColumns = SharedObjects.getEnvironmentValue("QueryOptimizerSpecialDateColumns");
    if (spDateColumns == null)
    {
      spDateColumns = "Revisions.dIndate,Revisions.dReleaseDate,Revisions.dOutDate";
    }
    Vector spDateColumnList = StringUtils.parseArray(spDateColumns, ',', ',');
    int size = spDateColumnList.size();
    for (int i = 0; i < size; i++)
    {
      column = (String)spDateColumnList.elementAt(i);
      specialDateColumns.put(column.toLowerCase(), column);
    }    

    m_tableColumns = tableColumns;
    m_hintStore = hintStore;
    m_hintValueCheckers = hintValueCheckers;
    m_specialDateColumns = specialDateColumns;
  }

  /**
   *   @return true if a hint with a matching value was found; its value key is then stored in query[0]
   */  
  public static boolean checkHintWithValue(String[] query)
  {
    // query[1] is the table.column, query[2] the operator name and query[3] the value. The IN
    // chain is searched before the NOTIN chain, and the first checker that accepts the value wins.
    String[] operators = {"in", "notin"};
    boolean doesContain = false;

    for (int i = 0; i < operators.length; i++)
    {
      Vector hints = (Vector)m_hintStore.get((query[1] + ":" + operators[i]).toLowerCase());
      // Every stored node has two elements, so this holds for any head found. The loop advances in
      // its condition, which is why continue moves on to the next node.
      if (hints != null && hints.size() > 1)
      {
    		String[] hint;
    		Vector nextHint = hints;
    		while((nextHint = (Vector)nextHint.elementAt(NEXTHINTINDEX)) != null)
    		{
    			hint = (String[])nextHint.elementAt(HINT);
    			if (hint == null || hint[ALIASORVALUEKEY] == null)
    			{
    				continue;
    			}
    			HintValueChecker checker = (HintValueChecker)m_hintValueCheckers.get(hint[ALIASORVALUEKEY]);
    			if (checker == null)
    			{
    				continue;
    			}
          // The check type is the position of query[2] in QueryTransformer.OPERATORS, so the
          // checker tests against the query's own operator rather than the chain's.
          int type = StringUtils.findStringIndex(QueryTransformer.OPERATORS, query[2]);
    			try
    			{
    				if (checker.checkValue(query[3], type))
    				{
    					doesContain = true;
    					query[0] = hint[ALIASORVALUEKEY];
    					break;
    				}
    			}
    			catch (ServiceException ex)
    			{
    				// A failed check is traced, and the walk goes on to the next node.
    				Report.trace("queryoptimizer", ex, null);
    			}
    		}
    		if (doesContain)
    		{
          break;
    		}
      }
    }
    return doesContain;
  }

  /**
   * Walks the chain under the operator key in query[0], such as "table.column:range", and returns
   * the first valued hint whose checker accepts query[3] for the operator in query[2]. It
   * overwrites query[0] with that hint's value key, and returns null when nothing matches. Unlike
   * checkHintWithValue, a checker exception ends the search.
   */
  public static String[] findHintWithRange(String[] query)
  {
    Vector hints = (Vector)m_hintStore.get(query[0].toLowerCase());
    if (hints == null || hints.size() == 0)
    {
      return null;
    }
    String[] hint = null;
    Vector nextHint = hints;
    while((nextHint = (Vector)nextHint.elementAt(NEXTHINTINDEX)) != null)
    {
      String[] tmpHint = (String[])nextHint.elementAt(HINT);
      String valueKey = tmpHint[ALIASORVALUEKEY];
      if (valueKey == null)
      {
        continue;
      }
      HintValueChecker checker = (HintValueChecker)m_hintValueCheckers.get(valueKey);
      try
      {
        int type = StringUtils.findStringIndex(QueryTransformer.OPERATORS, query[2]);
        if (checker != null && checker.checkValue(query[3], type))
        {
          hint = tmpHint;
          query[0] = tmpHint[ALIASORVALUEKEY];
          break;
        }
      }
      catch (ServiceException ex)
      {
        Report.trace("queryoptimizer", ex, null);
        break;
      }
    }
    return hint;
  }

  /**
   *   @param clauses first element is kept as is, the following elements are clause arrays
   *   @return vector of hints
   */
  public static Vector findHintsForClause(Vector clauses)
  {
    // Element 0 is passed through. Each later clause gives its hint key in clause[0] and its alias
    // in clause[5]. Only hints of the highest order seen are kept: a higher order starts a new
    // list and an equal one appends. For orders "1", "3", "3" the result holds the two "3" hints.
    // Returns null when no clause has a stored hint.
    int size = clauses.size();
    String[] tmpHint = null;
    String order = null;
    String alias = null;
    Vector hints = null;

    for(int i = 1; i < size; i++)
    {
      tmpHint = null;
      String[] clause = (String[])clauses.elementAt(i);
      Vector hintVect = (Vector)m_hintStore.get(clause[0].toLowerCase());
      if (hintVect != null && hintVect.size() > 0)
      {
        tmpHint = (String[])hintVect.elementAt(HINT);
      }

      if (tmpHint != null)
      {
        int comparison = 0;
        boolean isNew = false;
        boolean isAdd = false;

        if (order == null || (comparison = tmpHint[ORDER].compareTo(order)) > 0)
        {
          //new one
          isNew = true;
          order = tmpHint[ORDER];
        }
        else if (comparison == 0)
        {
          isAdd = true;
        }
        alias = clause[5];
        if (isNew || isAdd)
        {
          if (isNew)
          {
            hints = new Vector();
          }
          // Copies the stored hint so the clause alias can go in ALIASORVALUEKEY without changing
          // the shared store.
          String[] hint = new String[7];
          hint[TABLE] = tmpHint[TABLE];
          hint[COLUMN] = tmpHint[COLUMN];
          hint[INDEX] = tmpHint[INDEX];
          hint[ORDER] = tmpHint[ORDER];
          hint[VALUE] = tmpHint[VALUE];
          hint[ALLOWCOMBINE] = tmpHint[ALLOWCOMBINE];
          hint[ALIASORVALUEKEY] = alias;
          hints.addElement(hint);
        }
      }
    }

    if(hints != null){
      // Inserted only when some hint was found, so element 0 of the result is the input's element
      // 0.
      hints.add(0, clauses.elementAt(0));  
    }
    
    return hints;
  }

  /**
   *   @return vector of hints
   */
   public static Vector parseIdcHints(Vector hintList)
   {
      // Each entry loses its first three and last two characters, then splits on commas into hints
      // of the form table[ alias]:column[:operator[:value]]. Hints with fewer than two colon parts
      // are ignored. For "Revisions r:dDocName:in" the table is "revisions", the alias is "r" and
      // the key is "revisions.ddocname:in". With a fourth part, the key matches a value key stored
      // by loadTableIndexes.
      int size = hintList.size();
      String[] hint = null;
      String order = null;
      Vector hints = null;

      for(int i = 0; i < size; i++)
      {
        String idcHints = (String)hintList.elementAt(i);
        idcHints = idcHints.substring(3, idcHints.length() - 2);
        Vector subHints = StringUtils.parseArray(idcHints, ',', ',');
        int subSize = subHints.size();
        String idcHint = null;
        for(int j = 0; j < subSize; j++)
        {
          idcHint = (String)subHints.elementAt(j);
          Vector hintSeg = StringUtils.parseArray(idcHint, ':', ':');
          if (hintSeg.size() < 2)
          {
            //ignore it;
            continue;
          }
          String table = ((String)hintSeg.elementAt(0)).trim().toLowerCase();
          String alias = table;
          // An alias follows a space inside the table part; without one, the lowercased table name
          // doubles as the alias.
          int spaceIndex = table.indexOf(' ');
          if (spaceIndex > 0)
          {
            alias = table.substring(spaceIndex).trim();
            table = table.substring(0, spaceIndex);
          }
          String column = ((String)hintSeg.elementAt(1)).trim();
          String key = table + "." + column;
          String operator = null;
          if (hintSeg.size() > 2)
          {
            operator = (String)hintSeg.elementAt(2);
            key += ":" + operator;
            if (hintSeg.size() > 3)
            {
              key += ":" + (String)hintSeg.elementAt(3);
            }
          }
          
          key = key.toLowerCase();
          Vector hintVect = (Vector)m_hintStore.get(key);
          String[] tmpHint = null;
          if (hintVect != null && hintVect.size() > 0)
          {
            tmpHint = (String[])hintVect.elementAt(HINT);
          }
          if (tmpHint != null)
          {
            int comparison = 0;
            boolean isNew = false;
            boolean isAdd = false;

            // Uses the same highest-order selection as findHintsForClause, but the result has no
            // leading element, and it is null when nothing matched.
            if (order != null)
            {
              comparison = tmpHint[ORDER].compareTo(order);
              if (comparison > 0)
              {
                isNew = true;
              }
              else if (comparison == 0)
              {
                isAdd = true;
              }
            }
            else
            {
              isNew = true;
            }
            if (isNew || isAdd)
            {
              if (isNew)
              {
                hints = new Vector();
                order = tmpHint[ORDER];
              }
              hint = new String[7];
              hint[TABLE] = tmpHint[TABLE];
              hint[COLUMN] = tmpHint[COLUMN];
              hint[INDEX] = tmpHint[INDEX];
              hint[ORDER] = tmpHint[ORDER];
              hint[VALUE] = tmpHint[VALUE];
              hint[ALLOWCOMBINE] = tmpHint[ALLOWCOMBINE];
              hint[ALIASORVALUEKEY] = alias;
              hints.addElement(hint);
            }
          }
        }
      }
      return hints;
   }

  /**
   *   @return true if a hint exists for the table column
   */    
  public static boolean containsHint(String table, String column)
  {
    // Reads m_tableColumns, which lists every row's table and column whatever its operator or
    // value.
    String tableColumn = table + "." + column;
    Object result = m_tableColumns.get(tableColumn.toLowerCase());
    return result != null;
  }

  /**
   * The argument is a "table.column" name such as "Revisions.dInDate", matched without case
   * against m_specialDateColumns; null gives false.
   */
  public static boolean isSpecialDateColumn(String table)
  {
    boolean result = false;
    if(table != null)
    {
      result = m_specialDateColumns.get(table.toLowerCase()) != null;
    }
    return result;

  }  
  
  /**
   * Builds a new merged copy of the hint rules. Base rows from EnterpriseOracle_DBIndexes are
   * marked eoBaseField Y, Additional_DBIndexes is merged in by eoKey, and then an eoDisabled
   * column is added. Disabled keys are either deleted, when removeDisabled is true, or marked Y.
   * Each row's index (column 4) and value (column 6) are then evaluated as server scripts through
   * one PageMerger. The additional and disabled tables may be absent.
   */
  public static DataResultSet getHintList(boolean removeDisabled, ExecutionContext ctxt) throws DataException
  {
		DataResultSet base = SharedObjects.getTable("EnterpriseOracle_DBIndexes");
		DataResultSet additional = SharedObjects.getTable("Additional_DBIndexes");
		DataResultSet disabled = SharedObjects.getTable("Disabled_DBIndexes");

		//copy base rows
		DataResultSet drset = new DataResultSet();
		drset.copyFieldInfo(base);
		drset.merge(null, base, false);
                
		FieldInfo fi = new FieldInfo();
			
		//add base field
		fi.m_name = "eoBaseField";
		Vector v = new Vector();
		v.add(fi);
		drset.appendFields(v);
		
		//update base field value.  If member of base set, set to Y
		drset.first();

    while (drset.isRowPresent()) 
    {
      // With schema consolidation, base rows for table Users are pointed at OCS_Users.
      if(EnvUtils.isSchemaConsolidationEnabled())
      {
        String eoTable = drset.getStringValue(1);
        if (eoTable != null && eoTable.equals("Users"))
        {
          // Replace "Users" with "OCS_Users" in the case of schema consilidation.
          drset.setCurrentValue(1, "OCS_Users");
        }
      }      

			drset.setCurrentValue(fi.m_index, "Y");
			drset.next();
		}
		
		//merge additional_DBIndexes
		if (additional != null)
		{
			// Merged after the base rows get their eoBaseField, so only base rows are marked Y.
			drset.merge("eoKey", additional, false);
		}
		Vector finfo = new Vector();
		FieldInfo dfi = new FieldInfo();
		//add disable field
		dfi.m_name = "eoDisabled";
		finfo.addElement(dfi);
		drset.appendFields(finfo);
		//update disable field value
		if (disabled != null)
		{
			//set disabled to Y
			//get field info of disabled_dbindexes column
			fi = new FieldInfo();
			// eoKey may sit at different positions in the two tables, so each index is looked up
			// by name.
			disabled.getFieldInfo("eoKey", fi);
			FieldInfo ofi = new FieldInfo();
			drset.getFieldInfo("eoKey", ofi);
			//need to get field number of eokey in disabled and original
			disabled.first();
			while (disabled.isRowPresent()) 
			{
				String key = disabled.getStringValue(fi.m_index);
				// findRow makes the match the current row, which deleteCurrentRow then removes.
				// Otherwise the last field, the eoDisabled column just appended, is set to Y.
				Vector row = drset.findRow(ofi.m_index, key);
				if (row != null)
				{	
					if(removeDisabled)
					{
						// Remove the disabled hint from the list
						drset.deleteCurrentRow();
					}
					else
					{
					  // Mark the hint as disabled
						row.setElementAt("Y", row.size() - 1);
					}
				}
				disabled.next();
			}
		}
		
	
		// One PageMerger serves every row, and its temporaries are released after the loop.
		PageMerger pageMerger = getPageMergerObject(ctxt);

		//evaluate all server scripts
		drset.first();
		while (drset.isRowPresent()) 
		{
			//Evaluate Index script
			String index = drset.getStringValue(4);
			index = evaluateScriptForString(index,pageMerger);
			drset.setCurrentValue(4, index);

			//Evaluate value script
			String value = drset.getStringValue(6);
			value = evaluateScriptForString(value,pageMerger);
			drset.setCurrentValue(6, value);
			drset.next();
		}
		if(pageMerger != null)
		{
			pageMerger.releaseAllTemporary();
		}
		return drset;
	}
  
  /**
   * Only rules present in Additional_DBIndexes count as removable; base rules are not in that
   * table.
   */
  public static boolean isHintRuleRemovable(String key)
  {
    //key is unique
    Vector row = null;
    DataResultSet additional = SharedObjects.getTable("Additional_DBIndexes");
    if (additional != null)
    {
      FieldInfo fi = new FieldInfo();
      additional.getFieldInfo("eoKey",fi);
      row = additional.findRow(fi.m_index, key);
    }
    return ((row != null) ? true : false);
  }

  /**
   * Applies one action by key. ADD and DISABLE append a row when the key is absent; REMOVE and
   * ENABLE delete the matching added or disabled row. A changed table is registered again, and
   * both tables are always written to disk, even when nothing changed. The lookup tables are not
   * rebuilt here, so loadTableIndexes must run before the change takes effect.
   */
  public static void changeHintRule(String key, DataBinder binder, int type)
  {
    DataResultSet drset = null;
    FieldInfo fi = null;
    String tableName = "Additional_DBIndexes";
    boolean rsetChanged = false;

    switch (type)
    {
      case ADD: 
        drset = SharedObjects.getTable(tableName);
        if (drset == null)
        {
	 				// The field order matches the column positions loadTableIndexes reads, with
	 				// eoKey first.
	 				String[] fields = {"eoKey", "eoTable", "eoColumn", "eoOperator", "eoIndex", "eoOrder", "eoValues", "eoAllowMultiple"};
          drset = new DataResultSet(fields);
          SharedObjects.putTable("Additional_DBIndexes", drset);
        }
        fi = new FieldInfo();
        drset.getFieldInfo("eoKey", fi);
        if (drset.findRow(fi.m_index, key) == null)
        {
          // Row values come from the binder's local fields table, column, operator, index, order,
          // value and allowMultiple.
          Vector row = new Vector();
          row.addElement(key);
          row.addElement(binder.getLocal("table"));
          row.addElement(binder.getLocal("column"));
          row.addElement(binder.getLocal("operator"));
          row.addElement(binder.getLocal("index"));
          row.addElement(binder.getLocal("order"));
          row.addElement(binder.getLocal("value"));
          row.addElement(binder.getLocal("allowMultiple"));
          drset.addRow(row);
          rsetChanged = true;
        }
      break;

      case DISABLE:
      {
        tableName = "Disabled_DBIndexes";
        drset = SharedObjects.getTable(tableName);
        if (drset == null)
        {
          // Unlike in ADD, a new disabled table is registered only below, and only when a row was
          // added.
          drset = new DataResultSet(new String[]{"eoKey"});
        }
        fi = new FieldInfo();
        drset.getFieldInfo("eoKey", fi);
        if (drset.findRow(fi.m_index, key) == null)
        {
          Vector row = new Vector();
          row.addElement(key);
          drset.addRow(row);
          rsetChanged = true;
        }
      }
      break;
      
      case REMOVE:
        drset = SharedObjects.getTable(tableName);
        if (drset != null)
        {
          fi = new FieldInfo();
          drset.getFieldInfo("eoKey", fi);
         
          if (drset.findRow(fi.m_index, key) != null)
          {
            drset.deleteCurrentRow();
            rsetChanged = true;
          }
        }
      break;
      
      case ENABLE:
      {
        tableName = "Disabled_DBIndexes";
        drset = SharedObjects.getTable(tableName);
        if (drset != null)
        {
          fi = new FieldInfo();
          drset.getFieldInfo("eoKey", fi);
         
          if (drset.findRow(fi.m_index, key) != null)
          {
            drset.deleteCurrentRow();
            rsetChanged = true;
          }
        }
      }
      break;  
    }
    
    if (rsetChanged && drset != null)
    {
      SharedObjects.putTable(tableName, drset);
    }
    saveHintsTables();
	}
  
  
  public static void saveHintsTables()
  {
    synchronized (m_syncObj )
    {
      String[] tables = {"Additional_DBIndexes", "Disabled_DBIndexes" };
      DataBinder binder = new DataBinder();
      DataResultSet drset;
      for (int i = 0; i < tables.length; i++)
      {
        drset = SharedObjects.getTable(tables[i]);
        if (drset != null)
        {
          // Dates in the saved tables are written in ODBC format.
          drset.setDateFormat(zendatra.common.LocaleUtils.m_odbcDateFormat);
          if (drset != null)
          {
      			binder.addResultSet(tables[i], drset);
    			}
        }
      }
      try
      {
        String dataDir = DirectoryLocator.getAppDataDirectory();
        // Writing a temporary file and renaming it over the store means a write that fails partway
        // leaves the previous hda file in place.
        String tmpFile = dataDir + HINT_STORE_TMP_LOCATION;

        FileUtils.checkOrCreateDirectory(FileUtils.getParent(tmpFile), 3);
        Writer writer = FileUtilsCfgBuilder.getCfgWriter(tmpFile, "QueryTransformer");
        try
        {
          binder.send(writer);
          writer.flush();
        }
        finally
        {
          writer.close();
        }
        FileUtils.renameFileEx(new File(tmpFile), new File(dataDir + HINT_STORE_LOCATION), true);
      }
      catch (Exception e)
      {
        // Failures are reported, not thrown, so callers of changeHintRule are not told that the
        // save failed.
        Report.error("queryoptimizer", "Error writing hint store", e);
      }
    }
  }

	/**
	 * Registers the added and disabled tables saved in the hint store file, under the same lock as
	 * saveHintsTables. A missing file, or a table absent from it, leaves the current shared tables
	 * unchanged; read errors are reported, not thrown.
	 */
	public static void loadHintsTables()
	{
		synchronized (m_syncObj)
		{
	    try
	    {
	      String dataDir = DirectoryLocator.getAppDataDirectory();
	      String dataFile = dataDir + HINT_STORE_LOCATION;
        File f = FileUtilsCfgBuilder.getCfgFile(dataFile, "QueryTransformer", false);
	      if (f.exists())
	      {
	        BufferedReader reader = new BufferedReader(FileUtilsCfgBuilder.getCfgReader(f));
	        DataBinder binder = new DataBinder();
	        try
	        {
	          binder.receive(reader);
	        }
	        finally
	        {
	          reader.close();
	        }

	        String[] tables = {"Additional_DBIndexes", "Disabled_DBIndexes" };
	        DataResultSet drset;
	        for (int i = 0; i < tables.length; i++)
	        {
	          drset = (DataResultSet)binder.getResultSet(tables[i]);
	          if(drset != null)
	          {
	            SharedObjects.putTable(tables[i], drset);
	          }
	        }
	      }
	    }
	    catch (Exception e)
	    {
	      Report.error("queryoptimizer", "Error reading hint store", e);
	    }
	  }
	}
	
	
  /**
   * Returns a PageMerger ready to evaluate rule scripts. The context's date format is set to ODBC,
   * and the Service's or cached PageMerger is reused, or a new one is made. Its script context is
   * wrapped in one with server script extensions that chains the old context. SystemMigrateType,
   * empty when unset, is put in its active binder so scripts can test it. A reused PageMerger is
   * changed in place, and ctxt may be null.
   */
  public static PageMerger getPageMergerObject(ExecutionContext ctxt)
  {
    PageMerger pageMerger = null;
    //evaluated scripts use the ODBC date format
    if(ctxt != null)
    {
      ctxt.setCachedObject("UserDateFormat", LocaleUtils.m_odbcDateFormat);
    }
    if (ctxt instanceof Service)
    {
      pageMerger = ((Service) ctxt).getPageMerger();
    }
    else if(ctxt != null)
    {
      pageMerger = (PageMerger) ctxt.getCachedObject("PageMerger");
    }
    if(pageMerger == null)
    {
      pageMerger = new PageMerger(new DataBinder(), ctxt);
    }
    //Add server script extensions
    ScriptContext serverContext = new ScriptContext();
    ServerScriptExtensions extensions = new ServerScriptExtensions();
    extensions.load(serverContext);
    serverContext.registerExtension(extensions);
    
    //Get script context from existing PageMerger
    serverContext.addContext(pageMerger.getScriptContext());
    pageMerger.setScriptContext(serverContext);
    
    //Get current SystemMigrateType
    String systemMigrateType = SharedObjects.getEnvironmentValue("SystemMigrateType");
    
    DataBinder pageMergerBinder = pageMerger.getDataBinder();
    if (pageMergerBinder == null)
    {
      pageMergerBinder = new DataBinder();
    }
    if (systemMigrateType == null)
    {
      systemMigrateType = "";
    }
    //Put current SystemMigrateType into the binder
    pageMergerBinder.putLocal("SystemMigrateType",  systemMigrateType);
    pageMerger.setActiveBinder(pageMergerBinder);
    
    return pageMerger;
  }
  
  /**
   * Trims the input and evaluates it as a script only when something is left, so a blank cell
   * comes back as an empty string. An IOException from evaluation is rethrown as a DataException.
   */
  public static String evaluateScriptForString(String inputString, PageMerger pageMerger)
  throws DataException
  {
    String evaluatedString = inputString.trim();
    if ((evaluatedString != null) && (evaluatedString.trim().length() > 0))
    {
      try
      {
        evaluatedString = pageMerger.evaluateScript(evaluatedString);
      }
      catch (IOException e)
      {
        throw new DataException("Unable to evaluate index script: " + e.getMessage());
      } 
    }
    return evaluatedString;
  }
  
  public static Object idcVersionInfo(Object dummy)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 151428 $";
	}
}
