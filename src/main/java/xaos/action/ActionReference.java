/*
 * Pairs a non-blank name with an optional target tile that is built from a string.
 */
package xaos.action;

import xaos.map.Tile2;
import xaos.utils.Strings;

public final class ActionReference {
    private String name;
    private Tile2 target;

    /**
     * Only the constructor rejects a blank name; setName stores any value.
     */
    public ActionReference(String name) throws Exception {
        if (name == null || name.trim().length() == 0)
            throw new Exception(Strings.get("ActionManagerItem.0"));
        this.name = name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /**
     * A null target is ignored, so an earlier target stays in place.
     */
    public final void setTarget(String target) {
        if (target != null)
            this.target = new Tile2(target);
    }

    public final Tile2 getTarget() {
        return target;
    }
}
