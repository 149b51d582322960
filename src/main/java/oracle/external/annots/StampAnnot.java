/*
 * Describes a stamp annotation placed at a point. It picks one of four named stamp types, one of
 * eight 45-degree rotation stops and a scale multiplier, and the fields default to APPROVED, Zero
 * and NORMAL. The three nested enums map to and from display strings or degree values and let
 * callers step through their values. equals extends the inherited comparison with the three
 * fields, and validate additionally requires a stamp type and a rotation.
 */
package oracle.external.annots;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The StampAnnot Class contains information on the stamp annotation to be rendered on the Image of a page.
 * It is implemented using <code>PointBaseAnnot</code> and overriding inherited methods.
 */
@XmlRootElement(name = "stampAnnot")
@XmlAccessorType(XmlAccessType.FIELD)
public class StampAnnot extends PointBaseAnnot implements Serializable {   
	
	private static final long serialVersionUID = 1L;
	/**
	 * getScaleMultiplier substitutes NORMAL if this is null, but equals reads the field directly.
	 */
	protected StampScaleMultiplier scaleMultiplier = StampScaleMultiplier.NORMAL;
	protected StampType stampType = StampType.APPROVED;
	protected StampRotationStops rotation = StampRotationStops.Zero;
	
	public enum StampType {
		  APPROVED("Approved"), ONHOLD("OnHold"), RECEIVED("Received"), REJECTED("Rejected");
		  private String stampName;
		  private StampType(String stampName) {
		      this.stampName = stampName;
		  }
		  public String value() {
		      return stampName;
		  }
		  /**
		   * Matching is exact and case-sensitive against the display names, so "approved" or any
		   * unknown name returns null rather than a type.
		   */
		  public static StampType getValue(String stampName) {
		    StampType stamp = null;
		    if(stampName.equals(StampType.APPROVED.value()))
		    	stamp = StampType.APPROVED;
		    else if(stampName.equals(StampType.ONHOLD.value()))
		    	stamp = StampType.ONHOLD;
		    else if (stampName.equals(StampType.RECEIVED.value()))
		    	stamp = StampType.RECEIVED;
		    else if(stampName.equals(StampType.REJECTED.value()))
		    	stamp = StampType.REJECTED;
		    return stamp;
		  }
	  }
  /**
    * <p>Enum for supporting stamp rotation stops values.</p>
    *
    * */
    public  enum  StampRotationStops {
      Zero(0), FortyFive(45), Ninety(90), OneThrityFive(135), OneEighty(180), TwoTwentyFive(225), TwoSeventy(270), ThreeFifteen(315);
      private static final int stampRotationStopIncrement = 45;
      private Integer rotValue;
      private StampRotationStops(Integer value) {
          rotValue = value;
      }
      public int value() {
          return rotValue;
      }
      /**
       * Multiples of 45 from 45 to 315 map to their stops. Any other value, such as 360, 30 or a
       * negative number, yields Zero; a null argument cannot be unboxed for the switch.
       */
      public static StampRotationStops valueOf(Integer rot) {
        StampRotationStops stop;
        switch (rot) {
          case stampRotationStopIncrement:
            stop = FortyFive;
            break;
          case stampRotationStopIncrement * 2:
            stop = Ninety;
            break;
          case stampRotationStopIncrement * 3:
            stop = OneThrityFive;
            break;
          case stampRotationStopIncrement * 4:
            stop = OneEighty;
            break;			 
          case stampRotationStopIncrement * 5:
            stop = TwoTwentyFive;
            break;
          case stampRotationStopIncrement * 6:
            stop = TwoSeventy;
            break;
          case stampRotationStopIncrement * 7:
        	stop = ThreeFifteen;
        	break;
          case 0:
          default:
            stop = Zero;
            break;			
        }
        return stop;
      }
      public static StampRotationStops next(StampRotationStops e) {
        int value = e.value();
        // ThreeFifteen wraps: (315 + 45) % 360 = 0 gives Zero.
        value = (value + stampRotationStopIncrement) % 360;
        return valueOf(Integer.valueOf(value));
      }
      public static StampRotationStops prev(StampRotationStops e) {
        // Clamped at 0, so prev(Zero) stays Zero instead of wrapping round to ThreeFifteen.
        int value = Math.max(0, e.value()-stampRotationStopIncrement);
        return valueOf(Integer.valueOf(value));
      }
  }
    
	/**
	 * The declaration order of these constants defines the cycle that next walks through.
	 */
	public  enum StampScaleMultiplier {
        QUARTER (0.25),
        HALF (0.5),
        THREE_QUARTER (0.75),
        NORMAL (1.0),
        DOUBLE (2.0),
        TRIPLE (3.0);

        private Double value;

        StampScaleMultiplier(Double v) {
            value = v;
        }

        public Double value() {
            return value;
        }

        public StampScaleMultiplier next()
        {
            // Steps by ordinal and wraps using modulo the constant count. TRIPLE has ordinal 5,
            // and (5 + 1) % 6 = 0, so it is followed by QUARTER. Reordering or adding constants
            // changes the cycle.
            final int newOrd = (this.ordinal() + 1) % StampScaleMultiplier.values().length;
            return StampScaleMultiplier.values()[newOrd];
        }
    }

    /**
    * <p>Default Constructor of StampAnnot object.</p>
    *
    * */
    public StampAnnot() {
        super.annType = AnnotationType.STAMP;
    }
  /**
    * <p>Set the opacity of the Stamp annotation.</p>
    * @param newOpacity stores the opacity of the Stamp annotation
    */
	public void setOpacity(int newOpacity) {
        opacity = newOpacity;
    }
  /**
    * <p>Set the Stamp Type of the Stamp annotation.
    *
    * @param newStampType stores the newStamptype of the StampAnnot instance
    */
	public void setStampType(StampType newStampType) {
		this.stampType = newStampType;
	}
  /**
    * <p>Get the STAMP TYPE.</p>
    *
    * @return  StampType ENUM
    */
	public StampType getStampType() {
		return this.stampType;
	}
    /**
     * Set the stamp scale multiplier.  This multipiler is applied to the image dimensions to
     * arrive at the stamp extents.
     *
     * @param newscaleMultiplier the new scale multiplier
     */
    public void setScaleMultiplier(StampScaleMultiplier newscaleMultiplier) {
        this.scaleMultiplier = newscaleMultiplier;
    }

    /**
     * Sets default scale multiplier to NORMAL if no value has been set
     * @return the scale multiplier, NORMAL if none is set
     */
    public StampScaleMultiplier getScaleMultiplier() {
        // A null field reads back as NORMAL here, while equals compares the raw field, so a null
        // multiplier and NORMAL are unequal there.
        final StampScaleMultiplier multiple = null == scaleMultiplier ? StampScaleMultiplier.NORMAL :
        scaleMultiplier;
        return multiple;
    }
    /**
     * Set the rotation value applied to the Stamp.
     *
     * @param newrotation the new rotation stop
     */
    public void setRotation(StampRotationStops newrotation) {
        this.rotation = newrotation;
    }

    /**
     * Return the rotation value applied to the Stamp.
     * @return the rotation stop
     */
    public StampRotationStops getRotation() {
        return rotation;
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
         if (other instanceof StampAnnot) {
            StampAnnot annot = (StampAnnot) other;
            if (super.equals(annot)) {
                // Enum constants are singletons, so == is used for the multiplier and the
                // rotation. The stamp type is compared with equals called on this annotation's
                // value.
                if (scaleMultiplier == annot.scaleMultiplier
                        && stampType.equals(annot.stampType)
                        && rotation == annot.rotation) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
    * Validates that this annotation has a stamp type and rotation.
    *
    * @throws  AnnotValidateException if any of the annot are invalid
    */
    @Override
	public void validate() throws AnnotValidateException {
        super.validate();
        // scaleMultiplier is not checked here; getScaleMultiplier already falls back to NORMAL
        // when it is null.
        if (null != this.stampType && null != this.rotation) {
            return;
        }
        throw new AnnotValidateException();
    }

}
