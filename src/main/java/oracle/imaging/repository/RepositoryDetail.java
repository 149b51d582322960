/*
 * What a repository connection leads to: the kind of repository, whether it is set up for
 * imaging, and what it can do; and, kept in this server only, the repository's properties (its
 * names of the imaging system fields, groups and document types).
 */
package oracle.imaging.repository;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RepositoryDetail implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static enum TYPE
  {
    UCM10G, UCM11G
  }

  private TYPE repositoryType;
  private boolean imagingCapable;
  private boolean fullTextCapable;
  private boolean fastCheckInCapable;
  private boolean fastCheckinForced;
  private transient Map<String, String> repositoryProperties = new HashMap<String, String>();

  public TYPE getRepositoryType()
  {
    return repositoryType;
  }

  public void setRepositoryType(TYPE repositoryType)
  {
    this.repositoryType = repositoryType;
  }

  public boolean isImagingCapable()
  {
    return imagingCapable;
  }

  public void setImagingCapable(boolean imagingCapable)
  {
    this.imagingCapable = imagingCapable;
  }

  public boolean isFullTextCapable()
  {
    return fullTextCapable;
  }

  public boolean isFastCheckInCapable()
  {
    return fastCheckInCapable;
  }

  public boolean isFastCheckinForced()
  {
    return fastCheckinForced;
  }

  /** Whether the repository searches full text in the database (its fields then share the text index's limits). */
  public boolean isOracleText()
  {
    return false;
  }

  /** The other capabilities the administration pages ask of a repository: this one reports none of them. */
  public boolean isStorageMigrationCapable()
  {
    return false;
  }

  public boolean isLifecyclePolicySupported()
  {
    return false;
  }

  public boolean isDocumentVersioningFixed()
  {
    return false;
  }

  public boolean isDocumentCharSetAndLanguageCapable()
  {
    return false;
  }

  /** A repository set up for imaging takes new applications. */
  public boolean isCreateApplications()
  {
    return imagingCapable;
  }

  /** The longest text a field keeps: the content server's text fields hold 200 characters here. */
  public long getMaxTextLength()
  {
    return 200;
  }

  /** The fields (and the non-text ones) the repository can still add: it sets no limit. */
  public long getAvailableFields()
  {
    return Long.MAX_VALUE;
  }

  public long getAvailableNonTextFields()
  {
    return Long.MAX_VALUE;
  }

  /** The repository's property of the key; null when it names none. */
  public String getRepositoryProperty(String key)
  {
    return repositoryProperties.get(key);
  }

  public void setRepositoryProperties(Map<String, String> repositoryProperties)
  {
    this.repositoryProperties = repositoryProperties;
  }
}
