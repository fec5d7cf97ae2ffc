package beldetia.formats;

import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.CMLExport;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Writes molecules to a stream or file in a format: "sdf" (records with their properties),
 * "mol" or "smiles" (one molecule a line), "cml" and "mrv" (one XML document holding all molecules
 * written; options after a colon, for example "cml:A" for compact atom arrays); reactions also as
 * reaction SMILES, "rxn" (MDL reaction file) or "rdf" (MDL RD file: one header, then each reaction
 * with its properties as data items).
 */
public class MolExporter implements Closeable {

    /** Aromatic atoms in lower case, atom maps and stereo in the SMILES written. */
    private static final int SMILES_FLAVOR = SmiFlavor.UseAromaticSymbols | SmiFlavor.AtomAtomMap | SmiFlavor.Isomeric;

    private final Writer out;
    private final String format;
    private MolExportModule xmlExporter;
    private boolean rdfHeaderWritten;

    public MolExporter(OutputStream os, String format) throws IOException {
        this.format = format;
        // Fails on a null format before the stream is wrapped.
        MolImporter.baseFormat(format);
        out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
    }

    public MolExporter(String path, String format) throws IOException {
        this(new FileOutputStream(path), format);
    }

    /** Writes one molecule. */
    public boolean write(Molecule m) throws IOException {
        // The XML header is written once, on the first molecule; every later molecule goes into
        // the same document.
        if (xmlExporter == null && xmlModule(format) != null) {
            xmlExporter = xmlModule(format);
            out.write(xmlExporter.open(format).toString());
        }
        if (xmlExporter != null) {
            out.write(xmlExporter.convert(m).toString());
            return true;
        }
        String text = exportToFormat(m, format);
        if (rdfHeaderWritten) {
            // an RD file has one header; the later records leave it out
            text = text.substring(text.indexOf("$RFMT"));
        }
        // Set after writing, so the first RD record keeps its header and later ones lose it; other
        // formats leave it false.
        rdfHeaderWritten = MolImporter.baseFormat(format).equals("rdf");
        out.write(text);
        // Each record ends with a newline, so SMILES strings come out one a line.
        if (!text.endsWith("\n")) {
            out.write('\n');
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        // The trailer is written only when a molecule opened the document, so an exporter given no
        // molecule writes no XML at all.
        if (xmlExporter != null) {
            out.write(xmlExporter.close().toString());
        }
        out.close();
    }

    /** A new exporter module of an XML format ("cml", "mrv"), null for other formats. */
    private static MolExportModule xmlModule(String format) {
        switch (MolImporter.baseFormat(format)) {
            case "cml":
                return new CMLExport();
            case "mrv":
                return new MrvExport();
            default:
                return null;
        }
    }

    /** The molecule as text in the given format. */
    public static String exportToFormat(Molecule m, String format) throws IOException {
        MolExportModule xml = xmlModule(format);
        if (xml != null) {
            // Each call gives a whole document: header, the molecule and trailer.
            return xml.open(format) + xml.convert(m).toString() + xml.close();
        }
        String base = MolImporter.baseFormat(format);
        if (m instanceof RxnMolecule) {
            return exportReaction((RxnMolecule) m, base);
        }
        IAtomContainer c = CDKConverter.toCDK(m);
        try {
            switch (base) {
                case "smiles": {
                    String smi = new SmilesGenerator(SMILES_FLAVOR).create(c);
                    // The name follows one space; the importer splits the line at the first
                    // whitespace to read it back.
                    return m.getName().isEmpty() ? smi : smi + " " + m.getName();
                }
                case "sdf":
                case "mol": {
                    StringWriter sw = new StringWriter();
                    // The title becomes the molfile's first line, where the importer reads the
                    // name.
                    c.setTitle(m.getName());
                    try (MDLV2000Writer w = new MDLV2000Writer(sw)) {
                        w.getSetting(MDLV2000Writer.OptWriteAromaticBondTypes).setSetting("true");
                        w.write(c);
                    }
                    if (base.equals("mol")) {
                        return sw.toString();
                    }
                    StringBuilder sb = new StringBuilder(sw.toString());
                    // Each value ends with a blank line, which is also where the importer stops
                    // reading it; a value holding a blank line is cut there when read back.
                    for (String key : m.getPropertyKeys()) {
                        sb.append("> <").append(key).append(">\n").append(m.getProperty(key)).append("\n\n");
                    }
                    // The importer splits SD records at this line.
                    return sb.append("$$$$\n").toString();
                }
                default:
                    throw new MolFormatException("Unknown format: " + format);
            }
        } catch (CDKException e) {
            throw new MolFormatException("Cannot write " + base + ": " + e.getMessage(), e);
        }
    }

    /**
     * The reaction as reaction SMILES with atom maps, as an MDL rxn file (components as molfiles) or
     * as an MDL RD file of one record.
     */
    private static String exportReaction(RxnMolecule r, String base) throws IOException {
        try {
            if (base.equals("smiles")) {
                IReaction cr = CDKConverter.toCDK(r);
                String smi = new SmilesGenerator(SMILES_FLAVOR).create(cr);
                return r.getName().isEmpty() ? smi : smi + " " + r.getName();
            } else if (base.equals("rxn")) {
                // Header: $RXN, the name, then empty program and comment lines before the counts
                // line.
                StringBuilder sb = new StringBuilder("$RXN\n").append(r.getName()).append("\n\n\n");
                // Three-column counts: 2 reactants and 1 product give "  2  1"; agents add a third
                // field only when there are some.
                sb.append(String.format("%3d%3d", r.getReactantCount(), r.getProductCount()));
                sb.append(r.getAgentCount() > 0 ? String.format("%3d\n", r.getAgentCount()) : "\n");
                // Components follow in the order of the counts: reactants, products, agents.
                for (Molecule[] side : new Molecule[][] {r.getReactants(), r.getProducts(), r.getAgents()}) {
                    for (Molecule m : side) {
                        sb.append("$MOL\n").append(exportToFormat(m, "mol"));
                    }
                }
                return sb.toString();
            } else if (base.equals("rdf")) {
                StringBuilder sb = new StringBuilder("$RDFILE 1\n");
                // Date line from the current time as mm/dd/yy HH:MM, so the output differs between
                // runs.
                sb.append(String.format("$DATM    %1$tm/%1$td/%1$ty %1$tH:%1$tM\n", new Date()));
                // write cuts everything before $RFMT from every record after the first.
                sb.append("$RFMT\n").append(exportReaction(r, "rxn"));
                for (String key : r.getPropertyKeys()) {
                    sb.append("$DTYPE ").append(key).append("\n$DATUM ").append(r.getProperty(key)).append('\n');
                }
                return sb.toString();
            }
        } catch (CDKException e) {
            throw new MolFormatException("Cannot write " + base + ": " + e.getMessage(), e);
        }
        // Reached for every other format, including sdf and mol.
        throw new MolFormatException("A reaction cannot be written as " + base);
    }
}
