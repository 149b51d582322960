/*
 * Converts an annotation document in the newer XML format into the older serialized annotation
 * stream. A static JAXB context for the nextgenannot package is built once when the class loads.
 * convertNewToOldAnnotStream unmarshals the input into a Document and walks each Page. It turns
 * the page orientation and each page annotation (redaction, highlight, text, stamp, note, line)
 * into the matching old annotation type, and collects them in one AnnotationSet. angleMatch
 * decides which box corners a line runs between, setAuditEvents copies creator and modifier
 * details, and AnnotSerializer turns the finished set into the returned stream.
 */
package oracle.imaging.repository.ucm;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import oracle.external.annots.AnnotPoint;
import oracle.external.annots.AnnotationAccessHelper;
import oracle.external.annots.HighlightAnnot;
import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.LineAnnot;
import oracle.external.annots.NoteAnnot;
import oracle.external.annots.RedactAnnot;
import oracle.external.annots.RotationAnnot;
import oracle.external.annots.StampAnnot;
import oracle.external.annots.TextAnnot;
import oracle.imaging.ImagingException;
import oracle.imaging.RenderingException;
import oracle.imaging.common.SecureXmlUnmarshaller;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import imaging.viewer.model.document.AuditEvent;
import imaging.viewer.model.document.AuditEventType;
import imaging.viewer.model.document.Document;
import imaging.viewer.model.document.ObjectFactory;
import imaging.viewer.model.document.Page;
import imaging.viewer.model.document.PageAnnotation;
import oracle.imaging.rendering.surfaces.session.AnnotationId;
import oracle.imaging.session.SessionContext;

/**
 * Helper class to assist with UCM annotation import and export.
 */
public class UcmAnnotationUtils {

/**
 * Shared context for the nextgenannot binding classes, created once by the static block below and
 * reused by every conversion.
 */
public static JAXBContext jaxbContext = null; 

static{
    try 
    { 
      // Using ObjectFactory's class loader ties the package lookup to the loader that holds the
      // generated binding classes.
      ClassLoader cl = 
        ObjectFactory.class.getClassLoader(); 

      jaxbContext =
        JAXBContext.newInstance("imaging.viewer.model.document", cl);
    } 
    catch ( JAXBException e )
      { 
      } 
  }


/**
 * Returns the old-format serialized stream for the given new-format stream, and puts documentId
 * into every unique id it produces. Any RenderingException raised while adding to the set or
 * serializing is rethrown as ImagingException with the session user's locale.
 */
public static InputStream convertNewToOldAnnotStream(String documentId, 
                                              InputStream newAnnotStream) throws ImagingException
  {
    // Collects every converted annotation from all pages; it is serialized only after the last
    // page is processed.
    AnnotationSet annotSet = new AnnotationSet();
    Unmarshaller unmarshaller =null;
    try 
    { 
       // A fresh Unmarshaller is made on each call because JAXB unmarshallers are not thread-safe,
       // while the shared context is.
       unmarshaller = jaxbContext.createUnmarshaller();
    } 
    catch ( JAXBException e )
    { 
    } 
    Document document = null;
    try {
        document = 
                (Document)SecureXmlUnmarshaller.unmarshal(unmarshaller, newAnnotStream);
    } catch (JAXBException e) {
        throw new ImagingException(SessionContext.getUserLocale(),e);
    } 
    
    // The version is carried over unchanged from the source document.
    annotSet.setVersion(document.getVersion());
    
    // Go through the nodes and convert
    int noNotes=1;
    
    
    // Pages are handled in document order, and page.getId() becomes the page number on every
    // annotation created for that page.
    for(Page page:document.getPage())
    {
        // Process Page Rotation if not 0
        if (page.getOrientation()!=0)
        {
            // A page with non-zero orientation becomes one RotationAnnot carrying that
            // orientation; a page at 0 produces none.
            RotationAnnot rotAnnot = new RotationAnnot(page.getOrientation());
            rotAnnot.setPageNumber(page.getId());
            // assign a unique id
            AnnotationId idGen = new AnnotationId("IPM", documentId, 
                                                  rotAnnot.getAnnnotType().toString());
            String createdId = null;
            // Rotation ids are randomized rather than built from a source id, because the rotation
            // comes from the page itself and not from a PageAnnotation.
            idGen.randomizeUniqueId();
            createdId = idGen.toString();
            rotAnnot.setUniqueId(createdId);
            try 
            {
                annotSet.addAnnotation(rotAnnot);
            }
            catch (RenderingException e) {
                throw new ImagingException(SessionContext.getUserLocale(),e);    
            } 
        }
        
        // Process page Annotations 
         
         Iterator<PageAnnotation> iter= page.getRedactOrHighlightOrLine().iterator();
            while(iter.hasNext()){
              // The type is chosen by comparing the runtime class name case-insensitively. The
              // blocks below are independent ifs, so an annotation of any other class is skipped
              // without error.
              PageAnnotation pageAnnot=iter.next();
           // iteration for redaction
         if(pageAnnot.getClass().getName().equalsIgnoreCase("imaging.viewer.model.document.RedactAnnotation"))
         {
             RedactAnnot redactAnnot = new RedactAnnot();
             // The source gives a top-left location plus width and height, while the old format
             // takes opposite corners. For example, loc (0.1, 0.2) with size (0.3, 0.1) gives
             // start (0.1, 0.2) and end (0.4, 0.3).
             AnnotPoint startPoint=new AnnotPoint(pageAnnot.getLocX(), pageAnnot.getLocY());
             AnnotPoint endPoint=new AnnotPoint(pageAnnot.getLocX()+pageAnnot.getWidth(), pageAnnot.getLocY()+pageAnnot.getHeight());
             redactAnnot.setStartPoint(startPoint);
             redactAnnot.setEndPoint(endPoint);
             redactAnnot.setColor(pageAnnot.getBgColor());
             setAuditEvents(pageAnnot, redactAnnot);
             redactAnnot.setUniqueId("IPM"+ "-" + documentId + "-" + redactAnnot.getAnnnotType() 
                                       + "-" + pageAnnot.getId());
             redactAnnot.setPageNumber(page.getId());
             // Editable maps to a cleared read-only flag; otherwise the flag is set.
             if (pageAnnot.isEditable())
                AnnotationAccessHelper.clearReadOnlyFlag(redactAnnot); 
             else
                AnnotationAccessHelper.setReadOnlyFlag(redactAnnot); 
             // Permission values are matched case-insensitively against three names. Any other
             // value leaves the security setting as the new annotation had it.
             if(pageAnnot.getPermissions().value().equalsIgnoreCase("hidden"))
                redactAnnot.setSecuritySetting("HIDDEN");
             if(pageAnnot.getPermissions().value().equalsIgnoreCase("standard"))
                redactAnnot.setSecuritySetting("STANDARD");   
             if(pageAnnot.getPermissions().value().equalsIgnoreCase("restricted"))
                redactAnnot.setSecuritySetting("RESTRICTED");
        
             try 
               {
                         annotSet.addAnnotation(redactAnnot);
               
               }    
                 catch (RenderingException e) {
                      throw new ImagingException(SessionContext.getUserLocale(),e);    
                  }
             
            }
         // Iteration for Highlight    
          if(pageAnnot.getClass().getName().equalsIgnoreCase("imaging.viewer.model.document.HighlightAnnotation"))
             {
                  
                 HighlightAnnot highlightAnnot = new HighlightAnnot();
                 AnnotPoint startPoint=new AnnotPoint(pageAnnot.getLocX(), pageAnnot.getLocY());
                 AnnotPoint endPoint=new AnnotPoint(pageAnnot.getLocX()+pageAnnot.getWidth(), pageAnnot.getLocY()+pageAnnot.getHeight());
               
                highlightAnnot.setStartPoint(startPoint);
                highlightAnnot.setEndPoint(endPoint);
                highlightAnnot.setColor(pageAnnot.getBgColor());
                setAuditEvents(pageAnnot, highlightAnnot);
                // Opacity is scaled to a whole percentage, so 0.35 becomes 35.
                highlightAnnot.setOpacity(Math.round(pageAnnot.getOpacity()*100));
                // Unique ids follow the form IPM-documentId-type-sourceId, so the same source
                // annotation always maps to the same id.
                highlightAnnot.setUniqueId("IPM"+ "-" + documentId + "-" + highlightAnnot.getAnnnotType() 
                                       + "-" + pageAnnot.getId());
                highlightAnnot.setPageNumber(page.getId());
                if (pageAnnot.isEditable())
                   AnnotationAccessHelper.clearReadOnlyFlag(highlightAnnot); 
                else
                   AnnotationAccessHelper.setReadOnlyFlag(highlightAnnot); 
                
                if(pageAnnot.getPermissions().value().equalsIgnoreCase("hidden"))
                    highlightAnnot.setSecuritySetting("HIDDEN");
                if(pageAnnot.getPermissions().value().equalsIgnoreCase("standard"))
                    highlightAnnot.setSecuritySetting("STANDARD");   
                if(pageAnnot.getPermissions().value().equalsIgnoreCase("restricted"))
                    highlightAnnot.setSecuritySetting("RESTRICTED");
                 try 
                   {
                             annotSet.addAnnotation(highlightAnnot);
                   
                   }    
                     catch (RenderingException e) {
                          throw new ImagingException(SessionContext.getUserLocale(),e);    
                      }
              
             }
           //Iteration for Text
          if(pageAnnot.getClass().getName().equalsIgnoreCase("imaging.viewer.model.document.TextAnnotation"))
            {  
             TextAnnot textAnnot = new TextAnnot();
             AnnotPoint startPoint=new AnnotPoint(pageAnnot.getLocX(), pageAnnot.getLocY());
             AnnotPoint endPoint=new AnnotPoint(pageAnnot.getLocX()+pageAnnot.getWidth(), pageAnnot.getLocY()+pageAnnot.getHeight());
             textAnnot.setStartPoint(startPoint);
             textAnnot.setEndPoint(endPoint);
             textAnnot.setColor(pageAnnot.getBgColor());
             // Text annotations keep both colors: the background for the box and the foreground
             // for the text.
             textAnnot.setTextColor(pageAnnot.getFgColor());
             // Null or empty text is replaced by a single space, so the old annotation never gets
             // empty content.
             if(pageAnnot.getText()==null || pageAnnot.getText().length()==0)
               textAnnot.setTextContent(" ");
             else   
               textAnnot.setTextContent(pageAnnot.getText());
             textAnnot.setBorderColor(pageAnnot.getBorderColor());
             setAuditEvents(pageAnnot, textAnnot);
             textAnnot.setOpacity(Math.round(pageAnnot.getOpacity()*100));
             if (pageAnnot.isEditable())
                AnnotationAccessHelper.clearReadOnlyFlag(textAnnot); 
             else
                AnnotationAccessHelper.setReadOnlyFlag(textAnnot); 
             textAnnot.setRotation(TextAnnot.TextRotationStops.valueOf(pageAnnot.getOrientation()));
             // A missing or non-positive font height falls back to 12, and a missing or empty font
             // name falls back to Arial.
             if (pageAnnot.getFontHeight() != null && 
                 pageAnnot.getFontHeight().intValue() > 0)
               textAnnot.setFontHeight(pageAnnot.getFontHeight());
             else
                 textAnnot.setFontHeight(12);
             
             if (pageAnnot.getFontName()!= null &&
                 pageAnnot.getFontName().length() > 0)
               textAnnot.setFontName(pageAnnot.getFontName());
             else
               textAnnot.setFontName("Arial");
                 
             textAnnot.setUniqueId("IPM"+ "-" + documentId + "-" + textAnnot.getAnnnotType().toString() 
                                       + "-" + pageAnnot.getId());
             textAnnot.setPageNumber(page.getId());
             if(pageAnnot.getPermissions().value().equalsIgnoreCase("hidden"))
               textAnnot.setSecuritySetting("HIDDEN");
             if(pageAnnot.getPermissions().value().equalsIgnoreCase("standard"))
               textAnnot.setSecuritySetting("STANDARD");   
             if(pageAnnot.getPermissions().value().equalsIgnoreCase("restricted"))
               textAnnot.setSecuritySetting("RESTRICTED");
             
            
              try 
                {
                    annotSet.addAnnotation(textAnnot);
            
                }    
                catch (RenderingException e) {
                    throw new ImagingException(SessionContext.getUserLocale(),e);    
                }
            }  
  
          // Iteration for StampAnnot
          if(pageAnnot.getClass().getName().equalsIgnoreCase("imaging.viewer.model.document.StampAnnotation"))
           {
            StampAnnot  stampAnnot= new StampAnnot();
            AnnotPoint placementPoint=null;
            
            // The stored center is used only when both coordinates are positive; otherwise the box
            // center is computed. For example, loc (0.2, 0.4) with size (0.1, 0.2) gives (0.25,
            // 0.5).
            if(pageAnnot.getCenterX() > 0 && pageAnnot.getCenterY() > 0)
              placementPoint=new AnnotPoint(pageAnnot.getCenterX(), pageAnnot.getCenterY()); 
            else
                placementPoint=new AnnotPoint(pageAnnot.getLocX()+pageAnnot.getWidth()/2, pageAnnot.getLocY()+pageAnnot.getHeight()/2);
            
            stampAnnot.setPlacementPoint(placementPoint);
            // Stamps take their color from the foreground color, while notes, highlights and
            // redactions use the background color.
            stampAnnot.setColor(pageAnnot.getFgColor());
            if (pageAnnot.isEditable())
               AnnotationAccessHelper.clearReadOnlyFlag(stampAnnot); 
            else
               AnnotationAccessHelper.setReadOnlyFlag(stampAnnot); 
            
            setAuditEvents(pageAnnot, stampAnnot);
            stampAnnot.setRotation(StampAnnot.StampRotationStops.valueOf(pageAnnot.getOrientation()));
            // The stamp type name is the background image value with its first seven characters
            // dropped, and the rest is looked up with StampType.valueOf.
            stampAnnot.setStampType(StampAnnot.StampType.valueOf(pageAnnot.getBgImage().substring(7)));
            stampAnnot.setOpacity(Math.round(pageAnnot.getOpacity()*100));
               stampAnnot.setUniqueId("IPM"+ "-" + documentId + "-" + stampAnnot.getAnnnotType()
                                       + "-" + pageAnnot.getId());
               stampAnnot.setPageNumber(page.getId());
               if(pageAnnot.getPermissions().value().equalsIgnoreCase("hidden"))
                    stampAnnot.setSecuritySetting("HIDDEN");
               if(pageAnnot.getPermissions().value().equalsIgnoreCase("standard"))
                    stampAnnot.setSecuritySetting("STANDARD");   
               if(pageAnnot.getPermissions().value().equalsIgnoreCase("restricted"))
                    stampAnnot.setSecuritySetting("RESTRICTED");
            
              try 
                {
                    annotSet.addAnnotation(stampAnnot);
            
                }    
                catch (RenderingException e) {
                    throw new ImagingException(SessionContext.getUserLocale(),e);    
                }
            }    
          
         //Iteration for Note
         if(pageAnnot.getClass().getName().equalsIgnoreCase("imaging.viewer.model.document.NoteAnnotation"))    
         {
            NoteAnnot noteAnnot=new NoteAnnot();
            AnnotPoint placementPoint=null;
            if(pageAnnot.getCenterX() > 0 && pageAnnot.getCenterY() > 0)
              placementPoint=new AnnotPoint(pageAnnot.getCenterX(), pageAnnot.getCenterY()); 
            else
               placementPoint=new AnnotPoint(pageAnnot.getLocX()+pageAnnot.getWidth()/2, pageAnnot.getLocY()+pageAnnot.getHeight()/2);  
            
            noteAnnot.setPlacementPoint(placementPoint);
            noteAnnot.setColor(pageAnnot.getBgColor());
            setAuditEvents(pageAnnot, noteAnnot);
            // Notes keep the raw orientation value instead of a rotation stop.
            noteAnnot.setRotationValue(pageAnnot.getOrientation());    
            if(pageAnnot.getNote()==null || pageAnnot.getNote().length()==0)
               noteAnnot.setNoteText(" "); 
            else                                                  
               noteAnnot.setNoteText(pageAnnot.getNote());
            if (pageAnnot.isEditable())
               AnnotationAccessHelper.clearReadOnlyFlag(noteAnnot); 
            else
               AnnotationAccessHelper.setReadOnlyFlag(noteAnnot); 
            // Note ids come from one counter that starts at 1 and runs across all pages. The third
            // note in the document gets 3, whatever page it is on.
            noteAnnot.setNoteId(noNotes);
            noNotes++;  
            noteAnnot.setOpacity( Math.round(pageAnnot.getOpacity()*100));    
            noteAnnot.setUniqueId("IPM"+ "-" + documentId + "-" + noteAnnot.getAnnnotType()
                                       + "-" + pageAnnot.getId());
            noteAnnot.setPageNumber(page.getId());
            if(pageAnnot.getPermissions().value().equalsIgnoreCase("hidden"))
                noteAnnot.setSecuritySetting("HIDDEN");
            if(pageAnnot.getPermissions().value().equalsIgnoreCase("standard"))
                noteAnnot.setSecuritySetting("STANDARD");   
            if(pageAnnot.getPermissions().value().equalsIgnoreCase("restricted"))
                noteAnnot.setSecuritySetting("RESTRICTED");
            
              try 
                {
                    annotSet.addAnnotation(noteAnnot);
            
                }    
                catch (RenderingException e) {
                    throw new ImagingException(SessionContext.getUserLocale(),e);    
                }
        
        
         }

          // Iteration for Line
          if(pageAnnot.getClass().getName().equalsIgnoreCase("imaging.viewer.model.document.LineAnnotation"))    
          {
             LineAnnot lineAnnot=new LineAnnot();
             // The target line direction in degrees is the orientation plus 45, wrapped once it
             // reaches 360. For example, orientation 330 gives 375, which is reduced to 15.
             int angle = pageAnnot.getOrientation() + 45;
             if (angle >= 360) angle -= 360;
             
             float startLocX = 0.0f;
             float startLocY = 0.0f;
             float endLocX = 0.0f;
             float endLocY = 0.0f;
             
             // Start processing. 
             float width =  pageAnnot.getWidth();
             float height = pageAnnot.getHeight();
             
             // Round off edges given in scientific notation. 
             if (String.valueOf(width).toLowerCase().contains("e"))
             {
               DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US)); 
               df.setMaximumFractionDigits(3); 
               width = Float.parseFloat(df.format(width));
             } 
             if (String.valueOf(height).toLowerCase().contains("e"))
             {
               DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US)); 
               df.setMaximumFractionDigits(3); 
               height = Float.parseFloat(df.format(height));
             } 

             // The first candidate runs from the top-left corner to the opposite corner.
             startLocX = pageAnnot.getLocX();
             startLocY = pageAnnot.getLocY();

             endLocX = pageAnnot.getLocX()+width;
             endLocY = pageAnnot.getLocY()+height;
             
             boolean doesAngleMatch = false;

             // if does not match the angle 
             // now swap the two 4 points 
             
             doesAngleMatch = angleMatch(startLocX, startLocY, endLocX, endLocY, angle);
             // Each fallback tries another diagonal of the same box until the computed direction
             // equals the target angle. For a box of equal width and height with orientation 90,
             // the target is 135, and the second pairing, from (x+width, y) to (x, y+height),
             // points that way.
             if (!doesAngleMatch)
             {
                 // try second corner pairing 
                 startLocX = pageAnnot.getLocX()+width;
                 startLocY = pageAnnot.getLocY();

                 endLocX = pageAnnot.getLocX();
                 endLocY = pageAnnot.getLocY()+height;
                 doesAngleMatch = angleMatch(startLocX, startLocY, endLocX, endLocY, angle);
                 if (!doesAngleMatch)
                 {
                     // try third corner pairing 
                     startLocX = pageAnnot.getLocX();
                     startLocY = pageAnnot.getLocY()+height;

                     endLocX = pageAnnot.getLocX()+width;
                     endLocY = pageAnnot.getLocY();
                     doesAngleMatch = angleMatch(startLocX, startLocY, endLocX, endLocY, angle);
                     if (!doesAngleMatch)
                     {
                         // try fourth corner pairing 
                         startLocX = pageAnnot.getLocX() + width;
                         startLocY = pageAnnot.getLocY() + height;

                         endLocX = pageAnnot.getLocX();
                         endLocY = pageAnnot.getLocY();
                         doesAngleMatch = angleMatch(startLocX, startLocY, endLocX, endLocY, angle);
                         // When no pairing matches, the fourth pairing's points are kept and used
                         // as they are.
                         if (!doesAngleMatch)
                         {
                            System.out.println("No Match found!!");
                         }
                     }
                 }
             }

            

             // now check the range
             if (startLocX > 1.0)
             {
                 // Any coordinate above 1.0 is pulled back by 0.01, so an end X of 1.05 becomes
                 // 1.04; coordinates at or below 1.0 are left untouched.
                 startLocX -= 0.01f;
             }
             if (startLocY > 1.0)
             {
                 startLocY -= 0.01f;
             }
             if (endLocX > 1.0)
             {
                 endLocX -= 0.01f;
             }
             if (endLocY > 1.0)
             {
                 endLocY -= 0.01f;
             }
             
                           
            AnnotPoint startPoint=new AnnotPoint(startLocX, startLocY);
            AnnotPoint endPoint=new AnnotPoint(endLocX, endLocY);
            lineAnnot.setStartPoint(startPoint);
            lineAnnot.setEndPoint(endPoint);
            // Line color comes from the foreground color.
            lineAnnot.setColor(pageAnnot.getFgColor());
            setAuditEvents(pageAnnot, lineAnnot);
            // Arrow type and line weight come from custom fields. The arrow type must name an
            // ArrowType constant, and the weight must parse as an integer.
            lineAnnot.setArrowType(LineAnnot.ArrowType.valueOf(pageAnnot.getCustomField("arrowType")));
            lineAnnot.setLineWeight(Integer.parseInt(pageAnnot.getCustomField("lineWeight")));  
            lineAnnot.setUniqueId("IPM"+ "-" + documentId + "-" + lineAnnot.getAnnnotType() 
                                       + "-" + pageAnnot.getId());
            lineAnnot.setPageNumber(page.getId());
            if (pageAnnot.isEditable())
                 AnnotationAccessHelper.clearReadOnlyFlag(lineAnnot); 
            else
                 AnnotationAccessHelper.setReadOnlyFlag(lineAnnot); 
            if(pageAnnot.getPermissions().value().equalsIgnoreCase("hidden"))
                 lineAnnot.setSecuritySetting("HIDDEN");
            if(pageAnnot.getPermissions().value().equalsIgnoreCase("standard"))
                 lineAnnot.setSecuritySetting("STANDARD");   
            if(pageAnnot.getPermissions().value().equalsIgnoreCase("restricted"))
                                 lineAnnot.setSecuritySetting("RESTRICTED");
            
              try 
                {
                    annotSet.addAnnotation(lineAnnot);
            
                }    
                catch (RenderingException e) {
                    throw new ImagingException(SessionContext.getUserLocale(),e);    
                }
            
        
          }
           
            }
        
        }
        
         
    // Create the stream containing serialized old annotations and return it
    AnnotSerializer serializer = new AnnotSerializer();
    try{
      // Serializes the whole set once every page is converted; this stream is the method's only
      // output.
      return( serializer.serializeAnnotations(annotSet));
    }
    catch (RenderingException re){
      throw new ImagingException(SessionContext.getUserLocale(),re);    
        }
  }
    

    /**
     * Tests whether the line from start to end points in the given whole-degree direction. atan2
     * gives degrees from -180 to 180, and negative values get 360 added, so -45 becomes 315. The
     * value is then truncated to an int before the exact compare, so 134.9 becomes 134 and fails a
     * target of 135.
     */
    private static boolean angleMatch(float startLocX, float startLocY, float endLocX, float endLocY, int angle) 
    {
        double angleInRadian = Math.atan2(endLocY - startLocY, endLocX - startLocX);

    // Convert to degrees
    float calcAngle = (float)Math.toDegrees(angleInRadian);

    if (calcAngle < 0.0)
    {
        // realign to the 360-deg system
        calcAngle += 360.0;
    }

    // since angle we are comparing with is only an integer cast float to int
    int calcAngleInt = (int)calcAngle;

    return (calcAngleInt == angle);
}

    /**
     * Copies creator and modifier details from the source audit events onto the old annotation.
     * Events are read in list order, so when there are several CREATED or MODIFIED events the last
     * one wins.
     */
    private static void setAuditEvents(PageAnnotation pageAnnot,
                                       ImagingBaseAnnot oldAnnot){
        List<AuditEvent> auditEvents = pageAnnot.getAuditEvent();
        Iterator<AuditEvent> iter=auditEvents.iterator();
        // Created-on values are turned into text and parsed with this US-locale pattern, and the
        // resulting Date's own toString becomes the stored date string.
        DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
        while(iter.hasNext()){
            AuditEvent audEvt = iter.next();
            if (audEvt.getType() == AuditEventType.CREATED ) {
                oldAnnot.setCreatedBy(audEvt.getCreatedBy());
                // The user is assigned before parsing, so a date that does not fit the pattern
                // leaves only the date unset.
                try {
                    oldAnnot.setCreateDate(formatter.parse(audEvt.getCreatedOn().toString()).toString());
                } catch (ParseException e) {
                    System.out.println("Parse exception in Created");
                }
            }
             if (audEvt.getType() == AuditEventType.MODIFIED ) {
                 // The modifier name comes from the MODIFIED event's createdBy value, and its
                 // createdOn value supplies the modified date.
                 oldAnnot.setModifiedBy(audEvt.getCreatedBy());
                 try {
                     oldAnnot.setModifiedDate(formatter.parse(audEvt.getCreatedOn().toString()).toString());
                 } catch (ParseException e) {
                     System.out.println("Parse exception in Modified");
                 }
             }
            
            
        }  
      
        
    }
}
