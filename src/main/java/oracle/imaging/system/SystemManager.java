/*
 * Keeps the imaging system's own records: the system and user preferences and the rights of members
 * on each system area, records of the imaging database (IpmEntityManager); URL tickets, batches and
 * the filing state of input jobs, which live in this server process. All are shared by every
 * SystemManager.
 */
package oracle.imaging.system;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.NoResultException;

import oracle.imaging.Batch;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.SystemSecurity;
import oracle.imaging.Ticket;
import oracle.imaging.common.IpmEntityManager;
import oracle.imaging.input.inputagent.FilingStateEJB;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

public class SystemManager
{
  private static final Map<String, Ticket> tickets = new ConcurrentHashMap<String, Ticket>();
  private static final Map<Long, Batch> batches = new LinkedHashMap<Long, Batch>();
  private static final List<FilingStateEJB> filingStates = new ArrayList<FilingStateEJB>();
  private static final AtomicLong nextId = new AtomicLong(1);

  /** Forgets every record. */
  /** The group the configuration gives new applications' documents (DefaultSecurityGroup); null for none. */
  public static SecurityMember getDefaultGroupSecurityMember()
  {
    String group = defaultSetting("Group");
    return (group == null || group.isEmpty()) ? null : new SecurityMember(group, SecurityMember.Type.GROUP);
  }

  /** The role the configuration gives new applications' documents (DefaultSecurityRole); null for none. */
  public static SecurityMember getDefaultRoleSecurityMember()
  {
    String role = defaultSetting("Role");
    return (role == null || role.isEmpty()) ? null : new SecurityMember(role, SecurityMember.Type.ROLE);
  }

  /** The configured default security group or role; the application editor's callers take no checked failure. */
  private static String defaultSetting(String kind)
  {
    try
    {
      oracle.imaging.config.IpmSystemConfig config = new oracle.imaging.config.IpmSystemConfig();
      return "Group".equals(kind) ? config.getDefaultSecurityGroup() : config.getDefaultSecurityRole();
    }
    catch (ImagingException e)
    {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public static synchronized void clear()
  {
    IpmEntityManager.clear("system.");
    tickets.clear();
    batches.clear();
    filingStates.clear();
  }

  public String getSystemPreference(String key) throws ImagingException
  {
    return (String) IpmEntityManager.load("system.preference").get(key);
  }

  public void setSystemPreference(String key, String value) throws ImagingException
  {
    IpmEntityManager.save("system.preference", key, value);
  }

  /** A user's preference of a context; null when the user has stored none. */
  public String getUserPreference(String user, String context) throws ImagingException
  {
    return (String) IpmEntityManager.load("system.userPreference").get(user + '\n' + context);
  }

  public void setUserPreference(String user, String context, String value) throws ImagingException
  {
    IpmEntityManager.save("system.userPreference", user + '\n' + context, value);
  }

  /**
   * Grants the session's user every right on every area when no area has any entry yet; returns
   * whether it did, that is whether the system is new.
   */
  public static synchronized boolean seedSystemSecurity(SessionData sessionData) throws ImagingException
  {
    if (!IpmEntityManager.load("system.security").isEmpty())
    {
      return false;
    }
    for (SystemSecurity.SystemArea area : SystemSecurity.SystemArea.values())
    {
      ArrayList<SystemSecurity> list = new ArrayList<SystemSecurity>();
      list.add(new SystemSecurity(sessionData.getUser(), true));
      IpmEntityManager.save("system.security", area.name(), list);
    }
    return true;
  }

  /** Replaces the entries of an area. */
  public void setSecurity(SystemSecurity.SystemArea area, List<SystemSecurity> entries, boolean checked) throws ImagingException
  {
    synchronized (SystemManager.class)
    {
      IpmEntityManager.save("system.security", area.name(), new ArrayList<SystemSecurity>(entries));
    }
  }

  public List<SystemSecurity> getSecurity(SystemSecurity.SystemArea area) throws ImagingException
  {
    synchronized (SystemManager.class)
    {
      @SuppressWarnings("unchecked")
      List<SystemSecurity> list = (List<SystemSecurity>) IpmEntityManager.load("system.security").get(area.name());
      return list == null ? new ArrayList<SystemSecurity>() : list;
    }
  }

  /** The rights the session's user holds on an area: any right its user, groups or roles hold. */
  public SystemSecurity.Permissions getPermissions(SystemSecurity.SystemArea area) throws ImagingException
  {
    SystemSecurity.Permissions result = new SystemSecurity.Permissions(false);
    SessionData session = SessionContext.getSessionData();
    if (session == null)
    {
      return result;
    }
    List<SecurityMember> members = session.getAllMembers();
    for (SystemSecurity entry : getSecurity(area))
    {
      if (members.contains(entry.getSecurityMember()))
      {
        SystemSecurity.Permissions p = entry.getPermissions();
        result.setAdministrator(result.getAdministrator() || p.getAdministrator());
        result.setCreate(result.getCreate() || p.getCreate());
      }
    }
    return result;
  }

  public void saveTicket(Ticket ticket) throws ImagingException
  {
    tickets.put(ticket.getId(), ticket);
  }

  public Ticket getTicket(String ticketId) throws ImagingException
  {
    return tickets.get(ticketId);
  }

  public void deleteTicket(Ticket ticket) throws ImagingException
  {
    tickets.remove(ticket.getId());
  }

  /** Removes the expiring tickets whose expiration has passed. */
  public void deleteExpiredTickets() throws ImagingException
  {
    Date now = new Date();
    for (Iterator<Ticket> it = tickets.values().iterator(); it.hasNext();)
    {
      Ticket t = it.next();
      if (t.getTicketExpires() && t.getExpiration() != null && t.getExpiration().before(now))
      {
        it.remove();
      }
    }
  }

  /** Stores a batch; a new batch gets its id here. */
  public void saveBatch(Batch batch) throws ImagingException
  {
    synchronized (SystemManager.class)
    {
      if (batch.getBatchId() == 0)
      {
        batch.setBatchId(nextId.getAndIncrement());
      }
      batches.put(batch.getBatchId(), batch);
    }
  }

  public Batch getBatch(long batchId) throws ImagingException
  {
    synchronized (SystemManager.class)
    {
      return batches.get(batchId);
    }
  }

  /** The batches filed into any of the applications. */
  public List<Batch> listBatches(List<NameId> apps) throws ImagingException
  {
    List<Batch> list = new ArrayList<Batch>();
    synchronized (SystemManager.class)
    {
      for (Batch b : batches.values())
      {
        for (NameId app : apps)
        {
          if (b.getTargetApp() != null && b.getTargetApp().getId() == app.getId())
          {
            list.add(b);
            break;
          }
        }
      }
    }
    return list;
  }

  public List<Batch> listOpenBatchesAgainstInput(NameId input) throws ImagingException
  {
    List<Batch> list = new ArrayList<Batch>();
    synchronized (SystemManager.class)
    {
      for (Batch b : batches.values())
      {
        if (b.getCurrentState() == Batch.BatchState.OPEN && b.getOriginatingInput() != null
            && b.getOriginatingInput().getId() == input.getId())
        {
          list.add(b);
        }
      }
    }
    return list;
  }

  public void deleteBatchEntry(Batch batch) throws ImagingException
  {
    synchronized (SystemManager.class)
    {
      batches.remove(batch.getBatchId());
    }
  }

  public void saveFilingState(FilingStateEJB state) throws ImagingException
  {
    synchronized (SystemManager.class)
    {
      filingStates.remove(state);
      filingStates.add(state);
    }
  }

  public void deleteFilingState(FilingStateEJB state) throws ImagingException
  {
    synchronized (SystemManager.class)
    {
      filingStates.remove(state);
    }
  }

  /** The filing state of a data source staged for an input; NoResultException when there is none. */
  public FilingStateEJB loadFilingStateForDataSource(String dataSource, NameId input) throws ImagingException
  {
    synchronized (SystemManager.class)
    {
      for (FilingStateEJB s : filingStates)
      {
        if (dataSource.equals(s.getJobDataSource()) && s.getInputId() != null && s.getInputId().getId() == input.getId())
        {
          return s;
        }
      }
    }
    throw new NoResultException(dataSource);
  }

  /** The type of the application's field its repository keeps in the column; null when no field is kept there. */
  public oracle.imaging.FieldType getFieldType(String repositoryFieldName, long appId) throws ImagingException
  {
    oracle.imaging.Application app = new oracle.imaging.common.DefinitionManager<oracle.imaging.Application>(
      oracle.imaging.Application.class, oracle.imaging.common.DefinitionManager.Ability.SYSTEM_VIEW).retrieveExistingDefinition(null, new NameId(appId), false);
    for (oracle.imaging.Application.FieldDefinition field : app.getFieldDefinitions())
    {
      if (repositoryFieldName.equals(app.getContextData().get("FIELD_" + field.getId() + "_REPOSITORY_NAME")))
      {
        return field.getType();
      }
    }
    return null;
  }
}
