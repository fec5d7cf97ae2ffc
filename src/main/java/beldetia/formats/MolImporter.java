package beldetia.formats;

import beldetia.marvin.io.formats.cml.ChemMLImport;
import beldetia.marvin.io.formats.cml.MarvinMLImport;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.iterator.MoleculeIterator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.RdfileReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLStreamException;

/**
 * Reads molecules record by record from a file or stream. Formats: "sdf" and "mol" (MDL molfile
 * V2000 with SD properties), "smiles" (one molecule a line, optionally followed by its name; a
 * reaction SMILES "reactants>agents>products" gives a reaction), "rxn" (MDL reaction files), "rdf"
 * (MDL RD files of reactions, their data items as the reactions' properties), and "cml" and "mrv"
 * (XML documents, read whole; each read gives the next molecule or reaction).
 * When no format is given it is recognised from the file name or the content.
 */
public class MolImporter implements Closeable {

    private final BufferedReader reader;
    private final String format;
    private ChemMLImport xmlImporter;

    public MolImporter(File file, String format) throws IOException {
        // An explicit format wins; an unknown extension gives null, and the content then decides.
        this(new FileInputStream(file), format != null ? format : formatOfName(file.getName()));
    }

    public MolImporter(String path) throws IOException {
        this(new File(path), null);
    }

    /** Reads a stream whose format is recognised from its content. */
    public MolImporter(InputStream in) throws IOException {
        this(in, null);
    }

    public MolImporter(InputStream in, String format) throws IOException {
        reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        if (format == null) {
            // The mark covers the look-ahead so reset returns to the start; only what one read
            // returns, at most 32768 chars, is inspected, and empty input (-1) defaults to smiles.
            reader.mark(1 << 16);
            char[] head = new char[1 << 15];
            int n = reader.read(head);
            reader.reset();
            format = n > 0 ? recognize(new String(head, 0, n)) : "smiles";
        }
        // Stored as the base name with options dropped: "smi:u" is kept as "smiles".
        this.format = baseFormat(format);
    }

    public String getFormat() {
        return format;
    }

    /** Reads the next molecule; returns null at the end of the input. */
    public Molecule read() throws IOException {
        if (isXML(format)) {
            if (xmlImporter == null) {
                // The whole XML document is read on the first call; later calls take the next
                // molecule from the same importer.
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[1 << 14];
                for (int n; (n = reader.read(buf)) > 0;) {
                    sb.append(buf, 0, n);
                }
                xmlImporter = xmlImporter(sb.toString(), format);
            }
            return unwrap(xmlImporter.read());
        }
        String record = nextRecord();
        return record == null ? null : parse(record, format);
    }

    /** Skips the next record; returns false at the end of the input. */
    public boolean skipRecord() throws IOException {
        if (isXML(format)) {
            // XML records cannot be skipped without parsing, so the molecule is read and dropped.
            return read() != null;
        }
        return nextRecord() != null;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    /** The molecules of this importer as an iterator; read errors end it and are kept by getThrowable. */
    public MoleculeIterator getMoleculeIterator() {
        return new MoleculeIterator() {
            private Molecule nextMol;
            private Throwable error;
            private boolean done;

            @Override
            public boolean hasNext() {
                // Reads ahead one molecule; a null read or an error ends the iteration for good.
                if (nextMol == null && !done) {
                    try {
                        nextMol = read();
                    } catch (IOException e) {
                        // The error is kept instead of thrown, and nextMol stays null.
                        error = e;
                    }
                    done = nextMol == null;
                }
                return nextMol != null;
            }

            @Override
            public Molecule next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Molecule m = nextMol;
                nextMol = null;
                return m;
            }

            @Override
            @Deprecated
            public Throwable getThrowable() {
                return error;
            }

            @Override
            public double estimateProgress() {
                return done ? 1 : -1;
            }
        };
    }

    /** Reads one molecule from text whose format is recognised from its content. */
    public static Molecule importMol(String text) throws MolFormatException {
        return importMol(text, recognize(text));
    }

    /** Reads one molecule from text in the given format. */
    public static Molecule importMol(String text, String format) throws MolFormatException {
        return parse(text, baseFormat(format));
    }

    /** The text of the next record, null at the end of the input. */
    private String nextRecord() throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        // SMILES records are single non-blank lines, trimmed; blank lines are skipped.
        if (format.equals("smiles")) {
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    return line.trim();
                }
            }
            return null;
        }
        boolean any = false;
        boolean rxn = format.equals("rxn") || format.equals("rdf");
        String start = format.equals("rdf") ? "$RFMT" : "$RXN";
        if (rxn) {
            // A mark before each line lets a record's start line be pushed back for the next call;
            // 65536 chars bounds one line.
            reader.mark(1 << 16);
        }
        while ((line = reader.readLine()) != null) {
            // The $$$$ line ends any record and is not part of its text.
            if (line.startsWith("$$$$")) {
                return sb.toString();
            }
            // A start marker ends the record only after content was seen, so the record's own
            // first marker is kept.
            if (rxn && line.startsWith(start) && any) {
                reader.reset();
                return sb.toString();
            }
            if (rxn) {
                reader.mark(1 << 16);
            }
            // the RD file header is no record of its own
            any |= !line.trim().isEmpty() && !line.startsWith("$RDFILE") && !line.startsWith("$DATM");
            // Header lines stay in the text of the first record; the rdf parse expects them there.
            sb.append(line).append('\n');
        }
        // Text after the last terminator is still a record; blank or header-only text gives null.
        return any ? sb.toString() : null;
    }

    private static boolean isXML(String format) {
        return format.equals("cml") || format.equals("mrv");
    }

    /** An importer of the CML or MRV document text. */
    private static ChemMLImport xmlImporter(String text, String format) throws IOException {
        // Leading whitespace is trimmed, as XML allows nothing before the XML declaration.
        ByteArrayInputStream in = new ByteArrayInputStream(text.trim().getBytes(StandardCharsets.UTF_8));
        try {
            return format.equals("mrv") ? new MarvinMLImport(in) : new ChemMLImport(in);
        } catch (XMLStreamException e) {
            throw new MolFormatException("Cannot read " + format + ": " + e.getMessage(), e);
        }
    }

    /** An R-group query without R-group definitions is returned as its root structure. */
    private static Molecule unwrap(Molecule m) {
        if (m instanceof RgMolecule && ((RgMolecule) m).getRgroupCount() == 0 && ((RgMolecule) m).getRoot() != m) {
            return ((RgMolecule) m).getRoot();
        }
        return m;
    }

    static Molecule parse(String text, String format) throws MolFormatException {
        Molecule m = new Molecule();
        try {
            switch (format) {
                case "cml":
                case "mrv": {
                    // Only the first molecule of the document is returned.
                    Molecule x = unwrap(xmlImporter(text, format).read());
                    if (x == null) {
                        throw new MolFormatException("no molecule in the " + format + " input");
                    }
                    return x;
                }
                case "smiles": {
                    // Splits at the first whitespace run: "CCO ethyl alcohol" gives SMILES "CCO"
                    // and the name "ethyl alcohol".
                    String[] parts = text.trim().split("\\s+", 2);
                    m = CDKConverter.fromSmiles(parts[0]);
                    if (parts.length > 1) {
                        m.setName(parts[1]);
                    }
                    return m;
                }
                case "sdf":
                case "mol": {
                    IAtomContainer c;
                    try (MDLV2000Reader r = new MDLV2000Reader(new StringReader(text))) {
                        c = r.read(SilentChemObjectBuilder.getInstance().newAtomContainer());
                    }
                    CDKConverter.fromCDK(c, m);
                    // The name is the first line; text without a newline gives an empty name, as
                    // max(0, -1) is 0.
                    m.setName(text.substring(0, Math.max(0, text.indexOf('\n'))).trim());
                    // These read the raw text after the atoms exist, as they address atoms by
                    // index.
                    readSDProperties(text, m);
                    readAttachmentPoints(text, m);
                    readValences(text, m);
                    return m;
                }
                case "rxn": {
                    RxnMolecule r = new RxnMolecule();
                    try (MDLRXNV2000Reader rr = new MDLRXNV2000Reader(new StringReader(text))) {
                        CDKConverter.fromCDK(rr.read(SilentChemObjectBuilder.getInstance().newInstance(IReaction.class)), r);
                    }
                    // The name is the line after $RXN; limit 3 leaves the rest unsplit.
                    String[] lines = text.split("\n", 3);
                    r.setName(lines.length > 1 ? lines[1].trim() : "");
                    return r;
                }
                case "rdf": {
                    RxnMolecule r = new RxnMolecule();
                    // Only the first record from nextRecord carries the RD header; later ones get
                    // a minimal one so the reader accepts them.
                    String rdf = text.trim().startsWith("$RDFILE") ? text : "$RDFILE 1\n$DATM\n" + text;
                    try (RdfileReader rr = new RdfileReader(new StringReader(rdf),
                            SilentChemObjectBuilder.getInstance(), false)) {
                        if (!rr.hasNext()) {
                            throw new MolFormatException("no reaction in the rdf input");
                        }
                        CDKConverter.fromCDK(rr.next(), r);
                    }
                    // Text without $RXN makes substring throw, reported below as a format error.
                    String[] lines = text.substring(text.indexOf("$RXN")).split("\n", 3);
                    r.setName(lines.length > 1 ? lines[1].trim() : "");
                    return r;
                }
                default:
                    throw new MolFormatException("Unknown format: " + format);
            }
        } catch (CDKException | IOException | RuntimeException e) {
            throw new MolFormatException("Cannot read " + format + ": " + e.getMessage(), e);
        }
    }

    /** Reads the attachment points ("M  APO" lines: atom number and attachment value pairs). */
    private static void readAttachmentPoints(String text, Molecule m) {
        for (String line : text.split("\n")) {
            if (line.startsWith("M  APO")) {
                // Tokens after "M  APO" are the pair count, then atom/value pairs; i starts at 1
                // to skip the count. "M  APO  1   3   2" gives atom index 2 the attachment 2.
                String[] t = line.substring(6).trim().split("\\s+");
                for (int i = 1; i + 1 < t.length; i += 2) {
                    m.getAtom(Integer.parseInt(t[i]) - 1).setAttach(Integer.parseInt(t[i + 1]));
                }
            }
            // Stops at M  END so SD data lines after it are never taken as APO lines.
            if (line.startsWith("M  END")) {
                return;
            }
        }
    }

    /** Copies the valence field (vvv; 15 means zero) of each atom line into the atom's valence property. */
    private static void readValences(String text, Molecule m) {
        String[] lines = text.split("\n");
        // Atom i is on line i+4, after three header lines and the counts line; this relies on
        // atoms keeping file order.
        for (int i = 0; i < m.getAtomCount() && i + 4 < lines.length; i++) {
            String line = lines[i + 4];
            // vvv occupies columns 49-51; shorter lines have none, and 0 means no valence given.
            String vvv = line.length() >= 51 ? line.substring(48, 51).trim() : "";
            if (!vvv.isEmpty() && !vvv.equals("0")) {
                int v = Integer.parseInt(vvv);
                m.getAtom(i).setValenceProp(v == 15 ? 0 : v);
                m.getAtom(i).valenceCheck();
            }
        }
    }

    /** Reads the "> <name>" data items that follow the molfile block of an SD record. */
    private static void readSDProperties(String text, Molecule m) {
        // Without M  END there is no data block and no properties.
        int end = text.indexOf("M  END");
        if (end < 0) {
            return;
        }
        String[] lines = text.substring(end).split("\n");
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            // The name is between the first '<' and the next '>', so "> 12 <mp>" gives "mp".
            int lt = line.indexOf('<'), gt = line.indexOf('>', lt + 1);
            if (!line.startsWith(">") || lt < 0 || gt < 0) {
                continue;
            }
            StringBuilder value = new StringBuilder();
            // Value lines run to the next blank line and are joined with newlines; an immediate
            // blank line gives an empty value.
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                value.append(value.length() > 0 ? "\n" : "").append(lines[++i]);
            }
            m.setProperty(line.substring(lt + 1, gt), value.toString());
        }
    }

    /** The format name without options ("smiles:u" gives "smiles"), with aliases folded. */
    static String baseFormat(String format) {
        // Case is folded before options are cut: "SMI:u" gives "smiles". A null format throws
        // NullPointerException.
        String f = format.toLowerCase();
        int colon = f.indexOf(':');
        f = colon >= 0 ? f.substring(0, colon) : f;
        switch (f) {
            case "smi":
            case "cxsmiles":
            case "cxsmi":
                return "smiles";
            case "sd":
            case "mdl":
                return "sdf";
            case "mol":
                return "mol";
            // Other names pass through unchanged, so unknown formats fail only when parsed or
            // written.
            default:
                return f;
        }
    }

    private static String formatOfName(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
        // Only known extensions count; "smi" and "sd" are folded by baseFormat later.
        return ext.equals("smi") || ext.equals("smiles") || ext.equals("sdf") || ext.equals("mol")
                || ext.equals("sd") || ext.equals("rxn") || ext.equals("rdf") || ext.equals("cml") || ext.equals("mrv")
                ? ext : null;
    }

    /**
     * Recognises the format of the given text: "rxn" for an MDL reaction file, "rdf" for an MDL RD
     * file, "mrv" for an XML document with MDocument or MHead elements, "cml" for other XML with a
     * cml element, "sdf" for a molfile or SD file, else "smiles".
     */
    static String recognize(String text) {
        String t = text.trim();
        // Reaction headers are checked first since their molfile blocks also hold M  END.
        if (t.startsWith("$RXN")) {
            return "rxn";
        }
        if (t.startsWith("$RDFILE")) {
            return "rdf";
        }
        if (t.startsWith("<")) {
            // MRV is tested before CML because the CML test would also match its molecule
            // elements.
            if (t.contains("<MDocument") || t.contains("<MHead")) {
                return "mrv";
            }
            if (t.contains("<cml") || t.contains("<molecule") || t.contains("<reaction")) {
                return "cml";
            }
        }
        if (text.contains("M  END") || text.contains("V2000")) {
            return "sdf";
        }
        // Anything else, including XML without the tested elements, is taken as SMILES.
        return "smiles";
    }
}
