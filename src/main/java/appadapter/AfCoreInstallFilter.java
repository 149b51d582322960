/*
 * Install step that builds the adapter's configuration, AFObjects table, MA_DAFID counter,
 * AFDocuments security group, four AF roles and four rules through helpers in AfInstallFilterBase.
 * createTables reads every existing AFObjects row and then tries to add a primary key on dAFID,
 * ignoring any failure. createCounter registers MA_DAFID only when it does not already exist. It
 * seeds the counter just above the largest stored dAFID, so ids drawn later by AfCheckinFilter do
 * not collide with existing rows.
 */
package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.IdcCounter;
import zendatra.data.IdcCounterUtils;
import zendatra.data.ResultSet;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Install filter class
 *
 */
public class AfCoreInstallFilter extends AfInstallFilterBase {

    /**
     * Query whose first column holds the largest dAFID, or null or empty when there is none.
     */
    private static final String MAX_AFID_QUERY = "QafMaxAFID";
    /**
     * Sets the dAFID of the rows with the binder's name, application and object that have none yet.
     */
    private static final String UPDATE_AFID_QUERY = "UafObjectID";

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=" + //$NON-NLS-1$
           "dev," + //$NON-NLS-1$
           "releaseRevision=$Rev: 172255 $"; //$NON-NLS-1$
  }

  @Override
  protected void doInstall(DataBinder binder, ExecutionContext ctx) throws DataException, ServiceException
  {
   AfReport.trace("Install creating config, tables, counter, securitygroups, Roles and Rules");
    // createCounter runs after createTables, so its max-id query sees the table as set up here.
    createConfiguration();
    createTables();
    createCounter(binder);
    createSecurityGroup();
    createRoles();
    createRules();
  }

  private void createRules() throws DataException, ServiceException {
    createRule("AFCompatibilityRule");
    createRule("AFMetaFields");
    createRule("AFRelationshipAttributes");
    createRule("AFBaseRule");
  }
  private void createSecurityGroup() throws DataException, ServiceException {
    createSecurityGroup("AFDocuments");
  }
  
  private void createRoles() throws DataException, ServiceException {
    String[] roleNames = {"AFAdmin","AFRead","AFWrite","AFDelete"};
    
    // Each name is passed in turn to the inherited createRole.
    for(int i=0; i<roleNames.length;i++) {
      createRole(roleNames[i]);
    }
  }
  
  private void createTables() throws DataException, ServiceException {
    String [] primKeys = new String[0];
    getLoader();
  
    /*
     * We have to add the primary key constraint for pre-existing CS instances.
     * We first get cursor to the AFObjects table ...
     * Loop through all of the rows of the table and assign each a unique integer dAFID in the table
     * ... and set the constraints. Any failure is ignored.
    */
  
    String name = null;
    String app = null;
    String object = null;
    
    try {
      // Raw SQL against the whole table; on a fresh install any error here, including a missing
      // table, is swallowed by the catch below.
      ResultSet rset = m_ws.createResultSetSQL("SELECT * FROM AFObjects");
      List names = new ArrayList();
      List apps = new ArrayList();
      List objects = new ArrayList();
      // Every row is copied into three parallel lists by index, so names, apps and objects stay
      // aligned.
      rset.first();
      while (rset.isRowPresent()) {
        String dDocNameStr = rset.getStringValueByName("dDocName");
        names.add(dDocNameStr);
        String dafapp = rset.getStringValueByName("dAFApplication");
        apps.add(dafapp);
        String dafobject = rset.getStringValueByName("dAFBusinessObject");
        objects.add(dafobject);
        rset.next();
      }
      
      DataBinder binder = new DataBinder();
      
      for (int i = 0; i < names.size(); i++) {
        name = (String)names.get(i);
        app = (String)apps.get(i);
        object = (String)objects.get(i);
        // Ids are the row positions starting at 0; for example, three rows get "0", "1" and "2".
        // Each pass overwrites the same binder keys, and a row that has an id keeps it.
        binder.putLocal("dAFID", new Integer(i).toString());
        binder.putLocal("dDocName", name);
        binder.putLocal("dAFApplication", app);
        binder.putLocal("dAFBusinessObject", object);
        m_ws.execute(UPDATE_AFID_QUERY, binder);
      }
      
      // Fails when the constraint already exists or when dAFID values repeat; either exception is
      // silently ignored.
      m_ws.executeSQL("ALTER TABLE AFObjects ADD CONSTRAINT PK_AFOBJECTS PRIMARY KEY (dAFID)");
    }  catch (Exception e) { /* do nothing */ }
  }
  
  private void createCounter(DataBinder binder) throws DataException, ServiceException {
    /*
     * We have to register a counter, MA_DAFID, for the Primary Key of the AFObject table
     * The maximum dAFID in the AFObject table determines the initial value of the counter
     * In cases when this value is null, we create the counter with initial value 1
     */
    String name_of_counter = "MA_DAFID";
    // An existing counter is left untouched, so reinstalling keeps its current value.
    IdcCounter counter = IdcCounterUtils.getCounter(m_ws, name_of_counter);
    if (counter == null) {
      ResultSet maxAFIDResultSet = m_ws.createResultSet(MAX_AFID_QUERY,binder);
      String max_dAFID = maxAFIDResultSet.getStringValue(0);
      // An empty table gives no maximum, so the counter starts at 1.
      if (max_dAFID == null || max_dAFID.equals("")) {
        AfReport.trace("Install filter creating the MA_DAFID counter with initial value = 1");
        IdcCounterUtils.registerCounter(m_ws, name_of_counter, BigInteger.ONE, 1);
      }
      else {
        BigInteger max_dfAID_Counter = NumberUtils.parseBigInteger(max_dAFID);
        AfReport.trace("Install filter creating MA_DAFID counter with initial value = " + max_dAFID);
        // Starts one past the current maximum; for example, a largest dAFID of "41" makes the
        // first value 42.
        IdcCounterUtils.registerCounter(m_ws, name_of_counter,max_dfAID_Counter.add(BigInteger.ONE) , 1);
      }
    }
  }
}
