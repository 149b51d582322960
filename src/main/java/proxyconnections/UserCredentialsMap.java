/*
 * Loads a table of credential mapping rows (columns cmIn and cmOut) and answers which rows apply
 * to a given user value, account or role. load copies the rows into this result set and indexes
 * them by lowercased cmIn value. While doing so it collects cmIn values that begin with '@' as
 * account entries and those that begin with '|' as role entries. parseFilters then splits each of
 * these entries into optional prefix conditions, any of which may be negated. findSimpleMatchRows
 * and findAttribMatchRows return row vectors, and getMappedValues turns those rows into their
 * cmOut strings. load must run before any lookup, because the lookups read the map, the prefix
 * arrays and the column indexes that it builds.
 */
package proxyconnections;

import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;

import java.util.Hashtable;
import java.util.Vector;

/*
** Compare local credentials with one of these maps, to look for matches
*/

public class UserCredentialsMap extends DataResultSet
{
  /**
   * Set once load finishes; this class never reads it.
   */
  boolean   m_isLoaded = false;
  DataBinder m_dummyBinder = null;
  Hashtable m_lookupMap = null;

  // Attribute filters
  String[]  m_rolePrefixes = null;
  String[][] m_roleFilters = null;
  boolean[][] m_roleIsNeg = null;
  String[]   m_acctPrefixes = null;
  String[][] m_acctFilters = null;
  boolean[][] m_acctIsNeg = null;

  // Frequently used column indexes
  public int m_inIndex = -1;
  public int m_outIndex = -1;

  public UserCredentialsMap()
  {
    // The binder is used only to percent-decode cmIn values and condition tokens.
    m_dummyBinder = new DataBinder();
    m_dummyBinder.setEncodeFlags(true, false);
  }

  /**
   * Throws DataException when either cmIn or cmOut is missing from rset, before any rows are
   * copied.
   */
  public void load(ResultSet rset) throws DataException
  {
    // Cache column indexes
    m_inIndex = ResultSetUtils.getIndexMustExist(rset, "cmIn");
    m_outIndex = ResultSetUtils.getIndexMustExist(rset, "cmOut");

    // Build lookup map to fast access to multiple vector entries (by input value)
    copy(rset);
    m_lookupMap = new Hashtable();
    Vector rolePrefixes = new Vector();
    Vector acctPrefixes = new Vector();
    first();
    while (isRowPresent())
    {
      // Rows with an empty cmIn are skipped entirely and can't be found by any lookup.
      String in = getStringValue(m_inIndex).toLowerCase();  // Always store input value in lowercase
      if (in.length() != 0)
      {
        char ch = in.charAt(0);
        if (ch == '@')
        {
          // Account and role entries keep their raw lowercased text as the map key, so
          // findAttribMatchRows can find their rows by looking up the prefix string itself; only
          // plain keys are percent-decoded.
          acctPrefixes.addElement(in);
        }
        else if (in.charAt(0) == '|')
        {
          rolePrefixes.addElement(in);
        }
        else
        {
          if (in.indexOf('%') >= 0)
          {
            // If decoding fails, the stack trace is printed and the undecoded lowercase value is
            // used as the key.
            try
            {
              in = m_dummyBinder.decode(in);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
        }
        // Several rows may share one key; each is appended to the same vector in table order.
        Vector v = (Vector)m_lookupMap.get(in);
        if (v == null)
        {
          v = new Vector();
          m_lookupMap.put(in, v);
        }
        v.addElement(getCurrentRowValues());
      }
      next();
    }

    // Process attribute filters
    m_rolePrefixes = StringUtils.convertToArray(rolePrefixes);
    // Filter arrays run parallel to the prefix arrays: index i in each refers to the same entry.
    int nrolefilters = m_rolePrefixes.length;
    m_roleFilters = new String[nrolefilters][];
    m_roleIsNeg   = new boolean[nrolefilters][];
    parseFilters(m_rolePrefixes, m_roleFilters, m_roleIsNeg, false);
    m_acctPrefixes = StringUtils.convertToArray(acctPrefixes);
    int nacctfilters = m_acctPrefixes.length;
    m_acctFilters = new String[nacctfilters][];
    m_acctIsNeg   = new boolean[nacctfilters][];
    parseFilters(m_acctPrefixes, m_acctFilters, m_acctIsNeg, true);

    m_isLoaded = true;
  }

  // Setup attribute filters for credential map entry
  public void parseFilters(String[] prefixes, String[][] filters, boolean[][] filtersNeg,
                           boolean isAccount)
  {
    // filters[i] and filtersNeg[i] stay null when no '|' follows the optional '@'. For example,
    // "@|eng,-engtemp|" with isAccount true has offset 1, the trailing '|' sets end to 14, and
    // parsing from index 2 gives filters ["eng","engtemp"] with negation flags [false,true].
    int nfilters = prefixes.length;
    for (int i = 0; i < nfilters; i++)
    {
      String str = prefixes[i];
      int l = str.length();
      filters[i] = null;
      filtersNeg[i] = null;

      // Accounts prefix with '@', so '|' is at position 1, not 0
      int offset = isAccount ? 1 : 0;
      if ((l > offset) && (str.charAt(offset) == '|'))
      {
        // This entry has conditions; a leading '-' on a condition negates it
        int end = l;
        // A closing '|' is optional; without it the conditions run to the end of the string.
        if (str.charAt(l-1) == '|')
        {
          end = l - 1;   // Close of condition list
        }
        Vector list = parseUnstrictList(str, offset+1, end);
        filters[i] = StringUtils.convertToArray(list);
        filtersNeg[i] = new boolean[filters[i].length];
        for (int j = 0; j < filters[i].length; j++)
        {
          String p = filters[i][j];
          // A lone '-' becomes an empty negated condition, and since every attribute starts with
          // the empty string, it matches every attribute.
          filtersNeg[i][j] = (p.length() > 0) && (p.charAt(0) == '-');
          if (filtersNeg[i][j])
          {
            filters[i][j] = p.substring(1);
          }
        }
      }
    }
  }

  // Find rows that match the desired key in the given column.
  // For the input column, this quickly locates the indicated vector, which may have many entries.
  public Vector findRows(int colIndex, String val)
  {
    // Only the cmIn column uses the map; a null or empty value returns null instead of a vector.
    if (colIndex == m_inIndex && m_lookupMap != null)
    {
      if (val == null || val.length() == 0)
      {
        return null;
      }
      return (Vector)m_lookupMap.get(val.toLowerCase());    // Force input arg to lower before using
    }
    else
    {
      // Other columns fall back to the inherited findRow.
      return super.findRow(colIndex, val);
    }
  }

  // Given a list of row values, extract the cmOut column and return an array of results
  public String[] getMappedValues(Vector rows)
  {
    // Each element of rows is a row-value vector as stored by load; the result holds one cmOut
    // string per row in the same order, and a null input gives an empty array.
    if (rows == null)
    {
      return new String[0];
    }
    int nrows = rows.size();
    String[] vals = new String[nrows];
    for (int i = 0; i < nrows; i++)
    {
      Vector v = (Vector)rows.elementAt(i);
      vals[i] = (String)v.elementAt(m_outIndex);
    }
    return vals;
  }

  // Find rows that have the desired key in the input column (case-insensitive).
  public Vector findSimpleMatchRows(String key)
  {
    return findRows(m_inIndex, key);
  }

  // Find all rows whose account or role prefix entries match this account or role,
  // plus (for roles) rows keyed directly by the role.
  public Vector findAttribMatchRows(String attrib, boolean isAccount)
  {
    // Returns null only when load has not run; attrib must not be null because it is lowercased.
    String[] prefixes = null;
    String[][] filters = null;
    boolean[][] isNegs = null;
    if (isAccount)
    {
      prefixes = m_acctPrefixes;
      filters = m_acctFilters;
      isNegs = m_acctIsNeg;
    }
    else
    {
      prefixes = m_rolePrefixes;
      filters = m_roleFilters;
      isNegs = m_roleIsNeg;
    }

    if (prefixes == null)
    {
      return null;
    }

    attrib = attrib.toLowerCase();

    Vector allRows = new Vector();

    // Iterate through all prefixes for this section, attempting each to see if it's
    // logically matched.
    for (int i = 0; i < prefixes.length; i++)
    {
      String prefix = prefixes[i];
      String[] filter = filters[i];
      boolean[] isNeg = isNegs[i];

      // Conditions must be satisfied
      boolean foundMatch = false;
      if (filter != null)
      {
        // Conditions for this entry
        for (int j = 0; j < filter.length; j++)
        {
          String p = filter[j];
          // A matching negated condition rejects the entry at once, even after an earlier positive
          // match, while a positive match alone accepts it. With filters ["eng","engtemp"] and
          // flags [false,true], "engineering" is accepted and "engtemp1" is rejected. "#all" as a
          // condition matches any attribute.
          if (attrib.startsWith(p) || p.equals("#all"))
          {
            if (isNeg[j])
            {
              foundMatch = false;
              break;
            }
            else
            {
              foundMatch = true;
            }
          }
        }
      }
      else if (isAccount)
      {
        // An account entry without conditions matches when the text after '@' begins with attrib:
        // "@sales" matches "sales" or "sal" but not "salesx". An attrib of "#all" matches all such
        // entries.
        if (prefix.regionMatches(1, attrib, 0, attrib.length()) || attrib.equals("#all"))
        {
          foundMatch = true;
        }
      }

      // Found a potential match
      if (foundMatch)
      {
        Vector prefixRows = findRows(m_inIndex, prefix);
        if (prefixRows != null)
        {
          int prSize = prefixRows.size();
          for (int j = 0; j < prSize; j++)
          {
            allRows.addElement(prefixRows.elementAt(j));
          }
        }
      }
    }

    // Look in attrib itself.
    if (!isAccount)
    {
      // Roles also pick up rows whose cmIn equals the role name itself, added after all prefix
      // matches.
      Vector prefixRows = findRows(m_inIndex, attrib);
      if (prefixRows != null)
      {
        int prSize = prefixRows.size();
        for (int j = 0; j < prSize; j++)
        {
          allRows.addElement(prefixRows.elementAt(j));
        }
      }
    }

    return allRows;
  }

  // Inputs are based on list entry strings. This forgiving parse allows whitespace, commas, &, + as separators.
  public Vector parseUnstrictList(String str, int start, int end)
  {
    // end is exclusive and is clamped to the string length; the separators are whitespace, ',',
    // '&' and '+'.
    int l = str.length();
    if (end > l) end = l;

    int subStrStart = start;
    boolean inStr = false;
    Vector list = new Vector();
    // The loop runs one past the last character so that position end acts as a separator and
    // flushes a trailing token. For example, "a, b&c" yields ["a","b","c"], and runs of separators
    // never yield empty tokens.
    for (int i = start; i <= end; i++)
    {
      if (!inStr)
      {
        subStrStart = i;
      }
      boolean isSep = true;
      if (i < end)
      {
        char ch = str.charAt(i);
        isSep = (Character.isWhitespace(ch) ||
                 (ch == ',') || (ch == '&') || (ch == '+'));
      }

      if (isSep)
      {
        if (inStr)
        {
          // Tokens containing '%' are decoded; on failure the raw token is kept.
          String subStr = str.substring(subStrStart, i);
          if (subStr.indexOf('%') >= 0)
          {
            try
            {
              subStr = m_dummyBinder.decode(subStr);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
          list.addElement(subStr);
        }
        inStr = false;
      }
      else
      {
        inStr = true;
      }
    }
    return list;
  }

  // Reports version information
  public static Object idcVersionInfo(Object arg)
  {
      return "releaseInfo=dev,releaseRevision=$Rev$";
  }
};
