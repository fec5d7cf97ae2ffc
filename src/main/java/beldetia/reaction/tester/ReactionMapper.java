package beldetia.reaction.tester;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.version.VersionInfo;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.reaction.ReactionException;
import beldetia.reaction.ReactionUtil;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.MolHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Utility for atom mapping molecules.
 *
 */
public class ReactionMapper {

    /**
     * Use this to possible unmapped components in a reaction are
     * treated as they are. Reactants are reactants, agents are agents
     * etc.
     */
    public static final int UNMAPPED_LEAVE = 0;

    /**
     * Use this to possible unmapped components in a reaction are
     * removed.
     */

    public static final int UNMAPPED_REMOVE = 1;

    /**
     * Use this to possible unmapped components in a reaction are
     * interpreted as agents.
     */
    public static final int UNMAPPED_AGENT = 2;

    /**
     * Read once so the help text uses the platform line ending.
     */
    private static final String lineSep;
    private static final String helptext;

    static {
        lineSep = System.getProperty("line.separator");

        String s = "Reactor " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2011 Example Labs Inc.";
        s += lineSep + "Reaction mapper.";
        s += lineSep + "Usage:";
        s += lineSep + "  automap [options] [input file(s)/string(s)]";
        s += lineSep + lineSep + "Options: " + lineSep + "  -h, --help                           this help message";
        s += lineSep + "  -a, --mapping-style <style>          reaction mapping style:";
        s += lineSep + "                                       changing for Example Labs style" + lineSep +
            "                                          (map all changing atoms)";
        s += lineSep + "                                       matching for Daylight style" + lineSep +
            "                                          (map all matching atoms)";
        s += lineSep + "                                       partial for partial mapping" + lineSep +
            "                                          (map at least stereo and query atoms)";
        s += lineSep + "                                       (default: changing)";
        s += lineSep + "  -u, --unmapped <leave|remove|agent>  transform unmapped components";
        s += lineSep +
             "                                       (only if input reaction mol is mapped):";
        s += lineSep + "                                       leave: leave and map";
        s += lineSep + "                                              (see --mapping-style)";
        s += lineSep + "                                       remove: remove of unmapped components";
        s += lineSep + "                                       agent: set unmapped components as agents";
        s += lineSep + "                                       (default: leave)";
        s += lineSep + "  -S, --standardize < file/string>      standardize input reactions";
        s += lineSep + "                                       reaction according to configuration";
        s += lineSep + "  -f, --format <format>                output file format (default: smiles)";
        s += lineSep + "  -o, --output <filepath>              output file (default: standard output)";
        s += lineSep + lineSep + "Examples:";
        s += lineSep + "  automap -a partial reactions.smiles";
        s += lineSep + "  automap -a matching -u agent -f rdf reactions.rdf" + lineSep;
        helptext = s;
    }

    private int automap = 0;
    private int unmappedTransformType = 0;
    private Standardizer standardizer = null;
    private AutoMapper autoMapper = null;
    /**
     * Used for reactions with no mapping at all, always in its default mode, whatever the mapping
     * style.
     */
    private AutoMapper completeMapper = new AutoMapper();

    /**
     * Sets the reaction mapping style used by the
     * {@link #map(RxnMolecule)} method on already mapped reactions.
     *
     * @param style 0 for changing, 1 for matching, 2 for partial mapping.
     * @see #map(RxnMolecule)
     */
    public void setMappingStyle(int style) {
        this.automap = style;

        // Style 0 creates no mapper; map() runs autoMapper only when the style is non-zero, so it
        // is never null there.
        if (style != 0) {
            autoMapper = new AutoMapper();

            if (style == 1) {
                autoMapper.setMappingMode(1);
            } else if (style == 2) {
                autoMapper.setMappingMode(2);
            }
        }
    }

    /**
     * Sets the transformation mode of the unmapped structures.
     *
     * @param type one of {@link #UNMAPPED_LEAVE}, {@link #UNMAPPED_REMOVE}, {@link #UNMAPPED_AGENT}.
     */
    public void setUnmappedTransformType(int type) {
        this.unmappedTransformType = type;
    }

    /**
     * Sets the standardizer applied before mapping.
     *
     * @param standardizer the standardizer, or {@code null} for no standardization
     * @see Standardizer
     */
    public void setStandardizer(Standardizer standardizer) {
        this.standardizer = standardizer;
    }

    /**
     * Perform the atom mapping of a reaction. The mapping style can be set,
     * see {@link #setMappingStyle(int)} for details.
     *
     * <p>Also can perform an aromatization, dearomatization,
     * kekule structure calculation or any other custom operation before
     * mapping, see {@link #setStandardizer(Standardizer)} for details.</p>
     *
     * <p>The treatment of the unmapped components must be also set,
     * see {@link #setUnmappedTransformType(int)} for details.</p>
     *
     * @param rxn the reaction to map
     *
     * @throws ReactionException if standardization or mapping fails
     * @see beldetia.marvin.modules.AutoMapper
     */
    public void map(RxnMolecule rxn) throws ReactionException {
        if (standardizer != null) {
            try {
                standardizer.standardize(rxn);
            } catch (SearchException e) {
                throw new ReactionException("Error during standardization.", e);
            }
        }

        // A fully unmapped reaction skips the unmapped-component step and the chosen style, and is
        // mapped completely instead.
        if (ReactionUtil.isUnmapped(rxn)) {
            try {
                completeMapper.map(rxn);
            } catch (AutoMapperException e) {
                throw new ReactionException(e);
            }
        } else {
            transformUnmappedStructures(rxn, RxnMolecule.REACTANTS);
            transformUnmappedStructures(rxn, RxnMolecule.PRODUCTS);

            // With the changing style the mapping already present is kept as it is.
            if (automap != 0) {
                try {
                    autoMapper.map(rxn);
                } catch (AutoMapperException e) {
                    throw new ReactionException(e);
                }
            }
        }
    }

    /**
         * Remove or transform unmapped structures of a reaction according to the
         * unmapped transform mode.
         * @param rxn reaction to map
         * @param type component type of the reaction
         * @see #setUnmappedTransformType(int)
         */
    private void transformUnmappedStructures(RxnMolecule rxn, int type) {
        // With leave, unmapped components stay where they are.
        if (unmappedTransformType == UNMAPPED_LEAVE) {
            return;
        }

        // Goes backwards so removing component i does not shift the indexes still to visit.
        for (int i = rxn.getComponentCount(type) - 1; i >= 0; i--) {
            Molecule structure = rxn.getComponent(type, i);

            if (ReactionUtil.isUnmapped(structure)) {
                rxn.removeComponent(type, i);

                if (unmappedTransformType == UNMAPPED_AGENT) {
                    // Added as agents, never checked again here, because only reactants and
                    // products are walked.
                    rxn.addComponent(structure, RxnMolecule.AGENTS);
                }
            }
        }
    }

    /**
     * Transforms input structures to atom mapped structures.<br>
     * Usage: java ReactionMapper [options] [input file(s)/SMILES string(s)], use -h for help.
     *
     * @param args command line arguments
     *
     * @throws Exception on I/O or configuration errors
     */
    public static void main(String[] args) throws Exception {
        CLQ clq = new CLQ(args, null);

        // With no arguments at all the help is printed, since there is nothing to read.
        if ((args.length == 0) ||
            (clq.lookup("-h", "--help", "", 1, false, false) != null)) {
            System.out.println(helptext);

            return;
        }

        CLQ.Parameter pMappingStyle = clq.lookup("-a", "--mapping-style", "", 2,
                                                 false, false);
        String sMappingStyle = (pMappingStyle != null) ? pMappingStyle.getString() : null;

        // Unknown style or unmapped values print a message and end with nothing written.
        int automap = 0;

        if (sMappingStyle != null) {
            if (sMappingStyle.equalsIgnoreCase("changing")) {
                automap = 0;
            } else if (sMappingStyle.equalsIgnoreCase("matching")) {
                automap = 1;
            } else if (sMappingStyle.equalsIgnoreCase("partial")) {
                automap = 2;
            } else {
                System.out.println("Invalid mapping style: " + sMappingStyle +
                                   " - should be 'changing', 'matching' or 'partial'.");

                return;
            }
        }

        CLQ.Parameter pUnmapped = clq.lookup("-u", "--unmapped", "", 2, false,
                                             false);
        String sUnmapped = (pUnmapped != null) ? pUnmapped.getString() : null;

        int transform = UNMAPPED_LEAVE;

        if (sUnmapped != null) {
            if (sUnmapped.equalsIgnoreCase("leave")) {
                transform = UNMAPPED_LEAVE;
            } else if (sUnmapped.equalsIgnoreCase("remove")) {
                transform = UNMAPPED_REMOVE;
            } else if (sUnmapped.equalsIgnoreCase("agent")) {
                transform = UNMAPPED_AGENT;
            } else {
                System.out.println("Invalid unmapped transform value: " + sUnmapped +
                                   " - should be 'leave', 'remove' or 'agent'.");

                return;
            }
        }

        CLQ.Parameter pStandardize = clq.lookup("-S", "--standardize", "", 2, false,
                                                false);
        String stconfig = (pStandardize == null) ? null : pStandardize.getString();

        Standardizer standardizer = null;

        if (stconfig != null) {
            File file = new File(stconfig);

            // An existing file path is read as a configuration file; anything else is parsed as
            // configuration text.
            if (file.exists()) {
                standardizer = new Standardizer(file);
            } else {
                // try to parse as a string ...
                standardizer = new Standardizer(stconfig);
            }
        }

        CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
        String format = (pFormat == null) ? "smiles" : pFormat.getString();

        // Formats that are not Daylight ones store coordinates, so structures changed here need
        // cleaning before export.
        boolean cleanNeeded = !MolHandler.isDaylightFormat(format);

        if (cleanNeeded && (standardizer != null)) {
            standardizer.setFinalClean();
        }

        ReactionMapper mapper = new ReactionMapper();
        mapper.setMappingStyle(automap);
        mapper.setUnmappedTransformType(transform);
        mapper.setStandardizer(standardizer);

        CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
        // standard output is wrapped so that closing the exporter only flushes it
        PrintStream out = (pOutput == null) ? new PrintStream(new BufferedOutputStream(new FilterOutputStream(System.out) {
                                                  @Override
                                                  public void close() throws IOException {
                                                      flush();
                                                  }
                                              }))
                                            : new PrintStream(new BufferedOutputStream(new FileOutputStream(
                                                                                               pOutput.getString())));

        MolImporter[] in = ConfigTools.getTargetMolImporters(clq);
        MolExporter exporter = new MolExporter(out, format);

        try {
            Molecule mol = null;

            for (int i = 0; i < in.length; i++) {
                int k = 0;
                MolImporter importer = in[i];

                while ((mol = importer.read()) != null) {
                    k++;

                    try {
                        RxnMolecule rxn = RxnMolecule.getReaction(mol);

                        if (rxn == null) {
                            throw new ReactionException("Not a reaction molecule.");
                        }

                        // Counted before mapping so agents added by the agent mode can be detected
                        // afterwards.
                        int agentCount = rxn.getAgentCount();

                        mapper.map(rxn);

                        // Coordinates are recalculated only when agents were added and the output
                        // format keeps coordinates.
                        if (cleanNeeded && (agentCount < rxn.getAgentCount())) {
                            mol.clean(2, null); // recalculate coordinates after agents were added
                        }

                        exporter.write(mol);
                    } catch (Exception e) {
                        System.err.println("Error at file " + (i + 1) + " molecule " + k + ": " + e);
                        e.printStackTrace();
                    }
                }

                importer.close();
            }
        } finally {
            exporter.close();

            // Closing the exporter flushes the buffered stream; standard output is left open.
            if (out != System.out) {
                out.close();
            }
        }
    }
}
