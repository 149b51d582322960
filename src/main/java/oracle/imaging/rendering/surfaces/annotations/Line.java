/*
 * Models a straight line annotation whose two endpoints, colour and arrow type live in the shared
 * annotData object, which is used both as a LineAnnot and as an ImagingGuiAnnot. renderAnnotation
 * reads that data and hands it to the ImagingGraphics draw call for the current render mode, and
 * it also records the background image dimensions that isHit later needs. Setters write into
 * annotData and fire an AnnotationChangeEvent, so listeners see every edit, including grab-handle
 * drags routed through updateGrabPoint. appliedAnnotation copies this line's colour and endpoints
 * into a new Line before the base class finishes applying it.
 */
package oracle.imaging.rendering.surfaces.annotations;

import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.external.annots.AnnotPoint;
import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.ImagingGuiAnnot;
import oracle.external.annots.LineAnnot;
import oracle.imaging.rendering.surfaces.DocumentPointImpl;
import oracle.imaging.rendering.surfaces.DrawStateProvider;
import oracle.imaging.rendering.surfaces.GrabPoint;
import oracle.imaging.rendering.surfaces.ImagingGraphics;
import oracle.imaging.rendering.surfaces.annotations.base.Annotation;
import oracle.imaging.rendering.surfaces.annotations.base.AnnotationBase;
import oracle.imaging.rendering.surfaces.session.AnnotationChangeEvent;
import oracle.imaging.rendering.surfaces.session.GraphicsSession;

public class Line extends AnnotationBase implements Annotation {

	protected Logger logger = Logger.getLogger("oracle.imaging.service");

	/**
	 * Starts with a blank LineAnnot as backing data; every method below casts annotData to
	 * LineAnnot or ImagingGuiAnnot, so the data object must satisfy both.
	 */
	public Line() {
		annotData = new LineAnnot();

		ImagingGuiAnnot guiAnnot = (ImagingGuiAnnot) annotData;
	}

	/**
	 * Wraps existing data and a session instead of creating new data; the casts elsewhere throw
	 * ClassCastException unless annotData is a LineAnnot.
	 */
	public Line(GraphicsSession activeSession, ImagingBaseAnnot annotData) {
		super.setDataClass(annotData);
		super.setImagingSession(activeSession);

	}

	public DrawStateProvider.AnnotationPlacementType getAnnotationPlacementType() {
		return DrawStateProvider.AnnotationPlacementType.Custom;
	}

	public DrawStateProvider.AnnotationLayerType getAnnotationLayerType() {
		return DrawStateProvider.AnnotationLayerType.Over;
	}

	/** {@inheritDoc} */
	@Override
	public void renderAnnotation(ImagingGraphics imagingGfxs,
			RenderMode renderMode) {
		logger.log(Level.FINE, "Enter renderAnnotation - "
				+ this.getClass().getSimpleName());
		try {
			DocumentPoint startPoint = null;
			DocumentPoint endPoint = null;
			
			ImagingGuiAnnot guiAnnot = (ImagingGuiAnnot) annotData;
			// Stored on each render and read by isHit, which reports no hit while this is null, so
			// a line is only hittable once it has been rendered.
			imageDims = imagingGfxs.getBackgroundImageDimensions();
			
			LineAnnot la = (LineAnnot) annotData;
			// Placement mode does not read stored endpoints from the data; every other mode needs
			// both, and a missing point throws, which the catch below absorbs.
			if (RenderMode.Placement != renderMode) {
				startPoint = new DocumentPointImpl(la.getStartPoint().getX(), la.getStartPoint().getY());
				endPoint = new DocumentPointImpl(la.getEndPoint().getX(), la.getEndPoint().getY());
			} 

			// Render the line
			if (renderMode == RenderMode.Placement) {
				// Opacity is kept as a percentage, so a stored 80 becomes 0.8f; stroke width is
				// fixed at 2 in every mode.
				imagingGfxs.drawPlacementLine(guiAnnot.getColor(), 
											  Float.valueOf(guiAnnot.getOpacity()/100f), 
											  Float.valueOf(2f), 
											  la.getArrowType());
			} else if (renderMode == RenderMode.Applied) {
				imagingGfxs.drawAppliedLine(startPoint, endPoint,
						guiAnnot.getColor(), (guiAnnot.getOpacity() / 100f),
						2f, la.getArrowType());
			} else if (renderMode == RenderMode.Hover) {
				imagingGfxs.drawHoveredLine(startPoint, endPoint,
						guiAnnot.getColor(), (guiAnnot.getOpacity() / 100f),
						2f, la.getArrowType());
			} else if (renderMode == RenderMode.Selected) {
				imagingGfxs.drawSelectedLine(startPoint, endPoint,
						guiAnnot.getColor(), (guiAnnot.getOpacity() / 100f),
						2f, la.getArrowType());
			}

		} catch (Exception ee) {
			// Any failure, such as a wrong data type, is only logged at FINE, so the line is
			// silently not drawn and no exception reaches the caller.
			logger.log(Level.FINE,
					"renderAnnotation didn't successfully complete.", ee);
		} finally {
			logger.log(Level.FINE, "Exit renderAnnotation - "
					+ this.getClass().getSimpleName());
		}

	}

	/**
	 * Writes straight into the shared data and notifies listeners so the surface can redraw with
	 * the new colour.
	 */
	public void setLineColor(Color lineColor) {
		ImagingGuiAnnot guiAnnot = (ImagingGuiAnnot) annotData;
		guiAnnot.setColor(lineColor);
		fireAnnotationChanged(new AnnotationChangeEvent(this));
	}

	public Color getLineColor() {
		ImagingGuiAnnot guiAnnot = (ImagingGuiAnnot) annotData;
		return guiAnnot.getColor();
	}
	
	public void setArrowType(LineAnnot.ArrowType arrowType) {
		LineAnnot la = (LineAnnot) annotData;
		la.setArrowType (arrowType);
		fireAnnotationChanged(new AnnotationChangeEvent(this));
	}

	public LineAnnot.ArrowType getArrowType () {
		LineAnnot la = (LineAnnot) annotData;
		return la.getArrowType ();
	}


	/** {@inheritDoc} */
	@Override
	public Boolean appliedAnnotation(AnnotationPlacement annotationPlacement,
			Annotation newAnnot) {
		
		
		ImagingGuiAnnot guiAnnot = (ImagingGuiAnnot) annotData;
		// newAnnot must be a Line or this cast throws; its colour and endpoints are filled in
		// before the base class runs.
		Line baseAnnot = (Line) newAnnot;
		if (annotationPlacement != null) {
			// Use the data provided in the AnnotationPlacement
			baseAnnot.setLineColor(guiAnnot.getColor());
			baseAnnot.setStartPoint(annotationPlacement.getStartPoint());
			baseAnnot.setEndPoint(annotationPlacement.getEndPoint());
		} else {
			// No placement: take the points from this annotation's data
			baseAnnot.setLineColor(guiAnnot.getColor());
			LineAnnot la = (LineAnnot) annotData;
			DocumentPoint startPoint = new DocumentPointImpl(la.getStartPoint().getX(), la.getStartPoint().getY());
			DocumentPoint endPoint = new DocumentPointImpl(la.getEndPoint().getX(), la.getEndPoint().getY());
			baseAnnot.setStartPoint(startPoint.moveTo(startPoint));
			baseAnnot.setEndPoint(endPoint.moveTo(endPoint));
		}

		// Runs after the copies so the base class works on a fully populated newAnnot.
		return super.appliedAnnotation(annotationPlacement, newAnnot);
	}

	/**
	 * Copies the coordinates into a new AnnotPoint and fires one change event per call, so
	 * updating both ends produces two events.
	 */
	void setStartPoint(DocumentPoint startPoint) {
		LineAnnot la = (LineAnnot) annotData;
		la.setStartPoint(new AnnotPoint(startPoint.getX(), startPoint.getY()));
		fireAnnotationChanged(new AnnotationChangeEvent(this));
	}

	void setEndPoint(DocumentPoint endPoint) {
		LineAnnot la = (LineAnnot) annotData;
		la.setEndPoint(new AnnotPoint(endPoint.getX(), endPoint.getY()));
		fireAnnotationChanged(new AnnotationChangeEvent(this));
	}

	/** Perform hit detection for line.
	 *
	 * Check to see if the test point is within 4 pixels of the line
	 * @param testPoint The point to be checked
	 * @return returns true if the point is close enough to the line to 
	 * be considered hit
	 */
	@Override
	public Boolean isHit(DocumentPoint testPoint) {
		// The segment test below only runs when the base class test passes first.
		if (super.isHit(testPoint)) {
			if (null == imageDims) {
				return false;
			}
			
			
			LineAnnot la = (LineAnnot) annotData;
			
			Line2D currentLine = new Line2D.Double(la.getStartPoint().getX(), 
		               								la.getStartPoint().getY(), 
		               								la.getEndPoint().getX(), 
		               								la.getEndPoint().getY());

			// ptSegDist gives the distance of the test point from the segment
			// between the starting and ending point of the line.
			// The 4 pixel tolerance is scaled by the image width first,
			// then by the image height.
			double scaleTolerance = 4.0 / imageDims.getWidth();
			// ptSegDist measures to the finite segment, so points past either end are measured to
			// the nearest endpoint. With an 800 by 400 image the first tolerance is 0.005 and the
			// second is 0.01; a point 0.007 away fails the first test and passes the second, so
			// the larger tolerance decides.
			boolean closeEnough = (scaleTolerance > currentLine.ptSegDist(new Point2D.Double(testPoint.getX().doubleValue(), testPoint.getY().doubleValue())));
			if (!closeEnough)
			{
				scaleTolerance = 4.0 / imageDims.getHeight();
				closeEnough = (scaleTolerance > currentLine.ptSegDist(new Point2D.Double(testPoint.getX().doubleValue(), testPoint.getY().doubleValue())));
			}
			
			return closeEnough;
			
			
		}
		return false;
	}

	/**
	 * Rebuilds both endpoints from the stored data on every call. Center moves both ends together
	 * and writes each through its setter, which fires two events. LineEnd and LineStart write only
	 * the dragged end. Any other handle type matches no case and changes nothing.
	 */
	public void updateGrabPoint(GrabPoint.GrabBoxType grabPointType, DocumentPoint newLocation) {
		LineAnnot la = (LineAnnot) annotData;
		DocumentPoint startPoint = new DocumentPointImpl(la.getStartPoint().getX(), la.getStartPoint().getY());
		DocumentPoint endPoint = new DocumentPointImpl(la.getEndPoint().getX(), la.getEndPoint().getY());
		if (startPoint.getX().doubleValue() == endPoint.getX().doubleValue()
				&& startPoint.getY().doubleValue() == endPoint.getY().doubleValue())
		{
			// Can't resize, the line is just a point.
		}
		else
		{
			switch(grabPointType) 
			{
				case	Center:
					DocumentPointImpl.moveCenterPoint(startPoint, endPoint, newLocation);
					this.setStartPoint(startPoint);
					this.setEndPoint(endPoint);
					break;
					
				case	LineEnd:
					endPoint.moveTo(newLocation);
					this.setEndPoint(endPoint);
					break;
					
				case 	LineStart:
					startPoint.moveTo(newLocation);
					this.setStartPoint(startPoint);
					break;
			}
		}
	}
	
	/**
	 * The bounding corners are ignored because a line is reshaped only through its ends or centre.
	 */
	public void updateGrabPoint(GrabPoint.GrabBoxType grabPointType, 
								DocumentPoint newLocation, 
								DocumentPoint topLeft, 
								DocumentPoint bottomRight) {
		this.updateGrabPoint(grabPointType, newLocation);
	}

	/**
	 * Computed from the stored endpoints on each call, so it always reflects the latest edits.
	 */
	public DocumentPoint getCenterPoint() {
		LineAnnot la = (LineAnnot) annotData;
		DocumentPoint startPoint = new DocumentPointImpl(la.getStartPoint().getX(), la.getStartPoint().getY());
		DocumentPoint endPoint = new DocumentPointImpl(la.getEndPoint().getX(), la.getEndPoint().getY());
		return DocumentPointImpl.getCenterPoint(startPoint, endPoint);
	}
}
