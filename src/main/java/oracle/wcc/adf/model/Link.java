/* A link of a folder to a file: its GUID, name and type, the revision it shows. */
package oracle.wcc.adf.model;

import java.io.Serializable;

/**
 * Link keeps every value in the property map it inherits; each getter casts the entry under its
 * key, so a missing key gives null and an entry of another type fails at the cast with a
 * ClassCastException.
 */
public class Link extends AbstractItem
{
  public String getFFileGUID()
  {
    return (String)getProperties().get("fFileGUID");
  }

  public String getFParentGUID()
  {
    return (String)getProperties().get("fParentGUID");
  }

  public String getFFileName()
  {
    return (String)getProperties().get("fFileName");
  }

  public String getFFileType()
  {
    return (String)getProperties().get("fFileType");
  }

  public String getFOwner()
  {
    return (String)getProperties().get("fOwner");
  }

  public java.sql.Timestamp getFLastModifiedDate()
  {
    return (java.sql.Timestamp)getProperties().get("fLastModifiedDate");
  }

  public Revision getRevision()
  {
    // The key "Revision" is capitalized, unlike the other keys here; setRevision writes the same
    // key, so the two must change together.
    return (Revision)getProperties().get("Revision");
  }

  public String getPath()
  {
    return (String)getProperties().get("path");
  }

  /** A shortcut: a link of type soft. */
  public boolean isShortcut()
  {
    // Calling equals on the literal means a null file type gives false instead of throwing.
    return "soft".equals(getFFileType());
  }

  /** A shortcut whose target is gone. */
  public boolean isBrokenShortcut()
  {
    // Only a stored Boolean.TRUE counts, so a missing entry or null gives false.
    return Boolean.TRUE.equals(getProperties().get("fIsBrokenShortcut"));
  }

  public void setFFileName(String value)
  {
    getProperties().put("fFileName", value);
  }

  public void setFFileType(String value)
  {
    getProperties().put("fFileType", value);
  }

  public void setFParentGUID(String value)
  {
    getProperties().put("fParentGUID", value);
  }

  public void setRevision(Revision value)
  {
    getProperties().put("Revision", value);
  }

  @Override
  protected Serializable getPrimaryKeyValue()
  {
    // The key is the file GUID alone; the parent GUID is not part of it.
    return getFFileGUID();
  }
}
