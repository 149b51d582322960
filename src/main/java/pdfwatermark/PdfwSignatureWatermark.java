/*
 * Stamps electronic signature detail blocks onto pages of a PDF using iText canvases. init reads
 * eleven positional parameters (label, field list, location, font, size, colour, layer, page range
 * and modifier, coordinates), loads the fonts and builds the page selector. initSignatures must
 * follow: it stores the signature and user-defined-field result sets, builds parallel field name,
 * label and data type arrays from the field list saved by init, and derives the block height.
 * applySignatureWatermark then picks the over or under canvas, computes an anchor from the
 * location mode and calls renderSignatureBlock once per signature row, stepping down the page
 * until rows run out or the anchor falls below the 36-unit bottom margin. Each block is a centred
 * bold label followed by one line per field, with the field label left-aligned and its value
 * right-aligned across a 300-unit row.
 */
package pdfwatermark;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.layout.properties.VerticalAlignment;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ParseStringException;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
* Class to encapsulate all functions for applying an 
* Electronic Signature watermark onto a PDF file. 
*/

public class PdfwSignatureWatermark 
{
    /* Watermark location values */
    protected static final int LOC_CENTER = 1; // Center on the page
    protected static final int LOC_HEADER = 2; // Center on top Margin
    protected static final int LOC_FOOTER = 3; // Center on bottom margin
    protected static final int LOC_EXPLICIT = 4; // Specified coordinates

    /* Alignment in watermark block */
    protected static final int ALIGN_CENTER = 1; // Centered
    protected static final int ALIGN_LEFT = 2; // Left justified
    protected static final int ALIGN_RIGHT = 3; // Right justified

    /**
     * m_overUnder holds one of these; applySignatureWatermark draws on the over canvas for OVER
     * and on the under canvas for any other value.
     */
    protected static final int OVER = 1; // Watermark over content
    protected static final int UNDER = 2; // Watermark under content

    /* Block location, with numeric coordinates if LOC_EXPLICIT */
    protected int m_location = 1;
    /**
     * Used only when m_location is LOC_EXPLICIT; init parses them from parameters 9 and 10 and
     * applySignatureWatermark takes them as the anchor of the first block.
     */
    protected int m_xCoord = 0;
    protected int m_yCoord = 0;
    /**
     * Canvases on the first page, assigned only by applyCoverPageSignatureWatermark; the per-page
     * path receives its canvases as parameters instead.
     */
    PdfCanvas over;
    PdfCanvas under;

    protected PdfFont m_bf = null; // Base Font object for normal text
    /**
     * renderSignatureBlock draws every string with this font; getBaseFont copies m_bf here when
     * the chosen font has no bold face, so it is set whenever getBaseFont returns normally.
     */
    protected PdfFont m_bfBold = null; // Base Font object for bold text
    protected boolean m_isRTL = false;
    /**
     * Point size for every line and also the line pitch, since renderSignatureBlock moves down by
     * this amount per line and calculateSignatureBlockDimensions multiplies it by the line count.
     */
    protected int m_fontSize = 0;
    protected int m_fontSizeBold = 0;
    protected Color m_fontColor = ColorConstants.BLACK;
    /**
     * Defaults to UNDER; init sets OVER when parameter 6 equals OVER in any case.
     */
    protected int m_overUnder = UNDER;
    /**
     * Built in init; needsCoverPage, doThisPage and applySignatureWatermark all call it, so init
     * must run before any of them.
     */
    protected  PdfwPageSelector m_pageSelector = null;
    /**
     * Height of one block, (field count + 1) × font size, e.g. 4 fields at size 10 give 50; blocks
     * are stacked with an 18-unit gap between them.
     */
    protected int m_blockHeight = 0;
    protected float  m_blockWidth = 0;
    protected ExecutionContext m_cxt = null; // Context for LocaleResources calls
    /**
     * Used by formatOdbcDate both to parse the stored date string and to format it back, so DATE
     * fields need initSignatures to have run.
     */
    protected IdcDateFormat m_userDateFormat = null;
    protected String m_blockLabel = null;
    /**
     * One row per signature; applySignatureWatermark rewinds it for every page, so each page
     * starts again from the first signature.
     */
    protected DataResultSet m_drsSignatures = null;
    /**
     * Looked up by field name in column 0, with the label in column 1 and the data type in column
     * 2.
     */
    protected DataResultSet m_drsUDSF = null;
    /**
     * Raw comma list saved by init and parsed only later, in initSignatures.
     */
    protected String m_fieldList = null;
    /**
     * These three arrays always have equal length and are indexed together; slots 0 and 1 hold the
     * signer name and date stamp, user fields follow in list order.
     */
    protected String[] m_fieldName = null;
    protected String[] m_fieldLabel = null;
    protected String[] m_fieldDataType = null;

    /**
    * Initialize this object from the passed in parameters. 
    *
    * @return boolean success or failure
    */
    protected boolean init(ExecutionContext cxt, // Context for LocaleResources calls
    String user, // The current user for who the file is being watermarked
    DataResultSet drsPdfInfo, // Result set from pdfinfo
    DataBinder binder, // DataBinder from the request
    Vector vals) // Actual Params passed to ExecuteFunction: 
                      //   params must contain 
                      //    0 - Label for this Signature Block
                      //    1 - Comma delimited list of fields that will be 
                      //      included in order in the signature block.
                      //    2 - Block location
                      //    3 - Font to be used on all text
                      //    4 - Font Size
                      //    5 - Font Color
                      //    6 - Over/Under the content
                      //    7 - Page Range
                      //    8 - Page Selection Modifier
                      //    9 - X Coord (only for EXPLICIT)
                      //    10 - Y Coord (only for EXPLICIT)  
    throws DataException, ServiceException
    {
        trace(false, "init", "Function entry ...");
 
        // Kept for the localisation calls made later from initSignatures, which receives no
        // context of its own.
        m_cxt = cxt;

        // Extract the Actual Param values.
        String blockLabel = (String) vals.elementAt(0);
        // Parameters are read by position, so vals must hold at least 11 elements even when the
        // coordinates are not used; elementAt throws otherwise.
        m_fieldList = (String) vals.elementAt(1);
        String location = (String) vals.elementAt(2);
        String fontName = (String) vals.elementAt(3);
        String fontSize = (String) vals.elementAt(4);
        String fontColor = (String) vals.elementAt(5);
        String overUnder = (String) vals.elementAt(6);
        String pageRange = (String) vals.elementAt(7);
        String pageRangeModifier = (String) vals.elementAt(8);
        String x_coord = (String) vals.elementAt(9);
        String y_coord = (String) vals.elementAt(10);
       
        // Localised as a message key with a leading "!", the same way user field labels are.
        m_blockLabel = LocaleResources.localizeMessage("!" + blockLabel, cxt);

        // Save the location values as ints for later use
        if (location.equalsIgnoreCase("CENTER"))
        {
            // A location matching none of the four names leaves m_location at its prior value,
            // which is LOC_CENTER on a new object.
            m_location = LOC_CENTER;
        }
        else if (location.equalsIgnoreCase("HEADER"))
        {
            m_location = LOC_HEADER;
        }
        else if (location.equalsIgnoreCase("FOOTER"))
        {
            m_location = LOC_FOOTER;
        }
        else if (location.equalsIgnoreCase("EXPLICIT"))
        {
            m_location = LOC_EXPLICIT;
            // Coordinates are parsed only in this mode; Integer.parseInt throws
            // NumberFormatException on a blank or non-numeric value, which leaves init as an
            // unchecked exception.
            m_xCoord = Integer.parseInt(x_coord);
            m_yCoord = Integer.parseInt(y_coord);
        }

        trace(false, "init", "Call getBaseFont for fontName = " + fontName);
        // Sets m_bf and m_bfBold, or throws ServiceException for an unknown or unloadable font.
        getBaseFont( cxt, fontName );
                     
        // Must be a whole number; a fractional or empty size throws NumberFormatException.
        m_fontSize = Integer.parseInt(fontSize);
        
        // Save the font color value for later use
        m_fontColor = mapColor(fontColor);

        // Save the over/under value for later use
        if (overUnder.equalsIgnoreCase("OVER"))
        {
            m_overUnder = OVER;
        }
        else if (overUnder.equalsIgnoreCase("UNDER"))
        {
            m_overUnder = UNDER;
        }
     
        // Create the PageSelector instance from the pageRange
        // and page range modifier values.
        trace(false, "init", "Found pageRange " + pageRange + " with modifier " + 
             pageRangeModifier);
        // Built from the raw range and modifier strings; the selector decides which pages qualify
        // and whether a cover page is wanted.
        m_pageSelector = new PdfwPageSelector(pageRange, pageRangeModifier, true);
              
        trace(false, "init", "Init Complete");
        // Always returns true; every failure is reported by an exception instead.
        return true;
    }
   
    /** 
    * Initialize the signature fields and block dimensions.
    *    
    *    @param userDateFormat the user's date format
    *    @param drsSignatures  the set of signature details records
    *    @param drsUDSF        the set of User Defined Signature Fields
    */ 
    protected void initSignatures(IdcDateFormat userDateFormat, DataResultSet drsSignatures,
    DataResultSet drsUDSF)	throws ServiceException
    {
        // Save the resultset of Signature Detail records passed in
        trace(false, "initSignatures", "Function entry with " + 
            drsSignatures.getNumRows() + " signatures and " + 
            drsUDSF.getNumRows() + " user fields");
      
        m_userDateFormat = userDateFormat;
        m_drsSignatures = drsSignatures;

        // Stored before initSignatureFields runs because that method resolves user field names
        // against m_drsUDSF.
        m_drsUDSF = drsUDSF;

        trace(false, "init", "Call initSignatureFields ...");
        // Uses the context and field list saved by init, so init must be called first; it must
        // also precede calculateSignatureBlockDimensions, which sizes the block from the arrays
        // built here.
        initSignatureFields(m_cxt, m_fieldList);

        // Determine dimensions of the signature block for use in watermarking
        calculateSignatureBlockDimensions();  
    }

    /**
    * Returns true if a signature coverpage is to be applied
    */
    protected boolean needsCoverPage()
    {
        return m_pageSelector.doCoverPage();
    }

    /**
    * Returns true if this page should be watermarked
    */
    protected boolean doThisPage(int page, int pageCount)
    {
        // The same range test applySignatureWatermark applies before drawing, so callers can skip
        // a page early.
        return m_pageSelector.isInRange(page, pageCount);
    }    

    /**
    * Add the Signature Watermark block to the first page when a coverpage is requested. 
    * 
    * @param pdfDoc        the PdfDocument for this file
    * @param pageWidth     the page width
    * @param pageHeight    the page height
    */ 
    protected void applyCoverPageSignatureWatermark(PdfDocument pdfDoc, float pageWidth, float pageHeight) 
    {
        // Does nothing unless the page selector asked for a cover page.
        if (m_pageSelector.doCoverPage())
        {
            // insert signature block
            over = new PdfCanvas (pdfDoc.getFirstPage());
            // newContentStreamBefore places this canvas's stream ahead of the page's existing
            // content, so anything drawn on it is painted first and covered by the page, while
            // over appends after the content.
            under = new PdfCanvas(pdfDoc.getFirstPage().newContentStreamBefore(), pdfDoc.getFirstPage().getResources(), pdfDoc);
            // Passes page number 0 and a page count of 1, and the common path repeats the range
            // test with those values before drawing.
            applySignatureWatermark(under, over, pdfDoc, pageWidth, pageHeight, 0, 1);
        }
    }

    /**
    * Add the Signature Watermark block to the current page. 
    *
    * @param under the canvas under the page content
    * @param over the canvas over the page content
    * @param pdfDoc the PdfDocument for this file
    * @param opn the original page number
    */ 
    protected void applySignatureWatermark(PdfCanvas under, PdfCanvas over, PdfDocument pdfDoc, 
    float pageWidth, float pageHeight, int opn, int numPages) 
    {
        trace(false, "applySignatureWatermark", "Function Entry");         

        // Nothing is drawn until initSignatures has supplied at least one signature row.
        if (m_drsSignatures == null || m_drsSignatures.getNumRows() == 0)
        {
            trace(false, "applySignatureWatermark", "No Signatures to watermark???");
            return;
        }

        // opn and numPages go straight to the selector; pages outside its range are left
        // untouched.
        if (!m_pageSelector.isInRange(opn, numPages))
        {
            trace(false, "applySignatureWatermark", "Not watermarking page " + opn);
            return;
        }

        PdfCanvas layer = null;

        // Both canvases are passed in, but only the one chosen by m_overUnder receives drawing.
        if (m_overUnder == OVER)
        {
            layer = over;
        }
        else
        {
            layer = under;
        }

        float xAnchor = 0;
        float yAnchor = 0;
        // The row count sets the stack height: each block takes m_blockHeight plus an 18-unit gap,
        // except the last.
        int numSigs = m_drsSignatures.getNumRows();

        // Every mode except EXPLICIT centres horizontally; the anchor is the middle of the block,
        // since the label is centred and fields spread 150 units to each side.
        xAnchor = pageWidth / 2;

        if (m_location == LOC_CENTER)
        {
            // Center on page.
            float totalBlockHeight = numSigs*m_blockHeight + (numSigs-1)*18;
            // With 3 signatures and m_blockHeight 50 the stack is 3×50 + 2×18 = 186.
            trace(false, "applySignatureWatermark", 
                "CENTER:  initial totalBlockHeight = " + totalBlockHeight);
            
            // Drop whole blocks until the rest fits between top and bottom margins
            while (totalBlockHeight > (pageHeight - 72))
            {
                // Removes one block and its gap per pass until the stack fits the page less both
                // 36-unit margins; e.g. page height 400 and 6 blocks of 50 give 390, above 328, so
                // one pass leaves 322. This only moves the anchor; the drawing loop still stops by
                // its own margin test.
                totalBlockHeight -= (m_blockHeight + 18);
            }

            // Centres the stack vertically and yields the anchor of the top block: page height 792
            // and stack 186 give (792+186)/2 − 50 + 36 = 475, with further blocks at 407 and 339.
            yAnchor = (pageHeight + totalBlockHeight)/2 -
                m_blockHeight + 36;

            trace(false, "applySignatureWatermark", 
                "CENTER:  numSigs = " + numSigs);
            trace(false, "applySignatureWatermark", 
                "CENTER:  mblockHeight = " + m_blockHeight);
            trace(false, "applySignatureWatermark", 
                "CENTER:  final totalBlockHeight = " + totalBlockHeight);
            trace(false, "applySignatureWatermark", 
                "CENTER:  pageHeight = " + pageHeight);
            trace(false, "applySignatureWatermark", 
                "CENTER:  PDFW_PAGE_TOP_BOTTOM_MARGIN = 36");
            trace(false, "applySignatureWatermark", 
                "CENTER:  yAnchor = " + yAnchor); 
            
        }
        else if (m_location == LOC_HEADER)
        {
            // Place in header margin.
            yAnchor = pageHeight - m_blockHeight - 36;
            
            // The top block sits one margin below the page top, 792 − 50 − 36 = 706; no stack
            // height is needed because further blocks simply descend from here.
            trace(false, "applySignatureWatermark", 
                "HEADER:  numSigs = " + numSigs);
            trace(false, "applySignatureWatermark", 
                "HEADER:  mblockHeight = " + m_blockHeight);
            trace(false, "applySignatureWatermark", 
                "HEADER:  pageHeight = " + pageHeight);
            trace(false, "applySignatureWatermark", 
                "HEADER:  PDFW_PAGE_TOP_BOTTOM_MARGIN = 36");
            trace(false, "applySignatureWatermark", 
                "HEADER:  yAnchor = " + yAnchor); 
            
        }
        else if (m_location == LOC_FOOTER)
        {
            // Place in footer margin.
            float totalBlockHeight = numSigs*m_blockHeight + (numSigs-1)*18;
            
            // Same trimming as the CENTER case.
            while (totalBlockHeight > (pageHeight - 72))
            {
                totalBlockHeight -= (m_blockHeight + 18);
            }

            // Chosen so the last block of the stack lands on the bottom margin: 36 + 186 − 50 =
            // 172, then 104 and 36.
            yAnchor = 36 + 
                totalBlockHeight - m_blockHeight;

            trace(false, "applySignatureWatermark", 
                "FOOTER:  numSigs = " + numSigs);
            trace(false, "applySignatureWatermark", 
                "FOOTER:  mblockHeight = " + m_blockHeight);
            trace(false, "applySignatureWatermark", 
                "FOOTER:  final totalBlockHeight = " + totalBlockHeight);
            trace(false, "applySignatureWatermark", 
                "FOOTER:  pageHeight = " + pageHeight);
            trace(false, "applySignatureWatermark", 
                "FOOTER:  PDFW_PAGE_TOP_BOTTOM_MARGIN = 36");
            trace(false, "applySignatureWatermark", 
                "FOOTER:  yAnchor = " + yAnchor); 
           
        }
        else if (m_location == LOC_EXPLICIT)
        {
            // Use Specified Coord Numbers
            xAnchor = m_xCoord;
            // Explicit coordinates are used as given with no fitting; further blocks still descend
            // from this anchor and stop at the bottom margin.
            yAnchor = m_yCoord;
        }

        // Add signature block to page once for each signature
        // in the list.
        m_drsSignatures.first();
        // The result set is rewound just before this loop, so drawing always starts from the first
        // signature. One block is drawn per row, moving down by block height plus 18 each time;
        // the loop ends when rows run out or the next anchor falls below 36, so a block anchored
        // at exactly 36 is still drawn and later signatures are left off the page.
        while (m_drsSignatures.isRowPresent() &&
                   !(yAnchor < 36))
        {
            Properties vals = m_drsSignatures.getCurrentRowProps();

            // opn is also the page number the block is drawn on; the cover page (0) is drawn on
            // the first page.
            renderSignatureBlock(layer, pdfDoc, (opn == 0) ? 1 : opn, xAnchor, yAnchor, vals);

            yAnchor -= (m_blockHeight+18);
            m_drsSignatures.next();
        }
    }

    /**
    * Renders a single signature block
    *
    * @param layer the canvas to write to
    * @param pdfDoc the PdfDocument for this file
    * @param pageNumber the page to be used
    * @param xAnchor block x anchor position
    * @param yAnchor block y anchor position
    * @param vals the field values of the signature
    */
   protected void renderSignatureBlock(PdfCanvas layer, PdfDocument pdfDoc, int pageNumber, float xAnchor, 
       float yAnchor, Properties vals) 
   {
        // Use curX/curY as a cursor for writing to the page
        float curX = xAnchor;
        // The cursor starts at the top of the block; after the label and every field it has
        // dropped (fields + 1) × font size, which equals m_blockHeight, ending back at yAnchor.
        float curY = yAnchor + m_blockHeight;

        // Get a reference to the current page
        PdfPage page = pdfDoc.getPage(pageNumber);

        // Write the block label first 
        layer.setFillColor(m_fontColor);
        // Each string gets its own layout Canvas over the same PdfCanvas, bounded by the page
        // size, and that Canvas is closed once the text is placed.
        Canvas canvas = new Canvas(layer, page.getPageSize());
        Paragraph p = new Paragraph(m_blockLabel).setFont(m_bfBold);
        p.setFontSize(m_fontSize);
        // The label is centred horizontally on xAnchor and vertically on curY.
        canvas.showTextAligned(p, 
                   curX, 
                   curY,
                   pageNumber, 
                   TextAlignment.CENTER, VerticalAlignment.MIDDLE, 0);
        layer.saveState();
        layer.restoreState();
        canvas.close();
        // Line pitch equals the font size, with no extra leading.
        curY -= m_fontSize;

        // Walks the parallel field arrays in order, one line per field.
        for (int fldIdx = 0; fldIdx<m_fieldName.length; ++fldIdx)
        {
            // Write the field label first 
            layer.setFillColor(m_fontColor);
            canvas = new Canvas(layer, page.getPageSize());
            p = new Paragraph(m_fieldLabel[fldIdx]).setFont(m_bfBold);
            p.setFontSize(m_fontSize);
            // Field labels start 150 units left of the block centre, left-aligned.
            canvas.showTextAligned(p,
                    curX - 150, 
                    curY,
                    pageNumber, 
                    TextAlignment.LEFT, VerticalAlignment.MIDDLE, 0);
            layer.saveState();
            layer.restoreState();

            canvas.close();
          
            // Process and write the label value
            String fldVal = vals.getProperty(m_fieldName[fldIdx]);
            // Falls back to the upper-case field name when the exact key is absent from the row.
            if (fldVal == null)
            {
                fldVal = vals.getProperty(m_fieldName[fldIdx].toUpperCase());
            }
            
 
            if (fldVal != null )
            {  
                String dataType = m_fieldDataType[fldIdx];
                // Only fields typed DATE are reformatted; the comparison is case-sensitive and
                // other types are printed unchanged.
                if (dataType.equals( "DATE" ))
                {
                    fldVal = formatOdbcDate( fldVal );
                }
            }
            else
            {
              // A field missing under both spellings is printed as a visible placeholder naming
              // it, rather than left blank or raising an error.
              fldVal = "??? Missing " + m_fieldName[fldIdx]; 
            } 
            
            // Rightalign the field value
            layer.setFillColor(m_fontColor);
            canvas = new Canvas(layer, page.getPageSize());
            p = new Paragraph(fldVal).setFont(m_bfBold);
            p.setFontSize(m_fontSize);
            // Values end 150 units right of the block centre, right-aligned, so label and value
            // share a 300-unit row.
            canvas.showTextAligned(p,
                    curX + 150, 
                    curY,
                    pageNumber, 
                    TextAlignment.RIGHT, VerticalAlignment.MIDDLE, 0);
            layer.saveState();
            layer.restoreState();

            canvas.close();

            // Bump y coord for next field
            curY -= m_fontSize;         
        }
        
        layer.saveState();
        layer.restoreState();
    } 

    /** 
    * Initialize the array used to store the field names, labels
    *  and datatypes for this instance of the service.
    *
    *  @param  cxt                 ExecutionContext for LocalResources
    *  @param  fieldNames          Comma delimited list of user defined
    *                              signature field names.
    * 
    */
    private void initSignatureFields(ExecutionContext cxt, String fieldNames) 
        throws ServiceException
    {
        trace(false, "initSignatureFields", 
            "Function entry for field names = " + fieldNames);

        String[] userFields = null;
        // Starts at 2 for the signer name and date stamp that every block includes.
        int allFieldCount = 2;
        int fieldIdx = 0;
      
        // Split the fieldNames list on the commas 
        if (fieldNames != null && fieldNames.trim().length() > 0)
        {
            // The list is trimmed as a whole but each name is kept as split, so a space after a
            // comma becomes part of the name that must match the result set.
            userFields = fieldNames.trim().split(",");
            if (userFields != null && userFields.length > 0)
            {
                allFieldCount += userFields.length;
            }
        }

        // All three arrays share one length so renderSignatureBlock can index them together.
        m_fieldName = new String[allFieldCount];
        m_fieldLabel = new String[allFieldCount];
        m_fieldDataType = new String[allFieldCount]; 

        // Always start the fields array with the signer's 
        // full name and date stamp.
        m_fieldName[fieldIdx] =  "ESigUserFullName";
        // Built-in field labels are localised from fixed message keys.
        m_fieldLabel[fieldIdx] = LocaleResources.localizeMessage(
                    "!wwESigSignatureDetailsFieldLabelSignerFullName",  cxt);
        m_fieldDataType[fieldIdx++] =  "TEXT"; 
        m_fieldName[fieldIdx] =  "ESigDateStamp";
        m_fieldLabel[fieldIdx] = LocaleResources.localizeMessage(
                    "!wwESigSignatureDetailsFieldLabelDate",  cxt);
        // The date stamp is typed DATE so it goes through formatOdbcDate when rendered.
        m_fieldDataType[fieldIdx++] =  "DATE";

        // Extract the fields from the UDSF resultset 
        if (userFields != null && userFields.length > 0)
        {
            trace(false, "initSignatureFields", 
                "Found " + userFields.length + " UDSF");

            for (int ufIdx=0; ufIdx<userFields.length; ++ufIdx)
            {
                String userFieldName = userFields[ufIdx];
                // Matches the name against column 0 of the user-defined field set.
                Vector row = m_drsUDSF.findRow(0, userFieldName);
                if (row == null)
                {
                    // Embedded a "bad" user field name.
                    // Throw an exception back to the caller.
                    trace(false, "initSignatureFields", 
                        "Unknown User Defined Field " + userFieldName);
                
                    // An unknown name stops initialisation with a localised error naming the
                    // field.
                    String errMsg = LocaleUtils.encodeMessage( 
                        "csPdfwSignatureWMUnknownUDSF", null, 
                        userFieldName );
                    throw new ServiceException(
                        LocaleResources.localizeMessage(errMsg, cxt));    
                }
          
                // Extract the key field values for use in watermarking
                String userFieldLabel = (String)row.elementAt(1);
                String userFieldDataType = (String)row.elementAt(2);

                // Stored after the two built-in fields, keeping the order of the list.
                m_fieldName[fieldIdx] = userFieldName;
                // User labels from column 1 are localised with a leading "!", like the block
                // label.
                m_fieldLabel[fieldIdx] = 
                    LocaleResources.localizeMessage("!" + userFieldLabel, cxt);
                m_fieldDataType[fieldIdx++] = userFieldDataType;
            } 
        } 
    }

    /**
    * Set the signature block height.
    */  
    private void calculateSignatureBlockDimensions()
    {
        trace(false, "calculateSignatureBlockDimensions", "Function Entry");     

        // Block Height = label height + all fields height
        int fieldCount = m_fieldLabel.length;

        // E.g. 2 built-in plus 2 user fields at font size 10 give (4 + 1) × 10 = 50; the extra
        // line is the block label.
        m_blockHeight = ((fieldCount + 1) * m_fontSize);
    }

    /**
    * Do a reformat on the odbc date to formatted date
    *
    * @param odbcDate the date as a string
    */
    private String formatOdbcDate(String odbcDate)
    {    
        trace(false, "formatOdbcDate", 
            "Function entry with odbcDate = " + odbcDate);

        // Blank or whitespace-only input yields an empty string and skips parsing.
        if (odbcDate.trim().length() == 0)
        {
            return "";
        }

        // Result returned if parsing fails, so the block shows this text with the raw value
        // instead of throwing.
        String userFormat = "Error Parsing odbcDate " + odbcDate;
        try
        {
            // Both parsing and formatting use m_userDateFormat, so whether a stored string parses
            // depends on that format object.
            Date date = m_userDateFormat.parseDate(odbcDate);
            trace(false, "formatOdbcDate", 
                "String parsed as Date = " + date);

            userFormat = m_userDateFormat.format(date);
            trace(false, "formatOdbcDate", 
                "Date formatted as user format " + userFormat);
        }
        catch (ParseStringException pse)
        {
            // Only ParseStringException is caught here; the default text set above is then
            // returned.
            trace(false, "", 
                "Unexpected error parsing odbcDate " + odbcDate);
        }

        return userFormat;
    }  

    /**
    * Create the base font and bold font objects in the current instance.
    *
    * @param cxt  ExecutionContext for LocalResources
    * @param fontName  the font name
    */
    private void getBaseFont(ExecutionContext cxt, String fontName ) 
        throws ServiceException
    {
        trace(false, "getBaseFont", "Function entry for fontName = " + fontName);

        // Built-in fonts are matched by name ignoring case; the standard Latin faces load regular
        // and bold variants with CP1252 encoding.
        try {
            // Process predefined FONTS 
            if (fontName.equalsIgnoreCase("COURIER"))
            {
                trace(false, "getBaseFont", "Create Courier ...");
                
                m_bf = PdfFontFactory.createFont("Courier", "CP1252",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
                m_bfBold = PdfFontFactory.createFont("Courier-Bold", "CP1252",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
            }
            else if (fontName.equalsIgnoreCase("TIMES_ROMAN"))
            {
                m_bf = PdfFontFactory.createFont("Times-Roman", "CP1252",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
                m_bfBold = PdfFontFactory.createFont("Times-Bold", "CP1252",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
            }
            else if (fontName.equalsIgnoreCase("HELVETICA"))
            {
                m_bf = PdfFontFactory.createFont("Helvetica", "CP1252",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
                m_bfBold = PdfFontFactory.createFont("Helvetica-Bold", "CP1252",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
            }
            else if (fontName.equalsIgnoreCase("SYMBOL"))
            {
                // Symbol and ZapfDingbats set only the regular font; m_bfBold falls back to it
                // after the try block.
                m_bf = PdfFontFactory.createFont("Symbol", "CP1252",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
            }
            else if (fontName.equalsIgnoreCase("ZAPFDINGBATS"))
            {
                m_bf = PdfFontFactory.createFont("ZapfDingbats", "CP1252",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
            }
            else if (fontName.equalsIgnoreCase("STSong-Light"))
            {
                // The CJK fonts use their matching Unicode CMap encodings and likewise set only
                // the regular face.
                m_bf = PdfFontFactory.createFont("STSong-Light", "UniGB-UCS2-H",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
            }

            else if (fontName.equalsIgnoreCase("STSongStd-Light"))
            {
                m_bf = PdfFontFactory.createFont("STSongStd-Light", "UniGB-UCS2-H",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
            }

            else if (fontName.equalsIgnoreCase("MHei-Medium"))
            {
                m_bf = PdfFontFactory.createFont("MHei-Medium", "UniCNS-UCS2-H",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
            }
            else if (fontName.equalsIgnoreCase("MSung-Light"))
            {
                m_bf = PdfFontFactory.createFont("MSung-Light", "UniCNS-UCS2-H",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
            }

            else if (fontName.equalsIgnoreCase("MSungStd-Light"))
            {
                m_bf = PdfFontFactory.createFont("MSungStd-Light", "UniCNS-UCS2-H",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
            }
            
            else if (fontName.equalsIgnoreCase("HeiseiMin-W3"))
            {
                m_bf = PdfFontFactory.createFont("HeiseiMin-W3", "UniJIS-UCS2-H",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
            }

            else if (fontName.equalsIgnoreCase("HeiseiKakuGo-W5"))
            {
                m_bf = PdfFontFactory.createFont("HeiseiKakuGo-W5", "UniJIS-UCS2-H",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
            }

            else if (fontName.equalsIgnoreCase("KozMinPro-Regular"))
            {
                m_bf = PdfFontFactory.createFont("KozMinPro-Regular", "UniJIS-UCS2-H",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
            }

            else if (fontName.equalsIgnoreCase("HYGoThic-Medium"))
            {
                m_bf = PdfFontFactory.createFont("HYGoThic-Medium", "UniKS-UCS2-H",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
            }

            else if (fontName.equalsIgnoreCase("HYSMyeongJo-Medium"))
            {
                m_bf = PdfFontFactory.createFont("HYSMyeongJo-Medium", "UniKS-UCS2-H",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
            }

            else if (fontName.equalsIgnoreCase("HYSMyeongJoStd-Medium"))
            {
                m_bf = PdfFontFactory.createFont("HYSMyeongJoStd-Medium", "UniKS-UCS2-H",
						PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, false);
            }
 
            // Process Admin Defined fonts
            else
            {
                // Any other name must be registered in the shared PdfwCustomFonts table; a missing
                // table or row gives a font-not-registered error.
                DataResultSet drsFonts = SharedObjects.getTable("PdfwCustomFonts");
                if (drsFonts == null)
                {
                    String errMsg = LocaleUtils.encodeMessage( 
                        "csPdfwTextWMFontNotRegistered", null, fontName);
                    throw new ServiceException(
                        LocaleResources.localizeMessage(errMsg, cxt));    
                }
    
                Vector fontEntry = drsFonts.findRow(0, fontName);
                if (fontEntry == null)
                {
                    String errMsg = LocaleUtils.encodeMessage( 
                        "csPdfwTextWMFontNotRegistered", null, fontName);
                    throw new ServiceException(
                        LocaleResources.localizeMessage(errMsg, cxt));    
                }
                
                // First get the name of the font file containing the 
                // normal style, and whether the font runs LTR or RTL.
                String fontFile = (String) fontEntry.elementAt(1);
                // Column 1 holds the font file name and column 2 the run direction.
                String runDir = (String) fontEntry.elementAt(2);
         
                // Font files are resolved under data/pdfwatermark/fonts inside the ZendatraDir
                // environment value.
                String fontPath = SharedObjects.getEnvironmentValue( "ZendatraDir" )  + 
                    "/data/pdfwatermark/fonts/" + fontFile;
                File f = new File(fontPath);
                // Existence is checked first so a missing file reports its own message rather than
                // a load failure.
                if (!f.exists() || !f.isFile())
                {
                    String errMsg = LocaleUtils.encodeMessage( 
                        "csPdfwTextWMFontFileNotFound", null, fontFile);
                    throw new ServiceException(
                        LocaleResources.localizeMessage(errMsg, cxt));    
                }
                f = null;
 
                try {
                    // Custom fonts load with Identity-H encoding; m_isRTL is set from the run
                    // direction only after the font loads.
                    m_bf = PdfFontFactory.createFont(fontPath,
                                "Identity-H", PdfFontFactory.EmbeddingStrategy.PREFER_EMBEDDED, true);
                    m_isRTL = runDir.equalsIgnoreCase("RTL");
                }

               catch (IOException ioe)
               {
                   String errMsg = LocaleUtils.encodeMessage( 
                   "csPdfwTextWMFontNotEmbeddable", null, fontName);
                   throw new ServiceException(
                       LocaleResources.localizeMessage(errMsg, cxt));
               }
            }
        }
        catch (ServiceException se) {
            throw se;
        }
        catch (Exception ex) {
            // Any other exception from the branches above ends here and is replaced by a generic
            // font-creation error carrying the caught exception.
            trace(false, "getBaseFont", 
             "Internal Error: Unexpected Exception " + ex);

            String errMsg = LocaleUtils.encodeMessage(
                "csPdfwErrUnexpectedExceptionCreatingFont", 
            null, ex);
            throw new ServiceException(
                LocaleResources.localizeMessage(errMsg, null));
        }

        // A null regular font is reported as an unsupported NORMAL weight for the requested name.
        if (m_bf == null)
        {
            trace(false, "getBaseFont", 
           "Internal Error: NULL BaseFont");
            String errMsg = LocaleUtils.encodeMessage( 
                "csPdfwErrUnsupportedFontWeightCombination", null, 
                "NORMAL", fontName );
            throw new ServiceException(
                LocaleResources.localizeMessage(errMsg, null));
        }

        if (m_bfBold == null)
        {
            // Lets the rendering code always use m_bfBold, even for fonts without a bold face.
            m_bfBold = m_bf;
        }
    }

    /**
    * Convert the color string into an iText color descriptor.
    * 
    *@param colorName the color name
    */
    private Color mapColor(String colorName)
    {
        // Names are matched ignoring case against iText's colour constants.
        if (colorName.equalsIgnoreCase("BLACK"))
        {
            return ColorConstants.BLACK;
        }
        else if (colorName.equalsIgnoreCase("BLUE"))
        {
            return ColorConstants.BLUE;
        }
        else if (colorName.equalsIgnoreCase("CYAN"))
        {
           return  ColorConstants.CYAN;
        }
        else if (colorName.equalsIgnoreCase("DARK_GRAY"))
        {
            return ColorConstants.DARK_GRAY;
        }
        else if (colorName.equalsIgnoreCase("GRAY"))
        {
            return ColorConstants.GRAY;
        }
        else if (colorName.equalsIgnoreCase("GREEN"))
        {
            return ColorConstants.GREEN;
        }
        else if (colorName.equalsIgnoreCase("LIGHT_GRAY"))
        {
            return ColorConstants.LIGHT_GRAY;
        }
        else if (colorName.equalsIgnoreCase("MAGENTA"))
        {
            return ColorConstants.MAGENTA;
        }
        else if (colorName.equalsIgnoreCase("ORANGE"))
        {
            return ColorConstants.ORANGE;
        }
        else if (colorName.equalsIgnoreCase("PINK"))
        {
            return ColorConstants.PINK;
        }
        else if (colorName.equalsIgnoreCase("RED"))
        {
            return ColorConstants.RED;
        }
        else if (colorName.equalsIgnoreCase("WHITE"))
        {
            return ColorConstants.WHITE;
        }
        else if (colorName.equalsIgnoreCase("YELLOW"))
        {
            return ColorConstants.YELLOW;
        }
        else
        {
            // Any unrecognised name falls back to black.
            return ColorConstants.BLACK;
        }
    }

    public static Object idcVersionInfo( Object arg)
    {
        // Returns a fixed release string; the argument is ignored.
        return "releaseInfo="+"dev"+",releaseRevision=$Rev: 171769 $";
    }

    /**
    * Puts a trace message out to the Trace log, and to the console if forced.
    */
    protected void trace( boolean force, String caller, String msg )
    {
        // Messages take the form ClassName.caller( ) - msg, using the runtime class name so
        // subclasses log under their own name.
        StringBuffer sb = new StringBuffer(getClass().getName());
        sb.append(".");
        sb.append(caller);
        sb.append("( )"); 
        sb.append(" - ");
        sb.append(msg);
        
        // Written to the pdfwatermark trace section.
        Report.trace("pdfwatermark", sb.toString(), null);

        if (force)
        {
            // Only a forced message also goes to standard output; every call in this class passes
            // false.
            System.out.println(sb.toString());
        }
    }

    /**
    * Overloaded version of trace() that does not force message 
    * to the console.
    */
    protected void trace(String caller, String msg)
    {
        trace( false, caller, msg);
    }
}
