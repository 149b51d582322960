/*
 * Publishes one environment key under the /dmsEnvironmentKey noun. Each instance creates its own
 * child noun, named by the key and typed CS_EnvironmentKeys, with three string states for the
 * key's name, value and events. Callers build one instance per key and then call addEnvironmentKey
 * to set all three values together.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

/**
 ** Environmental Keys sensors are objects of this class type. This class defines the
 ** names of the sensors of the group that are relevant to the Environmental Key sensor data.
 **/     
public class EnvironmentKeysSensor 
{   
	protected Noun dmsEnvironmentKey = Noun.create("/dmsEnvironmentKey");
	protected Noun environmentKey;
	  
	private State keyName;
	private State keyValue;
    private State keyEvents;
    
    /**
     * Initialize each state.
     * 
     * @param ekeyName
     *            The name of the Environmental Key (stored as a noun).
     */	
	EnvironmentKeysSensor(String ekeyName) 
	{
		// The child noun is created first because the three states below are attached to it.
		environmentKey = Noun.create( dmsEnvironmentKey, ekeyName, "CS_EnvironmentKeys" );
		
		keyName = State.create(environmentKey, "keyName", (byte) 5, "", "Key Name");
		keyValue = State.create(environmentKey, "keyValue", (byte) 5, "", "Key Value");
        keyEvents = State.create(environmentKey, "keyEvents", (byte) 5, "", "Key Events");
	}
	
    /**
     * encapsulated function to update the various states of the Environment Keys sensor. 
     * 
     * @param keyName
     *            The name of the key. 
     * @param keyValue
     *            The value of the key.
     * @param keyEvents
     *            String that has all the relavent events that happened for this
     *            specific key.
     */
	public void addEnvironmentKey( String keyName, String keyValue, String keyEvents )
	{
        // Each state takes the string as given, so a later call for the same instance overwrites
        // the earlier values.
        this.keyName.update( keyName );
        this.keyValue.update( keyValue );
        this.keyEvents.update( keyEvents );
	}
    
    public static Object idcVersionInfo(Object ignore) {
        return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
    }
}
