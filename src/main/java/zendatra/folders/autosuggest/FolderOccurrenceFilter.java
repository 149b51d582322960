/*
 * Decides whether an autosuggest occurrence may be shown by finding the folders that hold its item
 * and checking them against include and exclude folder lists. The constructor stores the two
 * lists. init takes the user data, context and core index handler from the params map and builds a
 * folder index handler from that context. validate uses the core handler to map an occurrence to a
 * security identifier, then uses the folder handler's storage to map that identifier to parent
 * folders. init must run before validate, because validate reads the handlers that init sets.
 */
package zendatra.folders.autosuggest;

import zendatra.autosuggest.AutoSuggestContext;
import zendatra.autosuggest.indexer.AutoSuggestIndexHandler;
import zendatra.autosuggest.records.OccurrenceInfo;
import zendatra.autosuggest.records.SecurityIdentifierInfo;
import zendatra.autosuggest.utils.OccurrenceFilter;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.List;
import java.util.Map;

/**
 * Filter Occurrences based on the include and exclude folders provided
 */
public class FolderOccurrenceFilter implements OccurrenceFilter
{

    public List<String> m_includeFolders;
    public List<String> m_excludeFolders;
    public UserData m_userData;
    public AutoSuggestContext m_context;
    public AutoSuggestIndexHandler m_coreIndexHandler;
    public FolderAutoSuggestIndexHandler m_folderIndexHandler;
    
    /**
     * @param includeFolders - List of Folder GUIDs to be used for including in search results
     * @param excludeFolders - List of Folder GUIDs to be used for excluding from the search results
     */
    public FolderOccurrenceFilter(List<String> includeFolders, List<String> excludeFolders)
    {
        m_includeFolders = includeFolders;
        m_excludeFolders = excludeFolders;
    }
    
    @Override
    public void init(Map<String, Object> params) throws DataException, ServiceException
    {
        // A key missing from the params map leaves its field null; a null core index handler makes
        // validate accept every occurrence.
        m_userData = (UserData)params.get("UserData");
        m_context = (AutoSuggestContext)params.get("AutoSuggestContext");
        m_coreIndexHandler = (AutoSuggestIndexHandler)params.get("AutoSuggestIndexHandler");
        m_folderIndexHandler = new FolderAutoSuggestIndexHandler(m_context);
        
    }

    @Override
    public boolean validate(OccurrenceInfo occurrenceInfo) throws DataException
    {
        // EnableAutoSuggestFolderFilter defaults to true; setting it to false turns the filter off
        // so that every occurrence passes.
        boolean enableAutoSuggestFolderFilter = SharedObjects.getEnvValueAsBoolean("EnableAutoSuggestFolderFilter", true);
        if(enableAutoSuggestFolderFilter == false)
        {
            return true;
        }
        
        // When both lists are null or empty there is nothing to filter on, so the occurrence
        // passes before any lookup is made.
        if(m_excludeFolders == null || m_excludeFolders.isEmpty())
        {
            if(m_includeFolders == null || m_includeFolders.isEmpty())
            {
                return true;
            }
        }
        
        if(m_coreIndexHandler == null || !m_coreIndexHandler.hasSecurityContext())
        {
            Report.trace("autosuggest", "Filter[FolderOccurenceFilter] No security context for the field. Returning True.", null);
            return true;
        }
        
        // Each lookup in the chain from occurrence to security identifier to folder info accepts
        // the occurrence when it finds nothing.
        SecurityIdentifierInfo securityIdentifierInfo = m_coreIndexHandler.getSecurityIdentifierInfo(occurrenceInfo);
        if(securityIdentifierInfo == null)
        {
            return true;
        }
        FolderIdentifierInfo folderIdentifierInfo = m_folderIndexHandler.m_folderIdentifierInfoStorage.get(securityIdentifierInfo.m_identifier);        
        if(folderIdentifierInfo == null)
        {
            return true;
        }
        
        //Assume true by default and change it if any include or exclude filter fails
        boolean isIncludeValid = true;
        // The include check passes when any include folder is among the item's parent folders. For
        // example, with include [A, B] and parents [C, B], A misses and sets false, then B
        // matches, sets true and ends the loop. If the item has no parent folders, the loop never
        // runs and the check stays true.
        if(m_includeFolders != null && !m_includeFolders.isEmpty())
        {
            if(folderIdentifierInfo.m_parentFolders != null && !folderIdentifierInfo.m_parentFolders.isEmpty())
            {
                //Make sure file is part of atleast one Include list folders
                for(String includeFolder : m_includeFolders)
                {
                    if(folderIdentifierInfo.m_parentFolders.contains(includeFolder))
                    {
                        //Security validation can stop here as the file has passed is include folder list and shouldn't be in the exclude list
                        isIncludeValid = true;
                        break;
                    }
                    isIncludeValid = false;
                }                
            }
        }
        
        if(Report.m_verbose)
        {
            Report.trace("autosuggest", "Filter[FolderOccurenceFilter] isIncludeValid - " + occurrenceInfo.toString() + isIncludeValid, null);
        }
        
        boolean isExcludeValid = true;
        // A single exclude folder found among the parent folders is enough to reject the
        // occurrence.
        if(m_excludeFolders != null && !m_excludeFolders.isEmpty())
        {
            if(folderIdentifierInfo.m_parentFolders != null && !folderIdentifierInfo.m_parentFolders.isEmpty())
            {
                for(String excludeFolder : m_excludeFolders)
                {
                    if(folderIdentifierInfo.m_parentFolders.contains(excludeFolder))  
                    {
                        isExcludeValid = false;
                        break;
                    }
                }
                
            }
        }
        if(Report.m_verbose)
        {
            Report.trace("autosuggest", "Filter[FolderOccurenceFilter] isExcludeValid - " + occurrenceInfo.toString() + isExcludeValid, null);
        }
        
        // Both checks must pass, so an item under an include folder that also sits under an
        // exclude folder is rejected.
        boolean isValid = isIncludeValid && isExcludeValid;
        if(Report.m_verbose && !isValid)
        {
            Report.trace("autosuggest", "Filter[FolderOccurenceFilter] returned false for " + occurrenceInfo.toString(), null);
        }
        return isValid;
    }

    
    /**
     * Returns a fixed release string built from the revision keyword.
     */
    public static Object idcVersionInfo(Object o)
    {
        String rev = "$Rev: 104612 $";
        return "releaseInfo=dev,releaseRevision=" + rev;
    }
}
