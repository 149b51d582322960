/*
 * Holds an oval annotation's geometry, fill colour and transparency flag as plain fields that JAXB
 * binds directly under the ovalAnnot root element. The centre is stored as separate X and Y values
 * and rebuilt as a new AnnotPoint on every read. equals compares every field, but only after the
 * base class's own equality check passes.
 */
package oracle.imaging.rendering.annotation;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import oracle.external.annots.AnnotColor;
import oracle.external.annots.AnnotPoint;
import oracle.external.annots.ImagingGuiAnnot;

@XmlRootElement(name = "ovalAnnot")
@XmlAccessorType(XmlAccessType.FIELD)
public class OvalAnnot extends ImagingGuiAnnot {
    private static final long serialVersionUID = 1L;

    protected double X;
    protected double Y;
    protected double WIDTH;
    protected double HEIGHT;
    protected AnnotColor FILLCOLOR;
    /**
     * New ovals start transparent, and FILLCOLOR stays null until one of the setters assigns it.
     */
    protected boolean TRANSPARENT = true;

    public OvalAnnot() {
    }

    /**
     * Copies the coordinates, so later changes to newcenterPoint do not move the oval.
     */
    public void setCenterPoint(AnnotPoint newcenterPoint) {
        this.X = newcenterPoint.getX();
        this.Y = newcenterPoint.getY();
    }

    /**
     * Returns a new point on every call, so changing it does not move the oval.
     */
    public AnnotPoint getCenterPoint() {
        return new AnnotPoint(X, Y);
    }

    public void setWidth(double newwidth) {
        this.WIDTH = newwidth;
    }

    public double getWidth() {
        return WIDTH;
    } 

    public void setHeight(double newheight) {
        this.HEIGHT = newheight;
    }

    public double getHeight() {
        return HEIGHT;
    } 

    public void setFillColorRGB(AnnotColor newfillColor) {
        this.FILLCOLOR = newfillColor;
    }

    public void setFillColorRGB(int r, int g, int b) {
        this.FILLCOLOR = new AnnotColor(r,g,b);
    }

    public AnnotColor getFillColorRGB() {
        return FILLCOLOR;
    } 

    public void setTransparent(boolean newtransparent) {
        this.TRANSPARENT = newtransparent;
    }

    public boolean isTransparent() {
        return TRANSPARENT;
    } 

    public boolean equals (Object other) {
        
        // Null and other types fail here. super.equals must also hold before the fields are
        // compared.
        if (!(other instanceof OvalAnnot)) {
            return false;
        }
        
        OvalAnnot testother = (OvalAnnot)other;

        if (super.equals(other)) {
            // Coordinates and sizes must match exactly under ==. The fill colours must be both
            // null or equal.
            return ((X == testother.X) && (Y == testother.Y)  && (HEIGHT == testother.HEIGHT) && (WIDTH == testother.WIDTH)
                    && (FILLCOLOR == null ? testother.FILLCOLOR == null : FILLCOLOR.equals(testother.FILLCOLOR))
                    && (TRANSPARENT == testother.TRANSPARENT));
        } else {
            return false;
        }
    }
    
    /**
     * Performs no checks, so every oval passes.
     */
    public void validate () {
        return;
    }
}
