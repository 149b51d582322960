/*
 * Wraps one Application as a response payload. Unlike the other types here it uses property
 * access, so JAXB binds through the getApplication and setApplication pair rather than through the
 * field.
 */
package oracle.imaging.proxy.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.Application;

@XmlType(name = "getApplicationResponse")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class GetApplicationResponse {
	public static Object idcVersionInfo(final Object oIn) {
		final String s =
			"releaseInfo=" + "dev" +
			 ",releaseRevision=$Rev: 120175 $";
		return(s);
	}

    private Application application;

    /**
     * JAXB needs this setter to fill the object when unmarshalling, because under property access
     * the private field itself is not bound.
     */
    public void setApplication(Application application) {
        this.application = application;
    }

    @XmlElement
    public Application getApplication() {
        return application;
    }    

}
