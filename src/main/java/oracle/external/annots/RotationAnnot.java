/*
 * Records a page rotation request as a raw degree value. The nested PageRotationStops maps degrees
 * to the four quarter-turn stops and steps between them. The int constructor stores its argument
 * unchecked, and getRotationStop normalises it on read, while setRotationStop always writes 0, 90,
 * 180 or 270. equals compares only the stored degrees and ignores inherited state, and validate
 * adds nothing to the inherited check.
 */
package oracle.external.annots;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * RotationAnnot Class contains information on the client request to rotate the page on UI.
 * It is implemented using <code>ImagingBaseAnnot</code> and overriding inherited methods.
 *
 */
@XmlRootElement(name = "rotationAnnot")
@XmlAccessorType(XmlAccessType.FIELD)
public class RotationAnnot extends ImagingBaseAnnot implements Serializable {
	private static final long serialVersionUID = 1L;
    protected int rotationValue = 0;

  /**
    * <p>Enum for supporting page rotation stops values.</p>
    *
    * */
    public enum PageRotationStops {
      Zero(0), Ninety(90), OneEighty(180), TwoSeventy(270);
      /**
       * Because this is a static final int constant, its multiples can serve as case labels in
       * valueOf.
       */
      private static final int pageRotationStopIncrement = 90;
      private Integer rotValue;
      private PageRotationStops(Integer value) {
          rotValue = value;
      }
      /**
       * Returns the Integer value of the stop
       * @return Integer Rotation value of the stop
       * */
      public int value() {
          return rotValue;
      }

      /**
       * Overloads the compiler-generated valueOf(String), so a String argument still performs the
       * usual lookup by constant name. Only 90, 180 and 270 map to their own stops; every other
       * value, such as 360, -90 or 45, falls through to Zero.
       */
      public static PageRotationStops valueOf(Integer rot) {
        PageRotationStops stop;
        // Unboxes rot for the switch, so the argument must not be null.
        switch (rot) {
          case pageRotationStopIncrement:
            stop = Ninety;
            break;
          case pageRotationStopIncrement * 2:
            stop = OneEighty;
            break;
          case pageRotationStopIncrement * 3:
            stop = TwoSeventy;
            break;
          case 0:
          default:
            stop = Zero;
            break;
        }
        return stop;
      }
      public static PageRotationStops next(PageRotationStops e) {
        int value = e.value();
        // The modulo wraps forward: TwoSeventy gives (270 + 90) % 360 = 0, which is Zero.
        value = (value + pageRotationStopIncrement) % 360;
        return valueOf(Integer.valueOf(value));
      }
      public static PageRotationStops prev(PageRotationStops e) {
        // Stepping back wraps. Zero gives (0 - 90 + 360) % 360 = 270, which is TwoSeventy.
        int value = (e.value() - pageRotationStopIncrement + 360) % 360;
        return valueOf(Integer.valueOf(value));
      }
  }

  /**
    * <p>Default Constructor of RotationAnnot object.</p>
    */
    public RotationAnnot() {
        super.annType = AnnotationType.ROTATION;
    }
  /**
    * <p>Constructor of RotationAnnot object that takes int (0-360) as parameter</p>
    * @param  rotValue - Rotation Degree applied to the Page Image
    *
    * */
    public RotationAnnot(int rotValue) {
        super.annType = AnnotationType.ROTATION;
        // Stored as given. A value such as 45 reads back as Zero from getRotationStop, yet still
        // differs from 0 in equals, which compares the raw degrees.
        this.rotationValue = rotValue;
    }
  /**
    * <p>Get the Rotation Value of the Rotation annotation</p>
    *
    * @return  PageRotationStops of Rotation Value of Rotation Annot.
    */
    public PageRotationStops getRotationStop() {
        return PageRotationStops.valueOf(Integer.valueOf(rotationValue));
    }
  /**
    * <p>Set the Rotation Value of the Rotation annotation</p>
    * @param rotValue stores the Rotation degree of the Rotation annotation
    *
    */
    public void setRotationStop(PageRotationStops rotValue) {
        // Always stores one of the four stop values, unlike the int constructor.
        this.rotationValue = rotValue.value();
    }
    /**
     * <p>Returns true when other object contains the same Rotation Degree as
     * this object.</p>
     *
     * @param other an object to be compared with this object
     * @return true if the other object contains the same annotation like this
     *          Object otherwise false.
     */
    @Override
    public boolean equals(Object other) {
        boolean same = false;
        if (!(other instanceof RotationAnnot)) return same;

        RotationAnnot annot = (RotationAnnot) other;
        // Only the degree values count here; opacity and other inherited state play no part in
        // equality.
        same = (this.rotationValue == annot.rotationValue);
        return same;
    }

    /**
     * Validates the RotationAnnot for correctness before Drawing on Image
     *
     * @throws  AnnotValidateException if any of the annot are invalid
     */
    @Override
	public void validate() throws AnnotValidateException {
        super.validate();
    }
}
