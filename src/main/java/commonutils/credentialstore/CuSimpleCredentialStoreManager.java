/*
 * Keeps credentials as key/value rows in a two-column result set, which is cached in the shared
 * table CuCredentialStoreMap and saved to cu_private.hda in the private config directory.
 * verifyInit loads that table once per instance: it reuses the shared table if one exists, then
 * tries the file, and otherwise starts with an empty table. Every public method calls verifyInit
 * before touching m_credentials. A save first removes any row with the same key and then appends a
 * new row. Both saves and removals republish the shared table and rewrite the whole file, so
 * memory, the shared cache and disk stay in step.
 */
package commonutils.credentialstore;

import zendatra.common.AppObjectRepository;
import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

/**
 * Provides access to a simple credential store that is kept in a data binder
 * file inside the UCM configuration directory.
 */
public class CuSimpleCredentialStoreManager implements CuCredentialStoreManager
{
    /**
     * The directory the credential store file is located in.
     */
    private String m_dir = null;

    /**
     * Stores map of credentials
     */
    protected DataResultSet m_credentials = null;

    /**
     * Name of the credential store file
     */
    private final String m_credentialStore = "cu_private.hda";

    /**
     * Names of the credential fields
     */
    protected final String[] m_credentialFields = {"cuCredKey", "cuCredValue"};

    /**
     * Indicator of error state
     */
    private boolean m_isError = false;

    /**
     * Instantiates a simple credential store manager.
     */
    public CuSimpleCredentialStoreManager()
    {

        //construct the directory that the hda file is located in
        Properties environment = (Properties)AppObjectRepository.getObject("environment");
        // If ZendatraDir is unset, the ConfigDir default begins with the text "null".
        String idcDir = environment.getProperty("ZendatraDir");
        String configDir = environment.getProperty("ConfigDir", (idcDir + "/config"));
        // For example, ConfigDir /idc/config gives /idc/config/private/. The trailing slash
        // matters because the file name is supplied separately on every read and write.
        m_dir = FileUtils.fileSlashes(configDir + "/private/");

        // Loads the table at construction, so every later method finds m_credentials already set.
        verifyInit();
    }

    /**
     * Initializes the result set
     */
    private void verifyInit()
    {
        //check if the data has been initialized
        //and if not then see if there is shared data first
        if (m_credentials==null)
        {
            //see if we can reuse existing credential data that is saved as a shared object
            m_credentials = SharedObjects.getTable("CuCredentialStoreMap");
            if (m_credentials == null)
            {
                //this is the first time the data is being set
                Report.trace("commonutilities.credentialstore",
                  "Loading the credential store information from simple framework", null);
                DataBinder db = new DataBinder();
                // A false result covers both a missing file and a failed read, and either case
                // starts an empty table.
                if (this.loadCredentials(db))
                {
                    Report.trace("commonutilities.credentialstore", "Found credential store information", null);
                    m_credentials = (DataResultSet)db.getResultSet("CuCredentialStoreMap");
                }
                else
                {
                    //there is no credential data currently stored
                    Report.trace("commonutilities.credentialstore",
                      "Credential store information was empty, intializing an empty container", null);
                    // The column order cuCredKey, cuCredValue is the order that rows added by
                    // saveCredential must follow.
                    m_credentials = new DataResultSet(m_credentialFields);
                }
                // Publishing the table lets later instances skip the disk read.
                SharedObjects.putTable("CuCredentialStoreMap", m_credentials);
            }
        }
    }

    /**
     * Loads the credential store from persistent state.
     *
     * @param binder contains the credentials deserialized
     */
    private boolean loadCredentials(DataBinder binder)
    {
        //read the credentials from disk
        try {
            // The two false flags select reading. A ServiceException is turned into false, so a
            // broken file looks the same as an empty store.
            return ResourceUtils.serializeDataBinder(m_dir, m_credentialStore, binder, false, false);
        } catch (ServiceException se) {
            return false;
        }
    }

    /**
     * Writes the credentials to disk.
     * @return true if writing was successful, false otherwise
     * @throws ServiceException
     */
    private boolean persistCredentials()
      throws ServiceException
    {
        DataBinder binder = new DataBinder();
        // The binder holds only this table, so each write replaces the file with the complete
        // current set of credentials.
        binder.addResultSet("CuCredentialStoreMap", m_credentials);
        //write the response hda to the disk under the folder
        Report.trace("commonutilities.credentialstore", "Persisting credential information in simple framework", null);
        // The true flag selects writing, the opposite of the read in loadCredentials.
        return ResourceUtils.serializeDataBinder(m_dir, m_credentialStore, binder, true, false);
    }

    /**
     * Indicate if an error occured in initializing the credential store
     * @return true if an error occurred, false otherwise
     */
    public boolean isInError()
    {
      return m_isError;
    }

    /**
     * Saves the credential information
     * @param key
     * @param value
     * @param doPersist
     * @return true if save was successful, false otherwise
     */
    private boolean saveCredential(String key, String value, boolean doPersist)
    {
      // Removing first keeps at most one row per key. The removal skips its own disk write because
      // this save writes right after.
      removeCredential(key, false);
      Report.trace("commonutilities.credentialstore", "Saving credential information", null);
      Vector<String> v = new Vector<String>();
      v.add(key);
      v.add(value);
      // Values are added in column order, key then value.
      m_credentials.addRow(v);

      //save the credential store in a shared object
      SharedObjects.putTable("CuCredentialStoreMap", m_credentials);
      if (doPersist) {
        try {
          // Only this path reports the outcome of the disk write. A write failure returns false
          // even though the row is already in memory.
          return persistCredentials();
        } catch (ServiceException e) {
          return false;
       }
      }
      return false;
    }

    /**
     * Saves the credential information
     * @param key
     * @param value
     * @return true if save was successful, false otherwise
     */
    public boolean saveCredential(String key, String value)
    {
      verifyInit();
      return saveCredential(key, value, true);
    }

    /**
     * Gets the credential information
     * @param key
     * @return the credential information if found
     */
    public String getCredential(String key)
    {
      verifyInit();
      //find the key
      String retVal = null;
      Report.trace("commonutilities.credentialstore", "Retrieving credential information", null);
      try {
        // findValue searches the cuCredKey column for key and returns cuCredValue from that row.
        // If no row matches, retVal is left null.
        retVal = ResultSetUtils.findValue(m_credentials, m_credentialFields[0], key, m_credentialFields[1]);
      } catch (DataException de) {
        Report.trace("commonutilities.credentialstore", "Could not retrieve the credential information", de);
        retVal=null;
      }
      return retVal;
    }

    /**
     * Removes the credential information
     * @param key
     * @param doPersist
     * @return true if removal was successful, false otherwise
     */
    private boolean removeCredential(String key, boolean doPersist)
    {
      //perform a deletion of the old credential if one exists
      boolean retVal = false;
      // Rewinds the cursor, because earlier scans may have left it anywhere in the table.
      m_credentials.first();
      while (m_credentials.isRowPresent())
      {
        //find the row that matches
        if (m_credentials.getStringValueByName(m_credentialFields[0]).equalsIgnoreCase(key))
        {
          m_credentials.deleteCurrentRow();
          retVal = true;
          Report.trace("commonutilities.credentialstore", "Removing credential information", null);
          SharedObjects.putTable("CuCredentialStoreMap", m_credentials);
          // Stops after the first match. Because every save removes before adding, there is at
          // most one row per key.
          break;
        }
        else
        {
          m_credentials.next();
        }
      }

      // The disk write is skipped when nothing was deleted. Write failures are ignored, so the
      // result reflects only the removal from memory.
      if (doPersist && retVal)
      {
        try {
          persistCredentials();
        } catch (ServiceException e) {
          //just swallow exception
        }
      }
      return retVal;
    }

    /**
     * Removes the credential information
     * @param key
     * @return true if removal was successful, false otherwise
     */
    public boolean removeCredential(String key)
    {
        // The public form always persists, unlike the internal call made from saveCredential.
        verifyInit();
        return removeCredential(key, true);
    }

    /**
     * Returns version information.
     *
     * @param arg not used by this method
     * @return version information
     */
    public static Object idcVersionInfo(Object arg)
    {
       return "releaseInfo=dev,releaseRevision=$Rev: 81147 $";
    }

}
