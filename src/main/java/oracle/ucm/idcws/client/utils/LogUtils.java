/*
 * The web-service tools' log: the shared tool log, plus the text form of a Generic message
 * (service, local fields, result sets and files), one item a line under the given indent.
 */
package oracle.ucm.idcws.client.utils;

import java.io.PrintWriter;

import oracle.ucm.idcws.generic.obj.Field;
import oracle.ucm.idcws.generic.obj.File;
import oracle.ucm.idcws.generic.obj.Generic;
import oracle.ucm.idcws.generic.obj.ResultSet;
import oracle.ucm.idcws.generic.obj.Row;

public class LogUtils extends oracle.ucm.dbconfig.utils.LogUtils {

    public LogUtils() {
        super();
    }

    public LogUtils(PrintWriter out) {
        super(out);
    }

    /**
     * A null message or service logs just "null", and a missing Document ends after the IdcService
     * line. The indent is repeated to nest levels: with indent "  ", fields and result set names
     * sit under four spaces and rows under six.
     */
    public void logGeneric(Generic g, String indent) {
        if (g == null || g.getService() == null) {
            log(indent + "null");
            return;
        }
        log(indent + "IdcService=" + g.getService().getIdcService());
        if (g.getService().getDocument() == null) {
            return;
        }
        for (Field f : g.getService().getDocument().getField()) {
            log(indent + indent + f.getName() + "=" + f.getValue());
        }
        for (ResultSet rs : g.getService().getDocument().getResultSet()) {
            log(indent + indent + "@ResultSet " + rs.getName());
            for (Row row : rs.getRow()) {
                StringBuilder line = new StringBuilder();
                for (Field f : row.getField()) {
                    // A comma goes before every cell except the first, giving lines like "a=1,
                    // b=2".
                    line.append(line.length() == 0 ? "" : ", ").append(f.getName()).append('=').append(f.getValue());
                }
                log(indent + indent + indent + line);
            }
        }
        for (File f : g.getService().getDocument().getFile()) {
            // Only the name and href are logged; the contents handler is never touched, so logging
            // reads no attachment data.
            log(indent + indent + "@File " + f.getName() + " " + f.getHref());
        }
    }
}
