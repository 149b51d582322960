/*
 * An event of a document's history, as the repository records it.
 */
package oracle.imaging;

public class AuditEvent
{
}
