/*
 * Wraps the table of conversion step definitions. getStepData finds the row whose first column
 * equals the step name and copies columns 1 through 8 into a new StepData, or returns null when no
 * row matches.
 */
package cymevik.data;

import zendatra.data.DataResultSet;

import java.util.List;

/**
 * This class is used by to wrap the table that maintains conversion step definitions.
 *
 */
public class DocumentConversionsSteps extends DataResultSet {

    public static final String m_tableName = "ConversionSteps";

    /**
     * Returns this subclass, so copies can still be cast to DocumentConversionsSteps.
     */
    public DataResultSet shallowClone()
    {
        DocumentConversionsSteps rset = new DocumentConversionsSteps();
        initShallow(rset);
        return rset;
    }
    
    public StepData getStepData(String stepName) 
    {
        List<String> l = findRow(0, stepName, 0, 2);
        if(l != null)
        {
            StepData sd = new StepData();
            sd.init(stepName, l.get(1), l.get(2), l.get(3), 
                        l.get(4), l.get(5), l.get(6),
                        l.get(7), l.get(8));
            return sd;
        }
        return null;
    }
    
    /**
     * Returns a fixed release info string.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 86464 $";
    }

}
