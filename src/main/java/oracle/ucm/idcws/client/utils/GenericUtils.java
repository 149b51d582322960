/*
 * Helpers of the web-service tools for Generic messages: request fields and files are added to
 * the request Document, a request goes to the SOAP 1.1 or 1.2 port, and the response's local data,
 * status, result-set rows and files are read back.
 */
package oracle.ucm.idcws.client.utils;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.ws.Service;

import oracle.ucm.idcws.client.model.content.TransferFile;
import oracle.ucm.idcws.generic.GenericSoap12PortType;
import oracle.ucm.idcws.generic.GenericSoap12Service;
import oracle.ucm.idcws.generic.GenericSoapPort;
import oracle.ucm.idcws.generic.GenericSoapPortType;
import oracle.ucm.idcws.generic.obj.Field;
import oracle.ucm.idcws.generic.obj.File;
import oracle.ucm.idcws.generic.obj.Generic;
import oracle.ucm.idcws.generic.obj.ResultSet;
import oracle.ucm.idcws.generic.obj.Row;

public class GenericUtils {

    public static void addRequestProperty(Generic request, String name, String value) {
        Field field = new Field();
        field.setName(name);
        field.setValue(value);
        request.getService().getDocument().getField().add(field);
    }

    public static void addPrimaryRequestFile(Generic request, TransferFile file) {
        addRequestFile(request, "primaryFile", file);
    }

    public static void addAlternateRequestFile(Generic request, TransferFile file) {
        addRequestFile(request, "alternateFile", file);
    }

    static void addRequestFile(Generic request, String name, TransferFile transferFile) {
        File file = new File();
        file.setName(name);
        file.setHref(transferFile.getFileName());
        file.setContents(new DataHandler(new InputStreamDataSource(transferFile)));
        request.getService().getDocument().getFile().add(file);
    }

    /** A SOAP 1.2 service is one whose address ends in the SOAP 1.2 port name. */
    public static boolean isSoap12ServiceWsdlUrl(URL url) {
        String path = url.getPath();
        return path.endsWith("/GenericSoap12Port") || path.endsWith("/GenericSoap12Port/");
    }

    public static boolean isSoap12Service(Service service) {
        return service instanceof GenericSoap12Service;
    }

    public static Generic sendGenericRequest(GenericSoapPort client, Generic request) {
        if (client instanceof GenericSoap12PortType) {
            return ((GenericSoap12PortType) client).genericSoapOperation(request);
        }
        return ((GenericSoapPortType) client).genericSoapOperation(request);
    }

    public static Map<String, String> getResponseLocalData(Generic response) {
        Map<String, String> data = new HashMap<String, String>();
        for (Field field : response.getService().getDocument().getField()) {
            data.put(field.getName(), field.getValue());
        }
        return data;
    }

    /** The StatusCode of the response; 0 when it has none. */
    public static int getResponseCode(Generic response) {
        String code = getResponseLocalData(response).get("StatusCode");
        return (code == null || code.trim().length() == 0) ? 0 : Integer.parseInt(code.trim());
    }

    /** Throws the StatusMessage of a response whose StatusCode is negative. */
    public static void throwOnResponseError(Generic response) {
        if (getResponseCode(response) < 0) {
            Map<String, String> data = getResponseLocalData(response);
            throw new IllegalStateException(data.get("StatusCode") + ": " + data.get("StatusMessage"));
        }
    }

    /** The row of the named result set as field name to value; null when there is no such row. */
    public static Map<String, String> getDataObject(Generic response, String resultSetName, int index) {
        for (ResultSet rs : response.getService().getDocument().getResultSet()) {
            if (rs.getName().equals(resultSetName)) {
                List<Row> rows = rs.getRow();
                if (index >= rows.size()) {
                    return null;
                }
                Map<String, String> row = new HashMap<String, String>();
                for (Field field : rows.get(index).getField()) {
                    row.put(field.getName(), field.getValue());
                }
                return row;
            }
        }
        return null;
    }

    /** The first file of the response. */
    public static File getResponseFile0(Generic response) {
        List<File> files = response.getService().getDocument().getFile();
        if (files.isEmpty()) {
            throw new IllegalStateException("The response holds no file.");
        }
        return files.get(0);
    }

    /** Hands a transfer file's stream to the attachment. */
    static class InputStreamDataSource implements javax.activation.DataSource {
        private final TransferFile m_file;

        InputStreamDataSource(TransferFile file) {
            m_file = file;
        }

        public java.io.InputStream getInputStream() throws java.io.IOException {
            return m_file.getInputStream();
        }

        public java.io.OutputStream getOutputStream() {
            throw new UnsupportedOperationException();
        }

        public String getContentType() {
            return m_file.getContentType() == null ? "application/octet-stream" : m_file.getContentType();
        }

        public String getName() {
            return m_file.getFileName();
        }
    }
}
