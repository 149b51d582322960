/*
 * A user or group of the workflow's identity store as the identity picker lists it. Users order by
 * their user name (then display name), so a sorted set holds each once.
 */
package oracle.imaging.axf.servicemodules.bpel.workflow;

import java.io.Serializable;

/**
 * Seventeen string properties, all null until set. Only userName and displayName take part in
 * ordering and toString, and with no equals or hashCode a HashSet matches by identity while a
 * TreeSet uses compareTo.
 */
public class BpelUser implements Serializable, Comparable<BpelUser>
{
  private String userName;
  private String displayName;
  private String description;
  private String email;
  private String fax;
  private String firstName;
  private String middleName;
  private String lastName;
  private String homePhone;
  private String workPhone;
  private String mobile;
  private String pager;
  private String languagePreference;
  private String manager;
  private String realmName;
  private String timeZone;
  private String title;

  public String getUserName()
  {
    return userName;
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getEmail()
  {
    return email;
  }

  public void setEmail(String email)
  {
    this.email = email;
  }

  public String getFax()
  {
    return fax;
  }

  public void setFax(String fax)
  {
    this.fax = fax;
  }

  public String getFirstName()
  {
    return firstName;
  }

  public void setFirstName(String firstName)
  {
    this.firstName = firstName;
  }

  public String getMiddleName()
  {
    return middleName;
  }

  public void setMiddleName(String middleName)
  {
    this.middleName = middleName;
  }

  public String getLastName()
  {
    return lastName;
  }

  public void setLastName(String lastName)
  {
    this.lastName = lastName;
  }

  public String getHomePhone()
  {
    return homePhone;
  }

  public void setHomePhone(String homePhone)
  {
    this.homePhone = homePhone;
  }

  public String getWorkPhone()
  {
    return workPhone;
  }

  public void setWorkPhone(String workPhone)
  {
    this.workPhone = workPhone;
  }

  public String getMobile()
  {
    return mobile;
  }

  public void setMobile(String mobile)
  {
    this.mobile = mobile;
  }

  public String getPager()
  {
    return pager;
  }

  public void setPager(String pager)
  {
    this.pager = pager;
  }

  public String getLanguagePreference()
  {
    return languagePreference;
  }

  public void setLanguagePreference(String languagePreference)
  {
    this.languagePreference = languagePreference;
  }

  public String getManager()
  {
    return manager;
  }

  public void setManager(String manager)
  {
    this.manager = manager;
  }

  public String getRealmName()
  {
    return realmName;
  }

  public void setRealmName(String realmName)
  {
    this.realmName = realmName;
  }

  public String getTimeZone()
  {
    return timeZone;
  }

  public void setTimeZone(String timeZone)
  {
    this.timeZone = timeZone;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  /**
   * compareTo is not consistent with equals, which stays Object identity: two distinct users that
   * compare as 0 are still unequal.
   */
  public int compareTo(BpelUser other)
  {
    // String.valueOf turns a null name into the text "null", so it doesn't throw and sorts as that
    // word, between "nail" and "nurse". Case is ignored, so "ADMIN" and "admin" tie here.
    int c = String.valueOf(userName).compareToIgnoreCase(String.valueOf(other.userName));
    // A tie falls to the display name, compared case-sensitively. Only users equal in both return
    // 0, so a TreeSet keeps both "admin (Admin)" and "ADMIN (admin)".
    return c != 0 ? c : String.valueOf(displayName).compareTo(String.valueOf(other.displayName));
  }

  public String toString()
  {
    // A null part prints as "null", giving "admin (null)" for a user with no display name.
    return userName + " (" + displayName + ")";
  }
}
