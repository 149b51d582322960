/*
 * Holds a list of audit events for display in a JSF page, together with a table summary string,
 * and lazily builds a map from each event to its properties rendered in the view's locale. Giving
 * it a different list discards the cached map, so the next getTranslatedEvents call sorts the list
 * in place by date and rebuilds the map. stripTenant rewrites user names on the held events in
 * place and returns an empty string. The history tab position is read from the session map on
 * every call.
 */
package oracle.imaging.ui.backing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.faces.context.FacesContext;

import oracle.imaging.AuditEvent;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.ui.model.ImagingUIConstants;

/**
 * Supports the introspectable aspects of Audit histories.
 */
public class AuditHistory
{
  private List<AuditEvent>            auditEvents;
  private Map<AuditEvent, List<String>> translatedEvents;
  private String                      tableSummary;
  /**
   * Captured once, at construction, from the current FacesContext view root. The bean must
   * therefore be created during a JSF request, and later locale changes on the view are not picked
   * up.
   */
  private Locale locale = FacesContext.getCurrentInstance().getViewRoot().getLocale(); //get the context specific Locale 
  /**
   * Set the events the user set on an object.
   *
   * @param auditEvents The user set events
   */
  public void setAuditEvents(List<AuditEvent> auditEvents)
  {
    // This is a reference comparison. Passing the same list instance again keeps the cached
    // translations, even if the list's contents have changed since.
    if (this.auditEvents != auditEvents)
    {
      this.auditEvents = auditEvents;
      //ensure we create rendering properties when needed
      this.translatedEvents = null;
    }
  }

  public List<AuditEvent> getAuditEvents()
  {
    return auditEvents;
  }

  /**
   * Set the string to serve as a summary for the events table.
   *
   * @param summary
   */
  public void setTableSummary(String summary)
  {
    tableSummary = summary;
  }

  public String getTableSummary()
  {
    return tableSummary;
  }

  public String stripTenant()
  {
    String tenantName = null;
    try
    {
      IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();        
      tenantName = ipmSystemConfig.getImagingTenantName();
    }
    catch (Exception e)
    {
      /*
       * Reading the tenant name from the system configuration may fail;
       * in that case no tenant prefix is stripped.
       */      
      ExceptionHandler.logAndIgnoreException(e);
      tenantName = null;
    }    
    // If the tenant name is set then iterate over each auditEvent user name and parse out the tenant name.
    if (tenantName != null && tenantName.length() > 0)
    {
      tenantName += "."; // Append '.' to the tenant name
      // Runs only when a tenant name was read, and requires auditEvents to have been set; user
      // names must be non-null.
      for (AuditEvent event : auditEvents)
      {
        String name = event.getUserName();
        // The prefix includes the dot, so for tenant t1 the name "t1.jsmith" becomes "jsmith",
        // while "t1x.jsmith" is left unchanged.
        if (name.startsWith(tenantName))
        {
          // Update the auditevent username
          event.setUserName(name.substring(tenantName.length()));
        }
      }
    }
    // The empty result lets a page expression call this for its side effect without rendering
    // anything.
    return "";
  }

  public Map<AuditEvent, List<String>> getTranslatedEvents()
  {
    // Builds the translations once per set of events; on any failure an
    // empty map is returned instead.
    try
    {
      // The map is built only when no cached map exists and there is at least one event. With a
      // null or empty list after setAuditEvents, this returns null.
      if (null == translatedEvents &&
          null != auditEvents && 0 < auditEvents.size())
      {
        // Sorts the caller's list itself, ascending by date, so getAuditEvents also returns the
        // sorted order afterwards.
        Collections.sort(auditEvents,
                         new AuditDateComparator());
        translatedEvents = new HashMap<AuditEvent, List<String>>();
        for (AuditEvent event : auditEvents)
        {
          List<AuditEvent.Property> properties = event.getProperties();
          // Events without properties get no map entry, so looking them up in the returned map
          // yields null.
          if (null != properties && 0 < properties.size())
          {
            List<String> translations = new ArrayList<String>(properties.size());
            for (AuditEvent.Property property : properties)
            {
              translations.add(property.toLocalizedString(locale));
            }
            translatedEvents.put(event,
                                 translations);
          }
        }
      }
    }
    catch (Exception e)
    {
      ExceptionHandler.logAndIgnoreException(e);
      // The empty map stays cached and is not rebuilt until setAuditEvents receives a different
      // list. A failure part-way through therefore hides every translation, not just the failing
      // one.
      translatedEvents = new HashMap<AuditEvent, List<String>>();
    }

    return translatedEvents;
  }

  /**
   * Compare method to provide a way to get a date sorted array list of AuditEvent instances.
   */
  private static class AuditDateComparator implements Comparator<AuditEvent>
  {
    public AuditDateComparator() 
    {
      super();
    }

    public int compare(AuditEvent one,
                       AuditEvent two)
    {
      // Orders events by ascending date. A null date throws NullPointerException here, which
      // getTranslatedEvents catches, turning it into an empty map.
      return one.getDate().compareTo(two.getDate());
    }
  }

  // the tab position is read from the session; the history tab is on the left by default
  public boolean isHistoryTabOnLHS()
  {
    boolean historyOnLhs = true;

    FacesContext facesContext = FacesContext.getCurrentInstance();
    if (facesContext != null)
    {
      // A missing value, or one that is not a Boolean, keeps the default of true (history on the
      // left).
      Object obj = facesContext.getExternalContext().getSessionMap().get(ImagingUIConstants.IS_HISTORY_TAB_ON_LEFT);
      if (obj != null && obj instanceof Boolean )
          historyOnLhs = (Boolean) obj;
    }
    return historyOnLhs;
  }


}
