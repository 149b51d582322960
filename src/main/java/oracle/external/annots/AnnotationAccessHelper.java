/*
 * Marks annotations read-only, such as those a repository gives as not editable, or clears the
 * mark.
 */
package oracle.external.annots;

public final class AnnotationAccessHelper
{
  private AnnotationAccessHelper()
  {
  }

  public static void setReadOnlyFlag(ImagingGuiAnnot annot)
  {
    annot.readOnly = true;
  }

  public static void clearReadOnlyFlag(ImagingGuiAnnot annot)
  {
    annot.readOnly = false;
  }
}
