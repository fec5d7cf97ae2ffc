/*
 * Holds a data group: a group of atoms of type 10 that carries a named field, its value as a list
 * of text lines, and settings for where and how that value is shown. Most members get or set one
 * field each and do not affect one another. Only the letter form of setFieldType and getData
 * derive a result. cloneSgroup makes a new group for another molecule, lets the base copy map the
 * atoms, then copies every field one by one, so a field added later must also be copied there or
 * clones will lose it.
 */
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A data group: a named value attached to atoms, with its display settings.
 * Field types: 0 text, 1 formula, 2 number, 3 text, 4 URL.
 */
public class DataSgroup extends Sgroup {

    private String fieldName;
    private int fieldType;
    private String units;
    private double x;
    private double y;
    /**
     * Both placement flags start true, so a new group is detached and placed absolutely until they
     * are set otherwise.
     */
    private boolean dataDetached = true;
    private boolean absolutePlacement = true;
    private boolean unitDisplayed;
    private int displayedChars;
    private int displayedLines;
    private char tag = ' ';
    private int pos;
    private String context;
    private String queryCode;
    private String queryOp;
    /**
     * The value is held as separate lines; getData joins them, and the clone copies them into a
     * list of its own.
     */
    private final List<String> lines = new ArrayList<>();

    public DataSgroup(Molecule parent) {
        super(parent, 10);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String s) {
        fieldName = s;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int t) {
        fieldType = t;
    }

    /** Sets the field type from its letter: F formula, N number, T text, U URL. */
    public void setFieldType(String s) {
        // The type is the index of the first letter in "FNTU" plus one: "Number" gives 1 + 1 = 2.
        // An unknown letter gives -1 + 1 = 0, as do null and empty text. Only the first character
        // counts and the match is case-sensitive, so "n" gives 0.
        fieldType = s == null || s.isEmpty() ? 0 : Math.max(0, "FNTU".indexOf(s.charAt(0)) + 1);
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String s) {
        units = s;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public boolean isDataDetached() {
        return dataDetached;
    }

    public void setDataDetached(boolean b) {
        dataDetached = b;
    }

    public boolean isAbsolutePlacement() {
        return absolutePlacement;
    }

    public void setAbsolutePlacement(boolean b) {
        absolutePlacement = b;
    }

    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    public void setUnitDisplayed(boolean b) {
        unitDisplayed = b;
    }

    public int getDisplayedChars() {
        return displayedChars;
    }

    public void setDisplayedChars(int n) {
        displayedChars = n;
    }

    public int getDisplayedLines() {
        return displayedLines;
    }

    public void setDisplayedLines(int n) {
        displayedLines = n;
    }

    public char getTag() {
        return tag;
    }

    public void setTag(char c) {
        tag = c;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int p) {
        pos = p;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String s) {
        context = s;
    }

    public String getQueryCode() {
        return queryCode;
    }

    public void setQueryCode(String s) {
        queryCode = s;
    }

    public String getQueryOp() {
        return queryOp;
    }

    public void setQueryOp(String s) {
        queryOp = s;
    }

    public void addDataLine(String s) {
        lines.add(s);
    }

    public int getDataLineCount() {
        return lines.size();
    }

    public String getDataLine(int i) {
        return lines.get(i);
    }

    /** The data: its lines joined by newlines. */
    public String getData() {
        // An empty list gives an empty string, and a single line comes back unchanged.
        return String.join("\n", lines);
    }

    @Override
    public Sgroup cloneSgroup(Molecule parent, Map<MolAtom, MolAtom> map) {
        DataSgroup sg = new DataSgroup(parent);
        // The base copy maps the atoms and copies subtype, subscript and charge location; it adds
        // the same bracket objects rather than copies of them.
        copyTo(sg, map);
        sg.fieldName = fieldName;
        sg.fieldType = fieldType;
        sg.units = units;
        sg.x = x;
        sg.y = y;
        sg.dataDetached = dataDetached;
        sg.absolutePlacement = absolutePlacement;
        sg.unitDisplayed = unitDisplayed;
        sg.displayedChars = displayedChars;
        sg.displayedLines = displayedLines;
        sg.tag = tag;
        sg.pos = pos;
        sg.context = context;
        sg.queryCode = queryCode;
        sg.queryOp = queryOp;
        // A new list holding the same strings; since strings cannot change, lines added to the
        // clone later do not affect this group.
        sg.lines.addAll(lines);
        return sg;
    }
}
