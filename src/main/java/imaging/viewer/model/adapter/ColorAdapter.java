/*
 * Converts between java.awt.Color and a comma-separated list of hex components in red, green,
 * blue, alpha order for JAXB, so the text "ff,00,00,80" maps to red with alpha 128 and back.
 */
package imaging.viewer.model.adapter;

import java.awt.Color;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class ColorAdapter extends XmlAdapter<String, Color> {
	@Override
	public Color unmarshal(final String colorString) {
		Color color = null;
		if (colorString != null) {
			try {
				// Trailing parts that are missing default to 0, so "ff,ff,00" yields yellow with
				// alpha 0. An empty or non-hex part raises NumberFormatException, and the result
				// is then null.
				String[] rgba = colorString.split(",");
				if (rgba.length > 0) {
					int r = (rgba.length >= 1) ? Integer.parseInt(rgba[0].trim(), 16) : 0;
					int g = (rgba.length >= 2) ? Integer.parseInt(rgba[1].trim(), 16) : 0;
					int b = (rgba.length >= 3) ? Integer.parseInt(rgba[2].trim(), 16) : 0;
					int a = (rgba.length >= 4) ? Integer.parseInt(rgba[3].trim(), 16) : 0;
					color = new Color(r, g, b, a);
				}
			} catch (final NumberFormatException ne) {
				/* Bad value, return null default value */
				color = null;
			}
		}
		return color;
	}

	@Override
	public String marshal(final Color color) {
		String colorString = null;
		if (color != null) {
			// Each component is printed as two lowercase hex digits with all four parts present,
			// which is the form unmarshal parses back.
			colorString = String.format("%02x,%02x,%02x,%02x", color.getRed(), color.getGreen(), color.getBlue(),
					color.getAlpha());
		}

		return colorString;
	}

	/* Returns the release revision string of this class */
	public static Object idcVersionInfo(Object o)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
	}
}
