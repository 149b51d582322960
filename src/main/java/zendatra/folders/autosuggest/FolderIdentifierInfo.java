/*
 * A serializable record that pairs an auto-suggest identifier with the folders on its path. The
 * folder index handler builds these records and keeps them in FolderIdentifierInfoStorage.
 */
package zendatra.folders.autosuggest;

import zendatra.autosuggest.AutoSuggestContext;
import zendatra.common.IdcStringBuilder;
import zendatra.data.DataException;

import java.io.Serializable;
import java.util.Vector;

public class FolderIdentifierInfo implements Serializable
{
    private static final long serialVersionUID = 8410697777295405520L;

    /** Autosuggest context */
    public transient AutoSuggestContext m_context;

    /** Primary-identifier */
    public String m_identifier;

    /** List of parent folders to be filtered */
    public Vector<String> m_parentFolders;

    /**
     * Basic constructor
     * 
     * @param context
     */
    public FolderIdentifierInfo(AutoSuggestContext context)
    {
        // The identifier and parent folders stay null until init is called.
        m_context = context;
    }

    /**
     * Copy constructor
     * 
     * @param inputInfo
     */
    public FolderIdentifierInfo(FolderIdentifierInfo inputInfo)
    {
        // m_context is transient, so a deserialized source has a null context, and this
        // constructor copies that null.
        m_context = inputInfo.m_context;
        m_identifier = inputInfo.m_identifier;
        // The Vector is shared rather than cloned, so changes to the list show in both objects.
        m_parentFolders = inputInfo.m_parentFolders;
    }

    public void init(String identifier, Vector<String> parentFolders) throws DataException
    {
        m_identifier = identifier;
        // Keeps the caller's Vector by reference rather than copying it.
        m_parentFolders = parentFolders;
    }

    @Override
    public String toString()
    {
        // Used for verbose trace output; a null list prints as null.
        IdcStringBuilder folderIdentifierInfoBuilder = new IdcStringBuilder();
        folderIdentifierInfoBuilder.append(" Identifier : " + m_identifier);
        folderIdentifierInfoBuilder.append(" Parent Folders : " + m_parentFolders);

        return folderIdentifierInfoBuilder.toString();
    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 98774 $";
    }
}
