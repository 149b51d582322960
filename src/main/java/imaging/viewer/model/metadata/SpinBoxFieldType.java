/*
 * A numeric custom field with a starting value, a lower and upper bound, and a fixed step.
 */
package imaging.viewer.model.metadata;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpinBoxFieldType")
public class SpinBoxFieldType extends CustomFieldType implements Serializable {

    /**
     * Bound to the XML attribute default; the underscore avoids the Java keyword.
     */
    @XmlAttribute(name = "default", required = true)
    protected BigInteger _default;
    /**
     * BigInteger holds any integer the XML supplies without overflow. The four values are stored
     * exactly as read and are not related to one another here, for example by comparing minimum
     * with maximum.
     */
    @XmlAttribute(required = true)
    protected BigInteger minimum;
    @XmlAttribute(required = true)
    protected BigInteger maximum;
    @XmlAttribute(required = true)
    protected BigInteger step;

    public BigInteger getDefault() {
        return _default;
    }

    public void setDefault(BigInteger value) {
        this._default = value;
    }

    public BigInteger getMinimum() {
        return minimum;
    }

    public void setMinimum(BigInteger value) {
        this.minimum = value;
    }

    public BigInteger getMaximum() {
        return maximum;
    }

    public void setMaximum(BigInteger value) {
        this.maximum = value;
    }

    public BigInteger getStep() {
        return step;
    }

    public void setStep(BigInteger value) {
        this.step = value;
    }

    public static Object idcVersionInfo(Object check) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }
}
