/*
 * Declares what a conversion step must provide: init from an execution context, initStep, convert
 * and loadResults (the last two may throw), plus logging for coded strings and IdcMessage objects.
 */
package cymevik.convert.engines;

import zendatra.common.ExecutionContext;
import zendatra.util.IdcMessage;

public abstract interface CodeStepDefinition {

	public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 86464 $";

	public abstract void init(ExecutionContext cxt);

	public abstract void initStep();

	public abstract void convert()
			throws Exception;

	public abstract void loadResults()
			throws Exception;

	public abstract void writeLogEntry(String encodedStr);

	public abstract void writeLogEntry(IdcMessage msg);
}
