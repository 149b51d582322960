/*
 * Turns a SAX stream of "item" elements into rows of a FileResultSet, keeping only the items whose
 * 1-based position falls in the window set by firstRow and numRows. startElement counts items and
 * adds a column the first time a child element name is seen. characters buffers text for kept
 * rows, and endElement stores it in the shared values map under the element name. When an item
 * closes, a row is built from that map. Passing an existing result set makes the rows go onto it,
 * reusing its columns.
 */
package lorladex;

import zendatra.data.DataException;
import zendatra.data.PropParameters;
import zendatra.data.ResultSetUtils;
import zendatra.data.fileresultset.FileResultSet;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ErmExternalMetadataSAXHandler extends DefaultHandler
{
	private FileResultSet frs = new FileResultSet();
	/**
	 * Column names already in frs, checked so that a repeated element name is never appended as a
	 * second field.
	 */
	private ArrayList<String> columns = new ArrayList<String>();
	private int firstRow, numRows;
	private StringBuilder currentValue = new StringBuilder();
	private Properties values = new Properties();
	private boolean skipNextChars	   = false;
	private boolean skipThisRow = false;
	/**
	 * Count of item elements seen so far; the first item is 1.
	 */
	private int rowCounter			   = 0;
	
   public ErmExternalMetadataSAXHandler(int firstRowInput, int numRowsInput, FileResultSet appendRS)
   {
	   super();
	   this.firstRow = firstRowInput;
	   this.numRows  = numRowsInput;
	   
	   if(appendRS != null)
	   {
		   frs = appendRS;
		   // When appending, the existing field names are recorded first so that matching element
		   // names reuse those columns.
		   String[] fieldList = ResultSetUtils.getFieldListAsStringArray(frs);
		   for(String field: fieldList)
		   {
			   columns.add(field);
		   }
	   }
   }
   
   public void startElement(String uri, String localName, String qName, Attributes attributes)
   {
	   skipNextChars = false;
	   if(localName.equalsIgnoreCase("metadata")) 	{ skipNextChars = true; }
	   else if(localName.equalsIgnoreCase("item")) 	{ 
		  rowCounter++;
		  // Example: firstRow 3 and numRows 2 keep items 3 and 4 and skip items 1, 2 and 5 onward.
		  if(rowCounter < firstRow ||
			 rowCounter > firstRow + (numRows - 1)	)
		  {
			  skipThisRow = true;
			 
		  }
		  skipNextChars = true;
	   }
	   else if(!columns.contains(localName))
	   {
		   // Columns are added even while a row is skipped, so the field list covers every item in
		   // the stream.
		   Vector field = ResultSetUtils.createFieldInfo(new String[] {localName}, 0);
		   frs.appendFields(field);
		   columns.add(localName);
	   }
   }
   
   public void characters(char[] ch, int start, int length)
   {
	   // The first text chunk after a metadata or item start, or after any end tag, is dropped;
	   // this discards the whitespace between tags.
	   if(skipNextChars) { skipNextChars = false; }
	   else if(!skipThisRow) 
	   {
		   for(int i= start; i < start + length; ++i)
			   currentValue.append(ch[i]);
	   }
   }
   
   public void endElement(String uri, String localName, String qName)
   {
	   if(!localName.equalsIgnoreCase("metadata"))
	   {
		  if(localName.equalsIgnoreCase("item"))
		  {
			  // Save the values (hash) into the row
			  if(!skipThisRow)
			  {
				  PropParameters params = new PropParameters(values);
				  Vector row = null;
				  try
				  {
					  row = frs.createRow(params);
					  frs.addRow(row);
				  }
				  catch(DataException de) { de.printStackTrace(); }
			  }
			  // Reset on every item end so that the next item is judged by its own position.
			  skipThisRow = false;
			  values.clear();
		  }
		  else if(!skipThisRow)
		  {
			  values.setProperty(localName, currentValue.toString());
			  
			  // A fresh buffer keeps one element's text from running into the next element's
			  // value.
			  currentValue = new StringBuilder();
		  }
	   }
	   skipNextChars = true;
   }
   
   public FileResultSet getResultSet() { return frs; }
   
	public static Object idcVersionInfo(Object arg){
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}

}
