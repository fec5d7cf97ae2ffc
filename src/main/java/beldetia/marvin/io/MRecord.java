package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * A record of a molecule file and the properties read from it.
 */
public class MRecord {

    /**
     * Null until the record's properties are read; subclasses can fill it in.
     */
    protected MPropertyContainer properties;

    /**
     * @param start start position of the record in the input
     * @param end end position of the record in the input
     * @param lineno number of the record's first line
     * @param properties properties of the record, null when not read yet
     * @param text the record's text, null when not kept
     * @param format the format of the record, null when not known
     */
    protected MRecord(long start, long end, int lineno, MPropertyContainer properties, String text,
            String format) {
        // Of the arguments, only the properties are kept here.
        this.properties = properties;
    }
}
