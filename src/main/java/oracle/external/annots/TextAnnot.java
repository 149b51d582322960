/*
 * Describes a text annotation drawn in a rectangle, with its string, font name and height, text
 * and border colours and one of four 90-degree rotation stops. Colours are kept as AnnotColor
 * values and converted from and to java.awt.Color on every set and get. TextRotationStops uses the
 * outer class's 90-degree constant both for its switch labels and for stepping. equals compares
 * the inherited state plus font, height, rotation, border colour and text. validate requires
 * non-empty text and font name and a non-zero height.
 */
package oracle.external.annots;

import java.awt.Color;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The TextAnnot Class contains information on the text annotation to be rendered on the Image.
 * It is implemented using <code>RectangleBaseAnnot</code> and overriding inherited methods.
 */
@XmlRootElement(name = "textAnnot")
@XmlAccessorType(XmlAccessType.FIELD)
public class TextAnnot extends RectangleBaseAnnot implements Serializable {   
	
	private static final long serialVersionUID = 1L;
	protected String fontName;
	protected String text;
	protected int fontHeight;
	/**
	 * Both colours start as opaque black until setTextColor or setBorderColor replaces them.
	 */
	protected AnnotColor textColor = new AnnotColor(Color.BLACK);
	protected AnnotColor borderColor = new AnnotColor(Color.BLACK);
	protected TextRotationStops rotation = TextRotationStops.Zero;
	/**
	 * Declared in the outer class yet usable by the nested enum. As a static final int constant it
	 * can serve as a switch case label there.
	 */
	private static final int  rotationStopIncrement = 90;

  /**
    * <p>Enum for supporting text rotation stops values.</p>
    *
    * */
    public enum TextRotationStops {
      Zero(0), Ninety(90), OneEighty(180), TwoSeventy(270);
      private Integer rotValue;
      private TextRotationStops(Integer value) {
          rotValue = value;
      }
      public int value() {
          return rotValue;
      }
      /**
       * Only 90, 180 and 270 map to their own stops; anything else, including 360 or a negative
       * value, yields Zero. This method overloads the generated valueOf(String).
       */
      public static TextRotationStops valueOf(Integer rot) {
        TextRotationStops stop;
        switch (rot) {
          case rotationStopIncrement:
            stop = Ninety;
            break;
          case rotationStopIncrement * 2:
            stop = OneEighty;
            break;
          case rotationStopIncrement * 3:
            stop = TwoSeventy;
            break;
          case 0:
          default:
            stop = Zero;
            break;
        }
        return stop;
      }
      public static TextRotationStops next(TextRotationStops e) {
        int value = e.value();
        // TwoSeventy wraps: (270 + 90) % 360 = 0 gives Zero.
        value = (value + rotationStopIncrement) % 360;
        return valueOf(Integer.valueOf(value));
      }
      public static TextRotationStops prev(TextRotationStops e) {
        // Wraps back: Zero gives (0 - 90 + 360) % 360 = 270, which is TwoSeventy.
        int value = (e.value() - rotationStopIncrement + 360) % 360;
        return valueOf(Integer.valueOf(value));
      }
  }
    /**
    * <p>Default Constructor of TextAnnot object.</p>
    *
    * */
    public TextAnnot() {
        super.annType = AnnotationType.TEXT;
    }

    /**
    * <p>Set the opacity of the text annotation.</p>
    * @param newOpacity stores the opacity of the text annotation
    */
	public void setOpacity(int newOpacity) {
        opacity = newOpacity;
    }
    /**
    * <p>Set the text content in the Text annotation</p>
    * @param newtextContent stores the Text content of the TextAnnot instance
    *
    */
	public void setTextContent(String newtextContent) {
		// Stored as given, with no markup handling, unlike the note annotation's text.
		this.text = newtextContent;
	}
    /**
    * <p>Get the text content in the Text annotation</p>
    *
    * @return  String of Text content
    */   
	public String getTextContent() {
		return this.text;
	}
    /**
    * <p>Set the Font Height of the Text annotation</p>
    * @param newfontHeight stores the Font Height of the Text annotation
    *
    */
	public void setFontHeight(int newfontHeight) {
		this.fontHeight = newfontHeight;
	}
  /**
    * <p>Get the Font Height value of the Text annotation</p>
    *
    * @return  int of Font Height Value of Text.
    */
	public int getFontHeight() {
		return this.fontHeight;
	}
  /**
    * <p>Set the Rotation of the Text annotation</p>
    * @param newrotation stores the Rotation degree of the Text annotation
    *
    */
    public void setRotation(TextRotationStops newrotation) {
        this.rotation = newrotation;
    }
    /**
    * <p>Get the Rotation Value of the Text annotation</p>
    *
    * @return  TextRotationStops of Rotation Value of Text.
    */
    public TextRotationStops getRotation() {
        return rotation;
    }
  /**
    * <p>Set the Font Name of the Text annotation</p>
    * @param fontName stores the Font Name of the Text annotation
    *
    */
    public void setFontName(String fontName) {
        this.fontName = fontName;
    }
    /**
    * <p>Get the Font Name of the Text annotation</p>
    *
    * @return  String for Font Name Value of Text.
    */
    public String getFontName() {
        return fontName;
    }

    public void setTextColor(Color newColor) {
        // Copies the colour into a new AnnotColor, so the stored value holds its own components.
        textColor = new AnnotColor(newColor);
    }

    public Color getTextColor() {
        // Builds a fresh Color from the stored red, green, blue and alpha components on every
        // call.
        return new Color(textColor.getR(), textColor.getG(), textColor.getB(), textColor.getA());
    }

    public void setBorderColor(Color newColor) {
        borderColor = new AnnotColor(newColor);
    }

    public Color getBorderColor() {
        return new Color(borderColor.getR(), borderColor.getG(), borderColor.getB(), borderColor.getA());
    }

    /**
     * <p>Returns true when other object contains the same annotation points as
     * this object.</p>
     *
     * @param other an object to be compared with this object
     * @return true if the other object contains the same annotation like this
     *          Object otherwise false.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TextAnnot)) {
            return false;
        }

        final TextAnnot annot = (TextAnnot) other;
        boolean same = false;
        if (super.equals(annot)) {
            // Runs only when the inherited comparison succeeds. Font name, height, rotation and
            // border colour must all match; the text colour is not part of this check.
            same = (fontName.equals(annot.fontName) &&
                            fontHeight == annot.fontHeight &&
                            rotation == annot.rotation &&
                            borderColor.equals(annot.borderColor));

            if (!same) {
                return false;
            }

            // Texts must also match; two null texts count as equal, a null and a non-null do not.
            same = (null == text) ? (null == annot.text) : text.equals(annot.text);
        }
        return same;
    }

    /**
    * Validates that this annotation has text, a font name and a font height.
    *
    * @throws  AnnotValidateException if any of the annot are invalid
    */
    @Override
	public void validate() throws AnnotValidateException {
        super.validate();
        // fontHeight starts at 0 and text and fontName start as null, so setTextContent,
        // setFontName and setFontHeight must all be called before validation passes.
        if (null == text || text.isEmpty() ||
            null == fontName ||
            fontName.isEmpty() ||
            0 == fontHeight) {
            throw new AnnotValidateException();
        }
    }

}
