/*
 * A user's annotation rights on a document: hidden, restricted and standard annotations.
 */
package oracle.imaging.viewer.cache.common;

import java.io.Serializable;

/**
 * Holds three annotation rights for one document. All fields are final and set only in the
 * constructor.
 */
public class UsersAnnotationSecurity implements Serializable
{
  /**
   * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay the
   * same.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The document these rights apply to.
   */
  private final String documentId;
  private final boolean annotateHidden;
  private final boolean annotateRestricted;
  private final boolean annotateStandard;

  public UsersAnnotationSecurity(String documentId, boolean annotateHidden, boolean annotateRestricted,
    boolean annotateStandard)
  {
    this.documentId = documentId;
    this.annotateHidden = annotateHidden;
    this.annotateRestricted = annotateRestricted;
    this.annotateStandard = annotateStandard;
  }
}
