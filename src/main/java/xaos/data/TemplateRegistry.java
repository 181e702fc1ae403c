package xaos.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Static registry of templates by name, filled through addEntry.
 */
public final class TemplateRegistry {

	/** the template registry */
	private static HashMap templates;
	
	static {
		templates = new LinkedHashMap();
	}
	
	/**
	 * Creates a copy of the template with the supplied name.
	 * @param name the template name.
	 * @return the template copy, or <code>null</code> if there is no such template.
	 */
	public static ResourceCleaner copyTemplate(String name) {
		if (templates.get(name) == null) {
			return null;
		}
		ResourceCleaner copy;
		ResourceCleaner template = (ResourceCleaner) templates.get(name);
		
		copy = new ResourceCleaner(template.getName());
		// Keys and values are read by the same index, so both lists must stay parallel. The copy
		// is a new object, and editing it does not change the template.
		for (int i = 0; i < template.getKeys().size(); i++) {
			copy.put((String) template.getKeys().get(i), (String) template.getValues().get(i));
		}
		
		return copy;
	}
	
	/**
	 * Creates a new entry and matching template object if necessary; an existing key is left unchanged.
	 * @param name the template name.
	 * @param key the entry key.
	 * @param value the entry value.
	 */
	public static void addEntry(String name, String key, String value) {
		ResourceCleaner target = null;
		
		if (!templates.containsKey(name)) {
			target = new ResourceCleaner(name);
			target.put(key, value);
			templates.put(name, target);
		} else {
			target = (ResourceCleaner) templates.get(name);
			// The first value stored for a key wins, and later values for that key are ignored.
			if (!target.isEnabled(key)) {
				target.put(key, value);
				templates.put(name, target);
			}
		}
	}

	/**
	 * Returns the template names in the order they were first added.
	 */
	public static ArrayList getNames() {
		return new ArrayList(templates.keySet());
	}
}
