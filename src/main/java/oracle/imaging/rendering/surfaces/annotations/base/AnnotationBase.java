/*
 * Shared state and behaviour for the viewer's annotation objects, each wrapping an
 * ImagingBaseAnnot record that holds the persisted fields such as id, page, creator, dates and
 * security setting. A GraphicsSession attached through setImagingSession supplies ids and security
 * levels, and it is told about property changes. generateAnnotationsFromManager turns a loaded
 * AnnotationSet into concrete surface objects, each wired to the main work area as a change
 * listener. The security level is resolved from the stored setting on first read and written back
 * to the record on every set, which also fires an AnnotationChangeEvent. Most methods dereference
 * annotData, so it must be supplied before they are called.
 */
package oracle.imaging.rendering.surfaces.annotations.base;

import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

import oracle.external.annots.HighlightAnnot;
import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.ImagingGuiAnnot;
import oracle.external.annots.LineAnnot;
import oracle.external.annots.NoteAnnot;
import oracle.external.annots.RedactAnnot;
import oracle.external.annots.RotationAnnot;
import oracle.external.annots.StampAnnot;
import oracle.external.annots.TextAnnot;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.rendering.surfaces.annotations.AnnotationPlacement;
import oracle.imaging.rendering.surfaces.annotations.DocumentPoint;
import oracle.imaging.rendering.surfaces.annotations.Hilight;
import oracle.imaging.rendering.surfaces.annotations.Line;
import oracle.imaging.rendering.surfaces.annotations.Redaction;
import oracle.imaging.rendering.surfaces.annotations.Rotation;
import oracle.imaging.rendering.surfaces.annotations.Stamp;
import oracle.imaging.rendering.surfaces.annotations.StickyNote;
import oracle.imaging.rendering.surfaces.annotations.Text;
import oracle.imaging.rendering.surfaces.security.SecurityLevel;
import oracle.imaging.rendering.surfaces.session.AnnotationChangeEvent;
import oracle.imaging.rendering.surfaces.session.AnnotationChangeListener;
import oracle.imaging.rendering.surfaces.session.BaseGraphicsSession;
import oracle.imaging.rendering.surfaces.session.GraphicsSession;

public abstract class AnnotationBase implements Annotation, ToolTipProvider {
  protected Logger logger = Logger.getLogger("oracle.imaging.service");

  protected GraphicsSession activeSession;

  private SecurityLevel securityLevel;

  private boolean dirtyFlag = false;
  
  /**
   * Read by getSecurityLevel as a guard on its lookup; nothing in this class assigns it after
   * initialisation.
   */
  private Boolean defaultSecurityWasSet = false;

  /**
   * Holds AnnotationChangeListener registrations as class/listener pairs; filled by
   * addAnnotationChangeListener and walked by fireAnnotationChanged.
   */
  private EventListenerList annotationChangeListeners = 
    new EventListenerList();

  /**
   * The persisted record behind this annotation; the security methods cast it to ImagingGuiAnnot,
   * so records used with them must implement that type.
   */
  protected ImagingBaseAnnot annotData;

  /**
   * Image size that subclasses such as PointAnnotationBase divide by to turn pixel sizes into
   * fractions of the page; it may be null.
   */
  protected Dimension imageDims;

  /**
   * Copies the four audit fields into a new CreateModifyInfo, or returns an empty one when no
   * record is attached.
   */
  public CreateModifyInfo getCreateModifyInfo() {
    CreateModifyInfo retVal = new CreateModifyInfo();

    if (annotData != null) {
      retVal.setCreateDate(annotData.getCreateDate());
      retVal.setCreatedBy(annotData.getCreatedBy());
      retVal.setModifiedDate(annotData.getModifiedDate());
      retVal.setModifiedBy(annotData.getModifiedBy());
    }
    return retVal;
  }

  public void setCreateModifyInfo(CreateModifyInfo newInfo) {
  }

  public void setDataClass(ImagingBaseAnnot annotData) {
    this.annotData = annotData;
  }

  public ImagingBaseAnnot getDataClass() {
    return annotData;
  }

  public void setDirty(boolean dirty) {
    this.dirtyFlag = dirty;
  }

  public boolean isDirty() {
    return dirtyFlag;
  }

  /**
   * Typically overridden by subclasses. 
   */
  public Boolean isHit(DocumentPoint testPoint) {
    return true;
  }

  /**
   * Notifies the active session that a property of this annotation changed.
   */
  public void propertyChangeOccured() {
    if (activeSession != null) {
      activeSession.annotationPropertyChanged(this);
    }
  }

  /**
   * Finishes a newly applied annotation: it inherits this annotation's session if it has none and
   * this one's security level, it is stamped with the active document's user as creator, and it is
   * marked dirty. activeSession must be a non-null BaseGraphicsSession, and newAnnot must be an
   * AnnotationBase.
   */
  public Boolean appliedAnnotation(AnnotationPlacement annotationPlacement, 
                                   Annotation newAnnot) {
    this.logger.log(Level.FINE, "Enter appliedAnnotation - AnnotationBase");
    AnnotationBase baseAnnot = (AnnotationBase) newAnnot;

    if (baseAnnot.activeSession == null) {
      baseAnnot.setImagingSession(this.activeSession);
    }

    baseAnnot.setSecurityLevel(this.getSecurityLevel());

    BaseGraphicsSession baseSession = 
      (BaseGraphicsSession) this.activeSession;

    String user = baseSession.getActiveDocument().getUserName();

    baseAnnot.setCreationUser(user);

    // Marks the new annotation as changed since load.
    baseAnnot.setDirty(true);
    return true;
  }

  /**
   * Returns the unique ID of this annotation, generating one if needed.
   */
  public String getId() {
    if (annotData.getUniqueId() == null) {
      // An id is assigned only once; a session, when present, issues it, otherwise a random UUID
      // string is used, so the id never stays null after this call.
      if (this.activeSession != null) {
        annotData.setUniqueId(this.activeSession.getNewAnnotationId(this));
      } else {
        this.logger.log(Level.FINE, "*** NULL value for activeSession.");
        this.logger.log(Level.FINE, "Begin UUID.randomUUID");
        annotData.setUniqueId(UUID.randomUUID().toString());
        this.logger.log(Level.FINE, "Done UUID.randomUUID");
      }
    }
    return annotData.getUniqueId();
  }

  /**
   * Set imaging session
   */
  public void setImagingSession(GraphicsSession activeSession) {
    // A null session is ignored and any previously attached session is kept.
    if (activeSession == null) {
      this.logger.log(Level.FINE, 
                      "*** In setImagingSession activeSession is null");
      return;
    }
    this.activeSession = activeSession;
    // Runs after the session is stored so that getId can obtain the id from this session instead
    // of falling back to a random UUID.
    annotData.setUniqueId(getId());
    this.logger.log(Level.FINE, "New Annotation: " + 
                    annotData.getUniqueId());
  }

  /**
   * Get imaging session
   */
  public GraphicsSession getImagingSession() {
    return this.activeSession;
  }

  /**
   * Similar to JavaBean getProperty in order to grab
   * the value from the class libraries.
   */
  protected String generateAccessorMethodName(String javaProperty) {
    // Capitalises the first character and prefixes "get", e.g. "pageNumber" becomes
    // "getPageNumber"; an empty string would throw, which interrogateProperty avoids by rejecting
    // it first.
    String accessorName = 
      "get" + javaProperty.substring(0, 1).toUpperCase() + 
      javaProperty.substring(1, javaProperty.length());
    return accessorName;
  }

  /**
   * Returns the security level, resolving it through the active session
   * when it has not been set yet.
   */
  public SecurityLevel getSecurityLevel() {
    // The level is looked up only when none is cached and a session exists; once resolved it is
    // cached, and without a session this returns the cached value, possibly null.
    if (!this.defaultSecurityWasSet && this.securityLevel == null && this.activeSession != null) {
      ImagingGuiAnnot guiAnnot = ((ImagingGuiAnnot)this.annotData);
      String securitySetting = guiAnnot.getSecuritySetting();
      // A null or empty stored setting means the session's default level; any other text is handed
      // to the session to build the matching level.
      if (null == securitySetting || 0 == securitySetting.length()) {
        this.securityLevel = this.activeSession.getDefaultSecurityLevel();
      } else {
        //A setting is stored on the annotation data; resolve it.
        this.securityLevel = 
            this.activeSession.getSecurityLevelInstance(((ImagingGuiAnnot)this.annotData).getSecuritySetting());        
      }
    }
    return securityLevel;
  }

  public String getSecurityLevelData() {
    return this.getSecurityLevel().getData();
  }

  /**
   * Keeps the cached level and the record's stored setting in step, storing the level's getData()
   * text or null, and always notifies listeners afterwards, even when the level is cleared.
   */
  public void setSecurityLevel(SecurityLevel securityLevel) {
    ImagingGuiAnnot guiAnnot = ((ImagingGuiAnnot)this.annotData);

    if (null == securityLevel) {
      this.logger.log(Level.FINE, this.getClass().getName() + 
        " - setSecurityLevel - security level change to null");

      this.securityLevel = securityLevel;
      guiAnnot.setSecuritySetting(null);
    } else {
      this.logger.log(Level.FINE, this.getClass().getName() + 
        " - setSecurityLevel - security level change - " + 
        securityLevel.getClass().getName());

      this.securityLevel = securityLevel;
      guiAnnot.setSecuritySetting(securityLevel.getData());
    }
    fireAnnotationChanged(new AnnotationChangeEvent(this));
  }

  /**
   * JavaBean like property queries
   */
  public Object interrogateProperty(String javaProperty) {
    logger.log(Level.FINE, "Enter interrogateProperty");
    // Null or empty names return null without a reflective lookup.
    if (javaProperty == null || javaProperty.length() < 1)
      return null;

    logger.log(Level.FINE, 
               "in interrogateProperty " + javaProperty);

    Object propertyValue = null;

    //Look up the public no-argument accessor for the property
    Method accessorMethod;
    Class[] parameterTypes = new Class[0];
    try {
      // getMethod only finds public methods, including inherited ones, so a property backed by a
      // non-public getter counts as not found.
      accessorMethod = this.getClass().getMethod(generateAccessorMethodName(javaProperty), 
                                                 parameterTypes);
    } catch (NoSuchMethodException e) {
      logger.log(Level.FINE, "No such method", e);
      accessorMethod = null;
    }

    if (accessorMethod != null) {
      final Object[] args = new Object[0];
      try {
        // A missing accessor or one that throws is logged at FINE and yields null, so a null
        // result can't tell "no such property" apart from a null value.
        propertyValue = accessorMethod.invoke(this, args);
      } catch (IllegalAccessException e) {
        logger.log(Level.FINE, "Illegal access", e);
      } catch (InvocationTargetException e) {
        logger.log(Level.FINE, 
                   "Invocation target exception", e);
      }
    }
    return propertyValue;
  }

  public int getAssignedPageNumber() {
    return annotData.getPageNumber();
  }

  public void setAssignedPageNumber(int pageNum) {
    annotData.setPageNumber(pageNum);
  }

  /**
   * The creation date is stored as the current time's Date.toString() text.
   */
  public void setCreationUser(String user) {
    annotData.setCreatedBy(user);
    String utc = 
      Calendar.getInstance(Locale.getDefault()).getTime().toString();
    annotData.setCreateDate(utc);
  }

  public void setModificationUser(String user) {
    annotData.setModifiedBy(user);
    String utc = 
      Calendar.getInstance(Locale.getDefault()).getTime().toString();
    annotData.setModifiedDate(utc);
  }

  /**
   * Builds one surface annotation per record, in the set's order, choosing the class from the
   * record's runtime type, e.g. a NoteAnnot becomes a StickyNote.
   */
  public static List<Annotation> generateAnnotationsFromManager(GraphicsSession session,
                                                      AnnotationSet annotations) {
    List<Annotation> ret = new ArrayList<Annotation>();

    for (ImagingBaseAnnot annot : annotations.getAnnotationList()) {
      Annotation annotation = null; 
        if (annot instanceof HighlightAnnot) {
          annotation = new Hilight(session, annot);
        } else if (annot instanceof LineAnnot) {
          annotation = new Line(session, annot);
        } else if (annot instanceof RedactAnnot) {
          annotation = new Redaction(session, annot);
        } else if (annot instanceof StampAnnot) {
          annotation = new Stamp(session, annot);
        } else if (annot instanceof NoteAnnot) {
          annotation = new StickyNote(session, annot);
        } else if (annot instanceof TextAnnot) {
          annotation = new Text(session, annot);
        } else if (annot instanceof RotationAnnot) {
          annotation = new Rotation(session, annot);
        } 
        
        // The viewer's main work area is cast to a listener and registered on every created
        // annotation, so it hears each later setSecurityLevel change.
        AnnotationChangeListener annotationChangeListener = (AnnotationChangeListener)session.getImagingViewer().getMainWorkArea();
        annotation.addAnnotationChangeListener(annotationChangeListener);

        ret.add(annotation);

    }
    return ret;
  }

  /**
   * Returns no tooltip text by default.
   */
  @Override
  public String getSurfaceToolTip() {
    return null;
  }

  @Override
  public void addAnnotationChangeListener(AnnotationChangeListener newListener) {
      annotationChangeListeners.add(AnnotationChangeListener.class, newListener);
  }

  public void removeAnnotationChangeListener(AnnotationChangeListener listener) {
      annotationChangeListeners.remove(AnnotationChangeListener.class, listener);
  }

  public void fireAnnotationChanged(AnnotationChangeEvent evt) {
      Object[] listeners = annotationChangeListeners.getListenerList();
      // EventListenerList returns a flat array of [class, listener] pairs, so the index steps by
      // two and the listener sits at i+1.
      for (int i = 0; i < listeners.length; i+=2) {
          if (AnnotationChangeListener.class == listeners[i]) {
              ((AnnotationChangeListener)listeners[i+1]).annotationChanged(evt);
          }
      }
  }

  public ImagingBaseAnnot.AnnotationType getAnnotationType() {
    return this.annotData.getAnnnotType();
  }
  
  public JComponent getStaticInfoComponent() {
      return null;
  }
}
