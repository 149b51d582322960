/*
 * Holds the state of one chunk of a form template: its tag, attributes, advanced properties, start
 * and close flags and, for table regions, its table names and field list. updateBlockInfo derives
 * the field id from a table and a counter. createIncludeName builds a cached include name from the
 * name attribute, the table or the tag type, and makes it distinct with the chunk id. Most fields
 * are public and set from outside; the constructor sets only m_id.
 */
package formeditor;

import zendatra.common.IdcStringBuilder;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FormChunkData
{
  public Map m_attributes;
  public Map m_advProps;
  public boolean m_isAdvanced;

  public FormChunkData m_openChunk;
  public int m_id;
  public String m_attributeIncPrefix = null;

  public boolean m_isRepeat;
  public boolean m_isCondition;
  public boolean m_isXml;
  public String m_tagType;
  public String m_tag;
  public boolean m_isStartTag;
  public boolean m_isClosingTag;

  public List m_htmlChunks;
  public List m_valueChunks;

  public Map m_propMap;

  public boolean m_isInLoop;
  public boolean m_isInitForLoop;
  public String m_fid;
  public int m_fCounter;
  public String m_editTemplate;

  /**
   * m_parentTable - the result set this table comes from
   * m_table - the table this field applies to
   **/
  public String m_parentTable;
  public String m_table;

  // Fields storage place for html regions (Table regions to be precice)
  public Vector m_fields;

  public FormChunkData(int chunkId)
  {
    m_id = chunkId;

  }

  /**
   * Sets the parent table and field counter, and derives the field id
   * and edit template from them.
   */
  public void updateBlockInfo(String table, int fCounter)
  {

    m_parentTable = table;
    m_fCounter = fCounter;
    // For table "rs" and counter 2, the field id and the edit template are both "rs_f2"; m_table
    // is left unchanged.
    m_fid = table + "_f" + fCounter;

    m_editTemplate = m_fid;
  }

  /**
   * Creates the name of the include that stores the attributes.
   */
  public String createIncludeName(boolean isAdvanced, boolean isClear)
  {
    // the prefix is built once and then reused
    if (m_attributeIncPrefix == null)
    {
      // m_attributes must be non-null the first time this runs; later calls reuse the cached
      // prefix and skip this block.
      String name = (String)m_attributes.get("name");
      if (name == null)
      {
        name = m_table;
      }
      if (name == null)
      {
        name = m_tagType;
      }
      m_attributeIncPrefix = m_tag;
      if (name != null)
      {
        m_attributeIncPrefix += "_" + name;
      }
      // Appending the chunk id keeps names distinct, e.g. tag "input", name "title" and id 3 give
      // "input_title3".
      m_attributeIncPrefix += m_id;
    }
    String incName = m_attributeIncPrefix;

    if (isAdvanced)
    {
      incName += "_adv";
    }
    // The suffixes are added in a fixed order, so both flags give "input_title3_adv_clear".
    if (isClear)
    {
      incName += "_clear";
    }
    return incName;
  }

  public String toString()
  {
    IdcStringBuilder builder = new IdcStringBuilder();
    builder.append("tag=");
    builder.append(m_tag);
    builder.append(",isAdvanced=");
    builder.append("" + m_isAdvanced);
    builder.append(",isStart=");
    builder.append("" + m_isStartTag);
    builder.append(",isClose=");
    builder.append("" + m_isClosingTag);
    // Attributes and advanced properties are shown only when they are present.
    if (m_attributes != null)
    {
      builder.append(",attributes=");
      builder.append(m_attributes.toString());
    }
    if (m_advProps != null)
    {
      builder.append(",advProps=");
      builder.append(m_advProps.toString());

    }
    return builder.toStringNoRelease();
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 67122 $";
  }
}
