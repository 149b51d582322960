/*
 * Abstract base for annotations drawn on screen. It adds colour, label, tooltip, a security
 * setting string, opacity and a read-only flag to the base fields. The constructor starts with
 * solid opacity (100), not read-only, and red. AnnotationSet reads the security setting to filter
 * or strip annotations, and rejects a redaction whose setting is exactly "HIDDEN".
 */
package imaging.viewer.model.legacy;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Base settings for annotations drawn on the screen
 *
 */
@XmlType(name="ImagingGuiAnnotation")
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ImagingGuiAnnot extends ImagingBaseAnnot implements Serializable {
	private static final long serialVersionUID = 1L;

    /**
     * Kept as AnnotColor; getColor and setColor convert to and from java.awt.Color.
     */
    protected AnnotColor color;

    protected String label;

    protected String tooltip;



    // Security attributes
    protected String securitySetting;

    /**
     * validate accepts 0 to 100 inclusive.
     */
    protected int opacity;

    // ReadOnly flag can be used for configuring special types of permissions
	// on specific annotations.
	protected boolean readOnly;

    protected ImagingGuiAnnot()
    {
    	// Default initial opacity is solid
    	this.opacity = 100;
    	this.readOnly = false;
    	this.color = new AnnotColor(Color.RED);
    }

    /**
     * Writes the same pageNumber field as setPageNumber.
     */
    public void setPage(int newpage) {
    	this.pageNumber = newpage;
    }

	/**
	 * Returns a new Color on each call, with alpha passed last as the Color(r, g, b, a)
	 * constructor expects.
	 */
	public Color getColor() {
		return new Color(color.getR(),color.getG(),color.getB(),color.getA());
	}

	/**
	 * AnnotColor takes alpha first here; a null argument throws NullPointerException.
	 */
	public void setColor(Color newcolor) {
		this.color = new AnnotColor(newcolor.getAlpha(),newcolor.getRed(),newcolor.getGreen(),newcolor.getBlue());
	}

	public void setLabel(String newlabel) {
		this.label = newlabel;
	}

	public String getLabel() {
		return this.label;
	}

	public void setToolTip(String newtoolTip) {
		this.tooltip = newtoolTip;
	}

	public String getToolTip() {
		return this.tooltip;
	}

	/**
	 * AnnotationSet's extract methods match by substring and treat null as STANDARD, while its
	 * contains methods need an exact "HIDDEN", "RESTRICTED" or "STANDARD".
	 */
	public void setSecuritySetting(String newSecuritySetting) {
		this.securitySetting = newSecuritySetting;
	}

	public String getSecuritySetting() {
		return this.securitySetting;
	}

	protected void setOpacity(int newOpacity) {
		// Base is default.  Override for additional restrictions
		this.opacity = newOpacity;
	}

	public int getOpacity() {
		return this.opacity;
	}

	/**
	 * The base fields must match first. Then it compares colour, then label, tooltip and security
	 * setting null-safely, then opacity. readOnly is not compared.
	 */
	@Override
	public boolean equals(Object other) {
		boolean same = false;

		if(other instanceof ImagingGuiAnnot) {
			ImagingGuiAnnot guiAnnot = (ImagingGuiAnnot) other;
			if(super.equals(guiAnnot)) {

				same = this.color.equals(guiAnnot.color);

				if(same) {
					same = Objects.equals(this.label, guiAnnot.label);
				}

				if(same) {
					same =  Objects.equals(this.tooltip, guiAnnot.tooltip);
				}

				if(same) {
					same =  Objects.equals(this.securitySetting, guiAnnot.securitySetting);
				}

				if(same) {
					same = this.opacity == guiAnnot.opacity;
				}
			}
		}

		return same;
	}

	/**
	 * Runs the base check first. For example, an empty security setting, or an opacity of 101 or
	 * -1, throws AnnotValidateException, which AnnotationSet wraps in a ServiceException.
	 */
	@Override
	public void validate() throws AnnotValidateException {

		super.validate();

		// A valid security string must exist.  Check for null, not a check
		// that the string matches our expected security set.
		if(null == this.securitySetting || this.securitySetting.isEmpty())
			throw new AnnotValidateException();

		if(0 > this.opacity || 100 < this.opacity)
			throw new AnnotValidateException();


	}

	/**
	 * Package-private, so only this package can set it; AnnotationSet.deleteReadOnlyAnnotations
	 * removes annotations that are marked.
	 */
	void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}


	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev: 122875 $";
	}


}
