/*
 * Publishes one ignored setting under the /dmsIgnoredSetting noun. Each instance creates its own
 * child noun, named by the setting and typed CS_IgnoredSetting, with three string states.
 * addIgnoredSetting sets the name, value and events states together.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

/**
 ** Ignored Settings sensors are objects of this class type. 
 ** This class defines the names of the 
 ** sensors of the group that are relevant to ignored settings sensor data.
 **/ 
public class IgnoredSettingsSensor 
{   
	protected Noun dmsIgnoredSetting = Noun.create("/dmsIgnoredSetting");
	protected Noun ignoredSetting;
	 
	private State keyName;
	private State keyValue;
    private State keyEvents;
    
    /**
     * Constructor that initializes the various states associated with this sensor.
     * 
     * @param ekeyName
     */ 
	IgnoredSettingsSensor(String ekeyName) 
	{
		// Created before the states because they hang from this noun.
		ignoredSetting = Noun.create( dmsIgnoredSetting, ekeyName, "CS_IgnoredSetting" );
		
		keyName = State.create(ignoredSetting, "keyName", (byte) 5, "", "Key Name");
		keyValue = State.create(ignoredSetting, "keyValue", (byte) 5, "", "Key Value");
        keyEvents = State.create(ignoredSetting, "keyEvents", (byte) 5, "", "Key Events");
	}
	
    /**
     * Updates the states associated with the ignored setting sensor. 
     * 
     * @param keyName
     *            the name of the ignored key.
     * @param keyValue
     *            the value of the ignored key.  
     * @param keyEvents
     *            A string that contains the valid events (basically when an ignored key is called)
     */
	public void addIgnoredSetting( String keyName, String keyValue, String keyEvents )
	{
        // A later call on the same instance replaces the earlier strings.
        this.keyName.update( keyName );
        this.keyValue.update( keyValue );
        this.keyEvents.update( keyEvents );
	}
    
    public static Object idcVersionInfo(Object ignore) {
        return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
    }
}
