/*
 * Traces every FTP command sent and every reply received by an Apache Commons Net client under the
 * "urm.ftp" section, logging the full protocol exchange.
 */
package evvotia;

import zendatra.common.Report;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;

public class FtpCommandListener implements ProtocolCommandListener
{
	public void protocolCommandSent(ProtocolCommandEvent event)
	{
    Report.trace("urm.ftp", event.getMessage(), null);
	}

	public void protocolReplyReceived(ProtocolCommandEvent event)
	{
    Report.trace("urm.ftp", event.getMessage(), null);
 }

  static public Object idcVersionInfo(Object input_obj)
 {
    Object result = "releaseInfo=dev,releaseRevision=$Rev$";

    return result;
 }
}
