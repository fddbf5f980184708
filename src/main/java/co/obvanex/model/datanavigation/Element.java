/*
 * Holds one editable field bound to a column of a PersistenceObject: its type code, label, width,
 * format pattern, initial and current value, and optional combo rows. The constructor sets the
 * current value equal to the default, so a later setValue makes isSQLChanged report a change.
 * getSQLElement, getSQLElementColumn and getSQLElementValue turn the field into SQL text of the
 * form alias.column = value, with quoting chosen by the type code. Combo rows are Vectors whose
 * first entry is a key, and setComboData can put a blank row in front.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.PersistenceObject;

import java.awt.event.MouseAdapter;
import java.util.Vector;

public abstract class Element {

    /**
     * Type codes stored in type: getSQLElementValue uses them to decide quoting, and
     * TYPE_CHECK_BOX also forces isExcludeFromSave to true.
     */
    public static final int TYPE_STRING = 0;
    public static final int TYPE_DATETIME = 1;
    public static final int TYPE_DATE = 2;
    public static final int TYPE_COMBO = 3;
    public static final int TYPE_NUMBER = 4;
    public static final int TYPE_TEXT_AREA = 5;
    public static final int TYPE_CHECK_BOX = 6;

    private PersistenceObject persistenceObject;
    private int type;
    private String columnName;
    private String labelText;
    /**
     * initialValue is the baseline for isSQLChanged and value is the edited one; both start as the
     * constructor's defaultValue.
     */
    private Object initialValue = null;
    private Object value = null;
    private int width;
    private String pattern;
    private boolean mandatory;
    private boolean excludeFromSave;

    /**
     * Combo rows and their column names stay null unless they are given, so addComboRowBlank needs
     * comboData set first.
     */
    protected Vector comboData;
    protected Vector comboColumnNames;

    MouseAdapter popupFieldMenuMouseListener = null;

    /**
     * An explicit fieldLabel wins; otherwise the label comes from
     * persistenceObject.getColumnLabel, and it stays null when both are null.
     */
    public Element(PersistenceObject persistenceObject, String columnName, int type, int width, Object defaultValue, String pattern, Vector comboData, Vector comboColumnNames, String fieldLabel) throws Exception {
        this.persistenceObject = persistenceObject;
        this.type = type;
        this.initialValue = defaultValue;
        this.value = this.initialValue;
        this.columnName = columnName;
        this.width = width;
        this.pattern = pattern;
        this.comboData = comboData;
        this.comboColumnNames = comboColumnNames;
        if (fieldLabel != null)
            this.labelText = fieldLabel;
        else {
            if (persistenceObject != null)
                this.labelText = persistenceObject.getColumnLabel(columnName);
        }
    }

    public Vector getComboColumnNames() {
        return comboColumnNames;
    }

    public void setComboColumnNames(Vector comboColumnNames) {
        this.comboColumnNames = comboColumnNames;
    }

    public Vector getComboData() {
        return comboData;
    }

    public void setComboData(Vector comboData) {
        setComboData(comboData, true);
    }

    /**
     * With includeBlankRow true, the given Vector itself gets a blank row at index 0, so passing
     * the same Vector twice inserts two blank rows.
     */
    public void setComboData(Vector comboData, boolean includeBlankRow) {
        this.comboData = comboData;
        if (includeBlankRow)
            addComboRowBlank();
    }

    /**
     * Inserts the row [-1, ""] at index 0, so the first choice has key -1 and empty text; a null
     * comboData raises NullPointerException.
     */
    public void addComboRowBlank() {
        Vector noneRow = new Vector();
        noneRow.add(new Integer(-1));
        noneRow.add("");
        comboData.insertElementAt(noneRow, 0);
    }


    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public Object getInitialValue() {
        return initialValue;
    }

    public void setInitialValue(Object initialValue) {
        this.initialValue = initialValue;
    }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public PersistenceObject getPersistenceObject() {
        return persistenceObject;
    }

    public void setPersistenceObject(PersistenceObject persistenceObject) {
        this.persistenceObject = persistenceObject;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isExcludeFromSave() {
        // Check box elements are excluded whatever setExcludeFromSave stored.
        if (type == TYPE_CHECK_BOX) return true;

        return excludeFromSave;
    }

    public void setExcludeFromSave(boolean excludeFromSave) {
        this.excludeFromSave = excludeFromSave;
    }

    public String getSQLElement() {
        //Return a string including the column and the value like columnName = 'value'
        return getSQLElementColumn() + " = " + getSQLElementValue();
    }

    /**
     * For alias a and column name, this gives a.name; it needs a non-null PersistenceObject.
     */
    public String getSQLElementColumn() {
        //Return a string with the table alias and the column name
        return getPersistenceObject().getAlias() + "." + getColumnName();
    }

    public String getSQLElementValue() {
        //Return the current value, quoted where its type needs it
        return getSQLElementValue(true);
    }

    public String getSQLElementValue(boolean enquoteTextElements) {
        // gets the current value
        return getSQLElementValue(getValue(), enquoteTextElements);
    }

    /**
     * Concatenation turns null into the text null, which is never quoted. With quoting on:
     * TYPE_STRING abc gives 'abc', TYPE_COMBO 12 stays 12 but red gives 'red', TYPE_NUMBER 1,234
     * gives 1234, and TYPE_CHECK_BOX values pass through unchanged.
     */
    public String getSQLElementValue(Object givenValue, boolean enquoteTextElements) {
        // Returns the value formatted for sql, with single quotes around text values when requested.
        // Commas are stripped from numbers.

        String valueStr = "" + givenValue;

        // An empty value returns before quoting, so it yields an empty string rather than ''.
        if (valueStr.equals(""))
            return "";

        // Removes single quotes as not eligible to be embedded in sql string.
        valueStr = StringHelper.removeSingleQuotes(valueStr);

        // With quoting off, or for a null value, only the single quotes are removed, so commas in
        // numbers are kept in this case.
        if (!enquoteTextElements || valueStr.equalsIgnoreCase("null")) {

        } else {

            if (getType() == Element.TYPE_STRING || getType() == Element.TYPE_DATETIME || getType() == Element.TYPE_DATE || getType() == Element.TYPE_TEXT_AREA)
                valueStr = "'" + valueStr + "'";
            else if (getType() == Element.TYPE_COMBO)
            {
                if (!StringHelper.isNumber(valueStr))
                    valueStr = "'" + valueStr + "'";
            } else if (getType() == Element.TYPE_NUMBER)  // sometime numbers gets the comma entered.
            {
                while (valueStr.indexOf(',') > -1)
                    valueStr = StringHelper.removeChar(valueStr, ',');
                return valueStr;
            }
        }

        return valueStr;
    }

    /**
     * Both sides are formatted with quoting off, so they compare as text. The first variable holds
     * the current value and the second the initial one, so an Integer 5 and a String 5 count as
     * unchanged.
     */
    public boolean isSQLChanged() {
        //Compares the old value and the new value
        Object formatedInitialValue = getSQLElementValue(false);
        Object formatedValue = getSQLElementValue(getInitialValue(), false);
        return !formatedInitialValue.equals(formatedValue);
    }

    public boolean isPrimaryKey() {
        // This is a case-insensitive match against the PersistenceObject's primary key column
        // name.
        return this.getPersistenceObject().getPrimaryKeyColumnName().equalsIgnoreCase(this.getColumnName());
    }


    public Vector rebuildDualSecondaryCombo(int primaryComboKey) {
        return null;
    }

    public MouseAdapter getPopupFieldMenuMouseListener() {
        return popupFieldMenuMouseListener;
    }

    public void setPopupFieldMenuMouseListener(MouseAdapter popupFieldMenuMouseListener) {
        this.popupFieldMenuMouseListener = popupFieldMenuMouseListener;
    }

}
