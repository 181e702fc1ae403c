/*
 * Records names with a boolean flag each in two parallel lists, so index i of the names matches
 * index i of the flags.
 */
package xaos.stockpile;

import java.util.ArrayList;

public final class FlaggedNames {
    private ArrayList names = new ArrayList();
    private ArrayList flags = new ArrayList();
    
    public final void addEntry(String name, boolean flag) {
        this.names.add(name);
        // Appending to both lists in one call keeps them the same length.
        this.flags.add(new Boolean(flag));
    }
    
    public final ArrayList getNames() {
        return this.names;
    }

    public final ArrayList getFlags() {
        return this.flags;
    }
    
}
