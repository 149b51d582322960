package oracle.imaging;

public class AuditEvent
{
}
