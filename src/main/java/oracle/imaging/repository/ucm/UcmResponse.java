/*
 * The content server's answer to one request: its binder (status, local values and result sets),
 * or, for a service that sends a file back, that file, kept in a temporary file until read.
 */
package oracle.imaging.repository.ucm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import oracle.imaging.common.TempFileManager;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceResponse;

public class UcmResponse {

    private DataBinder binder;
    private String fileStorageLocation;

    /**
     * Reads the answer: a binder whose negative status throws the server's ServiceException, or
     * a file.
     */
    public UcmResponse(ServiceResponse response) throws IdcClientException, IOException {
        try {
            if (response.getResponseType() == ServiceResponse.ResponseType.BINDER) {
                binder = response.getResponseAsBinder();
            } else {
                File file = TempFileManager.createTempFile("ucmfile", ".tmp");
                try (InputStream in = response.getResponseStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                fileStorageLocation = file.getPath();
            }
        } finally {
            response.close();
        }
    }

    public int getStatusCode() {
        String status = getLocalDataValue("StatusCode");
        return (status == null || status.trim().isEmpty()) ? 0 : Integer.parseInt(status.trim());
    }

    public String getStatusMessage() {
        return getLocalDataValue("StatusMessage");
    }

    public String getErrorStackTrace() {
        return getLocalDataValue("ErrorStackTrace");
    }

    /** Whether the server answered with data: a binder or a file. */
    public boolean hasData() {
        return binder != null || fileStorageLocation != null;
    }

    public DataResultSet getDataResultSet(String name) {
        return binder == null ? null : binder.getResultSet(name);
    }

    public String getLocalDataValue(String name) {
        return binder == null ? null : binder.getLocal(name);
    }

    /** The answer's local values; empty for a file. */
    public DataObject getLocalData() {
        return binder == null ? new DataObject() : binder.getLocalData();
    }

    public boolean getLocalDataValueAsBoolean(String name, boolean defaultValue) {
        return binder == null ? defaultValue : binder.getLocalData().getBoolean(name, defaultValue);
    }

    /** The temporary file holding the file the server sent; null when it sent a binder. */
    public String getFileStorageLocation() {
        return fileStorageLocation;
    }
}
