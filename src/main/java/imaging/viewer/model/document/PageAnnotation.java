/*
 * Holds the position, size and styling of one annotation placed on a page, and binds them to XML
 * attributes through JAXB field access so a page's annotations can be written out and read back.
 * Optional values are kept as boxed types, so an unset value stays null and is left out of the
 * XML. Getters substitute defaults for unset values, while the isSet and unset pairs expose or
 * clear what is actually stored. Opacity is not stored on its own; it is read from and written
 * into the alpha channel of the three colors. Subclasses only choose starting colors in their
 * constructors, and equals, hashCode and getAuditDetail add these styling fields on top of the
 * base Annotation results.
 */
package imaging.viewer.model.document;

import imaging.viewer.model.adapter.ColorAdapter;
import imaging.viewer.model.metadata.AnnotationType;

import java.awt.Color;
import java.util.Objects;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PageAnnotation")
@XmlSeeAlso(value = {RedactAnnotation.class, HighlightAnnotation.class, BoxAnnotation.class, LineAnnotation.class,
		StampAnnotation.class, TextAnnotation.class, NoteAnnotation.class})
public class PageAnnotation extends Annotation
{
	// locX and locY are primitive required attributes, so they always hold a value; this is why
	// their isSet methods return true.
	@XmlAttribute(required=true)
	protected float locX; //annotation left, x
	@XmlAttribute(required=true)
	protected float locY; //annotation top, y
	// The boxed attributes below stay null when unset and are then omitted from the XML.
	@XmlAttribute
	protected Float centerX;
	@XmlAttribute
	protected Float centerY;
	@XmlAttribute
	protected Float width;
	@XmlAttribute
	protected Float height;
	@XmlAttribute
	protected Integer orientation;
	@XmlAttribute
	protected Float zoomFactor;
	@XmlAttribute
	@XmlJavaTypeAdapter(ColorAdapter.class)
	protected Color fgColor;
	@XmlAttribute
	@XmlJavaTypeAdapter(ColorAdapter.class)
	protected Color bgColor;
	@XmlAttribute
	@XmlJavaTypeAdapter(ColorAdapter.class)
	protected Color borderColor;
	@XmlAttribute
	protected Integer borderWidth;
	@XmlAttribute
	protected String borderStyle;
	@XmlAttribute
	protected String fontName;
	@XmlAttribute
	protected Integer fontHeight;
	// Not written to XML, so an instance built by JAXB through the no-argument constructor has a
	// null parentPage until setParentPage is called.
	@XmlTransient
	protected Page parentPage;
	protected boolean editable;

	public PageAnnotation()
	{
		//Default constructor for JAXB
	}

	// Gives the new annotation a fresh random UUID as its id. left and top are unboxed into locX
	// and locY, so null for either throws NullPointerException, while a null width or height is
	// kept as unset.
	protected PageAnnotation(AnnotationType annotType,
							 Page parentPage,
							 Float left,
							 Float top,
							 Float width,
							 Float height)
	{
		super(UUID.randomUUID().toString(), annotType);
		this.parentPage = parentPage;
		this.locX = left;
		this.locY = top;
		this.width = width;
		this.height = height;
	}

	// Shallow copy that shares the parent page and Color objects with fromAnnot.
	public PageAnnotation(PageAnnotation fromAnnot)
	{
		super(fromAnnot);
		this.parentPage = fromAnnot.parentPage;
		this.locX = fromAnnot.locX;
		this.locY = fromAnnot.locY;
		this.centerX = fromAnnot.centerX;
		this.centerY = fromAnnot.centerY;
		this.width = fromAnnot.width;
		this.height = fromAnnot.height;
		this.orientation = fromAnnot.orientation;
		this.zoomFactor = fromAnnot.zoomFactor;
		this.fgColor = fromAnnot.fgColor;
		this.bgColor = fromAnnot.bgColor;
		this.borderColor = fromAnnot.borderColor;
		this.borderWidth = fromAnnot.borderWidth;
		this.borderStyle = fromAnnot.borderStyle;
		this.fontName = fromAnnot.fontName;
		this.fontHeight = fromAnnot.fontHeight;
		this.editable = fromAnnot.editable;
		this.parentPage = fromAnnot.parentPage;
	}

	public float getLocX()
	{
		return this.locX;
	}

	public void setLocX(float value)
	{
		this.locX = value;
	}

	public boolean isSetLocX()
	{
		return true;
	}

	public float getLocY()
	{
		return this.locY;
	}

	public void setLocY(float value){
		this.locY = value;
	}

	public boolean isSetLocY()
	{
		return true;
	}

	// Returns 0 when no center is stored, like getWidth.
	public float getCenterX()
	{
		if (this.centerX == null)
		{
			return 0.0F;
		}
		return this.centerX.floatValue();
	}

	public void setCenterX(float value){
		this.centerX = value;
	}

	// Same null-to-0 rule as getCenterX.
	public float getCenterY()
	{
		if (this.centerY == null)
		{
			return 0.0F;
		}
		return this.centerY.floatValue();
	}

	public void setCenterY(float value){
		this.centerY = value;
	}

	// Returns 0 when no width is stored; use isSetWidth to tell that apart from a stored 0.
	public float getWidth()
	{
		if (this.width == null)
		{
			return 0.0F;
		}
		return this.width.floatValue();
	}

	public void setWidth(float value){
		this.width = value;
	}

	public boolean isSetWidth()
	{
		return this.width != null;
	}

	public void unsetWidth()
	{
		this.width = null;
	}

	// Same null-to-0 rule as getWidth.
	public float getHeight()
	{
		if (this.height == null)
		{
			return 0.0F;
		}
		return this.height.floatValue();
	}

	public void setHeight(float value){
		this.height = value;
	}

	public boolean isSetHeight()
	{
		return this.height != null;
	}

	public void unsetHeight()
	{
		this.height = null;
	}

	// An unset orientation reads as 0.
	public int getOrientation()
	{
		if (this.orientation == null)
		{
			return 0;
		}
		return this.orientation.intValue();
	}

	public void setOrientation(int value){
		this.orientation = value;
	}

	public boolean isSetOrientation()
	{
		return this.orientation != null;
	}

	public void unsetOrientation()
	{
		this.orientation = null;
	}

	// An unset zoom reads as 1.0, so multiplying by it leaves values unchanged.
	public float getZoomFactor()
	{
		if (this.zoomFactor == null)
		{
			return 1.0F;
		}
		return this.zoomFactor.floatValue();
	}

	public void setZoomFactor(float value){
		this.zoomFactor = value;
	}

	public boolean isSetZoomFactor()
	{
		return this.zoomFactor != null;
	}

	public void unsetZoomFactor()
	{
		this.zoomFactor = null;
	}

	public Color getFgColor()
	{
		return this.fgColor;
	}

	public void setFgColor(Color value){
		this.fgColor = value;
	}

	public boolean isSetFgColor()
	{
		return this.fgColor != null;
	}

	public Color getBgColor()
	{
		return this.bgColor;
	}

	public void setBgColor(Color value){
		this.bgColor = value;
	}

	public boolean isSetBgColor()
	{
		return this.bgColor != null;
	}

	public Color getBorderColor()
	{
		return this.borderColor;
	}

	public void setBorderColor(Color value){
		this.borderColor = value;
	}

	public boolean isSetBorderColor()
	{
		return this.borderColor != null;
	}

	// An unset border width reads as 1, not 0.
	public int getBorderWidth()
	{
		if (this.borderWidth == null)
		{
			return 1;
		}
		return this.borderWidth.intValue();
	}

	public void setBorderWidth(int value){
		this.borderWidth = value;
	}

	public boolean isSetBorderWidth()
	{
		return this.borderWidth != null;
	}

	public void unsetBorderWidth()
	{
		this.borderWidth = null;
	}

	// An unset style reads as the string hidden, while isSetBorderStyle still returns false.
	public String getBorderStyle()
	{
		if (this.borderStyle == null)
		{
			return "hidden";
		}
		return this.borderStyle;
	}

	public void setBorderStyle(String value){
		this.borderStyle = value;
	}

	public boolean isSetBorderStyle()
	{
		return this.borderStyle != null;
	}

	public void setFontName(String fontName)
	{
		this.fontName = fontName;
	}

	public String getFontName()
	{
		return this.fontName;
	}

	public void setFontHeight(Integer fontHeight)
	{
		this.fontHeight = fontHeight;
	}

	public Integer getFontHeight()
	{
		return this.fontHeight;
	}

	// Derives opacity from the color alphas. When fgColor is set, its alpha always decides,
	// because the bgColor step only applies when bg's alpha is below fg's, and fg's is then the
	// larger. Without fgColor, bgColor's alpha is used, otherwise borderColor's. The result is
	// alpha divided by 255, for example an fg alpha of 128 gives about 0.502.
	public float getOpacity()
	{
		float opacity = 0;
		if ((this.bgColor != null) && (((this.fgColor != null) && (this.bgColor.getAlpha() < this.fgColor.getAlpha())) || (this.fgColor == null)))
		{
			opacity = Math.max(opacity, this.bgColor.getAlpha());
		}
		if (this.fgColor != null)
		{
			opacity = Math.max(opacity, this.fgColor.getAlpha());
		}
		if ((this.borderColor != null) && (this.bgColor == null) && (this.fgColor == null))
		{
			opacity = Math.max(opacity, this.borderColor.getAlpha());
		}
		// The opaque default applies only when every color is null; a lone borderColor with alpha
		// 0 still yields 0.
		if ((opacity == 0) && (this.bgColor == null) && (this.fgColor == null) && (this.borderColor == null))
		{
			opacity = 255; //default is opaque
		}
		return opacity / 255;
	}

	// Writes one alpha into every color that is set and leaves null colors null, so a later
	// getOpacity reads back the rounded value.
	public void setOpacity(float opacity)
	{
		// Values outside 0 to 1 leave the colors unchanged without an error, and so does NaN,
		// since both comparisons fail for it.
		if (!((opacity >= 0) && (opacity <= 1)))	//Opacity range 0.0 - 1.0
		{
			return;
		}
		else
		{
			// Rounds to the nearest alpha step, for example 0.5 gives round(127.5) = 128.
			int intOpacity = Math.round(opacity * 255);	//Color's alpha is defined from 0 to 255
			if (this.bgColor != null)
			{
				// Color cannot be changed in place, so each color is rebuilt with its RGB kept and
				// the new alpha.
				this.bgColor = new Color(this.bgColor.getRed(), this.bgColor.getGreen(), this.bgColor.getBlue(), intOpacity);
			}
			if (this.fgColor != null)
			{
				this.fgColor = new Color(this.fgColor.getRed(), this.fgColor.getGreen(), this.fgColor.getBlue(), intOpacity);
			}
			if (this.borderColor != null)
			{
				this.borderColor = new Color(this.borderColor.getRed(), this.borderColor.getGreen(), this.borderColor.getBlue(), intOpacity);
			}
		}
	}

	public void setParentPage(Page parentPage)
	{
		this.parentPage = parentPage;
	}

	public Page getParentPage()
	{
		return this.parentPage;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public boolean isEditable()
	{
		return this.editable;
	}

	// Starts from the base Annotation detail, then appends one generateAuditString entry per
	// compared field, passing annot's value before this one's. fontName, fontHeight, borderStyle
	// and the center fields are not included.
	public String getAuditDetail(PageAnnotation annot)
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.getAuditDetail(annot));

		if (locX != annot.locX )
		{
			strBuilder.append(AuditEvent.generateAuditString("locX", annot.locX, locX));
		}
		if (locY != annot.locY )
		{
			strBuilder.append(AuditEvent.generateAuditString("locY", annot.locY, locY));
		}
		if (!Objects.equals(width, annot.width))
		{
			strBuilder.append(AuditEvent.generateAuditString("width", annot.width, width));
		}
		if (!Objects.equals(height, annot.height))
		{
			strBuilder.append(AuditEvent.generateAuditString("height", annot.height, height));
		}
		if (!Objects.equals(orientation, annot.orientation))
		{
			strBuilder.append(AuditEvent.generateAuditString("orientation", annot.orientation, orientation));
		}
		if (!Objects.equals(zoomFactor, annot.zoomFactor))
		{
			strBuilder.append(AuditEvent.generateAuditString("zoomFactor", annot.zoomFactor, zoomFactor));
		}
		if (!Objects.equals(fgColor, annot.fgColor))
		{
			strBuilder.append(AuditEvent.generateAuditString("foregroundColor", annot.fgColor, fgColor));
		}
		if (!Objects.equals(bgColor, annot.bgColor))
		{
			strBuilder.append(AuditEvent.generateAuditString("backgroundColor", annot.bgColor, bgColor));
		}
		if (!Objects.equals(borderColor, annot.borderColor))
		{
			strBuilder.append(AuditEvent.generateAuditString("borderColor", annot.borderColor, borderColor));
		}
		if (!Objects.equals(borderWidth, annot.borderWidth))
		{
			strBuilder.append(AuditEvent.generateAuditString("borderWidth", annot.borderWidth, borderWidth));
		}
		return strBuilder.toString();

	}

	// Accepts any PageAnnotation subclass, so a subclass instance can equal a plain PageAnnotation
	// with the same values. The base Annotation fields are checked first, then each styling field,
	// where null matches only null. fontName, fontHeight, editable, centerX and centerY take no
	// part.
	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;

		if (object == null || !PageAnnotation.class.isAssignableFrom(object.getClass()))
		{
			return false;
		}
		if (!super.equals(object))
		{
			return false;
		}

		PageAnnotation other = (PageAnnotation) object;

		// Float.compare treats NaN as equal to itself and tells 0.0 apart from -0.0, in line with
		// floatToIntBits in hashCode.
		if (Float.compare(this.locX, other.locX)!=0)
		{
			return false;
		}
		if (Float.compare(this.locY, other.locY)!=0)
		{
			return false;
		}
		if (this.width == null ? other.width != null : !this.width.equals(other.width))
		{
			return false;
		}
		if (this.height == null ? other.height != null : !this.height.equals(other.height))
		{
			return false;
		}
		if (this.orientation == null ? other.orientation != null : !this.orientation.equals(other.orientation))
		{
			return false;
		}
		if (this.zoomFactor == null ? other.zoomFactor != null : !this.zoomFactor.equals(other.zoomFactor))
		{
			return false;
		}
		if (this.fgColor == null ? other.fgColor != null : !this.fgColor.equals(other.fgColor))
		{
			return false;
		}
		if (this.bgColor == null ? other.bgColor != null : !this.bgColor.equals(other.bgColor))
		{
			return false;
		}
		if (this.borderColor == null ? other.borderColor != null : !this.borderColor.equals(other.borderColor))
		{
			return false;
		}
		if (this.borderWidth == null ? other.borderWidth != null : !this.borderWidth.equals(other.borderWidth))
		{
			return false;
		}
		if (this.borderStyle == null ? other.borderStyle != null : !this.borderStyle.equals(other.borderStyle))
		{
			return false;
		}
		// Pages are compared through getId only.
		if (this.parentPage == null ? other.parentPage != null : other.parentPage == null || this.parentPage.getId() != other.parentPage.getId())
		{
			return false;
		}
		
		return true;
	}

	// Mixes the same fields as equals with multiplier 37, starting from the base Annotation hash,
	// so objects that are equal hash alike. A null field contributes 0, and the page contributes
	// its id.
	@Override
	public int hashCode()
	{
		int PRIME = 37;
		int result = super.hashCode();
		result = PRIME * result + Float.floatToIntBits(locX);
		result = PRIME * result + Float.floatToIntBits(locY);
		result = PRIME * result + (this.width == null ? 0 : this.width.hashCode());
		result = PRIME * result + (this.height == null ? 0 : this.height.hashCode());
		result = PRIME * result + (this.orientation == null ? 0 : this.orientation.hashCode());
		result = PRIME * result + (this.zoomFactor == null ? 0 : this.zoomFactor.hashCode());
		result = PRIME * result + (this.fgColor == null ? 0 : this.fgColor.hashCode());
		result = PRIME * result + (this.bgColor == null ? 0 : this.bgColor.hashCode());
		result = PRIME * result + (this.borderColor == null ? 0 : this.borderColor.hashCode());
		result = PRIME * result + (this.borderWidth == null ? 0 : this.borderWidth.hashCode());
		result = PRIME * result + (this.borderStyle == null ? 0 : this.borderStyle.hashCode());
		result = PRIME * result + (this.parentPage == null ? 0 : this.parentPage.getId());

		
		return result;
	}

	// Returns a fixed release string and ignores its argument.
	public static Object idcVersionInfo(Object object) {
		return "releaseInfo=dev,releaseRevision=$Rev: 151304 $";
	}
}
