package com.allevan.android.goevent.modules.timeline;

import java.util.ArrayList;
import java.util.List;

/**
 * What a timeline shows: the column headers, the row headers and, per row, the list of its items.
 */
public class TimelineData {

    private final List<Object> columns = new ArrayList<>();
    private final List<Object> rows = new ArrayList<>();
    /**
     * One inner list per row, in row order: getInnerContent(row) gives the items of the row whose
     * header sits at the same index in rows.
     */
    private final List<List<Object>> content = new ArrayList<>();

    public List<Object> getColumns() {
        return columns;
    }

    public List<Object> getRows() {
        return rows;
    }

    public List<List<Object>> getContent() {
        return content;
    }

    public void addRowHeader(HeaderContent header) {
        rows.add(header);
    }

    /**
     * Adds the items of the next row.
     */
    public void addContinuousInnerContent(List<Object> innerContent) {
        // Rows are only appended, so calls must come in the same order as addRowHeader.
        content.add(innerContent);
    }

    public List<Object> getInnerContent(int row) {
        return content.get(row);
    }
}
