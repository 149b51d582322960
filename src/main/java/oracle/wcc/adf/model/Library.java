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


}
