/*
 * A serializable selection record holding four indices and the ActionStep it points to. The
 * accessor names differ from the fields they use: getItemId reads rowIndex, getSourceId reads
 * columnIndex, getLivingId reads lineIndex and getCounter reads offset.
 */
package xaos.action;

import java.io.Serializable;

public final class ActionSelection
    implements Serializable {
    private int rowIndex;
    private int columnIndex;
    private int lineIndex;
    private int offset;
    private ActionStep step;

    /**
     * rowIndex, columnIndex and offset start at -1 and step starts as null, while lineIndex keeps
     * Java's default of 0.
     */
    public ActionSelection() {
        rowIndex = -1;
        columnIndex = -1;
        offset = -1;
        step = null;
    }

    public final int getItemId() {
        return rowIndex;
    }

    public final void setItemId(int index) {
        rowIndex = index;
    }

    public final void setSourceId(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public final int getSourceId() {
        return columnIndex;
    }

    public final void setLivingId(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public final int getLivingId() {
        return lineIndex;
    }

    public final void setCounter(int offset) {
        this.offset = offset;
    }

    public final int getCounter() {
        return offset;
    }

    public final void setStep(ActionStep step) {
        this.step = step;
    }

    public final ActionStep getStep() {
        return step;
    }
}
