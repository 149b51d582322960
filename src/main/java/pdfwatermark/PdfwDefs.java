/*
 * The PDF watermark component's table layouts: the template selection rules, the saved default
 * metadata of new templates, a template's local fields and its text, image and signature watermark
 * tables, each column in the order the watermark classes read a row.
 */
package pdfwatermark;

public class PdfwDefs
{
	/** A selection rule: its name, its criteria (field=value, ...) and the template it picks. */
	public static final String[] DRS_RULES_COLS = { "pdfwRuleName", "pdfwCriteria", "pdfwTemplateID" };

	/** A metadata field and the default value a new template is checked in with. */
	public static final String[] DRS_CONFIGMD_COLS = { "pdfwFieldName", "pdfwFieldValue" };

	/** The local values of a template (PdfwTemplate.init). */
	public static final String[] TDB_FIELDS = { "pdfwTemplateVersion", "pdfwTemplateTitle", "pdfwSecurityLevel",
		"pdfwUserPassword", "pdfwOwnerPassword", "pdfwAllowPrinting", "pdfwAllowCopy", "pdfwPasswordsEncrypted",
		"pdfwUserPasswordEncoding", "pdfwOwnerPasswordEncoding" };

	/** PdfwTextWatermarks (PdfwTextWatermark.init). */
	public static final String[] DRS_TEXTWM_COLS = { "pdfwText", "pdfwLocation", "pdfwRotation", "pdfwAlignment",
		"pdfwFontName", "pdfwFontSize", "pdfwFontWeight", "pdfwFontColor", "pdfwOverUnder", "pdfwPageRange",
		"pdfwPageRangeModifier", "pdfwXCoord", "pdfwYCoord" };

	/** PdfwImageWatermarks (PdfwImageWatermark.init). */
	public static final String[] DRS_IMAGEWM_COLS = { "pdfwImageID", "pdfwLocation", "pdfwOverUnder", "pdfwPageRange",
		"pdfwPageRangeModifier", "pdfwXCoord", "pdfwYCoord", "pdfwScaleFactor" };

	/** PdfwSignatureWatermarks (PdfwSignatureWatermark.init). */
	public static final String[] DRS_SIGNATUREWM_COLS = { "pdfwBlockLabel", "pdfwFieldList", "pdfwLocation",
		"pdfwFontName", "pdfwFontSize", "pdfwFontColor", "pdfwOverUnder", "pdfwPageRange", "pdfwPageRangeModifier",
		"pdfwXCoord", "pdfwYCoord" };

	/** The template version upgradeTemplate brings a template to. */
	public static final String TEMPLATE_VERSION = "3";
}
