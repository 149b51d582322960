/*
 * The older annotation classes that an annotation set's XML holds, for the package's JAXB context.
 */
package imaging.viewer.model.legacy;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry's create methods to learn which classes a context built for the package
 * may instantiate from XML, so an annotation class the XML can hold needs a create method here.
 */
@XmlRegistry
public class ObjectFactory
{
  public AnnotationSet createAnnotationSet()
  {
    return new AnnotationSet();
  }

  public HighlightAnnot createHighlightAnnot()
  {
    return new HighlightAnnot();
  }

  public RedactAnnot createRedactAnnot()
  {
    return new RedactAnnot();
  }

  public LineAnnot createLineAnnot()
  {
    return new LineAnnot();
  }

  public NoteAnnot createNoteAnnot()
  {
    return new NoteAnnot();
  }

  public StampAnnot createStampAnnot()
  {
    return new StampAnnot();
  }

  public TextAnnot createTextAnnot()
  {
    return new TextAnnot();
  }

  public RotationAnnot createRotationAnnot()
  {
    // RotationAnnot extends ImagingBaseAnnot rather than ImagingGuiAnnot, but it is registered in
    // the same way as the drawn annotations.
    return new RotationAnnot();
  }
}
