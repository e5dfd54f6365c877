// Stand-in for the host program's com.zentaria.nativeutil.properties.PropAnnotationInfo (the host is not part of this project).
package com.zentaria.nativeutil.properties;

import java.util.LinkedHashMap;
import java.util.Map;

/** Plain chainable holders describing how a property is shown: tables, labels, dimensions, edit fields. */
public class PropAnnotationInfo {

    /** Display options, set with chainable calls. */
    public static class Settings {
        private boolean defaults;
        private boolean transposed;

        public Settings useDefaults() {
            defaults = true;
            return this;
        }

        public Settings transpose() {
            transposed = !transposed;
            return this;
        }

        public boolean usesDefaults() {
            return defaults;
        }

        public boolean isTransposed() {
            return transposed;
        }
    }

    /** A property shown as a table. */
    public static class TableInfo {
        private final String[] columnNames;
        private int[] columnWidths;
        private boolean[] editable;
        private boolean fixedRows;
        private boolean fixedColumns;
        private boolean rowHeaderHidden;
        private int keyColumn = -1;
        private int height;
        private int[] uniqueColumns = new int[0];
        private int[] expressionColumns = new int[0];
        private boolean addRemoveButtons;
        private boolean moveButtons;
        private NameInfo.AnnotatedNameSource annotations;
        private final Map<String, int[]> linkedColumns = new LinkedHashMap<String, int[]>();

        public TableInfo(String[] columnNames) {
            this.columnNames = columnNames;
        }

        public String[] getColumnNames() {
            return columnNames;
        }

        /** The column names with their annotations, when an annotation source is set. */
        public String[] getAnnotatedColumnNames() {
            return annotations != null ? annotations.getAnnotatedNames() : columnNames;
        }

        public TableInfo setColumnWidths(int[] widths) {
            columnWidths = widths;
            return this;
        }

        public TableInfo columnWidths(int[] widths) {
            return setColumnWidths(widths);
        }

        public int[] getColumnWidths() {
            return columnWidths;
        }

        public TableInfo setEditable(boolean[] editable) {
            this.editable = editable;
            return this;
        }

        public TableInfo setColumnEditable(boolean[] editable) {
            return setEditable(editable);
        }

        public TableInfo editable(boolean[] editable) {
            return setEditable(editable);
        }

        public TableInfo editableColumns(int[] columns) {
            boolean[] e = new boolean[columnNames.length];
            for (int c : columns)
                e[c] = true;
            return setEditable(e);
        }

        public boolean[] getEditable() {
            return editable;
        }

        public TableInfo setFixedRows() {
            fixedRows = true;
            return this;
        }

        public TableInfo fixedRows() {
            return setFixedRows();
        }

        public TableInfo setFixedColumns() {
            fixedColumns = true;
            return this;
        }

        public TableInfo hideRowHeader() {
            rowHeaderHidden = true;
            return this;
        }

        public TableInfo keyColumn(int column) {
            keyColumn = column;
            return this;
        }

        public TableInfo height(int h) {
            height = h;
            return this;
        }

        public TableInfo uniqueColumns(int[] columns) {
            uniqueColumns = columns;
            return this;
        }

        public TableInfo expressionColumns(int[] columns) {
            expressionColumns = columns;
            return this;
        }

        public TableInfo addRemoveButtons() {
            addRemoveButtons = true;
            return this;
        }

        public TableInfo moveButtons() {
            moveButtons = true;
            return this;
        }

        public TableInfo setAnnotations(NameInfo.AnnotatedNameSource source) {
            annotations = source;
            return this;
        }

        /** Shows the given columns of the table from the named property. */
        public TableInfo linkColumns(String propName, int[] columns) {
            linkedColumns.put(propName, columns);
            return this;
        }

        public TableInfo mapColumns(String propName, int[] columns) {
            return linkColumns(propName, columns);
        }

        public Map<String, int[]> getLinkedColumns() {
            return linkedColumns;
        }

        public boolean hasFixedRows() {
            return fixedRows;
        }

        public boolean hasFixedColumns() {
            return fixedColumns;
        }

        public boolean isRowHeaderHidden() {
            return rowHeaderHidden;
        }
    }

    /** Names annotated with further information. */
    public static class NameInfo {
        /** Gives names with their annotations. */
        public interface AnnotatedNameSource {
            String[] getAnnotatedNames();
        }
    }

    /** Gives the coordinate names shown for a property. */
    public interface CoordNameProvider {
        String[][] getCoordNamesMatrix();

        String[] getCoordNames();

        int[] toFullIndices(int row, int column);
    }

    /** The values of a property as a table. */
    public interface TableValues {
        String[] getDefaultValue();

        String[][] getValues();

        String getDescription();
    }

    /** Maps table indices to value indices. */
    public interface IndexOrder {
        int[] transposeIndex(int i, int j);
    }

    /** Gives the label of a property. */
    public interface LabelProvider {
        String getLabel();
    }

    /** Labels of the components of a property. */
    public static class Labels {
        /** Gives the labels. */
        public interface Provider {
            String[] getLabels();
        }

        private final String[] labels;
        private final Settings options = new Settings();
        private Provider provider;

        public Labels(String[] labels) {
            this.labels = labels;
        }

        public Settings getOptions() {
            return options;
        }

        public Labels setProvider(Provider provider) {
            this.provider = provider;
            return this;
        }

        public String[] getLabels() {
            return provider != null ? provider.getLabels() : labels;
        }
    }

    /** Dimension labels of an array property. */
    public static class Dims {
        private final String[] labels;
        private final Settings settings = new Settings();
        private NameInfo.AnnotatedNameSource annotations;

        public Dims(String[] labels) {
            this.labels = labels;
        }

        public Settings settings() {
            return settings;
        }

        public String[] getLabels() {
            return labels;
        }

        public Dims setAnnotations(NameInfo.AnnotatedNameSource source) {
            annotations = source;
            return this;
        }

        public String[] getAnnotatedLabels() {
            return annotations != null ? annotations.getAnnotatedNames() : labels;
        }
    }

    /** Component labels of a vector property. */
    public static class ComponentInfo {
        private final String[] labels;
        private final Settings settings = new Settings();
        private NameInfo.AnnotatedNameSource annotator;

        public ComponentInfo(String[] labels) {
            this.labels = labels;
        }

        public Settings getSettings() {
            return settings;
        }

        public String[] getLabels() {
            return labels;
        }

        public ComponentInfo setAnnotator(NameInfo.AnnotatedNameSource source) {
            annotator = source;
            return this;
        }

        public String[] getAnnotatedLabels() {
            return annotator != null ? annotator.getAnnotatedNames() : labels;
        }
    }

    /** Edit field options. */
    public static class EditFieldInfo {
        /** Which other setting an edit field is bound to. */
        public enum ExtraBindingType {
            ENABLE, PARAMETER, FIELD
        }

        /** Which vector components an edit field shows. */
        public enum VectorComps {
            ALL, IN_PLANE, OUT_OF_PLANE
        }
    }
}
