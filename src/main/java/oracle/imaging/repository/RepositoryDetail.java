/*
 * What a repository connection leads to: the kind of repository, whether it is set up for
 * imaging, and what it can do.
 */
package oracle.imaging.repository;

import java.io.Serializable;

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
}
