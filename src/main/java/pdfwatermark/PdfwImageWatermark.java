/*
 * Builds one image watermark from eight positional string parameters. It loads the image found by
 * its ID, scales it, and records the placement mode, the over/under layering and a page selector.
 * After init succeeds, callers ask doThisPage for each page, get the image's offset from
 * getLocation, and draw getImage over or under the content according to isOver. The other methods
 * read fields that init sets; before init, m_pageSelector is null and m_img has no image.
 */
package pdfwatermark;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.layout.element.Image;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.Workspace;

import java.awt.Point;
import java.util.Vector;

/**
 * This class implements an image watermark.
 */
public class PdfwImageWatermark
{
	/**
	 * Location codes are chosen from the location string in init; OVER and UNDER record the
	 * layering.
	 */
	protected static final int LOC_CENTER = 1;
	protected static final int LOC_HEADER = 2;
	protected static final int LOC_FOOTER = 3;
	protected static final int LOC_EXPLICIT = 4;
	protected static final int LOC_MARGIN = 5;
	protected static final int OVER = 1;
	protected static final int UNDER = 2;
	protected ImageData m_imageData = null;
	protected Image m_img = null;
	/**
	 * When the strings in init match no option, these defaults stay: centered and under.
	 */
	protected int m_location = LOC_CENTER;
	protected int m_xCoord = 0;
	protected int m_yCoord = 0;
	protected int m_overUnder = UNDER;
	protected PdfwPageSelector m_pageSelector = null;
	protected float m_height = 0.0f;
	protected float m_width = 0.0f;
	protected float m_scaleFactor = 100.0f;

	protected boolean init( Workspace ws, ExecutionContext cxt, Vector vals )
    	throws DataException, ServiceException
   	{
    	// The order is fixed: image ID, location, over/under, page range, range modifier, x, y,
    	// scale factor. A vector with fewer than eight elements makes elementAt throw
    	// ArrayIndexOutOfBoundsException.
    	String imageID = (String) vals.elementAt( 0 );
    	String location = (String) vals.elementAt( 1 );
    	String overUnder = (String) vals.elementAt( 2 );
    	String pageRange = (String) vals.elementAt( 3 );
    	String pageRangeModifier = (String) vals.elementAt( 4 );
    	String x_coord = (String) vals.elementAt( 5 );
    	String y_coord = (String) vals.elementAt( 6 );
    	String scaleFactor = (String) vals.elementAt( 7 );
    	String imageFilePath = PdfwUtils.getLatestObjectPath( true, ws, cxt, imageID );
		if ( imageFilePath == null )
		{
	    	String msg = LocaleUtils.encodeMessage( "csPdfwInvalidImageID", null, imageID );
	    	throw new ServiceException( msg );
		}
        trace( false, "init", "Found imageFilePath = " + imageFilePath );

        try
        {
	        // Any failure while loading is rewrapped as a ServiceException carrying the original
	        // exception's text.
	        m_imageData = ImageDataFactory.create( imageFilePath );
	        m_img = new Image( m_imageData );
        }
        catch ( Exception ex )
        {
        	throw new ServiceException( "Unexpected Exception " + ex );
        }

        if ( m_img == null )
        {
        	throw new ServiceException( "Image " + imageID + " not found" );
        }
        
        try
        {
        	// The same factor is used for both axes, so "0.5" turns a 200 x 100 image into 100 x
        	// 50. The scaled size is written back into m_imageData and a new Image is built from
        	// it. m_height and m_width keep the scaled size that getLocation uses.
        	m_scaleFactor = Float.parseFloat( scaleFactor );
        	m_img.scale( m_scaleFactor, m_scaleFactor );
        	m_height = m_img.getImageScaledHeight();
        	m_width = m_img.getImageScaledWidth();
        	m_imageData.setHeight( m_height );
        	m_imageData.setWidth( m_width );
            m_img = new Image( m_imageData );
        }
        catch ( NumberFormatException nfe )
        {
	    	String msg = LocaleUtils.encodeMessage( "csPdfwInvalidImageScaleFactor", null, scaleFactor );
	    	throw new ServiceException( msg );
        }

        trace( false, "init", "Got Image Height =  " + m_height);
        trace( false, "init", "Got Image Width =  " + m_width);

    	// Matching ignores case. An unmatched string leaves m_location unchanged, and no branch
    	// here selects LOC_MARGIN.
    	if ( location.equalsIgnoreCase( "CENTER" ) )
    	{
    		m_location = LOC_CENTER;
    	}
    	else	if ( location.equalsIgnoreCase( "HEADER" ) )
    	{
    		m_location = LOC_HEADER;
    	}
    	else	if ( location.equalsIgnoreCase( "FOOTER" ) )
    	{
    		m_location = LOC_FOOTER;
    	}
    	else	if ( location.equalsIgnoreCase( "EXPLICIT" ) )
    	{
    		m_location = LOC_EXPLICIT;
    		// Coordinates are parsed only for EXPLICIT; a non-integer value throws
    		// NumberFormatException without the localized message.
    		m_xCoord = Integer.parseInt( x_coord );
    		m_yCoord = Integer.parseInt( y_coord );
    	}
		if ( overUnder.equalsIgnoreCase( "OVER" ) )
		{
			m_overUnder = OVER;
		}
		else	if ( overUnder.equalsIgnoreCase( "UNDER" ) )
		{
			m_overUnder = UNDER;
		}
		
		trace( false, "init", "Found pageRange " + pageRange +" with modifier " + pageRangeModifier );
		m_pageSelector = new PdfwPageSelector( pageRange, pageRangeModifier, false );
	
		return true;
   	}
	
	protected boolean doThisPage( int page, int pageCount )
	{
		return m_pageSelector.isInRange( page, pageCount );
	}
	
	/**
	 * Computes the image's offset from the page's bottom-left corner. Example with a 612 x 792
	 * page and a 100 x 50 image: center gives (256, 371), header (256, 737) and footer (256, 5).
	 * Point keeps ints, so setLocation rounds, and 255.5 becomes 256.
	 */
	protected Point getLocation( float pageWidth, float pageHeight )
	{
		float offsetX = 0.0f;
		float offsetY = 0.0f;
		if ( m_location == LOC_CENTER )
		{
			offsetX = ( pageWidth - m_width ) / 2.0f;
			offsetY = ( pageHeight - m_height ) / 2.0f;
		}
		else if ( m_location == LOC_HEADER )
		{
			offsetX = ( pageWidth - m_width ) / 2.0f;
			// The header keeps the image's top edge 5 units below the page top; the footer puts
			// its bottom edge 5 units above the page bottom.
			offsetY = pageHeight - m_height - 5.0f;
		}
		else if ( m_location == LOC_FOOTER )
		{
			offsetX = ( pageWidth - m_width ) / 2.0f;
			offsetY = 5.0f;
		}
		else if ( m_location == LOC_EXPLICIT )
		{
			offsetX = m_xCoord;
			offsetY = m_yCoord;
		}
		else	// default case should be center
		{
			offsetX = ( pageWidth - m_width ) / 2.0f;
			offsetY = ( pageHeight - m_height ) / 2.0f;
		}
		Point p = new Point();
		p.setLocation( offsetX, offsetY );
		return p;
	}
	
	protected float getHeight()
	{
		return m_height;
	}
	
	protected float getWidth()
	{
		return m_width;
	}
	
	protected boolean isOver()
	{
		return ( m_overUnder == OVER );
	}
	
	protected void setAbsLoc( float x, float y )
	{
		// x and y go to scaleAbsolute as width and height; m_width and m_height are not updated,
		// so getLocation still uses the size from init.
		m_img.scaleAbsolute( x, y );
	}
	
	protected Image getImage()
	{
		return m_img;
	}

	protected ImageData getImageData()
	{
		return m_imageData;
	}

	/*
	** Version Information
	*/

	public static Object idcVersionInfo( Object arg )
	{
		// set by source configuration management on check-in
		return "releaseInfo=dev,releaseRevision=$Rev: 172021 $";
	}
	
	/*
	** Logging Support
	*/
	
	protected void trace( boolean force, String caller, String msg )
	{
		// The class name comes from getClass, so a subclass's name appears in the prefix. The
		// message always goes to the "pdfwatermark" trace section and is also printed to stdout
		// only when force is true.
		String origin = getClass().getName() + "." + caller + "( )";
		String fullMsg = origin + " - " + msg;
		Report.trace( "pdfwatermark", fullMsg, null );
		if ( force )
		{
			System.out.println( fullMsg );
		}
	}

	@SuppressWarnings( { "unused" } )
	protected void trace( String caller, String msg )
	{
		trace( false, caller, msg );
	}
}
