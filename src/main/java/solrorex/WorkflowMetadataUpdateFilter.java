/*
 * Applies a batch of metadata changes to one content item from inside a filter, then runs
 * UPDATE_METADATA on it. Field names and values arrive as two parallel "##"-separated lists. A
 * dLinkTypeName entry is handled differently: it is turned into a link type ID, and the linked
 * items are added as related content. All work happens on a clone of the local data, and the
 * original locals, result sets and m_isCgi flag are put back in the finally block.
 */
package solrorex;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;

import java.util.Properties;

import relatedcontent.RelatedTypeUtils;

public class WorkflowMetadataUpdateFilter implements FilterImplementor {

	@Override
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException {	       
		
		String field = binder.getLocal("foiaField");
		String value = binder.getLocal("foiaValue");
		
		
		// The filter does nothing unless both lists are non-empty.
		if (field != null && field.length() > 0 && value != null && value.length() > 0)
		{
			// Service calls below write into newData. oldData is reinstated at the end, so only
			// values copied into it survive.
			Properties oldData = binder.getLocalData();
			Properties newData = (Properties)oldData.clone();

		    // temp keeps the caller's result set state so the finally block can restore it after
		    // the sub-services add or replace sets.
		    DataBinder temp = new DataBinder();
			temp.copyResultSetStateShallow(binder);    	

			Service service = null;
			if (cxt instanceof Service)
				service = (Service)cxt;
	
			boolean isCgiEncode = binder.m_isCgi; 
			
			try 
			{			
				binder.setLocalData(newData);
	
				String[] fields = field.split("##");
				// values[i] belongs to fields[i]. For example, "a##b" with "1##2" sets a=1 and
				// b=2.
				String[] values = value.split("##", -1);

			    int len = fields.length;
			    
			    for (int i = 0; i < len; i++)
				{
			    	if (fields[i].equals("dLinkTypeName")){
					    DataResultSet typeInfo = RelatedTypeUtils.getTypeInfoByName(ws, values[i], false);
	
					    String newField = "dLinkTypeID";				    	
					    String newValue = typeInfo.getStringValueByName("dLinkTypeID");
					    
					    binder.putLocal(newField, newValue);
					    binder.putLocal("dSource", "CS");
						binder.putLocal("isReciprocal", "1");
						binder.putLocal("isDestParent", "1");
		
				    	// DOC_INFO is copied before the ADD_RELATED_CONTENT_SUB calls and put back
				    	// afterwards, so later steps see the rows it held before the links were
				    	// added.
				    	MutableResultSet oldDocInfo = new DataResultSet();
						oldDocInfo.copy(binder.getResultSet("DOC_INFO"));					    	
		
						String foiaLinkedItems = binder.getLocal("foiaLinkedItems");		
	
						// foiaLinkedItems is comma-separated, and empty entries such as the one in
						// "x,,y" are skipped.
						String[] linkedItems = foiaLinkedItems.split(",");
						for( String item : linkedItems )
							if(item.length() > 0 ){
								binder.putLocal("addLinkID", item);
								service.executeService("ADD_RELATED_CONTENT_SUB"); 
							}
						binder.addResultSet("DOC_INFO", oldDocInfo);
			        }
			    	else {
					    binder.putLocal(fields[i], values[i]);
	
					    // The value is also written to oldData so it is still there after the
					    // finally block swaps oldData back in.
					    oldData.put(fields[i], values[i]);
					}
			    }
		    	// QdocID is run against the working binder to confirm the item exists before the
		    	// update is attempted.
		    	ResultSet rs = ws.createResultSet("QdocID", binder);	
		    	if (rs.isEmpty())
		    	{
		        	String msg = LocaleUtils.encodeMessage("csNoDocToUpdate", null); 
		        	throw new ServiceException(msg);
		    	}
		    	else
	    		{
			    	rs.closeInternals();
			    	binder.m_isCgi = true;				    
					service.executeService("UPDATE_METADATA");
	    		}
		    }
		    catch (Exception e)
		    {
		    	throw new ServiceException(e);
		    }
		    finally 
			{
				// Only StatusCode and StatusMessage are carried from the working data back to the
				// caller's locals.
				String statusCode = newData.getProperty("StatusCode");
				if (statusCode != null)
					oldData.put("StatusCode", statusCode);
			
				String statusMsg = newData.getProperty("StatusMessage");
				if (statusMsg != null)
					oldData.put("StatusMessage", statusMsg);

				binder.copyResultSetStateShallow(temp);
				binder.setLocalData(oldData);
				
				binder.m_isCgi = isCgiEncode;
			}
		}

		return 0;
	}

    /**
     * Returns a fixed version string and never reads obj.
     */
    public static Object idcVersionInfo(Object obj)
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
    }

}
