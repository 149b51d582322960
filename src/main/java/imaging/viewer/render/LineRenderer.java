/*
 * Draws an annotation's line with optional arrowheads into a Graphics2D. drawLine first maps the
 * box coordinates to endpoints for the orientation. It then sets stroke, opacity and color on the
 * given Graphics and leaves them set, draws the line, and adds a filled triangle at the end point,
 * the start point or both. calculateArrowhead places the tip slightly past the chosen endpoint and
 * spreads two legs back along the line.
 */
package imaging.viewer.render;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;

public class LineRenderer {
    public static void drawLine(Graphics2D gfx2d, LineCoordinates origCoord, int orientation,
                                Color lineColor, Float opacity, Float thickness,
                                String arrowType) {
        LineCoordinates rotCoord = getLineCoordinates(origCoord, orientation);

        gfx2d.setStroke(new BasicStroke(thickness.floatValue()));
        gfx2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity.floatValue()));
        gfx2d.setColor(lineColor);

        // Draw main line connecting line begin and end points
        gfx2d.drawLine(rotCoord.xs, rotCoord.ys, rotCoord.xe, rotCoord.ye);

        // arrowType is matched exactly; null or any other value draws the line without heads.
        if ("FRONT".equals(arrowType) || "BOTH".equals(arrowType)) {
            // Draw arrowhead at the front of line (line ending point)
            Polygon polyArrowFront = LineRenderer.calculateArrowhead(rotCoord.xs, rotCoord.ys, rotCoord.xe, rotCoord.ye, thickness, false);
            // Outlined with the current stroke and then filled, so the drawn head is slightly
            // larger than the polygon.
            gfx2d.drawPolygon(polyArrowFront);
            gfx2d.fillPolygon(polyArrowFront);
        }

        if ("BACK".equals(arrowType) || "BOTH".equals(arrowType)) {
            // Draw arrowhead at the back of line (line starting point)
            Polygon polyArrowBack = LineRenderer.calculateArrowhead(rotCoord.xs, rotCoord.ys, rotCoord.xe, rotCoord.ye, thickness, true);
            gfx2d.drawPolygon(polyArrowBack);
            gfx2d.fillPolygon(polyArrowBack);
        }
    }

    private static Polygon calculateArrowhead(int xs, int ys, int xe, int ye, Float thickness, boolean isArrowReversed) {
        Polygon polyArrow = null;
        Point ptFront = new Point();
        Point ptLeft = new Point();
        Point ptRight = new Point();
        Point ptBack = new Point();

        // Determine the head and tail of a line: the arrow head is at line end, line is drawn FROM start coords.
        if (isArrowReversed) {
            ptFront.x = xs;
            ptFront.y = ys;
            ptBack.x = xe;
            ptBack.y = ye;
        } else {
            ptFront.x = xe;
            ptFront.y = ye;
            ptBack.x = xs;
            ptBack.y = ys;
        }

        // Calculate slope of 2 points (rise over run)
        double rise = ptFront.getY() - ptBack.getY();
        double run = ptFront.getX() - ptBack.getX();
        // angleMain points from the front back toward the tail. A vertical line gets PI/2 or 3PI/2
        // by the sign of rise, and PI is added when run is positive. Example: front (100,0) and
        // back (0,0) give atan(0)=0 plus PI.
        double angleMain = (0.0 == run) ? ((0.0 > rise) ? Math.PI : Math.PI * 3.0) / 2.0 : Math.atan(rise / run);
        if (0.0 < run) {
            angleMain += Math.PI;
        }

        // Assume: Pentagonal shaped arrowhead with centered point
        double angleDelta = (1.0 * Math.PI) / 10.0;
        // Example: a thickness of 2 gives about -6.16; with angleMain at PI, the front moves about
        // 6 pixels forward to (106,0).
        double deltaShift = -thickness / Math.tan(angleDelta);
        double shiftX = deltaShift * Math.cos(angleMain);
        double shiftY = deltaShift * Math.sin(angleMain);

        // Nudge the front point of the arrow to match the end of the line
        ptFront.translate((int)Math.round(shiftX), (int)Math.round(shiftY));

        // Calculate the location of points Left and Right of front point
        double angleLeft = angleMain - angleDelta;
        double angleRight = angleMain + angleDelta;
        // Legs are 8 times the thickness, at 18 degrees on each side of angleMain. For thickness 2
        // they are 16 long, giving points at about (91,5) and (91,-5).
        double arrowLegLength = thickness.floatValue() * 8.0;
        ptLeft.x = (int)Math.round(ptFront.getX() + (arrowLegLength * Math.cos(angleLeft)));
        ptLeft.y = (int)Math.round(ptFront.getY() + (arrowLegLength * Math.sin(angleLeft)));
        ptRight.x = (int)Math.round(ptFront.getX() + (arrowLegLength * Math.cos(angleRight)));
        ptRight.y = (int)Math.round(ptFront.getY() + (arrowLegLength * Math.sin(angleRight)));

        // Actually create the Polygon object
        polyArrow = new Polygon(new int[] {ptLeft.x, ptFront.x, ptRight.x}, new int[] {ptLeft.y, ptFront.y, ptRight.y}, 3);

        return polyArrow;
    }

    private static LineCoordinates getLineCoordinates(LineCoordinates orig, int orientation) {
        LineCoordinates rot = new LineCoordinates();

        // A box of (0,0,100,60) maps as follows. 45 is vertical at x=50, top to bottom. 90 is the
        // right edge, downward. 135 is horizontal at y=30, right to left. 180 is the diagonal from
        // (100,60) to (0,0). 225 is vertical at x=50, upward. 270 runs from (0,60) to (100,0). 315
        // is horizontal at y=30, left to right. Any other value, including 0, keeps the box
        // diagonal.
        switch (orientation) {
            case 45:
                // The half size is measured from 0, which lands on the centre because
                // AnnotationPanel passes a box starting at 0,0.
                rot.xs = Math.abs(orig.xe - orig.xs) / 2;
                rot.ys = orig.ys;
                rot.xe = rot.xs;
                rot.ye = orig.ye;
                break;
            case 90:
                rot.xs = orig.xe;
                rot.ys = orig.ys;
                rot.xe = rot.xs;
                rot.ye = orig.ye;
                break;
            case 135:
                rot.xs = orig.xe;
                rot.ys = Math.abs(orig.ye - orig.ys) / 2;
                rot.xe = orig.xs;
                rot.ye = rot.ys;
                break;
            case 180:
                rot.xs = orig.xe;
                rot.ys = orig.ye;
                rot.xe = orig.xs;
                rot.ye = orig.ys;
                break;
            case 225:
                rot.xs = Math.abs(orig.xe - orig.xs) / 2;
                rot.ys = orig.ye;
                rot.xe = rot.xs;
                rot.ye = orig.ys;
                break;
            case 270:
                rot.xs = orig.xs;
                rot.ys = orig.ye;
                rot.xe = orig.xe;
                rot.ye = orig.ys;
                break;
            case 315:
                rot.xs = orig.xs;
                rot.ys = Math.abs(orig.ye - orig.ys) / 2;
                rot.xe = orig.xe;
                rot.ye = rot.ys;
                break;
            default:
                rot = new LineCoordinates(orig);
                break;
        }

        return rot;
    }

    /**
     * Mutable start (xs, ys) and end (xe, ye) points; the copy constructor lets the default case
     * return a separate object.
     */
    public static class LineCoordinates {
        public int xs;
        public int ys;
        public int xe;
        public int ye;

        public LineCoordinates() {
            this(0, 0, 0, 0);
        }

        public LineCoordinates(int xs, int ys, int xe, int ye) {
            this.xs = xs;
            this.ys = ys;
            this.xe = xe;
            this.ye = ye;
        }

        public LineCoordinates(LineCoordinates from) {
            this.xs = from.xs;
            this.ys = from.ys;
            this.xe = from.xe;
            this.ye = from.ye;
        }
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }
}
