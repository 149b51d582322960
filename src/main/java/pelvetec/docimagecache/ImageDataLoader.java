/*
 * Reads the pixel dimensions and other metadata of an image file through javax.imageio. The
 * constructor only records the path and extension. readImageData checks that extension against
 * ImageIO's reader formats, reads the metadata of the first image, and flattens each metadata
 * format's DOM tree into one map of dotted keys. getWidth and getHeight look up the width and
 * height keys in that map, and give an empty string until a read has succeeded.
 */
package pelvetec.docimagecache;

import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ImageDataLoader
{
	protected final double F_INCH_PER_METER = 39.3700787;
	protected String m_imagePath;

	protected String m_imageType;

	/**
	 * Stays null until readImageData creates it; while it is null, every getter returns "".
	 */
	protected Map<String, String> m_metaMap = null;

	public ImageDataLoader( String imagePath )
	{
		// The extension alone decides whether readImageData attempts a read at all.
		m_imageType = FileUtils.getExtension( imagePath );
		m_imagePath = imagePath;
	}

	/**
	 * 
	 * @return -- image width in pixels, null will be auto replaced with ""
	 */
	public String getWidth()
	{
		return getValueNotNull( "width" );
	}

	/**
	 * 
	 * @return -- image height in pixels, null will be auto replaced with ""
	 */
	public String getHeight()
	{
		return getValueNotNull( "height" );
	}

	public String getValueNotNull( String key )
	{
		// A missing map and a missing key both yield "", so callers never receive null.
		String val = "";
		if ( m_metaMap != null )
		{
			val = m_metaMap.get( key );
			if ( val == null )
			{
				val = "";
			}
		}

		return val;
	}

	/**
	 * Read the image metadata with the jvm image io, if the format is supported.
	 * 
	 * @return boolean -- true if the metadata was read; m_metaMap then
	 * holds the metadata values.
	 */
	public boolean readImageData()
	{
		boolean isLoadable = isJvmReadableFormat();

		if ( isLoadable )
		{
			ImageReader imageReader = null;
			ImageInputStream iis = null;
			try
			{
				File imageFile = new File( m_imagePath );
				iis = ImageIO.createImageInputStream( imageFile );
				// ImageIO returns null when no input stream provider can handle the file.
				if ( iis == null )
				{
					Report.trace( "pelvetec", "No suitable ImageInputStreamSpi exists", null );
					return false;
				}

				Iterator<ImageReader> it = ImageIO.getImageReaders( iis );

				if ( it.hasNext() == false )
				{
					Report.trace( "pelvetec", "No reader for this format: " + m_imageType, null );
					return false;
				}

				// Only the first reader ImageIO offers is used, and only the metadata of image
				// index 0 is read.
				imageReader = it.next();
				imageReader.setInput( iis );

				IIOMetadata meta = imageReader.getImageMetadata( 0 );
				String names[] = meta.getMetadataFormatNames();
				m_metaMap = new HashMap<String, String>();

				// Every metadata format is flattened into the same map, so a key repeated in a
				// later format overwrites the earlier value.
				for ( int i = 0; i < names.length; i++ )
				{
					loadJVMMetadataTree( meta.getAsTree( names[i] ), null, m_metaMap );
				}
			}
			catch ( java.io.IOException imageIOExp )
			{
				Report.trace( "pelvetec", null, imageIOExp );
			}
			finally
			{
				// Stream and reader are released on every path, including the early returns above.
				closeImageInputStream( iis );
				if ( imageReader != null )
				{
					imageReader.dispose();
				}
			}

			// True only once the map was created, that is, once metadata retrieval reached the
			// flattening step.
			if ( m_metaMap != null )
			{
				if ( SystemUtils.m_verbose )
				{
					Iterator it = m_metaMap.entrySet().iterator();
					while ( it.hasNext() )
					{
						Map.Entry pairs = (Map.Entry) it.next();
						Report.trace( "pelvetec", "ImageMetaData:: " + pairs.getKey() + " == " + pairs.getValue(), null );
					}

				}

				return true;
			}

		}
		else
		{
			Report.trace( "pelvetec", "This format not supported by jvm: " + m_imageType, null );
		}

		return false;
	}

	protected void closeImageInputStream( ImageInputStream iis )
	{
		try
		{
			if ( iis != null )
			{
				iis.close();
				iis = null;
			}
		}
		catch ( IOException e )
		{
			Report.debug( null, null, e );
		}
	}

	protected boolean isJvmReadableFormat()
	{
		String supportedFormats[] = ImageIO.getReaderFormatNames();
		for ( int i = 0; i < supportedFormats.length; i++ )
		{
			String name = supportedFormats[i];
			// The match ignores case, so an extension of PNG or png matches the same reader
			// format.
			if ( m_imageType.equalsIgnoreCase( name ) == true )
			{
				return true;
			}
		}

		return false;
	}

	protected void loadJVMMetadataTree( Node node, String parentName, Map<String, String> metaMap )
	{
		String nodeName = node.getNodeName();

		String propName = nodeName;

		if ( parentName != null )
		{
			// Keys are dotted paths; for example, node HorizontalPixelSize under parent Dimension
			// becomes Dimension.HorizontalPixelSize.
			propName = parentName + "." + nodeName;
		}

		// get current node's attr
		NamedNodeMap map = node.getAttributes();
		if ( map != null )
		{
			int length = map.getLength();

			// A single attribute is stored under the node's own dotted name; for example, one
			// value attribute on Dimension.HorizontalPixelSize is keyed
			// Dimension.HorizontalPixelSize.
			if ( length == 1 )
			{
				// A single attribute is stored under the node's own name.
				Node attr = map.item( 0 );

				String value = attr.getNodeValue();
				metaMap.put( propName, value );
			}
			else
			{
				// list all attribute
				for ( int i = 0; i < length; i++ )
				{
					Node attr = map.item( i );
					String attrName = attr.getNodeName();

					propName = attrName;
					if ( parentName != null )
					{
						propName = parentName + "." + attrName;
					}
					String attrValue = attr.getNodeValue();
					// store the attribute value as property value
					metaMap.put( propName, attrValue );
				}
			}
		}

		String nodeVal = node.getNodeValue();
		if ( nodeVal != null )
		{
			// A node value overwrites whatever propName currently holds, including a value stored
			// from an attribute above.
			metaMap.put( propName, nodeVal );
		}

		for ( Node child = node.getFirstChild(); child != null; child = child.getNextSibling() )
		{
			boolean processChildren = true;
			if ( nodeName != null )
			{
				// Children of Text and iTXt nodes are never visited.
				if ( nodeName.equalsIgnoreCase( "Text" ) || nodeName.equalsIgnoreCase( "iTXt" ) )
				{
					processChildren = false;
				}
				else if ( nodeName.startsWith( "javax_" ) )
				{
					// Once a javax_ root is seen, its children receive a null parent name, which
					// is why their attributes land under bare keys.
					nodeName = null;
				}
			}
			if ( processChildren )
			{
				loadJVMMetadataTree( child, nodeName, metaMap );
			}
		}
	}

	public static Object idcVersionInfo(Object o)
	{
	    return "releaseInfo=dev,releaseRevision=$Rev: 102226 $";
	}
}
