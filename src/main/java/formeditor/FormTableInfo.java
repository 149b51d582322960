/*
 * Collects what is known about one form table: its result set name, whether it is XML or
 * repeating, its field map, advanced properties, templates and a row buffer.
 */
package formeditor;

import zendatra.common.IdcStringBuilder;
import zendatra.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormTableInfo
{
  public String m_rsName;
  public boolean m_isXml;
  public boolean m_hasRepeat;
  public Map m_fieldList;
  public Map m_advProps;
  public IdcStringBuilder m_newRowWriter = null;
  public List m_templates;

  public FormTableInfo(String table, boolean isXml, Map advProps)
  {
    m_rsName = table;
    m_isXml = isXml;
    m_fieldList = new HashMap();
    m_advProps = advProps;
    m_templates = new ArrayList();
  }

  public boolean isAllowAction(String action)
  {
    // An action is allowed only when advProps holds a true value for it; an absent key gives
    // false.
    return StringUtils.convertToBool((String)m_advProps.get(action),false);
  }

  public void appendToRow(IdcStringBuilder str)
  {
    // m_newRowWriter starts null and is never created here, so it must be assigned before this is
    // called.
    m_newRowWriter.append(str);
  }

  public void addTemplate(String template)
  {
    m_templates.add(template);
  }

  public void setIsRepeat(boolean isRepeat)
  {
    // Only true is recorded, so once the flag is set, later false calls do not clear it.
    if(isRepeat)
    {
      m_hasRepeat = isRepeat;
    }
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 67122 $";
  }
}
