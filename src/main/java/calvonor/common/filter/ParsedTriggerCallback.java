package calvonor.common.filter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public interface ParsedTriggerCallback
{
	/** version info */
	public static final String IDC_VERSION_INFO =
		"releaseInfo=dev,releaseRevision=$Rev: 67869 $";

	/** common fields for return values: set bits with | to perform actions */
	public static final int F_WRITE_BUFFER = 1;
	public static final int F_STOP_SNIFFING = 2;
	public static final int F_RESTART_BUFFER = 4;
	public static final int F_STOP_OUTPUT = 8;

	/**
	 * called when a formatted trigger is found.
	 *
	 * @param startIndex index of start brace
	 * @param stopIndex index of stop brace
	 */
	public int foundTrigger(byte[] data, int startIndex, int stopIndex,
		Map headers, Map env, Object context) throws IOException;

	/**
	 * called when a new trigger is found.
	 *
	 * @return output stream for writing results
	 */
	public OutputStream getOutputStream(Map headers, Map env, Object context)
		throws IOException;
}
