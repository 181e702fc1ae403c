/*
 * Holds a named action built from an ordered list of ActionStep entries, plus an optional label,
 * key and resource key. The constructor needs a non-blank name, and setKey and setItems check
 * their input, throwing with a message from Strings. setItems also fills a missing label from the
 * ItemLibrary definition of the resource key. Call setLabel and setResourceKey before setItems so
 * their values are used in that step.
 */
package xaos.action;

import java.util.ArrayList;

import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.utils.Strings;

public final class ActionItem {
    private String name;
    private String label;
    private String key;
    private ArrayList items;
    private String resourceKey;

    public ActionItem(String name) throws Exception {
        if (name == null || name.trim().length() == 0)
            throw new Exception(Strings.get("ActionManagerItem.0"));
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * A null key fails first. Otherwise the key is accepted only when AudioCleaner.lookup returns
     * something for it. On either failure the stored key stays unchanged.
     */
    public final void setKey(String key) throws Exception {
        if (key == null)
            throw new Exception(Strings.get("ActionManagerItem.4") + name + "]");
        if (AudioCleaner.lookup(key) == null)
            throw new Exception(Strings.get("ActionManagerItem.2") + key + "]");
        this.key = key;
    }

    public final String getKey() {
        return key;
    }

    public final void setItems(ArrayList items) throws Exception {
        if (items == null || items.size() == 0)
            throw new Exception(Strings.get("ActionManagerItem.5"));
        this.items = items;
        // A label that is already set wins: no definition is looked up and no resource key is
        // taken from the steps.
        if (this.label != null)
            return;
        // A resource key set earlier takes precedence over the steps. If ItemLibrary has no
        // definition for it, the label stays null.
        if (this.resourceKey != null && this.resourceKey.length() > 0) {
            ItemDefinition item = ItemLibrary.getDefinition(this.resourceKey);
            
            if (item != null)
                this.label = item.getDescription();
            return;
        }

            // The last step of type 6 supplies the resource key and, if missing, the label
            for (int j1 = items.size() - 1; j1 >= 0; j1--)
                if (((ActionStep) items.get(j1)).getType() == 6) {
                    this.resourceKey = ((ActionStep) items.get(j1)).getValue();
                    if (this.label == null || this.label.trim().length() == 0) {
                        ItemDefinition item = ItemLibrary.getDefinition(((ActionStep) items.get(j1)).getValue());
                        
                        if (item != null)
                            this.label = item.getDescription();
                    }
                    break;
                }

    }

    /**
     * Returns null, not an empty list, until setItems has run. After that it builds a new list of
     * step names in step order.
     */
    public final ArrayList getItemNames() {
        if (items == null)
            return null;
        ArrayList names = new ArrayList();
        for (int i = 0; i < items.size(); i++)
            names.add(((ActionStep) items.get(i)).getName());

        return names;
    }

    public final ArrayList getItems() {
        return items;
    }

    public final void setResourceKey(String resourceKey) {
        this.resourceKey = resourceKey;
    }

    public final String getResourceKey() {
        return resourceKey;
    }
}
