/*
 * A group of items of a menu file.
 */
package oracle.imaging.ui.model.menu;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A labelled group element of a menu file, mapped by JAXB, whose item children become ImgMenuItem
 * objects.
 */
@XmlRootElement(name="group")
public class ImgMenuGroup
{
    private String label;
    /**
     * Starts as an empty list, so getItems returns no null for a group without items unless
     * setItems is given null.
     */
    private List<ImgMenuItem> items = new ArrayList<ImgMenuItem>();

    @XmlAttribute(name="label")
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    @XmlElementRef(name="item", type=ImgMenuItem.class)
    public List<ImgMenuItem> getItems() { return items; }
    public void setItems(List<ImgMenuItem> items) { this.items = items; }
}
