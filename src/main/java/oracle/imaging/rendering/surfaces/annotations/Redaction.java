/*
 * Models a filled redaction rectangle whose placement and geometry come from
 * RectangleAnnotationBase, while this class supplies colour and opacity from the RedactAnnot held
 * in annotData. appliedAnnotation copies the redaction colour into the new annotation before the
 * base class finishes applying it.
 */
package oracle.imaging.rendering.surfaces.annotations;

import java.awt.Color;

import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.RedactAnnot;
import oracle.imaging.rendering.surfaces.DrawStateProvider;
import oracle.imaging.rendering.surfaces.annotations.base.Annotation;
import oracle.imaging.rendering.surfaces.annotations.base.RectangleAnnotationBase;
import oracle.imaging.rendering.surfaces.session.AnnotationChangeEvent;
import oracle.imaging.rendering.surfaces.session.GraphicsSession;

public class Redaction extends RectangleAnnotationBase implements Annotation {
	
	public Redaction() {
		super();
		// Set after super() returns, so the base constructor has run before the RedactAnnot is
		// installed.
		annotData = new RedactAnnot();
	}
	
	public Redaction(GraphicsSession activeSession, ImagingBaseAnnot annotData) {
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
	protected float getOpacity(RenderMode renderMode)
	{
		// Worked cases: Selected gives 0.5, so the area underneath shows through; Placement,
		// Applied, Hover and any other mode keep 1, which is fully opaque.
		float retVal = 1f;
				
		switch (renderMode) {
		case Selected:
			retVal = 0.5f;
			break;
		case Placement:
			break;
		case Applied:
			break;
		case Hover:
			break;
		default:
			break;
		}
		return retVal;
	}
	
	/** {@inheritDoc} */
	@Override
	protected Color getColor(RenderMode renderMode)
	{
		// The render mode is ignored; every mode draws the same stored colour.
		RedactAnnot ra = (RedactAnnot)annotData;
		return ra.getColor();
	}

	
	public void setRedactColor(Color redactColor) {
		RedactAnnot ra = (RedactAnnot)annotData;
		ra.setColor(redactColor);
		fireAnnotationChanged(new AnnotationChangeEvent(this));
	}

	public Color getRedactColor() {
		RedactAnnot ra = (RedactAnnot)annotData;
		return  ra.getColor();
	}

	/** {@inheritDoc} */
	@Override
	public Boolean appliedAnnotation(AnnotationPlacement annotationPlacement,
			Annotation newAnnot) {
		// newAnnot must be a Redaction or this cast throws; copying the colour fires its change
		// event before the base class runs.
		Redaction baseAnnot = (Redaction) newAnnot;
		
        baseAnnot.setRedactColor(getRedactColor());

		return super.appliedAnnotation(annotationPlacement, newAnnot);
	}

}
