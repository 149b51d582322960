/*
 * A lazily created singleton with four DMS states under /dmsLocalization/CS_Localization: key
 * count, whether a string index is in use, test run time, and lookups per second.
 * LocalizationQuery fills them on each poll. Each update method writes its argument straight to
 * one state.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

public class LocalizationSensor
{
    private static volatile LocalizationSensor localizationSensor = null;
    private static Object singletonLocalizationSensor = new Object();

    protected Noun dmsLocalization = Noun.create("/dmsLocalization");
    protected Noun genLocalization = Noun.create(dmsLocalization, "CS_Localization", "CS_Localization");

    /**
     * The key count and lookups per second are numeric states; the index flag and run time are
     * stored as text.
     */
    private State stringKeyCount = State.create(genLocalization, "stringKeyCount", (byte) 3, "", "String Key Count");
    private State usingStringIndex = State.create(genLocalization, "usingStringIndex", (byte) 5, "", "Localization System using a string Index");
    private State testRunTime = State.create(genLocalization, "testRunTime", (byte) 5, "", "Localization Test Run Time");
    private State testLookupsPerSecond = State.create(genLocalization, "testLookupsPerSecond", (byte) 3, "", "Localization test lookups per second");

    public static LocalizationSensor getInstance()
    {
        // The unsynchronized outer check skips the lock once the instance exists. The inner check
        // guards against two threads creating it at the same time.
        if(localizationSensor == null)
        {
            synchronized (singletonLocalizationSensor) {
                if (localizationSensor == null) 
                {
                    localizationSensor = new LocalizationSensor();
                }
            }
        }

        return localizationSensor;
    }

    /**
     * Private, so callers must go through getInstance.
     */
    private LocalizationSensor()
    {}

    public void updateStringKeyCount(int stringKeyCount)
    {
        this.stringKeyCount.update(stringKeyCount);
    }

    public void updateUsingStringIndex(String usingStringIndex)
    {
        // Receives the literal text "true" or "false" from LocalizationQuery.
        this.usingStringIndex.update(usingStringIndex);
    }

    public void updateTestRunTime(String testRunTime)
    {
        // Receives text such as "12 ms", already formatted by the caller.
        this.testRunTime.update(testRunTime);
    }

    public void updateTestLookupsPerSecond(int testLookupsPerSecond)
    {
        this.testLookupsPerSecond.update(testLookupsPerSecond);
    }

    public static Object idcVersionInfo(Object ignore)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
    }
}
