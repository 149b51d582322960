/*
 * Implements the folder item factory, passing most of the work to FolderItemFactoryUtils and using
 * the framework's workspace, binder and service captured in init. Listing a parent's children runs
 * two queries, one for folders and one for files, selected by flag bits 1024 and 2048, and returns
 * a single list with the folders first. Finding a child by name tries a folder first and then a
 * file; before the file lookup, it can point the parent at a shortcut's target. init must be
 * called before any other method.
 */
package zendatra.folders;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.Service;

import java.util.ArrayList;
import java.util.List;

public class FolderItemFactoryImplementor implements FolderItemFactoryInterface 
	{
	   /**
	    * Set by init from the framework; until then these fields are null and the methods that
	    * read them cannot work.
	    */
	   public BaseFolders m_framework;
	   public Workspace m_workspace;
	   public DataBinder m_binder;
	   public Service m_service;
	
	   public void init(BaseFolders framework) throws DataException, ServiceException
	   {
	     m_framework = framework;
	     m_workspace = framework.m_ws;
	     m_binder = framework.m_binder;
	     m_service = framework.m_service;
	   }
	
	   public FolderItem constructItemFromParameters(Parameters params, int flags) 
			   	throws DataException, ServiceException
	   {
	     return FolderItemFactoryUtils.constructFolderItemFromParameters(m_framework, 
	    		 															params, flags);
	   }
	
	   /**
	    * Bit 1024 wins when both bits are set; when neither is set, the result is null.
	    */
	   public DataResultSet retrieveChildrenAsDataResultSet(FolderItem parent, int flags) throws DataException, ServiceException 
	   {
	     DataResultSet retrievedItems = null;
	
	     if ((flags & 1024) != 0) 
	     {
	       retrievedItems = FolderItemFactoryUtils.retrieveChildFolders(m_framework, 
	    		   																	parent, flags);
	     }
	     else if ((flags & 2048) != 0)
	     {
	       retrievedItems = FolderItemFactoryUtils.retrieveChildFiles(m_framework, 
	    		   																parent, flags);
	     }
	     return retrievedItems;
	   }
	
	   public List<FolderItem> retrieveChildren(FolderItem parent, int flags) 
			   	throws DataException, ServiceException
	   {
	     // 3072 is 1024 plus 2048, so clearing both and then adding one back makes each pass ask
	     // for exactly one kind; for example, flags 3073 becomes 1, then 1025 for the folder pass
	     // and 2049 for the file pass.
	     int typeMask = 3072;
	     flags &= (typeMask ^ 0xFFFFFFFF);
	     
	     List<FolderItem> folderItemsList = new ArrayList();
	     
	     DataResultSet retrievedItems = retrieveChildrenAsDataResultSet(parent, flags | 0x400);
	     retrievedItems.first();
	     
	     while (retrievedItems.isRowPresent()) 
	     {
	       FolderItem item = FolderItemFactoryUtils.constructFolderItemFromFolderInfo(m_framework, 
	    		   																		retrievedItems);
	       // Rows that build no item are skipped, and the rest are marked as existing because they
	       // came from the database.
	       if (item != null) 
	       {
	         item.m_doesExist = true;
	         folderItemsList.add(item);
	       }
	       retrievedItems.next();
	     }
	     
	     // File rows are added after folder rows, so callers see every folder before any file.
	     retrievedItems = retrieveChildrenAsDataResultSet(parent, flags | 0x800);
	     retrievedItems.first();
	     
	     while (retrievedItems.isRowPresent()) 
	     {
	       FolderItem item = FolderItemFactoryUtils.constructFolderItemFromFileInfo(m_framework, 
	    		   																		retrievedItems);
	       if (item != null) 
	       {
	         item.m_doesExist = true;
	         folderItemsList.add(item);
	       }
	       retrievedItems.next();
	     }
	     return folderItemsList;
	   }
	
	   public FolderItem retrieveChildItem(FolderItem parent, String childName, int flags) 
			   												throws DataException, ServiceException 
	   							{
	     // Both type bits and bit 0x200 are cleared before the folder lookup, so the caller's
	     // settings for them never reach it.
	     int typeMask = 3072;
	     flags &= (typeMask ^ 0xFFFFFFFF);
	     flags &= (0x200 ^ 0xFFFFFFFF);
	            
	
	     FolderItem retrievedItem = FolderItemFactoryUtils.retrieveFolderFromParentAndName(m_framework, 
	    		 																				parent, 
	    		 																				childName, 
	    		 																				flags);
	    
	
	     if ((retrievedItem == null) || (!retrievedItem.m_doesExist))
	     {
				// No folder matched, so look for a file; first check
				// whether the parent item is a shortcut.
	    	 if((flags & 65536) != 0)
	    	 {
	    		 Report.trace("frameworkfolders", "Checking to see if the parent is a shortcut.", null);
	    		 // Getting the parent item using GUID
	    		 FolderItem shortCutFolder = FolderItemFactoryUtils.retrieveFolderFromGUID(m_framework, 
						  parent.m_id, 0);
	    		 // The shortcut's target GUID is kept in fTargetGUID.
	    		 String fTargetGUID = (shortCutFolder != null) ? shortCutFolder.getFieldValue("fTargetGUID") : null;
	    		 // A missing or blank fTargetGUID leaves the parent unchanged.
	    		 if((shortCutFolder != null) && (fTargetGUID != null) && !fTargetGUID.trim().isEmpty())
	    		 {
	    			 Report.trace("frameworkfolders", "Found shortcut with parent id: " 
	    					 + parent.m_id, null);
	    		 		// This changes the caller's own parent object, so its m_id still points at
	    		 		// the target after the method returns.
	    		 		parent.m_id = fTargetGUID;
	    		 		Report.trace("frameworkfolders", "Parent id is now set to fTargetGUID: " 
	    		 				+ parent.m_id, null);	    		 
	    		 }
	    	 }	    	 
	    	 retrievedItem = FolderItemFactoryUtils.retrieveFileFromParentAndName(m_framework, 
																				parent, childName, flags);
	
		       // A file result that does not exist is treated the same as no result.
		       if ((retrievedItem != null) && (!retrievedItem.m_doesExist)) 
		       {
		         retrievedItem = null;
		       }
	     		}		
			    	 
	     if (retrievedItem == null) 
	     {
	       return null;
	     }
	
	     // Only a found item reaches checkForRetrieveExceptions; a miss returns null without that
	     // check.
	     FolderItemFactoryUtils.checkForRetrieveExceptions(m_framework, retrievedItem, 
	    		 																		childName, flags);
	
	     return retrievedItem;
	   }
	
	   public FolderItem retrieveParentItem(FolderItem item, int flags) 
			   						throws DataException, ServiceException 
	   {
	     FolderItem parent = null;
	     // An item whose parent GUID is null or empty gets null instead of a lookup.
	     String parentGUID = item.m_parentId;
	     if ((parentGUID != null) && (parentGUID.length() > 0) ) {
	       parent = FolderItemFactoryUtils.retrieveFolderFromGUID(m_framework, parentGUID, flags);
	     }
	     return parent;
	   }
	
	   public FolderItem retrieveTargetItem(FolderItem item, int flags) 
			   						throws DataException, ServiceException {
	     FolderItem target = null;
	     String targetGUID = item.m_targetId;
	     // Type 1 items find their target through the framework by folder GUID; type 2 items find
	     // one only when they are links with a dDocName, through the owner file row; any other
	     // type returns null.
	     if (item.m_type == 1) {
	       if ((targetGUID != null) && (targetGUID.length() > 0)) 
	       {
	         target = m_framework.retrieveItemFromIdentifier("fFolderGUID:" + targetGUID, flags);
	       }
	
	     }
	     else if (item.m_type == 2) 
	     {
	       String dDocName = item.get("dDocName");
	       if ((dDocName != null) && (dDocName.length() > 0) && (item.m_isLink)) 
	       {
	         // The item itself is passed as the query parameters.
	         ResultSet ownerRset = m_workspace.createResultSet("QfldOwnerFileByDocName", item);
	
	         if ((ownerRset != null) && (ownerRset.first())) 
	         {
	           DataResultSet ownerFileInfo = new DataResultSet();
	           ownerFileInfo.copy(ownerRset);
	
	           target = FolderItemFactoryUtils.constructFolderItemFromFileInfo(m_framework, ownerFileInfo);
	           if (target != null)
	           {
	             target.m_doesExist = true;
	           }
	         }
	       }
	     }
	     return target;
	   }
	
	   public DataResultSet retrieveFolderMetadataDefaults(FolderItem folder, int flags)
			   			throws DataException, ServiceException 
	   {
	     // Leaf items are rejected, so only folders reach the metadata query.
	     if (folder.m_isLeaf) {
	       throw new ServiceException("not a folder");
	     }
	
	     String folderGUID = folder.get("fFolderGUID");
	     DataResultSet folderMetadataResultSet = 
	    		 FoldersMetadataUtils.getFolderMetadata(folderGUID, m_workspace, m_service);
	     	     
	     return folderMetadataResultSet;
	   }


		/**
		 * The two count methods use the framework passed in, not the one saved by init.
		 */
		@Override
		public int getChildFilesCount(BaseFolders framework, FolderItem parent, int flags)
				throws DataException, ServiceException {
			return FolderItemFactoryUtils.getChildFilesCount(framework, parent, flags);
			
		}
		@Override
		public int getChildFoldersCount(BaseFolders framework, FolderItem parent, int flags)
				throws DataException, ServiceException {
			return FolderItemFactoryUtils.getChildFoldersCount(framework, parent, flags);
		}
	   public static Object idcVersionInfo(Object curObj)
	   {
	      return "releaseInfo=dev,releaseRevision=$Rev: 171420 $";
	   }	
	}
