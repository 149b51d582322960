/*
 * Writes an XMP export resource used to convert search results, reusing the inherited export
 * driver's load and write steps.
 */
package cymevik.dam.utils;

import cymevik.convert.ExsimpleDriverRefinery;

import zendatra.common.ExecutionContext;

import java.io.IOException;

public class SearchExportUtils extends ExsimpleDriverRefinery
{

		public SearchExportUtils(ExecutionContext cxt)
	    {
	       super(cxt);
	    }
	/**
	 * Write a XMP resource file for conversion of search results to XMP file
	 * @exception IOException if writing the resource fails.
	 */
	public void writeXMPResourceForConversion()  throws IOException
	{
		// Load and write the XMP resource.
		setExportId("xmp");
		// The export ID must be set before loading, and outputid is set between load and write so
		// the written resource carries it.
		loadResource();
		// Set the output id used by the resource.
		
		m_props.put("outputid", "FI_SEARCHML33");
		writeResource();
	}
	
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,"+
				 "releaseRevision=$Rev: 93323 $";
	}
}
