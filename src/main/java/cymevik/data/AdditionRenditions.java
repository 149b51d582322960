/*
 * Holds one additional-rendition record as five plain string fields, all null until init fills
 * them.
 */
package cymevik.data;

public class AdditionRenditions {
    
    public String m_renFlag = null;

    public String m_renExtension = null;

    public String m_renDescription = null;

    public String m_renLabel = null;
    
    public String m_renProductionStep = null;

    /**
     * Initializes a record from a table of AdditionalRenditions 
     * @param renFlag
     * @param renExtension
     * @param renDescription
     * @param renLabel
     * @param renProductionStep
     */
    public void init(String renFlag, String renExtension, String renDescription, 
        String renLabel, String renProductionStep) 
    {
        // Every field is overwritten, including with null, so calling init again fully replaces an
        // earlier record.
        m_renFlag = renFlag;
        m_renExtension = renExtension;
        m_renDescription = renDescription;
        m_renLabel = renLabel;
        m_renProductionStep = renProductionStep;
    }

    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 59949 $";
    }
}
