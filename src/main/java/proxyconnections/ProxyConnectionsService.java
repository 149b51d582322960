/*
 * Manages a connection security data file holding proxied connection records and named credentials
 * maps, and serves requests that load, save and delete them through the service binder. Every save
 * and delete reads the file with readCredentialsData, changes the binder and passes it to
 * writeCredentialsData, which updates the service cache under ConnectionsSecurityData before
 * writing the file again. Credentials maps live in result sets named by a prefix plus
 * "CredentialsMap", and are shown to editors as comma separated text. convertToCommaSeparatedTable
 * produces that text and convertCommaSeparatedToResultSet parses it back. Passwords are stored
 * only as SHA256 hashes, and the copies sent to the binder have the password columns removed.
 */
package proxyconnections;

import zendatra.common.CryptoCommonUtils;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;

import java.util.Enumeration;
import java.util.Vector;

public class ProxyConnectionsService extends Service
{
  protected String m_connectionsDir = null;

  public ProxyConnectionsService() {
    String userDataDir = DirectoryLocator.getUserCacheDir();
    // Built by plain concatenation, so the data file path is the user cache directory followed by
    // "connections/ConnectionsSecurityData.hda".
    m_connectionsDir = userDataDir + "connections/";
  }

  /**
   * Loads the proxied connection information, including the credentials
   * maps prepared for editing, into the service binder.
   */
  public void loadCredentialsMap() throws DataException, ServiceException
  {
    loadProxiedConnectionInformation(true);
  }

  /**
   * Save a credentials map data to the credentials map structure.
   */
  public void saveCredentialsMap() throws DataException, ServiceException
  {
    // Null when the data file does not exist; a new binder is made below in that case.
    DataBinder curData = readCredentialsData();

    // Add the credentials map being saved
    String mapKey = m_binder.getLocal("mapId");
    if (mapKey == null)
    {
      createServiceException(null, "!csProxyCredentialMapNeedsMapIdParameter." );
    }
    // Only a non-empty key is trimmed, so a key of spaces becomes empty and the map is stored as
    // "CredentialsMap".
    if (mapKey.length() > 0)
    {
      mapKey = mapKey.trim();
    }
    String mapValues = m_binder.getLocal("mapValue");
    if (mapValues == null)
    {
      createServiceException(null, "!csProxyCredentialMapNeedsMapValueParameter");
    }
    // Each text line becomes a (cmIn, cmOut) row; commas after the first stay in cmOut and '#'
    // lines become comment rows.
    DataResultSet drset = convertCommaSeparatedToResultSet(mapValues,
                                                           new String[] { "cmIn", "cmOut" });

    // Now store the credential map and save the data file.
    if (curData == null)
    {
      curData = new DataBinder();
    }
    // Adding under an existing name replaces that map as a whole; rows are not merged.
    curData.addResultSet(mapKey+"CredentialsMap", drset);

    // Writes the whole binder, so the other maps and the ProxiedConnections table are saved
    // unchanged.
    writeCredentialsData(curData);
  }

  /**
   * Delete a credentials map data from the credentials map structure.
   */
  public void deleteCredentialsMap() throws DataException, ServiceException
  {
    DataBinder curData = readCredentialsData();
    if (curData == null)
    {
      createServiceException(null, "!csProxyCredentialMapDataFileMissing");
    }

    // Check related variables
    String mapKey = m_binder.getLocal("mapId");
    if (mapKey == null)
    {
      createServiceException(null, "!csProxyCredentialMapNeedsMapIdParameter");
    }
    // Same naming rule as saveCredentialsMap, except that the id is not trimmed here.
    String key = mapKey+"CredentialsMap";
    if (curData.getResultSet(key) == null)
    {
      String msg = LocaleUtils.encodeMessage("csProxyCredentialMapKeyNotInDataFile", null, mapKey);
      createServiceException(null, msg);
    }

    // Now remove the credentials map and save the credentials data file
    curData.removeResultSet(key);

    // The write happens only after the key has been found, so a failed lookup leaves the file
    // untouched.
    writeCredentialsData(curData);
  }

  /**
   * Loads the proxied connection information into the service binder.
   */
  public void loadProxiedConnections() throws DataException, ServiceException
  {
    loadProxiedConnectionInformation(false);
  }

  /**
   * Given a name parameter saves as pcName in the ProxiedConnections
   * result set. If the named proxied connection already exists, update
   * it with the rest of the parameters (e.g. pcDescription, pcPassword,
   * pcUseCredentialsMap, etc). The password is stored as a SHA256 hash.
   */
  public void saveProxiedConnection() throws DataException, ServiceException
  {
    DataBinder curData = readCredentialsData();
    String name = m_binder.getLocal("name");
    if (name == null)
    {
      createServiceException(null, "!csProxyConnectionNeedsNameParameter");
    }

    // Column order matters: lookupValues below and the fi indexes 0, 2 and 3 used for name,
    // password and encoding follow this order.
    String[] fields = new String[] {
      "pcName", "pcDescription", "pcPassword", "pcPasswordEncoding",
      "pcHostNameFilter", "pcHostAddressFilter", "pcUseCredentialsMap",
      "pcCredentialsMapPrefix",
      "pcHttpHostIpFilter" };
    DataResultSet starter = new DataResultSet(fields);

    if (curData == null)
    {
      curData = new DataBinder();
    }
    DataResultSet proxiedConnections = (DataResultSet) curData.getResultSet(
                                                           "ProxiedConnections");
    if (proxiedConnections == null)
    {
      proxiedConnections = starter;
      curData.addResultSet("ProxiedConnections", proxiedConnections);
    }
    else
    {
      // Adds any of these columns that an older data file lacks, so the field lookup below finds
      // all of them.
      proxiedConnections.mergeFields(starter);
    }
    FieldInfo[] fi = ResultSetUtils.createInfoList(proxiedConnections, fields,
                                                   true);
    // Rows are matched by pcName, so saving an existing name edits that row in place instead of
    // adding a duplicate.
    Vector v = proxiedConnections.findRow(fi[0].m_index, name);
    if (v == null)
    {
      // Make a row if there is no connection by this name.
      v = proxiedConnections.createEmptyRow();
      proxiedConnections.addRow(v);
      v.setElementAt(name, fi[0].m_index);
    }

    // Index i matches fields[i]; null entries skip pcName, pcPassword and pcPasswordEncoding,
    // which are set elsewhere.
    String[] lookupValues = new String[] { null, "description", null, null,
                                              "hostNameFilter",
                                              "hostAddressFilter",
                                              "useCredentialsMap",
                                              "credentialsMapPrefix",
                                              "httpHostIpFilter", };
    for (int i = 0; i < lookupValues.length; i++)
    {
      String key = lookupValues[i];
      if (key == null || key.length() <= 0)
      {
        continue;
      }
      // See hidden field mechanism for sending empty (blank) field values.
      String val = m_binder.getLocal(lookupValues[i]);
      // A missing parameter keeps the stored value, but a "<key>:isPresent" parameter with no
      // value clears it to an empty string.
      if (val == null)
      {
        String altKey = key + ":isPresent";
        if (m_binder.getLocal(altKey) != null)
        {
          val = "";
        }
      }
      if (val != null)
      {
        v.setElementAt(val, fi[i].m_index);
      }
    }
    String password = m_binder.getLocal("password");
    // If user left password field alone from the edit utility,
    // do not bother re-hashing identical password
    if (password != null && !password.equals("-----" ) ) {
      // The hash and its encoding tag are written together, so pcPasswordEncoding always describes
      // the stored pcPassword.
      password = CryptoCommonUtils.sha256UuencodeHash(
           password, null);
      v.setElementAt(password, fi[2].m_index);
      v.setElementAt("SHA256", fi[3].m_index);
    }

    writeCredentialsData(curData);
  }

  /**
   * Delete a proxied connections data
   */
  public void deleteProxiedConnection() throws DataException, ServiceException
  {
    DataBinder curData = readCredentialsData();
    String name = m_binder.getLocal("name");
    if (name == null)
    {
      createServiceException(null, "!csProxyConnectionNeedsNameParameter");
    }

    if (curData == null)
    {
      createServiceException(null,
                             "!csProxyConnectionNoProxiedConnectionsToDelete");
    }
    DataResultSet proxiedConnections = (DataResultSet)
                                       curData.getResultSet("ProxiedConnections");
    if (proxiedConnections == null)
    {
      createServiceException(null,
                             "!csProxyConnectionNoProxiedConnectionsToDelete");
    }
    // The name column must exist before findRow can be used, or the lookup reports an error.
    int index = ResultSetUtils.getIndexMustExist(proxiedConnections, "pcName");

    Vector v = proxiedConnections.findRow(index, name);
    if (v == null)
    {
      String msg = LocaleUtils.encodeMessage("csProxyConnectionNameNotInDataFile", null, name);
      createServiceException(null, msg);
    }

    // Removes the row found by findRow above, so no other result set call may come between the
    // two.
    proxiedConnections.deleteCurrentRow();

    writeCredentialsData(curData);
  }

  /**
   * Reload the cached connections data.
   */
  public void reloadConnectionsCache() throws ServiceException
  {
    // The binder cached by writeCredentialsData is preferred, so the file is read only when
    // nothing is cached.
    Object obj = getCachedObject("ConnectionsSecurityData");
    DataBinder curData = null;
    if (obj != null && obj instanceof DataBinder)
    {
      curData = (DataBinder) obj;
    }
    else
    {
      curData = readCredentialsData();
    }
    if (curData != null)
    {
      // Publishes the data for other consumers; with no data at all nothing is published.
      ProxyConnectionsUtils.prepareAndCacheConnectionsData(curData);
    }
  }

  /**
   * Load proxied connection credentials map information.
   */
  public void loadProxiedConnectionInformation(boolean prepareMapEdit)
          throws DataException, ServiceException
  {
    // Each entry is a two-element vector (map id, map text), matching the cmMapId and cmMapValue
    // columns built at the end.
    Vector mapList = new Vector();
    DataBinder curData = readCredentialsData();
    if (curData != null)
    {
      // Copy local data into m_binder.
      DataBinder.mergeHashTables(m_binder.getLocalData(), curData.getLocalData());

      // Convert the credentials maps into mapId, mapValue Vectors
      Enumeration en = curData.getResultSetList();
      while (en.hasMoreElements())
      {
        String key = (String) en.nextElement();
        DataResultSet drset = (DataResultSet) curData.getResultSet(key);
        if (key.endsWith("CredentialsMap"))
        {
          // For a key such as "partnerCredentialsMap" the prefix is "partner".
          int index = key.indexOf("CredentialsMap");
          String prefix = key.substring(0,index);
          String text = "";
          if (prepareMapEdit)
          {
            // When only listing connections the text stays empty, so no map contents are
            // formatted.
            text = convertToCommaSeparatedTable(
                drset, new String[] {"cmIn", "cmOut"}, new int[] { 25 });
          }
          Vector v = new Vector();
          v.addElement(prefix);
          v.addElement(text);
          mapList.addElement(v);
        }
        else
        {
          // ProxiedConnections is added here with its password columns, then replaced below by the
          // copy without them.
          m_binder.addResultSet(key, drset);
        }
      }
      DataResultSet proxiedConnections = (DataResultSet)
                                         curData.getResultSet("ProxiedConnections");
      if (proxiedConnections != null)
      {
        // Make sure password data is not sent out to users.
        DataResultSet copy = DataResultSetUtils.cloneAndRemoveFields(
                                                 proxiedConnections, new String[] { "pcPassword", "pcPasswordEncoding" });
        // Same key as in the loop above, so this copy replaces the full table in the service
        // binder.
        m_binder.addResultSet("ProxiedConnections", copy );
        // Auto-create a credentials map for missing references.
        String[][] referencedMaps = ResultSetUtils.createStringTable(
                copy, new String[] { "pcName", "pcCredentialsMapPrefix", "pcUseCredentialsMap"});
        for (int i = 0; i < referencedMaps.length; ++i)
        {
          // Column 1 is the map prefix, column 2 the flag saying whether the connection uses a
          // map.
          String name = referencedMaps[i][1].trim();
          String u = referencedMaps[i][2];
          // A map row is made up only when the connection has a prefix, uses a map and no map of
          // that name exists in the file.
          if (name.length() > 0
              && curData.getResultSet(name + "CredentialsMap") == null
              && StringUtils.convertToBool(u, false))
          {
            // Create an empty credentials map and add a default comment.
            Vector v = new Vector();
            v.addElement(referencedMaps[i][1]);
            v.addElement("# Credentials map auto created through reference by "
                         + "proxy connection security data '" + referencedMaps[i][0] + "'.");
            mapList.addElement(v);
          }
        }
      }
    }

    // Convert the map lists to a result set that is made a part of
    // the service binder data.
    String[] mapRsetKeys = new String[] { "cmMapId", "cmMapValue" };
    // The list holds both the maps read from the file and the ones created for missing references,
    // in that order before sorting.
    DataResultSet drset = new DataResultSet(mapRsetKeys);
    for( int i=0; i<mapList.size(); i++ )
    {
      drset.addRow((Vector)mapList.elementAt(i) );
    }

    // Sort the map list by name for easier display.
    ResultSetUtils.sortResultSet(drset, new String[] { "cmMapId" });
    // Sorted by id, so the display order does not depend on result set order in the file.
    m_binder.addResultSet("CredentialMaps", drset);
  }

  /**
   * Generate comma separated table of lines. The fields should be left-justified,
   * starting in the left-most character. Fields will be separated by commas,
   * and every line will end with a newline character. Whitespace surrounding
   * the actual field content should be trimmed.
   *
   * @param rset result row set
   * @param keys column names of rset
   * @param minWidths array of minimum column widths
   */
  public String convertToCommaSeparatedTable(ResultSet rset, String[] keys,
                                             int[] minWidths)
          throws DataException
  {
    StringBuffer out = new StringBuffer(200);
    // One row of strings per result set row, in the order of keys.
    String[][] vals = ResultSetUtils.createStringTable(rset, keys);
    for( int i=0; i<vals.length; i++ )
    {
      // Holds the comma and padding after a field until the next non-empty field, so empty
      // trailing fields leave no dangling comma.
      StringBuffer provisionalAdd = new StringBuffer(100);
      int nvals = vals[i].length;
      for( int j=0; j<nvals; j++ )
      {
        // Ignore whitespace only entries
        String v = vals[i][j].trim();
        int l = v.length();
        provisionalAdd.append(v);

        // Add the field if it has any length
        if( l > 0 )
        {
          out.append(provisionalAdd);
          provisionalAdd = new StringBuffer(100);
        }
        if( j < nvals - 1 )
        {
          // This is not the last column, so add a delimiting comma and a space.
          provisionalAdd.append(',');

          // Add padding space if needed to reach the minimum column width
          int paddingLength = l < minWidths[j] ? (minWidths[j] - l) + 1 : 1;
          // For "alice" with minimum width 25 the padding is 25 - 5 + 1 = 21 spaces, so the next
          // field begins 27 characters into the line; "alice" and "bob" give "alice," plus 21
          // spaces plus "bob".
          for( int k=0; k<paddingLength; k++ )
          {
            provisionalAdd.append(' ');
          }
        }
      }
      // Every row ends with a newline, so a row whose values are all empty becomes an empty line,
      // and one with an empty last field ends just after its first value.
      out.append('\n');
    }
    return out.toString();
  }

  /**
   * Parses comma separated lines of text into a result set with the given
   * columns. Field values are trimmed of surrounding whitespace and the last
   * column takes the rest of the line. Lines starting with '#' are kept as
   * comments whose commas do not separate fields.
   */
  public DataResultSet convertCommaSeparatedToResultSet(String text, String[] keys)
  {
    // Each non-empty line gives exactly keys.length values, padded with empty strings when the
    // line has fewer fields.
    DataResultSet drset = new DataResultSet(keys);
    int startOffset = 0;
    int endOffset   = -1;
    int l = text.length();
    int fieldCount = 0;
    // Once maxFields - 1 commas are seen, further commas belong to the last field: "a,b,c" with
    // two keys yields "a" and "b,c".
    int maxFields = keys.length;
    boolean isLastField = false;
    boolean insideField = false;
    boolean isStartLine = true;
    boolean isComment   = false;
    Vector curRow = new Vector();
    for( int i=0; i<=l; i++ )
    {
      // Use newline as a 'stop flag' to avoid edge case handling
      char ch = (i < l) ? text.charAt(i) : '\n';
      // Only a '#' as the very first character of a line makes a comment; "  #x" is parsed as
      // ordinary fields.
      if( isStartLine && ch == '#' )
      {
        isComment = true;
      }
      isStartLine = false;
      // Commas neither split the last field nor comment lines, so "# a, b" is kept whole in the
      // first column.
      boolean isFieldEnd = !isLastField && ch == ',' && !isComment;
      // A newline ends a row only if the line had any content, so blank or whitespace-only lines
      // produce no row.
      boolean isLineEnd = (ch == '\n' && (fieldCount > 0 || insideField));
      if( isFieldEnd || isLineEnd )
      {
        // Do field
        if( endOffset < startOffset )
        {
          // endOffset still points into the previous field, so an empty field such as the first in
          // ",b" is caught by this comparison.
          curRow.addElement("");
        }
        else
        {
          // startOffset and endOffset bound only non-whitespace characters, so surrounding spaces
          // and '\r' are trimmed, while inner spaces such as in "a b" are kept.
          String field = text.substring(startOffset, endOffset+1);
          curRow.addElement(field);
        }

        // Do row
        if( ch == '\n' )
        {
          // Pad remaining fields with empty strings
          for( int j=fieldCount+1; j<maxFields; j++ )
          {
            curRow.addElement("");
          }
          drset.addRow(curRow);
          curRow = new Vector();

          // Reset for new line
          fieldCount  = 0;
          isLastField = false;
          isStartLine = true;
          isComment   = false;
        }
        else
        {
          fieldCount++;
          if( fieldCount >= maxFields - 1 )
          {
            isLastField = true;
          }
        }

        // Fix bookkeeping
        insideField = false;
        // Reset after the delimiter, so a following field with no characters keeps endOffset below
        // startOffset.
        startOffset = i+1;
      }
      else if( Character.isWhitespace(ch) )
      {
        // A whitespace-only line never reaches the row-ending branch, so the start-of-line state
        // is reset here.
        if( ch == '\n' )
        {
          isStartLine = true;
          isComment   = false;
        }
      }
      else
      {
        if( !insideField )
        {
          startOffset = i;
          insideField = true;
        }
        // Inner whitespace is skipped without moving endOffset, which is how trailing whitespace
        // is trimmed.
        endOffset = i;
      }
    }

    return drset;
  }

  /**
   * Reads the credentials data file from disk, or returns null if it does not exist.
   */
  protected DataBinder readCredentialsData() throws ServiceException
  {
    String path = m_connectionsDir + "ConnectionsSecurityData.hda";

    // Any result from the file check other than the one compared against leads to reading the
    // file; otherwise null is returned and callers treat that as no data.
    if( FileUtils.checkFile(path, true, false) != -16 )
    {
      return ResourceUtils.readDataBinder(m_connectionsDir, "ConnectionsSecurityData.hda");
    }
    return null;
  }

/**
 * Caches the credentials binder and writes it to disk.
 */
  protected void writeCredentialsData(DataBinder curData) throws ServiceException
  {
    // Save in cache.
    setCachedObject("ConnectionsSecurityData", curData);

    // Save to file.
    ResourceUtils.serializeDataBinder(m_connectionsDir,
                                      "ConnectionsSecurityData.hda", curData, true, false);
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$" + "Rev: 133495 $";
  }

  public void createHandlersForService() throws ServiceException, DataException {
    super.createHandlersForService();

    // Runs after the base class handlers, adding handlers registered under this service name.
    createHandlers("ProxyConnectionsService");
  }

}
