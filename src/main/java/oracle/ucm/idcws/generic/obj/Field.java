/*
 * Binds one named value: the element text is the value and the name attribute says which field
 * it is. Used for the local data of a Document and for the cells of a Row.
 */
package oracle.ucm.idcws.generic.obj;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Field", propOrder = {
    "value"
})
public class Field {

    @XmlValue
    protected String value;
    @XmlAttribute
    protected String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
