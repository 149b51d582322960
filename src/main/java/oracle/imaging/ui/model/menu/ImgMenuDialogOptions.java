/*
 * The popup dialog of a menu item: the page it shows, the EL of the bean that prepares it, its
 * parameters (values may be EL) and the dialog's window properties.
 */
package oracle.imaging.ui.model.menu;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

import oracle.imaging.ui.model.common.ExpressionLanguageEvaluator;

/**
 * Holds one menu item's popup dialog settings from the menu XML and turns their EL into values at
 * run time: the initializer EL into the bean that prepares the dialog, and each parameter whose
 * value starts with #{ into its evaluated text. Both go through ExpressionLanguageEvaluator, so
 * they need a current faces request. Parameters and properties are skipped by JAXB (XmlTransient)
 * and start empty.
 */
public class ImgMenuDialogOptions
{
    private boolean popupAllowed;
    private String dialogContentsUrl;
    private String dialogInitializer;
    /**
     * LinkedHashMap keeps parameters in insertion order, and getTranslatedParameters keeps that
     * order too.
     */
    private Map<String, String> parameters = new LinkedHashMap<String, String>();
    private Map<String, Object> properties = new HashMap<String, Object>();

    @XmlAttribute(name="popupAllowed")
    public boolean isPopupAllowed() { return popupAllowed; }
    public void setPopupAllowed(boolean popupAllowed) { this.popupAllowed = popupAllowed; }

    @XmlAttribute(name="url")
    public String getDialogContentsUrl() { return dialogContentsUrl; }
    public void setDialogContentsUrl(String dialogContentsUrl) { this.dialogContentsUrl = dialogContentsUrl; }

    @XmlAttribute(name="initializer")
    public String getDialogInitializer() { return dialogInitializer; }
    public void setDialogInitializer(String dialogInitializer) { this.dialogInitializer = dialogInitializer; }

    @XmlTransient
    public Map<String, String> getParameters() { return parameters; }

    @XmlTransient
    public Map<String, Object> getProperties() { return properties; }

    /** The bean its initializer EL names; null when none is named. */
    public DialogInitializer getDialogInitializerObject()
    {
        // An unset or empty initializer skips evaluation, so a dialog can open without a preparing
        // bean.
        if (dialogInitializer == null || dialogInitializer.length() == 0)
        {
            return null;
        }
        return (DialogInitializer)new ExpressionLanguageEvaluator().evaluateExpressionToObject(dialogInitializer, DialogInitializer.class);
    }

    /** The parameters with their EL values evaluated. */
    public Map<String, String> getTranslatedParameters()
    {
        ExpressionLanguageEvaluator evaluator = new ExpressionLanguageEvaluator();
        Map<String, String> translated = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : parameters.entrySet())
        {
            String value = entry.getValue();
            // Only values starting with #{ are evaluated; for example, #{row.id} becomes the text
            // of its result, while a literal such as 42 is copied as it is.
            if (value != null && value.startsWith("#{"))
            {
                Object evaluated = evaluator.evaluateExpressionToObject(value, Object.class);
                // An expression that evaluates to null keeps its key, with a null value, rather
                // than being dropped.
                value = evaluated == null ? null : evaluated.toString();
            }
            translated.put(entry.getKey(), value);
        }
        return translated;
    }
}
