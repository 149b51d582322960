/*
 * Builds a Swing panel for one page annotation. The constructor applies the background color, the
 * border and an HTML text pane as a child. Painting adds a background image and, when the custom
 * fields ask for it, a line with arrowheads. Background alpha is dropped when the color is set and
 * is applied instead, together with the foreground alpha, through a composite in paintComponent.
 */
package imaging.viewer.render;

import imaging.viewer.model.document.PageAnnotation;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.io.StringReader;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Render an annotation as a Swing panel.
 *
 * Annotation rendering is broken into separate methods for different Annotation features:
 * background, border, text, etc.
 */
public class AnnotationPanel extends JPanel {
    PageAnnotation annot;

    public AnnotationPanel(PageAnnotation annot, int left, int top, int width, int height) {
        super();

        this.annot = annot;

        this.setLayout(null);
        // Must come before setTextComponent, which sizes the text pane from getWidth and
        // getHeight; without it both would be 0.
        this.setBounds(left, top, width, height);

        setBackgroundColor(annot.getBgColor());

        setAnnotationBorder(annot.getBorderStyle(), annot.getBorderWidth(), annot.getBorderColor());

        setTextComponent(annot.getText());
    }

    /**
     * Set the component's background color.
     */
    private void setBackgroundColor(Color bgColor) {
        if (bgColor != null) {
            // The alpha is dropped so the fill itself is opaque; paintComponent applies the
            // color's alpha as a composite instead.
            setBackground(new Color(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue()));
        }
    }

    /**
     * Set the component's border - width, style, and color.
     */
    private void setAnnotationBorder(String type, int weight, Color color) {
        Border border = null;

        // The style must not be null. For none or hidden the panel keeps its default Swing border,
        // and an unknown style still gets a line border of the given color and weight.
        if (type.compareToIgnoreCase("none") == 0 ||
            type.compareToIgnoreCase("hidden") == 0) {
            // No border to be drawn
            return;
        }

        // Every border style is currently drawn as a plain line border
        if (type.compareToIgnoreCase("solid") == 0) {
            border = BorderFactory.createLineBorder(color, weight);
        } else if (type.compareToIgnoreCase("dashed") == 0) {
            border = BorderFactory.createLineBorder(color, weight);
        } else if (type.compareToIgnoreCase("dotted") == 0) {
            border = BorderFactory.createLineBorder(color, weight);
        } else if (type.compareToIgnoreCase("double") == 0) {
            border = BorderFactory.createLineBorder(color, weight);
        } else if (type.compareToIgnoreCase("groove") == 0) {
            border = BorderFactory.createLineBorder(color, weight);
        } else if (type.compareToIgnoreCase("ridge") == 0) {
            border = BorderFactory.createLineBorder(color, weight);
        } else if (type.compareToIgnoreCase("inset") == 0) {
            border = BorderFactory.createLineBorder(color, weight);
        } else if (type.compareToIgnoreCase("outset") == 0) {
            border = BorderFactory.createLineBorder(color, weight);
        } else {
            border = BorderFactory.createLineBorder(color, weight);
        }

        if (border != null) {
            setBorder(border);
        }
    }

    /**
     * Render the annotation's HTML content as a textual display.
     */
    private void setTextComponent(String text) {
        // Null or empty text adds no child, so the panel shows only its background, border, image
        // and line.
        if (text != null && !text.isEmpty()) {
            JEditorPane textPane = new JEditorPane();

            textPane.setContentType("text/html");

            textPane.setEditable(false);
            textPane.setOpaque(false);

            HTMLEditorKit editorKit = new HTMLEditorKit();
            textPane.setEditorKit(editorKit); //Set the HTMLEditorKit  to the EditorPane

            StringReader reader = new StringReader(text); //Setup a reader over a string

            // A parse failure is swallowed, and the pane is still added with whatever was read
            // before the failure.
            try {
                //Read & plug it to the StyledDocument with the EditorKit and reader of choice
                editorKit.read(reader, textPane.getDocument(),0);
            } catch (Exception exception) {
                // error
            }

            // Covers the whole panel from 0,0; with a null layout these bounds are the only sizing
            // the pane gets.
            textPane.setBounds(0, 0, this.getWidth(), this.getHeight());
            this.add(textPane);
        }
    }

    /**
     * Render the annotation's bgImage.
     */
    private void paintBackgroundImage(Graphics2D g2) {
        String imageId = annot.getBgImage();

        if (imageId != null && !imageId.isEmpty()) {
            // Loaded from the classpath on first use and cached; a missing image is skipped, and a
            // found one is stretched to the panel size.
            Image image = ImageCache.getInstance().get(imageId);

            if (image != null) {
                g2.drawImage(image, 0, 0, this.getWidth(), this.getHeight(), null);
            }
        }
    }

    /**
     * Draw the line and arrowheads described by the annotation's custom fields.
     */
    private void paintCustomGraphics(Graphics2D g2) {
        String arrowType = annot.getCustomField("arrowType");
        String lineWeight = annot.getCustomField("lineWeight");

        // Both custom fields must be present or no line is drawn; a lineWeight that is not a
        // number also draws no line.
        if (arrowType != null && lineWeight != null) {
            Color lineColor = annot.getFgColor();
            float opacity = annot.getOpacity();
            float thickness;
            try {
                thickness = Float.parseFloat(lineWeight);
            } catch (NumberFormatException e) {
                return;
            }
            int orientation = annot.getOrientation();

            // The line spans the panel's box from 0,0 to its size, and LineRenderer picks the
            // actual endpoints from the orientation.
            LineRenderer.LineCoordinates coord = new LineRenderer.LineCoordinates(0, 0, this.getWidth(), this.getHeight());

            LineRenderer.drawLine(g2, coord, orientation, lineColor, opacity, thickness, arrowType);
        }
    }

    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        float opacity = 0.0f;
        // Example: a background alpha of 255 and a foreground alpha of 128 give 1.0 and about
        // 0.50; both are positive, so the smaller, 0.50, is used. If one is 0 or missing the other
        // is used, and with neither color the opacity is 0.
        float bgOpacity = (annot.getBgColor() != null) ? annot.getBgColor().getAlpha() / 255.0f : 0;
        float fgOpacity = (annot.getFgColor() != null) ? annot.getFgColor().getAlpha() / 255.0f : 0;
        
        if(fgOpacity > 0.0f  && bgOpacity > 0.0f){
        	if(fgOpacity < bgOpacity){
        		opacity = fgOpacity;
        	}else{
        		opacity = bgOpacity;
        	}
        		
        }else if (fgOpacity > 0.0f){
        	opacity = fgOpacity;
        }else{
        	opacity = bgOpacity;
        }
        // The composite applies to the default background fill, the image and the line drawn next.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        super.paintComponent(g2);
        paintBackgroundImage(g2);
        paintCustomGraphics(g2);
        // Reset so later drawing on this Graphics is not left at the annotation's opacity.
        g2.setComposite(AlphaComposite.SrcOver);
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 144762 $";
    }
}
