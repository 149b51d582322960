/*
 * The failure of an upload task run on the executor: carries the cause, the identifier of the item and
 * the task number, so the tool can report which task failed.
 */
package oracle.ucm.idcws.client.bulk;

public class UploadException extends Exception {
    private final String m_identifier;
    private final int m_taskNumber;

    public UploadException(String message, Throwable cause, String identifier, int taskNumber) {
        super(message, cause);
        m_identifier = identifier;
        m_taskNumber = taskNumber;
    }

    public String getIdentifier() {
        return m_identifier;
    }

    public int getTaskNumber() {
        return m_taskNumber;
    }
}
