package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.wcc.adf.model.Privilege;

/**
 * The access list of one kind (users, roles or aliases) of a document as its security tab edits
 * it: the entries of the content server's list field (xClbraUserList "&amp;name(RW)", xClbraRoleList
 * ":name(RW)", xClbraAliasList "@name(RW)", comma separated), each name with its permission letters,
 * and whether the tab changed it. toString gives the field's value back.
 */
public class AccessControlList implements Serializable
{
  public enum Type
  {
    USER('&'), ROLE(':'), ALIAS('@');

    private final char m_Prefix;

    Type(char prefix)
    {
      m_Prefix = prefix;
    }

    public char getPrefix()
    {
      return m_Prefix;
    }
  }

  private final Type m_Type;
  private final Map<String, String> m_Entries = new LinkedHashMap<String, String>();
  private final List<Privilege.Permission> m_Permissions;
  private final List<Privilege.Permission> m_AnnotationPermissions;
  private boolean m_Dirty;

  public AccessControlList(Type type, String fieldValue, List<Privilege.Permission> permissions,
                           List<Privilege.Permission> annotationPermissions)
  {
    m_Type = type;
    m_Permissions = permissions;
    m_AnnotationPermissions = annotationPermissions;
    if (fieldValue != null)
    {
      for (String entry : fieldValue.split(","))
      {
        entry = entry.trim();
        if (entry.isEmpty())
        {
          continue;
        }
        if (entry.charAt(0) == type.getPrefix())
        {
          entry = entry.substring(1);
        }
        final int open = entry.indexOf('(');
        final String name = (open < 0) ? entry : entry.substring(0, open);
        final String rights = (open < 0) ? "R" : entry.substring(open + 1, entry.indexOf(')', open));
        m_Entries.put(name, rights);
      }
    }
  }

  public Type getType()
  {
    return m_Type;
  }

  /** The names and their permission letters, in the list's order. */
  public Map<String, String> getEntries()
  {
    return m_Entries;
  }

  public List<Privilege.Permission> getPermissions()
  {
    return m_Permissions;
  }

  public List<Privilege.Permission> getAnnotationPermissions()
  {
    return m_AnnotationPermissions;
  }

  public void setEntry(String name, String rights)
  {
    if (!rights.equals(m_Entries.put(name, rights)))
    {
      m_Dirty = true;
    }
  }

  public void removeEntry(String name)
  {
    if (m_Entries.remove(name) != null)
    {
      m_Dirty = true;
    }
  }

  public boolean isDirty()
  {
    return m_Dirty;
  }

  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> entry : m_Entries.entrySet())
    {
      if (sb.length() > 0)
      {
        sb.append(',');
      }
      sb.append(m_Type.getPrefix()).append(entry.getKey()).append('(').append(entry.getValue()).append(')');
    }
    return sb.toString();
  }
}
