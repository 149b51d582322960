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
