/*
 * Round-trips an annotation set through AnnotSerializer, then checks that the stored security
 * settings survive, that page numbers shift for an insert, and that a stream carrying a DOCTYPE
 * declaration is refused with the code TCM-92506.
 */
package oracle.imaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import oracle.external.annots.NoteAnnot;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.rendering.annotation.OvalAnnot;
import org.junit.jupiter.api.Test;

class AnnotationSetTest
{
  @Test
  void storedAnnotationsFollowTheirPagesThroughAnInsert() throws Exception
  {
    AnnotationSet set = new AnnotationSet();
    OvalAnnot oval = new OvalAnnot();
    oval.setPageNumber(2);
    // The HIDDEN setting makes containsHidden true after the round trip, while containsRestricted
    // stays false.
    oval.setSecuritySetting("HIDDEN");
    set.addAnnotation(oval);
    NoteAnnot note = new NoteAnnot();
    note.setPageNumber(1);
    set.addAnnotation(note);

    AnnotSerializer serializer = new AnnotSerializer();
    // Serializing gives a stream that is read straight back, so every later check runs against the
    // stored form and not the in-memory set.
    AnnotationSet stored = serializer.deserializeAnnotationStream(serializer.serializeAnnotations(set));
    assertTrue(stored.containsHidden() && !stored.containsRestricted());
    // three pages inserted before page 1 of a two-page document
    stored.shiftAnnotationsForInsert(2, 1, 3);
    // Each page moves up by the three inserted pages: the oval, added first, goes from page 2 to
    // 5, and the note from page 1 to 4.
    assertEquals(5, stored.getAnnotationList().get(0).getPageNumber());
    assertEquals(4, stored.getAnnotationList().get(1).getPageNumber());
    // The input is otherwise a minimal set, so the DOCTYPE declaration is what produces the
    // expected code.
    assertEquals("TCM-92506", org.junit.jupiter.api.Assertions.assertThrows(ImagingException.class,
      () -> serializer.deserializeAnnotationStream(new ByteArrayInputStream("<!DOCTYPE x><AnnotationSet/>".getBytes())))
      .getExceptionCode());
  }
}
