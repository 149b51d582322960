/*
 * Builds one text watermark from a row of configuration strings and answers the drawing code's
 * questions about it: what text, font, size, colour, rotation, alignment and position to use,
 * whether it goes over or under page content, and which pages get it. init must run before any
 * getter. It resolves the $USER$, $DATE$, $TIME$ and $$field$$ markers once into m_text, picks the
 * font and builds the page selector. The $PAGE$ and $PAGE_COUNT$ markers stay in m_text and are
 * filled in for each page by getTextForPage. replaceToken also sets flags when user or date/time
 * markers were present, and haveUserName and haveDateTime report those flags later.
 */
package pdfwatermark;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.layout.properties.TextAlignment;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.shared.SharedObjects;

import java.awt.Point;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

public class PdfwTextWatermark
{
	// Class members
	protected static final int LOC_CENTER   = 1;
	protected static final int LOC_HEADER   = 2;
	protected static final int LOC_FOOTER   = 3;
	protected static final int LOC_EXPLICIT = 4;

	/**
	 * Alignment codes kept in m_alignment and turned into layout alignments by
	 * getElementAlignment.
	 */
	protected static final int ALIGN_CENTER = 1;
	protected static final int ALIGN_LEFT   = 2;
	protected static final int ALIGN_RIGHT  = 3;

	/**
	 * Layering codes kept in m_overUnder; isOver only tests for OVER.
	 */
	protected static final int OVER         = 1;
	protected static final int UNDER        = 2;

	// Instance members
	protected String        m_text            = "";
	/**
	 * Position mode used by getLocation; it stays at LOC_CENTER when init gets a location word it
	 * does not know.
	 */
	protected int           m_location        = LOC_CENTER;
	/**
	 * Explicit coordinates are parsed only for the EXPLICIT location, so they stay 0 in every
	 * other mode.
	 */
	protected int           m_xCoord          = 0;
	protected int           m_yCoord          = 0;
	protected int           m_rotation        = 0;
	protected int           m_alignment       = ALIGN_CENTER;
	protected PdfFont       m_bf              = null;
	/**
	 * Set only in the custom-font branch of getBaseFont, from the font table's run-direction
	 * column, so the built-in fonts are always left to right.
	 */
	protected boolean       m_isRTL           = false;
	protected int           m_fontSize        = 0;
	protected java.awt.Color      m_color           = java.awt.Color.black;
	protected int           m_overUnder       = UNDER;
	protected PdfwPageSelector  m_pageSelector  = null;
	protected float         m_height          = 0;
	protected float         m_width           = 0;
	/**
	 * These two flags start false and are only ever set to true, inside replaceToken, when the
	 * marker was actually found in the text.
	 */
	protected boolean       m_haveUserName    = false;
	protected boolean       m_haveDateTime    = false;


	/**
	 * vals must hold at least 13 Strings in a fixed order (text, location, rotation, alignment,
	 * font name, weight... through y coordinate). A missing element throws
	 * ArrayIndexOutOfBoundsException, and rotation, font size or explicit coordinates that are not
	 * integers throw NumberFormatException.
	 */
	protected boolean init(ExecutionContext cxt, String user, DataResultSet drsPdfInfo, DataBinder binder, Vector vals) throws DataException, ServiceException
	{
		trace(false, "init", "Function entry ...");

		String text       = (String)vals.elementAt(0);
		String location   = (String)vals.elementAt(1);
		String rotation   = (String)vals.elementAt(2);
		String alignment  = (String)vals.elementAt(3);
		String fontName   = (String)vals.elementAt(4);
		String fontSize   = (String)vals.elementAt(5);
		String fontWeight = (String)vals.elementAt(6);
		String fontColor  = (String)vals.elementAt(7);
		String overUnder  = (String)vals.elementAt(8);
		String pageRange  = (String)vals.elementAt(9);
		String pageRangeModifier  = (String)vals.elementAt(10);
		String x_coord  = (String)vals.elementAt(11);
		String y_coord  = (String)vals.elementAt(12);

		// Parse template markers and optionally inserting info about user and time
		trace(false, "init", "Call parseText ...");
		// Markers are resolved here, once per init, so user, date, time and metadata values are
		// fixed for every page, while page numbers are left for getTextForPage.
		m_text = parseText(cxt, user, drsPdfInfo, binder, text);

		if (location.equalsIgnoreCase("CENTER"))
			m_location = LOC_CENTER;
		else if (location.equalsIgnoreCase("HEADER"))
			m_location = LOC_HEADER;
		else if (location.equalsIgnoreCase("FOOTER"))
			m_location = LOC_FOOTER;
		else if (location.equalsIgnoreCase("EXPLICIT")) {
			m_location = LOC_EXPLICIT;
			m_xCoord = Integer.parseInt(x_coord);
			m_yCoord = Integer.parseInt(y_coord);
		}

		// Rotation is parsed for every location, so it must be numeric even when the text is
		// centred.
		m_rotation = Integer.parseInt(rotation);

		if (alignment.equalsIgnoreCase("ALIGN_CENTER"))
			m_alignment = ALIGN_CENTER;
		else if (alignment.equalsIgnoreCase("ALIGN_LEFT"))
			m_alignment = ALIGN_LEFT;
		else if (alignment.equalsIgnoreCase("ALIGN_RIGHT"))
			m_alignment = ALIGN_RIGHT;

		trace(false, "init", "Call getBaseFont for fontName = " + fontName + "; fontWeight = " + fontWeight);
		// A font name and weight pair that matches nothing ends in a ServiceException from
		// getBaseFont, so init never finishes with a null font.
		m_bf = getBaseFont(cxt, fontName, fontWeight);

		m_fontSize = java.lang.Integer.parseInt(fontSize);
		// Unknown colour names fall back to black inside mapColor rather than failing.
		m_color = mapColor(fontColor);

		// Only the word OVER moves the watermark above the page content; any other value leaves
		// the default UNDER.
		if (overUnder.equalsIgnoreCase("OVER"))
			m_overUnder = OVER;
		else if (location.equalsIgnoreCase("UNDER"))
			m_overUnder = UNDER;

		trace(false, "init", "Found pageRange " + pageRange + " with modifier " + pageRangeModifier);
		// The selector decides per page through doThisPage; how it reads the range text and
		// modifier is defined in PdfwPageSelector.
		m_pageSelector = new PdfwPageSelector(pageRange, pageRangeModifier, false);
		trace(false, "init", "Init Complete");

		return true;
	}

	protected boolean isOver()
	{
		return (m_overUnder == OVER);
	}

	protected boolean isRTL()
	{
		return (m_isRTL);
	}

	protected boolean doThisPage(int page, int pageCount)
	{
		return m_pageSelector.isInRange(page, pageCount);
	}

	/**
	 * Fills the page markers for one page. $PAGE$ is replaced before $PAGE_COUNT$; the order is
	 * harmless because "$PAGE$" does not occur inside "$PAGE_COUNT$".
	 */
	protected String getTextForPage(int pageNum, int pageCount)
	{

		String t0 = replaceToken(m_text, "$PAGE$", pageNum + "");
		String t = replaceToken(t0, "$PAGE_COUNT$", pageCount + "");

		// For right-to-left custom fonts the whole string is reversed character by character after
		// the numbers are filled in, so "Page 12" becomes "21 egaP".
		if (m_isRTL)
		{
			StringBuilder sb = new StringBuilder(t);
			return sb.reverse().toString();
		}

		return t;
	}

	protected PdfFont getBaseFont()
	{
		return m_bf;
	}

	protected int getFontSize()
	{
		return m_fontSize;
	}

	protected int getRotation()
	{
		return m_rotation;
	}

	protected java.awt.Color getColor()
	{
		return m_color;
	}

	/**
	 * Returns the anchor point in page units with y growing upward: the top edge is pageHeight and
	 * the footer sits 36 units above the bottom. Point keeps ints, and setLocation rounds halves
	 * up, so half of a 595-wide page, 297.5, becomes 298.
	 */
	protected Point getLocation(float pageWidth, float pageHeight)
	{
		float offsetX = 0;
		float offsetY = 0;

		if (m_location == LOC_CENTER)
		{
			offsetX = pageWidth / 2;
			offsetY = pageHeight / 2;
		}
		else if (m_location == LOC_HEADER)
		{
			offsetX = pageWidth / 2;
			// Calculate height of Font relative at current font size
			int ascent = m_bf.getAscent(m_text + "0123456789", m_fontSize);
			// A zero or negative ascent from the font falls back to the font size, so the header
			// never sits right at the top edge.
			if (ascent <= 0)
				ascent = m_fontSize;

			// Example: on a 792-high page with ascent 9, y = 792 - 9 - 36 = 747, leaving a 36-unit
			// margin above the glyph tops.
			offsetY = pageHeight - ascent - 36;
		}
		else if (m_location == LOC_FOOTER)
		{
			offsetX = pageWidth / 2;
			offsetY = 36;
		}
		else if (m_location == LOC_EXPLICIT)
		{
			// Explicit coordinates are used as given, with no check against the page size.
			offsetX = m_xCoord;
			offsetY = m_yCoord;
		}
		else
		{
			// Unknown location defaults to center
			offsetX = pageWidth / 2;
			offsetY = pageHeight / 2;
		}

		Point p = new Point();
		p.setLocation(offsetX, offsetY);
		return p;
	}

	/**
	 * Unknown alignment codes map to CENTER, which matches the field's default.
	 */
	protected TextAlignment getElementAlignment()
	{
		switch (m_alignment)
		{
			case ALIGN_CENTER:
				return TextAlignment.CENTER;
			case ALIGN_LEFT:
				return TextAlignment.LEFT;
			case ALIGN_RIGHT:
				return TextAlignment.RIGHT;
			default:
				return TextAlignment.CENTER;
		}
	}

	protected boolean haveUserName()
	{
		return m_haveUserName;
	}

	protected boolean haveDateTime()
	{
		return m_haveDateTime;
	}


	/**
	 * Resolves markers in a fixed order: $USER$, $DATE$ and $TIME$ first, then every $$name$$
	 * pair, whose name is looked up as a metadata column and then as a binder local value. Date
	 * and time are taken from one Date, so they agree with each other.
	 */
	private String parseText(ExecutionContext cxt, String user, DataResultSet drsPdfInfo, DataBinder binder, String text) throws ServiceException
	{
		trace(false, "parseText", "Function entry for text = " + text);
		Date d = new Date();
		String date = LocaleResources.localizeDateOnly(d, cxt);
		String time = LocaleResources.localizeTimeOnly(d, cxt);

		trace(false, "parseText", "Got localized date = " + date);
		trace(false, "parseText", "Got localized time = " + time);

		// Okay to do these replacements even if token is not present.
		String mod = text;
		mod = replaceToken(mod, "$USER$", user);
		mod = replaceToken(mod, "$DATE$", date);
		mod = replaceToken(mod, "$TIME$", time);

		FieldInfo fiPdfInfo = new FieldInfo();
		// Values are always read from the first row of drsPdfInfo.
		drsPdfInfo.first();

		// Each replacement swaps only the current pair, and the search resumes just after the
		// inserted value, so text inside a value is not scanned again.
		int startIdx = mod.indexOf("$$");
		int endIdx = -1;

		while (startIdx != -1)
		{
			endIdx = mod.indexOf("$$", startIdx + "$$".length());

			// An opening $$ with no closing pair ends the scan and is left in the text as is.
			if (endIdx == -1)
				break;

			// Example: in "Doc $$dDocName$$", startIdx is 4, endIdx is 14 and the name is
			// "dDocName".
			String mdFieldName = mod.substring(startIdx + "$$".length(), endIdx);
			trace(false, "parseText", "Found embedded metadata field name =  " + mdFieldName);

			String val = null;

			if (drsPdfInfo.getFieldInfo(mdFieldName, fiPdfInfo))
			{
				trace(false, "parseText", "FieldInfo found for name =  " + mdFieldName);

				// Type 5 is a date field
				if (fiPdfInfo.m_type == 5)
				{
					val = drsPdfInfo.getStringValue(fiPdfInfo.m_index);
					Date valdate = LocaleResources.parseDate(val, cxt);
					DateFormat dfmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, LocaleResources.getSystemLocale().m_locale);
					val = dfmt.format(valdate);
				}
				else
					val = drsPdfInfo.getStringValue(fiPdfInfo.m_index);

				trace(false, "parseText", "For field fname =  " + mdFieldName + " got MD value " + val);
			}
			else
			{
				// Otherwise fall back to the binder's local values
				val = binder.getLocal(mdFieldName);
			}

			String token = mod.substring(startIdx, endIdx + "$$".length());

			if (val != null && val.length() > 0)
			{
				trace(false, "parseText", "Replacing token " + token + " with MD value " + val);
				mod = mod.substring(0, startIdx) + val + mod.substring(endIdx + "$$".length());
				startIdx += val.length();
			}
			else
			{
				trace(false, "parseText", "Ignoring blank value for field name " + mdFieldName);
				// Empty or missing values remove the marker entirely, so the loop always consumes
				// the current $$name$$ pair and moves on.
				mod = mod.substring(0, startIdx) + mod.substring(endIdx + "$$".length());
			}

			startIdx = mod.indexOf("$$", startIdx);
		}

		return mod;
	}


	// Replace token with new value
	private String replaceToken(String data, String token, String newVal)
	{
		int startIdx = data.indexOf(token);
		int endIdx = -1;

		// Returning early means a marker that is absent never sets the user or date/time flags.
		if (startIdx == -1)
			return data;

		// Flag that user name or date/time has been referenced for later reference
		if (token.equals("$USER$"))
			m_haveUserName = true;
		else if (token.equals("$DATE$"))
			m_haveDateTime = true;
		else if (token.equals("$TIME$"))
			m_haveDateTime = true;

		// Create copy to modify - Only do this if have at least one token
		String mod = data;

		while (startIdx != -1)
		{
			String a = mod.substring(0, startIdx);
			String b = mod.substring(startIdx + token.length());

			mod = a + newVal + b;
			startIdx = mod.indexOf(token, startIdx + newVal.length());
		}

		return mod;
	}


	/**
	 * Maps a font name and weight to a font. The standard families are created with CP1252
	 * encoding and the CJK families with their standard Unicode CMap encodings. Any other name
	 * must be registered in the PdfwCustomFonts table and its file must exist. Weights other than
	 * NORMAL, BOLD, ITALIC and BOLDITALIC, or any non-NORMAL weight for the Symbol, Dingbats and
	 * CJK fonts, leave pf null.
	 */
	private com.itextpdf.kernel.font.PdfFont getBaseFont(ExecutionContext cxt, String fontName, String fontWeight) throws ServiceException
	{
		trace(false, "getBaseFont", "Function entry for fontName = " + fontName + "; fontWeight = " + fontWeight);
		com.itextpdf.kernel.font.PdfFont pf = null;

		try
		{
			if (fontName.equalsIgnoreCase("COURIER"))
			{
				trace(false, "getBaseFont", "Create Courier ...");

				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					trace(false, "getBaseFont", "Create Courier EMBEDDED, WINANSI ...");
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("Courier",
																			  "CP1252",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
					trace(false, "getBaseFont", "Courier Created.");
				}
				else if (fontWeight.equalsIgnoreCase("BOLD"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("Courier-Bold",
																			  "CP1252",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
				}
				else if (fontWeight.equalsIgnoreCase("ITALIC"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("Courier-Oblique",
																			  "CP1252",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
				}
				else if (fontWeight.equalsIgnoreCase("BOLDITALIC"))
				{
					trace(false, "getBaseFont", "Create Courier Bold Italic ...");
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("Courier-BoldOblique",
																			  "CP1252",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
					trace(false, "getBaseFont", "Got Courier Bold Italic");
				}

				trace(false, "getBaseFont", "Got Courier ...");
			}
			else if (fontName.equalsIgnoreCase("TIMES_ROMAN"))
			{
				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("Times-Roman",
																			  "CP1252",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
				}
				else if (fontWeight.equalsIgnoreCase("BOLD"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("Times-Bold",
																			  "CP1252",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
				}
				else if (fontWeight.equalsIgnoreCase("ITALIC"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("Times-Italic",
																			  "CP1252",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
				}
				else if (fontWeight.equalsIgnoreCase("BOLDITALIC"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("Times-BoldItalic",
																			  "CP1252",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
				}
			}
			else if (fontName.equalsIgnoreCase("HELVETICA"))
			{
				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("Helvetica",
																			  "CP1252",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
				}
				else if (fontWeight.equalsIgnoreCase("BOLD"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("Helvetica-Bold",
																			  "CP1252",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
				}
				else if (fontWeight.equalsIgnoreCase("ITALIC"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("Helvetica-Oblique",
																			  "CP1252",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
				}
				else if (fontWeight.equalsIgnoreCase("BOLDITALIC"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("Helvetica-BoldOblique",
																			  "CP1252",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
				}
			}
			else if (fontName.equalsIgnoreCase("SYMBOL"))
			{
				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("Symbol",
																			  "CP1252",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
				}
			}
			else if (fontName.equalsIgnoreCase("ZAPFDINGBATS"))
			{
				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("ZapfDingbats",
																			  "CP1252",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
				}
			}
			else if (fontName.equalsIgnoreCase("STSong-Light"))
			{
				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("STSong-Light",
																			  "UniGB-UCS2-H",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
				}
			}
			else if (fontName.equalsIgnoreCase("STSongStd-Light"))
			{
				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("STSongStd-Light",
																			  "UniGB-UCS2-H",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
				}
			}
			else if (fontName.equalsIgnoreCase("MHei-Medium"))
			{
				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("MHei-Medium",
																			  "UniCNS-UCS2-H",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
				}
			}
			else if (fontName.equalsIgnoreCase("MSung-Light"))
			{
				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("MSung-Light",
																			  "UniCNS-UCS2-H",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
				}
			}
			else if (fontName.equalsIgnoreCase("MSungStd-Light"))
			{
				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("MSungStd-Light",
																			  "UniCNS-UCS2-H",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
				}
			}
			else if (fontName.equalsIgnoreCase("HeiseiMin-W3"))
			{
				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("HeiseiMin-W3",
																			  "UniJIS-UCS2-H",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
				}
			}
			else if (fontName.equalsIgnoreCase("HeiseiKakuGo-W5"))
			{
				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("HeiseiKakuGo-W5",
																			  "UniJIS-UCS2-H",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
				}
			}
			else if (fontName.equalsIgnoreCase("KozMinPro-Regular"))
			{
				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("KozMinPro-Regular",
																			  "UniJIS-UCS2-H",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
				}
			}
			else if (fontName.equalsIgnoreCase("HYGoThic-Medium"))
			{
				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("HYGoThic-Medium",
																			  "UniKS-UCS2-H",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
				}
			}
			else if (fontName.equalsIgnoreCase("HYSMyeongJo-Medium"))
			{
				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("HYSMyeongJo-Medium",
																			  "UniKS-UCS2-H",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
				}
			}
			else if (fontName.equalsIgnoreCase("HYSMyeongJoStd-Medium"))
			{
				if (fontWeight.equalsIgnoreCase("NORMAL"))
				{
					pf = com.itextpdf.kernel.font.PdfFontFactory.createFont("HYSMyeongJoStd-Medium",
																			  "UniKS-UCS2-H",
																			  PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
				}
			}
			else
			{
				// Ensure that font is known and that it is valid
				DataResultSet drsFonts = SharedObjects.getTable("PdfwCustomFonts");

				if (drsFonts == null)
				{
					String errMsg = LocaleUtils.encodeMessage("csPdfwTextWMFontNotRegistered", null, fontName);
					throw new ServiceException(LocaleResources.localizeMessage(errMsg, cxt));
				}

				Vector fontEntry = drsFonts.findRow(0, fontName); // Name is in column 0

				if (fontEntry == null)
				{
					String errMsg = LocaleUtils.encodeMessage("csPdfwTextWMFontNotRegistered", null, fontName);
					throw new ServiceException(LocaleResources.localizeMessage(errMsg, cxt));
				}

				String fontFile = (String)fontEntry.elementAt(1); // File name in column 1
				String runDir   = (String)fontEntry.elementAt(2); // Direction of script
				// Font files are looked up only under the data/pdfwatermark/fonts folder of the
				// ZendatraDir environment value.
				String fontPath = SharedObjects.getEnvironmentValue("ZendatraDir") + "/data/pdfwatermark/fonts/" + fontFile;

				// Ensure that font file exists
				java.io.File f = new java.io.File(fontPath);

				// A path that is missing or is a folder is rejected before the font library is
				// asked to read it.
				if (!f.exists() || ! f.isFile())
				{
					String errMsg = LocaleUtils.encodeMessage("csPdfwTextWMFontFileNotFound", null, fontFile);
					throw new ServiceException(LocaleResources.localizeMessage(errMsg, cxt));
				}

				// Try to use font
				f = null;


				try {
					// Custom fonts use Identity-H, so any glyph in the font file can be addressed,
					// not only CP1252 characters.
					pf = PdfFontFactory.createFont(fontPath, "Identity-H", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
					// The run direction is recorded only when the font loads, and only the word
					// RTL, in any case, counts as right to left.
					m_isRTL = runDir.equalsIgnoreCase("RTL") ? true : false;
				}
				catch (java.io.IOException de)
				{
					String errMsg = LocaleUtils.encodeMessage("csPdfwTextWMFontNotEmbeddable", null, fontName);
					throw new ServiceException(LocaleResources.localizeMessage(errMsg, cxt));
				}
			}
		}
		catch (ServiceException se)
		{
			throw se;
		}
		catch (Exception ex)
		{
			trace(false, "getBaseFont", "Internal Error: Unexpected Exception " + ex);

			String errMsg = LocaleUtils.encodeMessage("csPdfwErrUnexpectedExceptionCreatingFont", null, ex);
			throw new ServiceException(LocaleResources.localizeMessage(errMsg, (ExecutionContext)null));
		}

		// pf is still null only when the name matched a family but the weight did not, which is
		// reported as an unsupported pairing.
		if (pf == null)
		{
			trace(false, "getBaseFont", "Internal Error: NULL BaseFont");
			String errMsg = LocaleUtils.encodeMessage("csPdfwErrUnsupportedFontWeightCombination", null, fontWeight, fontName);
			throw new ServiceException(LocaleResources.localizeMessage(errMsg, (ExecutionContext)null));
		}

		return pf;
	}


	/**
	 * Names match java.awt.Color constants case-insensitively; anything else, including an empty
	 * string, gives black.
	 */
	private java.awt.Color mapColor(String colorName)
	{
		if (colorName.equalsIgnoreCase("BLACK"))
			return java.awt.Color.black;
		else if (colorName.equalsIgnoreCase("BLUE"))
			return java.awt.Color.blue;
		else if (colorName.equalsIgnoreCase("CYAN"))
			return java.awt.Color.cyan;
		else if (colorName.equalsIgnoreCase("DARK_GRAY"))
			return java.awt.Color.darkGray;
		else if (colorName.equalsIgnoreCase("GRAY"))
			return java.awt.Color.gray;
		else if (colorName.equalsIgnoreCase("GREEN"))
			return java.awt.Color.green;
		else if (colorName.equalsIgnoreCase("LIGHT_GRAY"))
			return java.awt.Color.lightGray;
		else if (colorName.equalsIgnoreCase("MAGENTA"))
			return java.awt.Color.magenta;
		else if (colorName.equalsIgnoreCase("ORANGE"))
			return java.awt.Color.orange;
		else if (colorName.equalsIgnoreCase("PINK"))
			return java.awt.Color.pink;
		else if (colorName.equalsIgnoreCase("RED"))
			return java.awt.Color.red;
		else if (colorName.equalsIgnoreCase("WHITE"))
			return java.awt.Color.white;
		else if (colorName.equalsIgnoreCase("YELLOW"))
			return java.awt.Color.yellow;
		else
		{
			// backup plan
			return java.awt.Color.black;
		}
	}

	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 171769 $";
	}

	/**
	 * Messages go to the pdfwatermark trace section prefixed with class and caller; force also
	 * echoes them to standard output.
	 */
	protected void trace(boolean force, String caller, String msg)
	{
		String origin = getClass().getName() + "." + caller + "( )";
		String fullMsg = origin + " - " + msg;
		Report.trace("pdfwatermark", fullMsg, null);

		if (force == true)
			System.out.println(fullMsg);
	}

	protected void trace(String caller, String msg)
	{
		trace(false, caller, msg);
	}

}
