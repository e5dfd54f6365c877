// Stand-in for the host program's com.zentaria.nativeutil.properties.PropAnnotationInfo (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** Plain chainable holders describing how a property is shown: tables, labels, dimensions, edit fields. */
public class PropAnnotationInfo {

    /** Display options, set with chainable calls. */
    public static class Settings {

        public Settings useDefaults() {
            return this;
        }

        public Settings transpose() {
            return this;
        }
    }

    /** A property shown as a table. */
    public static class TableInfo {
        private final String[] columnNames;
        private int keyColumn = -1;
        private int height;
        private int[] uniqueColumns = new int[0];
        private int[] expressionColumns = new int[0];
        private boolean addRemoveButtons;
        private boolean moveButtons;
        private NameInfo.AnnotatedNameSource annotations;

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
            return this;
        }

        public TableInfo columnWidths(int[] widths) {
            return setColumnWidths(widths);
        }

        public TableInfo setEditable(boolean[] editable) {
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

        public TableInfo setFixedRows() {
            return this;
        }

        public TableInfo fixedRows() {
            return setFixedRows();
        }

        public TableInfo setFixedColumns() {
            return this;
        }

        public TableInfo hideRowHeader() {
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
            return this;
        }

        public TableInfo mapColumns(String propName, int[] columns) {
            return linkColumns(propName, columns);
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

        private final Settings options = new Settings();

        public Labels(String[] labels) {
        }

        public Settings getOptions() {
            return options;
        }

        public Labels setProvider(Provider provider) {
            return this;
        }
    }

    /** Dimension labels of an array property. */
    public static class Dims {
        private final String[] labels;
        private final Settings settings = new Settings();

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
            return this;
        }
    }

    /** Component labels of a vector property. */
    public static class ComponentInfo {
        private final String[] labels;
        private final Settings settings = new Settings();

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
            return this;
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
