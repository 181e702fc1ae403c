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
     * A value of -1 marks row, column and offset as not chosen, and a null step means no step is
     * selected. lineIndex starts at the int default of 0.
     */
    public ActionSelection() {
        rowIndex = -1;
        columnIndex = -1;
        offset = -1;
        step = null;
    }

    public final int getRowIndex() {
        return rowIndex;
    }

    public final void setRowIndex(int index) {
        rowIndex = index;
    }

    public final void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public final int getColumnIndex() {
        return columnIndex;
    }

    public final void setLineIndex(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public final int getLineIndex() {
        return lineIndex;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final int getOffset() {
        return offset;
    }

    public final void setStep(ActionStep step) {
        this.step = step;
    }

    public final ActionStep getStep() {
        return step;
    }
}
