/*
 * An item of a menu file (/Menus/NAME.xml): its label, the page or EL action it goes to, the frame
 * it opens in and the popup dialog it may open instead.
 */
package oracle.imaging.ui.model.menu;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="item")
public class ImgMenuItem
{
    private String label;
    private String destination;
    private String action;
    private String targetFrame;
    private ImgMenuDialogOptions dialogOptions;

    @XmlAttribute(name="label")
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    @XmlAttribute(name="destination")
    public String getDestination() { return destination; }
    public void setDestination(String destination) { this.destination = destination; }

    @XmlAttribute(name="action")
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }

    @XmlAttribute(name="targetFrame")
    public String getTargetFrame() { return targetFrame; }
    public void setTargetFrame(String targetFrame) { this.targetFrame = targetFrame; }

    @XmlElement(name="dialog")
    public ImgMenuDialogOptions getDialogOptions() { return dialogOptions; }
    public void setDialogOptions(ImgMenuDialogOptions dialogOptions) { this.dialogOptions = dialogOptions; }
}
