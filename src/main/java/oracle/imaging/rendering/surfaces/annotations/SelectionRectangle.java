/*
 * Provides an abstract, temporary rectangle that is drawn while a selection is dragged out, with
 * its two corners held in annotData. The start point is treated as top-left and the end point as
 * bottom-right. Rendering happens only in Placement mode, and the useGoodBadSelectionTest and
 * isBadSelection hooks let subclasses colour it red or green instead of grey. Grab-handle drags
 * edit the stored corners directly, and interrogateProperty reads any public getter by its
 * property name through reflection.
 */
package oracle.imaging.rendering.surfaces.annotations;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.external.annots.AnnotPoint;
import oracle.external.annots.HighlightAnnot;
import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.ImagingGuiAnnot;
import oracle.external.annots.RectangleBaseAnnot;
import oracle.imaging.rendering.surfaces.DocumentPointImpl;
import oracle.imaging.rendering.surfaces.DrawStateProvider;
import oracle.imaging.rendering.surfaces.GrabPoint;
import oracle.imaging.rendering.surfaces.ImagingGraphics;
import oracle.imaging.rendering.surfaces.annotations.base.Annotation;

public abstract class SelectionRectangle implements Annotation {

	protected Logger logger = Logger.getLogger("oracle.imaging.service");		
	
	/**
	 * Starts as a HighlightAnnot, but the geometry methods cast it to RectangleBaseAnnot, so any
	 * replacement data must be one.
	 */
	protected ImagingGuiAnnot annotData = new HighlightAnnot();

	
	protected Boolean isSelectionRectangle()
	{
		return true;
	}
	
	/**
	 * Subclasses that return true here get red or green placement feedback depending on
	 * isBadSelection; otherwise the rectangle is always light grey.
	 */
	protected Boolean useGoodBadSelectionTest() 
	{
		return false;
	}

	protected Boolean isBadSelection(ImagingGraphics imagingGfxs) 
	{
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public void renderAnnotation(ImagingGraphics imagingGfxs, RenderMode renderMode) {
		logger.log (Level.FINE, "Enter renderAnnotation - " + this.getClass().getSimpleName());
		try {
			// Render the selection rectangle
			if(renderMode == RenderMode.Placement) {

				// Every colour is drawn at half opacity. Modes other than Placement draw nothing,
				// so the rectangle disappears once placement ends.
				if (useGoodBadSelectionTest())
				{
					if (isBadSelection(imagingGfxs)) 
					{
						imagingGfxs.drawPlacementRectangle(Color.RED, 0.5f); 
					}
					else
					{
						imagingGfxs.drawPlacementRectangle(Color.GREEN, 0.5f); 
					}
				}
				else
				{
					imagingGfxs.drawPlacementRectangle(Color.LIGHT_GRAY, 0.5f); 
				}	
			}
					
		} catch (Exception ee)
		{
			logger.log (Level.FINE, "renderAnnotation didn't successfully complete.", ee);
		}
		finally
		{
			logger.log (Level.FINE, "Exit renderAnnotation - " + this.getClass().getSimpleName());
		}

	}


	/** Perform hit detection for the selection rectangle.
	 *
	 * Check to see if the test point is contained in rectangle defined by start and end points.
	 * @param testPoint The point to be checked
	 * @return return true if the point is contained in the rectangle defined by the start and endpoints
	 */
	public Boolean isHit(DocumentPoint testPoint) { 

		RectangleBaseAnnot ha  = (RectangleBaseAnnot) annotData;
		DocumentPoint topLeft = new DocumentPointImpl(ha.getStartPoint().getX(), ha.getStartPoint().getY());
		DocumentPoint bottomRight = new DocumentPointImpl(ha.getEndPoint().getX(), ha.getEndPoint().getY());

		if ((bottomRight == null) || (topLeft == null))
		{
			return false;
		}	
		
		// Whether a point counts as inside is decided entirely by DocumentPoint.isContainedIn
		// using the stored start and end corners.
		return testPoint.isContainedIn(topLeft, bottomRight);
	}
		
	public void updateGrabPoint(GrabPoint.GrabBoxType grabPointType,
								DocumentPoint newLocation) {
		
		// Writes new AnnotPoints straight into annotData without firing any change event. Edge
		// handles change one coordinate of a single corner, while the mixed corners use one
		// coordinate from each stored point.
		RectangleBaseAnnot ha  = (RectangleBaseAnnot) annotData;
		DocumentPoint topLeft = new DocumentPointImpl(ha.getStartPoint().getX(), ha.getStartPoint().getY());
		DocumentPoint bottomRight = new DocumentPointImpl(ha.getEndPoint().getX(), ha.getEndPoint().getY());

		switch(grabPointType) 
		{
			case	Center:
				DocumentPointImpl.moveCenterPoint(topLeft, bottomRight, newLocation);
				ha.setStartPoint(new AnnotPoint(topLeft.getX(), topLeft.getY()));
				ha.setEndPoint(new AnnotPoint(bottomRight.getX(), bottomRight.getY()));
				break;				
				
			case 	RectRight:
				DocumentPoint pt = bottomRight.moveToX(newLocation);
				ha.setEndPoint(new AnnotPoint(pt.getX(), pt.getY()));
				break;
				
			case 	RectLeft:
				pt = topLeft.moveToX(newLocation);
				ha.setStartPoint(new AnnotPoint(pt.getX(), pt.getY()));
				break;
				
			case 	RectTop:
				pt = topLeft.moveToY(newLocation);
				ha.setStartPoint(new AnnotPoint(pt.getX(), pt.getY()));
				break;
				
			case 	RectBottom:
				pt = bottomRight.moveToY(newLocation);
				ha.setEndPoint(new AnnotPoint(pt.getX(), pt.getY()));
				break;
				
			case 	UpperLeft:
				pt = topLeft.moveTo(newLocation);
				ha.setStartPoint(new AnnotPoint(pt.getX(), pt.getY()));
				break;
				
			case 	UpperRight:
				// The top edge belongs to the start point and the right edge to the end point, so
				// UpperRight must touch both stored points.
				pt = topLeft.moveToY(newLocation);
				ha.setStartPoint(new AnnotPoint(pt.getX(), pt.getY()));
				pt = bottomRight.moveToX(newLocation);
				ha.setEndPoint(new AnnotPoint(pt.getX(), pt.getY()));
				break;
				
			case 	BottomLeft:
				// The left edge comes from the start point and the bottom edge from the end point.
				pt = topLeft.moveToX(newLocation);
				ha.setStartPoint(new AnnotPoint(pt.getX(), pt.getY()));
				pt = bottomRight.moveToY(newLocation);
				ha.setEndPoint(new AnnotPoint(pt.getX(), pt.getY()));
				break;
				
			case 	BottomRight:
				pt = bottomRight.moveTo(newLocation);
				ha.setEndPoint(new AnnotPoint(pt.getX(), pt.getY()));
				break;
				
			// Handle types that have no case here leave the rectangle unchanged.
			default:
				break;
		}		
	}

	
	
	/**
	 * The supplied bounds are ignored; only the stored corners are used.
	 */
	public void updateGrabPoint(GrabPoint.GrabBoxType grabPointType, 
								DocumentPoint newLocation, 
								DocumentPoint topLeft, 
								DocumentPoint bottomRight) {
		this.updateGrabPoint(grabPointType, newLocation);
	}

	public DrawStateProvider.AnnotationPlacementType getAnnotationPlacementType() {
		return DrawStateProvider.AnnotationPlacementType.Custom;
	}


	public DrawStateProvider.AnnotationLayerType getAnnotationLayerType() {
		return DrawStateProvider.AnnotationLayerType.Over;
	}

	public DocumentPoint getTopLeft() {
		RectangleBaseAnnot ha  = (RectangleBaseAnnot) annotData;
		return new DocumentPointImpl(ha.getStartPoint().getX(), ha.getStartPoint().getY());
	}

	public DocumentPoint getBottomRight() {
		RectangleBaseAnnot ha  = (RectangleBaseAnnot) annotData;
		return new DocumentPointImpl(ha.getEndPoint().getX(), ha.getEndPoint().getY());
	}
	
	public Boolean appliedAnnotation(AnnotationPlacement annotationPlacement,
			Annotation newAnnot) {
		return null;
	}	
	
	/**
	 * Every instance reports this same fixed id.
	 */
	public String getId()
	{
		return "SelectionRectangle";
	}		

	/** 
	 * Get accessor method name by prepending `get` to the property name.
	 * @param javaProperty Name of the property.
	 * @return Accessor method name with the first character upper-cased.
	 */
	protected String generateAccessorMethodName(String javaProperty) {
		
		// Generate the accessor name...
		//	First letter `to UpperCase`.
		String accessorName = "get" + javaProperty.substring(0, 1).toUpperCase() 
							+ javaProperty.substring(1, javaProperty.length());
		
		// For example, "topLeft" becomes "getTopLeft". An empty string makes substring(0, 1)
		// throw, so callers must pass at least one character, as interrogateProperty ensures.
		return accessorName;						
	}
	
	
	/**
	 * Get the named property for an annotation.
	 * @param javaProperty	Name of property (first character may be lower case).
	 * @return The named property or null if the property isn't known to the annotation class.   
	 */
	public Object interrogateProperty(String javaProperty) {
		logger.log(Level.FINE, "Enter interrogateProperty");
		// Null or empty names return null here, before any accessor name is built.
		if( (javaProperty == null) || (javaProperty.length() < 1) ) {
			return null;
		}
		logger.log(Level.FINE, "in interrogateProperty " + javaProperty);
		Object propertyValue = null;
		
		Method m;			
		
		@SuppressWarnings("rawtypes") Class[] args = { };	// No arguments.
		try {
			// Get the method for requested property.
			m = this.getClass().getMethod(generateAccessorMethodName(javaProperty), args);
	        
		} catch (NoSuchMethodException e) {
			logger.log (Level.FINE, "Property not found", e);
			m = null;
		}

		if(m != null) {
			Object[] methodArgs = { };		// No arguments.				
			
			try {
				// Invoke the method to get the requested property's value.
				propertyValue = m.invoke(this, methodArgs);
				
			} catch (IllegalAccessException e) {
				logger.log (Level.FINE, "Illegal Access", e);
				
			} catch (InvocationTargetException e) {
				logger.log (Level.FINE, "Invocation Target Exception", e);
			}
			
		}

		return propertyValue;
	}		
	
	/** {@inheritDoc} */
	public int getAssignedPageNumber()
	{
		// Reads getPageNumber, while the setter below writes through setPage on the same data
		// object.
		return annotData.getPageNumber();
	}

	/** {@inheritDoc} */
	public void setAssignedPageNumber(int pageNum)
	{
		annotData.setPage(pageNum);
	}
	
	public ImagingBaseAnnot.AnnotationType getAnnotationType()
	{
		return null;
	}

}
