/*
 * Supplies the secondary key for each primary record when JE writes it or populates a new
 * secondary. It deserializes the record as a Map and returns the UTF-8 bytes of the String stored
 * under the configured key name. setup builds one instance per secondary key and installs it as
 * that secondary's key creator.
 */
package oracle.urm.simpledatabase;

import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.SecondaryKeyCreator;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * This class represents a secondary key (SecondaryKeyCreator) for the Berkeley database.  The constructor will
 * have a key name within the data item.  The method createSecondaryKey reads the value stored under that
 * key name from the data entry and uses it as the secondary key.
 *
 */
public class BerkeleySecondaryKeys implements SecondaryKeyCreator
{
	/**
	 * Deserializes primary records; the result must be a Map for the cast below to work.
	 */
	private SerialBinding m_theBinding;
	private String m_keyName;
	
	public BerkeleySecondaryKeys(SerialBinding serialBinding, String keyName)
	{
		m_theBinding = serialBinding;
		m_keyName = keyName;
	}

	public boolean createSecondaryKey(SecondaryDatabase sDB, DatabaseEntry keyEntry, DatabaseEntry dataEntry, DatabaseEntry resultEntry) throws DatabaseException 
	{
		if (dataEntry != null) 
        {
            /* Convert dataEntry to a Stored data object. */
			@SuppressWarnings("unchecked")
			Map mapItem = 
            	((Map) this.m_theBinding.entryToObject(dataEntry));
               
            /* Get the key field. */
            
            String theItem = (String)mapItem.get(this.m_keyName);
           
            // A missing value is indexed as the empty string, so record {title=x} with key
            // "author" still gets an entry.
            if (theItem == null) 
            {
               theItem = "";
            }

            try
            {
            	resultEntry.setData(theItem.getBytes("UTF-8"));
            }
            catch(UnsupportedEncodingException uee)
            {
            	
            }
      }
      // Always true, so every record gets exactly one entry in this secondary.
      return true;
	}
	/**
	 * Returns the version information of this class.
	 * @param arg does not do anything at all.
	 * @return the version information
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return("releaseInfo=dev,releaseRevision=$Rev$"); 
	}

}
