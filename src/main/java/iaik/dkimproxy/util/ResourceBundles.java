/*
 * Loads the labels resource bundle for the default locale by its base name.
 */
package iaik.dkimproxy.util;

import java.util.ResourceBundle;

public class ResourceBundles
{
	private static final String LABEL_RESOURCE = "languages/labels";

	public static ResourceBundle getLabelResourceBundle()
	{
		return ResourceBundle.getBundle(LABEL_RESOURCE);
	}
}
