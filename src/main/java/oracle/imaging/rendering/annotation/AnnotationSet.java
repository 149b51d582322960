/*
 * The annotations of one document, each on its page: what the viewer draws and the repository
 * stores. Page edits of the document move, drop or shift the annotations of the pages they touch;
 * the security setting of each annotation (STANDARD, RESTRICTED, HIDDEN) tells which right a user
 * needs to see it.
 */
package oracle.imaging.rendering.annotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import oracle.external.annots.HighlightAnnot;
import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.ImagingGuiAnnot;
import oracle.external.annots.LineAnnot;
import oracle.external.annots.NoteAnnot;
import oracle.external.annots.RedactAnnot;
import oracle.external.annots.RotationAnnot;
import oracle.external.annots.StampAnnot;
import oracle.external.annots.TextAnnot;
import oracle.imaging.RenderingException;

@XmlRootElement(name = "AnnotationSet")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({NoteAnnot.class, RotationAnnot.class, StampAnnot.class, TextAnnot.class, OvalAnnot.class, LineAnnot.class,
  RedactAnnot.class, HighlightAnnot.class})
public class AnnotationSet implements Serializable
{
  private static final long serialVersionUID = 1L;

  protected Integer version = 1;

  @XmlElementRef
  protected ArrayList<ImagingBaseAnnot> annotationList = new ArrayList<ImagingBaseAnnot>();

  public List<ImagingBaseAnnot> getAnnotationList()
  {
    return annotationList;
  }

  public void addAnnotation(ImagingBaseAnnot annotation) throws RenderingException
  {
    if (annotation == null)
    {
      throw new RenderingException(Locale.getDefault(), "csErrorInvalidAnnotObject", new Object[0]);
    }
    annotationList.add(annotation);
  }

  public Integer getVersion()
  {
    return version;
  }

  public void setVersion(Integer version)
  {
    this.version = version;
  }

  /** Drops the annotations that users may not change. */
  public void deleteReadOnlyAnnotations()
  {
    for (Iterator<ImagingBaseAnnot> it = annotationList.iterator(); it.hasNext();)
    {
      ImagingBaseAnnot annot = it.next();
      if (annot instanceof ImagingGuiAnnot && ((ImagingGuiAnnot) annot).isReadOnly())
        it.remove();
    }
  }

  public boolean containsStandard()
  {
    return containsSecurity("STANDARD");
  }

  public boolean containsRestricted()
  {
    return containsSecurity("RESTRICTED");
  }

  public boolean containsHidden()
  {
    return containsSecurity("HIDDEN");
  }

  private boolean containsSecurity(String setting)
  {
    for (ImagingBaseAnnot annot : annotationList)
    {
      if (annot instanceof ImagingGuiAnnot && setting.equals(((ImagingGuiAnnot) annot).getSecuritySetting()))
        return true;
    }
    return false;
  }

  /** Drops the annotations of the page; the other pages keep their numbers. */
  public void deleteAnnotationsForPage(int pageNumber)
  {
    for (Iterator<ImagingBaseAnnot> it = annotationList.iterator(); it.hasNext();)
    {
      if (it.next().getPageNumber() == pageNumber)
        it.remove();
    }
  }

  /** Puts the annotations of one page on another. */
  public void moveAnnotationsForPage(int origPageNumber, int newPageNumber)
  {
    for (ImagingBaseAnnot annot : annotationList)
    {
      if (annot.getPageNumber() == origPageNumber)
        annot.setPageNumber(newPageNumber);
    }
  }

  /**
   * Moves the annotations of the pages from startingPage on by the count of pages inserted there,
   * from the last page down so that no page is moved twice.
   */
  public void shiftAnnotationsForInsert(int docPageCount, int startingPage, int countPagesInserted)
  {
    for (int pageNo = docPageCount; pageNo >= startingPage; pageNo--)
    {
      moveAnnotationsForPage(pageNo, pageNo + countPagesInserted);
    }
  }
}
