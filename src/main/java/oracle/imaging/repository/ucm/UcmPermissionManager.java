/*
 * The rights the user holds on documents of a content server repository, as the server's imaging
 * component reports them in each document's row (IpmRead, IpmWrite, IpmDelete, IpmAdmin,
 * IpmStandard, IpmRestricted, IpmHidden, IpmLockAdmin).
 */
package oracle.imaging.repository.ucm;

import oracle.imaging.Connection;
import oracle.imaging.Document;
import oracle.stellent.ridc.model.DataObject;

public class UcmPermissionManager {

    private final Connection.Details connectionDetails;

    public UcmPermissionManager(Connection.Details connectionDetails) {
        this.connectionDetails = connectionDetails;
    }

    public Document.Permissions getDocumentPermissions(DataObject row) {
        Document.Permissions permissions = new Document.Permissions();
        permissions.setView(row.getBoolean("IpmRead", false));
        permissions.setWrite(row.getBoolean("IpmWrite", false));
        permissions.setDelete(row.getBoolean("IpmDelete", false));
        permissions.setGrantAccess(row.getBoolean("IpmAdmin", false));
        permissions.setAnnotateStandard(row.getBoolean("IpmStandard", false));
        permissions.setAnnotateRestricted(row.getBoolean("IpmRestricted", false));
        permissions.setAnnotateHidden(row.getBoolean("IpmHidden", false));
        permissions.setLockAdministrator(row.getBoolean("IpmLockAdmin", false));
        return permissions;
    }
}
