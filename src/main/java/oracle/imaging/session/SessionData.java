/*
 * What the imaging services know of the caller for the length of a session: the user, its groups
 * and roles, its locale, a file it uploaded for a later call, and the document rights already
 * worked out per application.
 */
package oracle.imaging.session;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.SecurityMember;

public class SessionData implements Serializable
{
  private static final long serialVersionUID = 1L;

  /** A file uploaded in this session, found again by its token. */
  public static class UploadFile implements Serializable
  {
    private static final long serialVersionUID = 1L;
    private final File file;
    private final String fileName;
    private final String token = UUID.randomUUID().toString();

    public UploadFile(File file, String fileName)
    {
      this.file = file;
      this.fileName = fileName;
    }

    public File getFile()
    {
      return file;
    }

    public String getFileName()
    {
      return fileName;
    }

    public String getToken()
    {
      return token;
    }
  }

  private final Locale locale;
  private SecurityMember user;
  private List<SecurityMember> groups = new ArrayList<SecurityMember>();
  private List<SecurityMember> roles = new ArrayList<SecurityMember>();
  private boolean agent;
  private boolean logoutOnExit;
  private UploadFile uploadFile;
  private final Map<Long, Document.Permissions> documentPermissions = new HashMap<Long, Document.Permissions>();

  public SessionData(Locale locale)
  {
    this.locale = locale;
  }

  public SessionData(Locale locale, SecurityMember user, boolean agent)
  {
    this.locale = locale;
    this.user = user;
    this.agent = agent;
  }

  public Locale getLocale()
  {
    return locale;
  }

  public SecurityMember getUser()
  {
    return user;
  }

  public void setUser(SecurityMember user)
  {
    this.user = user;
  }

  public List<SecurityMember> getGroups()
  {
    return groups;
  }

  public void setGroups(List<SecurityMember> groups)
  {
    this.groups = groups;
  }

  public List<SecurityMember> getRoles()
  {
    return roles;
  }

  public void setRoles(List<SecurityMember> roles)
  {
    this.roles = roles;
  }

  /** The user, its groups and its roles: every member whose grants apply to this session. */
  public List<SecurityMember> getAllMembers()
  {
    List<SecurityMember> all = new ArrayList<SecurityMember>();
    if (user != null)
    {
      all.add(user);
    }
    all.addAll(groups);
    all.addAll(roles);
    return all;
  }

  /** True for a session that a background agent (input, tickets) runs under. */
  public boolean isAgent()
  {
    return agent;
  }

  public void setLogoutOnExit(boolean logoutOnExit)
  {
    this.logoutOnExit = logoutOnExit;
  }

  /** True when the operation of the class really changes data in this session, not only checks it. */
  public boolean isLiveRun(Class<?> cls, String operation)
  {
    return true;
  }

  public void setUploadFile(UploadFile uploadFile)
  {
    this.uploadFile = uploadFile;
  }

  /** The uploaded file when its token matches, else null. */
  public UploadFile getUploadFile(String token)
  {
    return uploadFile != null && uploadFile.getToken().equals(token) ? uploadFile : null;
  }

  public void deleteUploadFile()
  {
    if (uploadFile != null)
    {
      uploadFile.getFile().delete();
      uploadFile = null;
    }
  }

  public Document.Permissions getDocumentPermissionsFromCache(Application application)
  {
    return documentPermissions.get(application.getId());
  }

  public void setApplicationDocumentPermissionsCache(Application application, Document.Permissions permissions)
  {
    documentPermissions.put(application.getId(), permissions);
  }
}
