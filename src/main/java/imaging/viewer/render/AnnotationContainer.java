/*
 * Wraps one annotation's panel in a transparent square whose side is the annotation's diagonal, so
 * the panel can be turned about their shared centre without being clipped. Painting rotates the
 * Graphics by the annotation's orientation before drawing the child panel, except for line
 * annotations.
 */
package imaging.viewer.render;

import imaging.viewer.model.document.LineAnnotation;
import imaging.viewer.model.document.PageAnnotation;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class AnnotationContainer extends JPanel {
    PageAnnotation annot;

    public AnnotationContainer(PageAnnotation annot, int left, int top, int width, int height) {
        super();
        this.annot = annot;

        // Example: 30 by 40 gives diag 50 and offsets 10 and 5, so the square starts 10 left of
        // and 5 above the annotation and shares its centre.
        int diag = (int)Math.round(Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2)));
        int annotLeft = (diag - width)/2;
        int annotTop = (diag - height)/2;

        this.setLayout(null);
        this.setBounds(left - annotLeft, top - annotTop, diag, diag);
        this.setOpaque(false);

        JPanel annotPanel = new AnnotationPanel(annot, annotLeft, annotTop, width, height);
        this.add(annotPanel);
    }

    private void rotate(Graphics2D g2) {
        // Line annotations are not rotated here; LineRenderer moves their endpoints by orientation
        // instead.
        if (!LineAnnotation.class.isAssignableFrom(annot.getClass())) {
            int orientation = annot.getOrientation();

            // rotate the Graphics2D context at the center of the panel
            g2.rotate(Math.toRadians(orientation),  this.getWidth() / 2, this.getHeight() / 2);
        }
    }

    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        rotate(g2);
        super.paintComponent(g2);
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }
}
