/*
 * Backs a sticky-notes table for one document. It lazily loads the note annotations stored for the
 * document's version, turns HTML entities in each note's text into characters, and caches the
 * list. The cache is cleared when a different document is set or when the client signals an
 * update, after which the table is refreshed and the next getStickies call reloads. It also reads
 * from the session whether the notes tab sits on the left.
 */
package oracle.imaging.ui.document;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.activation.DataHandler;
import javax.faces.context.FacesContext;

import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.render.ClientEvent;
import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.NoteAnnot;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.LocalDocumentService;
import oracle.imaging.RenderingException;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.ui.model.ImagingADFBean;
import oracle.imaging.ui.model.ImagingUIConstants;

import org.apache.commons.lang.StringEscapeUtils;

public class StickyBean extends ImagingADFBean {
  
  /**
   * Lazily built cache; null means the notes are not yet loaded for the current document.
   */
  private List<NoteAnnot> stickies;
  
  private Document document;
  
  // buffer for a candidate entity, from '&' up to and including ';'
  private char[] accumulator = new char[14];
  
  private RichTable tblStky;

  public StickyBean() {
    super();
  }

  /**
   * Builds the list once and keeps it even when loading fails: rendering, imaging or I/O errors
   * are reported in the UI and leave an empty or partly filled list, which is not retried until
   * the cache is reset. Only NoteAnnot entries are kept, in stored order.
   */
  public List<NoteAnnot> getStickies() {
    
    if (null == this.stickies) {
      
      this.stickies = new ArrayList<NoteAnnot>();
      
      if (null != this.document) {
        InputStream annotStream = null;
        
        try {
          LocalDocumentService localDocumentService = getDocumentService();

          long documentVersion = -1; // default -1 so annotations are still read when the version is unavailable under properties
          if(this.document.getProperties()!=null){
        	  documentVersion = document.getProperties().getVersion();
          }
          // Annotations are fetched for this document version; a null handler or stream leaves the
          // list empty.
          DataHandler dataHandler = localDocumentService.getAnnotationsVersion(this.document.getId(), documentVersion);
          if (null != dataHandler) {
            annotStream = dataHandler.getInputStream();
            if (null != annotStream) {
              AnnotSerializer serializer = new AnnotSerializer();
              AnnotationSet annots =
                  serializer.deserializeAnnotationStream(annotStream);
              if (null != annots.getAnnotationList()) {
                ListIterator<ImagingBaseAnnot> iterAnnots =
                  annots.getAnnotationList().listIterator();
                while (iterAnnots.hasNext()) {
                  ImagingBaseAnnot annot = iterAnnots.next();
                  // isAssignableFrom also admits subclasses of NoteAnnot.
                  if (NoteAnnot.class.isAssignableFrom(annot.getClass())) {
                    NoteAnnot note = (NoteAnnot)annot;
                    translateNote(note);
                    this.stickies.add(note);
                  }
                }
              }
            }
          }
        } catch (RenderingException renderEx) {
          reportErrorInUI(renderEx);
        } catch (ImagingException imagingEx) {
          reportErrorInUI(imagingEx);
        } catch (IOException ioEx) {
          reportErrorInUI(ioEx);
        } finally {
          try {
            if(null != annotStream) {
              annotStream.close();
            }
          } catch (Exception e) {
           //ignore 
          }
        }
      }
    }
    return this.stickies;
    
  }
  
  /**
   * Defaults to true when there is no Faces context, or when the session attribute is missing or
   * not a Boolean.
   */
  public boolean isStickyNotesTabOnLHS(){
      boolean notesOnLhs = true;
      FacesContext facesContext = FacesContext.getCurrentInstance();
      if(facesContext != null){
          Object obj = facesContext.getExternalContext().getSessionMap().get(ImagingUIConstants.IS_STICKYNOTES_TAB_ON_LEFT);
          if(obj != null && obj instanceof Boolean){
              notesOnLhs = (Boolean) obj;
          }
      }
      return notesOnLhs;
  }
  
  /**
   * Rebuilds the note text, replacing each entity of at most 14 characters with the character it
   * decodes to, except escapes that decode to < > " ' or &, which stay as written. The note is
   * updated only if something was replaced. For example, "a&eacute;b" becomes "aéb", while "&lt;"
   * and an unknown "&foo;" stay unchanged.
   */
  private void translateNote(NoteAnnot note) {
    
    String text = note.getNoteText();
    int len = text.length();
    boolean anythingChanged = false;
    
    StringBuilder sb = new StringBuilder(len);
    for (int i=0; i < len; i++) {
      char c = text.charAt(i);
      
      if ('&' == c) {
        // Let's assume it's an entity until we can prove otherwise
        accumulator[0] = c;
        boolean isValid = false;
        
        int j=i+1;
        // The scan stops at ';', at the next '&', at the end of the text, or once the 14-character
        // accumulator is full, so an '&' without a closing ';' takes at most 14 characters into
        // before.
        for(; j<len && accumulator.length > j-i; j++) {
          c = text.charAt(j);
          if ('&' == c) {
            // the previous '&' was supposedly not an entity marker, since
            // unescaping the escaped gibberish in between "shouldn't"
            // take us beyond '&' in the scanned input.
            j--;
            break;
          }
          accumulator[j-i] = c;
          if (';' == c) {
            isValid = true;
            break;
          }
        }
        
        // before holds the '&' and every character scanned, including the ';' when one is found.
        // For "&eacute;" at i = 0, the loop breaks with j = 7, so the length is 7 + 1 = 8. When j
        // reaches the end of the text no extra character is counted, and a full buffer caps the
        // length at 14.
        String before = new String(accumulator, 0, Math.min((j-i)+(j<len?1:0), accumulator.length));
        if (isValid) {
          String after = StringEscapeUtils.unescapeHtml(before);
          // A result equal to the input means the entity was unknown, and the five excluded
          // results keep their escaped form; both fall through to appending before unchanged.
          if ((null != after && !after.equals(before)) &&
              !"<".equals(after) && !">".equals(after) && !"\"".equals(after) &&
              !"'".equals(after) && !"&".equals(after)) {
            sb.append(after);
            anythingChanged = true;
          } else {
            isValid = false;
          }
        } 
        if (!isValid) {
          sb.append(before);
        }
        // continue right after the characters consumed into 'before'
        i += before.length() - 1;
      } else {
        // Just add most characters...
        sb.append(c);
      }
    }
    if (anythingChanged) {
      note.setNoteText(sb.toString());
    }
  }
  
  /*
   * Refreshes the stickies table on the client.
   *
   * @param clientEvent the client event; its data is not needed here.
   */
  public void handleStickiesUpdate(ClientEvent clientEvent) {
    //no need to fetch data and build primary components here. 
    // The components are ready and populated. Simpy render them on the client
    
    // reset the stickies list.
    this.stickies = null;
    
    AdfFacesContext adfFacesContext = AdfFacesContext.getCurrentInstance();
    // Since the cache was just cleared, the next getStickies call after this refresh reloads the
    // notes from the service.
    adfFacesContext.addPartialTarget(this.tblStky);
  }

  /**
   * Compares by reference: setting the same Document object keeps the cached notes, while any
   * other object, even one for the same document, forces a reload.
   */
  public void setDocument(Document document) {

    if (this.document != document) {
      this.document = document;
      this.stickies = null;
    }
  }
  
  public Document getDocument() {
    return this.document;
  }

  public void setTblStky(RichTable tblStky) {
    this.tblStky = tblStky;
  }

  public RichTable getTblStky() {
    return tblStky;
  }
}
