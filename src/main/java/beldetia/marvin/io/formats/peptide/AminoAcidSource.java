package beldetia.marvin.io.formats.peptide;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The 20 standard amino acids as residue templates, read from the resource aminoacids.smi: one
 * residue a line as SMILES, three-letter code and long name ('_' for a space). In the SMILES the
 * atom map numbers 1 and 2 mark the attachment points: the amino nitrogen and the carbonyl carbon.
 */
public final class AminoAcidSource {

    private static AminoAcidSource instance;

    private final List<String[]> entries = new ArrayList<>();

    private AminoAcidSource() {
        // The resource name is resolved relative to this class's package.
        try (InputStream in = AminoAcidSource.class.getResourceAsStream("aminoacids.smi");
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Blank lines are skipped; every other line must hold at least three fields, or
                // the lookups of e[1] and e[2] below fail.
                if (!line.trim().isEmpty()) {
                    // Fields split on any run of whitespace, so a long name cannot contain spaces
                    // and writes '_' for them instead.
                    entries.add(line.trim().split("\\s+"));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls read the file only once and all callers share
     * one instance.
     */
    public static synchronized AminoAcidSource getInstance() {
        if (instance == null) {
            instance = new AminoAcidSource();
        }
        return instance;
    }

    /**
     * New molecules of the amino acid residues, named by their three-letter code, with the long name
     * in the property "long".
     *
     * @param withAttachments whether the nitrogen and carbonyl carbon carry attachment points 1 and 2
     */
    public Vector<Molecule> getExportMols(boolean withAttachments) {
        Vector<Molecule> mols = new Vector<>();
        for (String[] e : entries) {
            Molecule m;
            try {
                // Each call parses the SMILES afresh, so every call returns molecules that callers
                // can change independently.
                m = MolImporter.importMol(e[0], "smiles");
            } catch (MolFormatException ex) {
                throw new IllegalStateException("Bad amino acid template " + e[1], ex);
            }
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                if (withAttachments) {
                    // The map number becomes the attachment number: map 1, the amino nitrogen,
                    // becomes attachment point 1.
                    a.setAttach(a.getAtomMap());
                }
                // Map numbers are cleared in both modes, so they serve only as attachment marks
                // and are not kept in the result.
                a.setAtomMap(0);
            }
            m.setName(e[1]);
            m.setProperty("long", e[2].replace('_', ' '));
            mols.add(m);
        }
        return mols;
    }
}
