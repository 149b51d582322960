/* A library: a top folder, of a library type, with the document classes it takes. */
package oracle.wcc.adf.model;

import java.io.Serializable;

public class Library extends Folder
{
  public Integer getFLibraryType()
  {
    return (Integer)getProperties().get("fLibraryType");
  }

  public String getFDocClasses()
  {
    return (String)getProperties().get("fDocClasses");
  }
  /** A library of the enterprise libraries (library type 1, the type a new library is made with). */
  public boolean isEnterpriseLibrary()
  {
    return Integer.valueOf(1).equals(getFLibraryType());
  }

  /** A library of the system libraries. */
  public boolean isSystemLibrary()
  {
    return isInSystemLibrary();
  }

  public void setFLibraryType(int value)
  {
    getProperties().put("fLibraryType", value);
  }
}
