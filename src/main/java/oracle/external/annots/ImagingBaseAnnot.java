/*
 * The base of the annotations that external callers exchange: the annotation base of the viewer
 * model, under this package's name.
 */
package oracle.external.annots;

public abstract class ImagingBaseAnnot extends imaging.viewer.model.legacy.ImagingBaseAnnot
{
  private static final long serialVersionUID = 1L;

  /** Checks that the annotation has what it needs; the base needs nothing. */
  @Override
  public void validate() throws AnnotValidateException
  {
  }
}
