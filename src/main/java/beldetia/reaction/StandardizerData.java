package beldetia.reaction;

import beldetia.sss.search.TemplateBasedClean;
import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.HashSet;

/**
 * Standardizer task object. It configures the task, that the standardizer object 
 * will be perform on molecules.
 */
class StandardizerData implements Serializable {

    /**
     * Reaction task type. It is the normal reaction performing task.
     */
    public static final int REACTION = 0;
    /**
     * Reaction Action task type.
     */
    public static final int ACTION = 1;
    /**
     * Reaction Removal task type.
     */
    public static final int REMOVAL = 2;
    /**
     * Clean molecule coordinates. It restore the 2d coordinates at the bonds
     * by the bond length.
     */
    public static final int CLEAN = 3;
    /**
     * Set the hydrogen descriptors in a molecule (at the stereocenters). 
     */
    public static final int IMPLH = 4;
    /**
     * Manage s-groups. Currently, it means the contraction or the expansion of 
     * the contracted s-groups.
     */
    public static final int SGROUPS = 5;
    /**
     * Remove stereochemical informations in a molecule. It removes the wedge/hash
     * bond descriptors, the double bond parities and the stereo descriptors...
     */
    public static final int CLEARSTEREO = 6;
    /**
     * This task clears or sets an absolute stereo value in molecules. The stereocenter
     * and double bond values will be represented in the input file format. 
     * E.g.: The MDL Molfile format contains parity values for stereocenters and double bonds,
     * which stores the relative configuration of the central atom and the double bond.
     */
    public static final int ABSOLUTESTEREO = 7;
    /**
     * Expand the contracted sgroups in molecules. The process is done by its data, 
     * so it contracts and expands all data sgroups just like the other s-groups.
     */
    public static final int EXPAND = 8;
    /**
     * This task will enumerate or convert the tautomers of a structure into a 
     * single canonical form.
     * This canonical form will be the same for two tautomer molecules in a given
     * pH range.
     * 
     */
    public static final int TAUTOMERIZE = 9;
    /**
     * Enumerate resonance structures. The aim is to produce as much resonance 
     * structures for a molecules as much is possible.
     */
    public static final int MESOMERIZE = 10;
    /**
     * Reaction Mapping actino. 
     */
    public static final int MAPREACTION = 11;
    /**
     * Map a molecule atoms.
     */
    public static final int MAP = 12;
    /**
     * Remove the atom mapping numbers from the atoms.
     */
    public static final int UNMAPATOMS = 13;
    /**
     * Convert double bonds. It can use to align an uncertain stereochemsitry bond 
     * into a wiggly bond (with a wedge/hash bond).
     */
    public static final int CONVERTDOUBLEBONDS = 14;
    /**
     * Clean stereocenters. This task set the wedging direction at the stereocenters.
     */
    public static final int WEDGECLEAN = 15;
    /**
     * Convert default stereo interpretation from V2000 parity to V3000 parity
     * which affects the relative/absolute setting of the stereo pattern on the molecular level.
     */
    public static final int CONVERTWEDGEINTERPRETATION = 16;
    /**
     * Neutralize molecules.
     */
    public static final int NEUTRALIZE = 17;
    /**
     * Clear ioostopic markers.
     */
    public static final int CLEARISOTOPES = 18;
    /**
     * Convert alias to P/A data sgroup. For this task, alias recognizable as a group.
     */
    public static final int ALIASTOGROUP = 19;
    /**
     * Convert alias to atom.
     */
    public static final int ALIASTOATOM = 20;
    /**
     * Result molecules contain no r-group definitions.
     */
    public static final int REMOVERGROUPDEFINITIONS = 21;
    /**
     * Add enhanced stereo centers.
     */
    public static final int ENHANCEDSTEREO = 22;
    /**
     * Remove the atom values from the molecule.
     */
    public static final int REMOVEATOMVALUES = 23;
    /**
     * Remove the attached data from the moleule.
     */
    public static final int REMOVEATTACHEDDATA = 24;
    /**
     * Remove the stereocare box information from the molecule.
     */
    public static final int REMOVESTEREOCAREBOX = 25;
    /**
     * Creates groups.
     */
    public static final int CREATEGROUP = 26;

    //   START: Additional data for ACTION tasks
    public static final int ACT_AROMATIZE_BASIC = 1;
    /**
     * These action codes are stored in data by the string constructor and take part in equals and
     * hashCode, so two ACTION tasks differ only by this value.
     */
    public static final int ACT_AROMATIZE_GENERAL = 2;
    public static final int ACT_AROMATIZE_LOOSE = 3;
    public static final int ACT_DEAROMATIZE = 4;
    public static final int ACT_HYDROGENIZE = 5;
    //   END 
    //   START: Additional data for REMOVAL tasks
    public static final int RMETHOD_REMOVE_SMALLEST = 1;
    public static final int RMETHOD_KEEP_LARGEST = 2;
    public static final int RMETHOD_REMOVE_LARGEST = 3;
    public static final int RMETHOD_KEEP_SMALLEST = 4;
    public static final int RMETHOD_RGROUPS = 5;
    public static final int RMEASURE_ATOM_COUNT = 1;
    public static final int RMEASURE_MOL_MASS = 2;
    //   END 
    //   START: Additional data for SGROUP tasks
    public static final int SGROUPS_CONTRACT = 1;
    public static final int SGROUPS_EXPAND = 2;
    public static final int SGROUPS_UNGROUP = 3;
    //   END 
    //   START: Additional data for CLEARSTEREO tasks
    public static final int CLEARSTEREO_CHIRALITY = 1;
    /**
     * CLEARSTEREO flags are powers of two (1, 2, 4) so they can be combined in flags, e.g. 1 | 4 =
     * 5 clears chirality and single up or down bonds.
     */
    public static final int CLEARSTEREO_DOUBLEBOND = 2;
    public static final int CLEARSTEREO_SINGLE_UP_OR_DOWN_BOND = 4;
    //   END 
    //   START: Additional data for ABSOLUTESTEREO tasks
    public static final int ABSOLUTESTEREO_CLEAR = 1;
    public static final int ABSOLUTESTEREO_SET = 2;
    //   END 
    //   START: Additional data for ENHANCEDSTEREO tasks
    public static final int ENHANCEDSTEREO_ABS = 1;
    /**
     * ENHANCEDSTEREO values are also powers of two and may be OR-ed together, e.g. ABS | OR = 5.
     */
    public static final int ENHANCEDSTEREO_AND = 2;
    public static final int ENHANCEDSTEREO_OR = 4;
    //   END 
    //   START: Additional data for CLEAN tasks
    public static final int CLEAN_PARTIAL = 1;
    public static final int CLEAN_FULL = 2;
    public static final int CLEAN_TEMPLATE_BASED = 3;
    public static final int CLEAN_REMOVE_Z_COORDINATE = 4;
    //   END 
    //   START: Additional data for CONVERTDOUBLEBONDS tasks
    public static final int CONVERTDOUBLEBONDS_WIGGLY = 1;
    public static final int CONVERTDOUBLEBONDS_CROSSED = 2;
    //   END    

    int type = -1;
    String id = null;
    /**
     * Only the string constructor writes data, so tasks built any other way keep -1 here and
     * compare equal whenever their types match.
     */
    int data = -1; // Mainly in reaction performing context (reaction, action, removal) 
    ReactionPerformer performer = null; // used for REACTION type tasks
    int rmethod = -1; // used in REMOVAL type tasks
    int rmeasure = -1; // used in REMOVAL type tasks
    int dim = -1; // Output dimension.
    /**
     * Defaults to 1, which is CLEAN_PARTIAL, when no clean type is given.
     */
    int cleantype = CLEAN_PARTIAL;
    int flags = 0;
    /**
     * Transient and built lazily from cleanTemplates, so after deserialization it is rebuilt on
     * the next getTBCleaner call.
     */
    private transient TemplateBasedClean tbCleaner = null;
    String datafield = null;
    private Molecule[] cleanTemplates = null;
    HashSet sgroups = null;
    HashSet groups = null;
    /**
     * Set only by the public GroupList constructor; all other constructors leave it null.
     */
    private GroupList groupList;

    /**
     * Creates a Standardizer Data object.
     * 
     * @param type - int, one of the possible StandardizerData type.
     * @param id - String, the specified id of the encapsulated Standardizer Data. Its value can be an id of the 'Identified Conditions' 
     * @param groups - HashSet, the collected data of Markush preprocessable groups from the current standardizer instance. 
     */
    StandardizerData(int type, String id, HashSet groups) {
        this.type = type;
        this.id = id;
        this.groups = groups;
    }

    /**
     * For EXPAND the string is kept verbatim as datafield; for any other type a non-null string
     * must name an action or construction fails. A null string leaves data at -1.
     */
    StandardizerData(int type, String id, String datastr, HashSet groups) throws StandardizerException {
        this(type, id, groups);
        if (type == EXPAND) {
            this.datafield = datastr;
        } else if (datastr != null) {
            // Matching is case-insensitive: "Aromatize:Basic" and "AROMATIZE:1" both map to
            // ACT_AROMATIZE_BASIC, "aromatize:loose" and "aromatize:3" to ACT_AROMATIZE_LOOSE.
            datastr = datastr.toLowerCase();
            // The basic and loose checks must come before the plain "aromatize" prefix, which
            // would otherwise catch them and yield ACT_AROMATIZE_GENERAL.
            if (datastr.startsWith("aromatize:b") || datastr.equals("aromatize:1")) {
                this.data = ACT_AROMATIZE_BASIC;
            } else if (datastr.startsWith("aromatize:l") || datastr.equals("aromatize:3")) {
                this.data = ACT_AROMATIZE_LOOSE;
            } else if (datastr.startsWith("aromatize")) {
                this.data = ACT_AROMATIZE_GENERAL;
            } else if (datastr.equals("dearomatize")) {
                this.data = ACT_DEAROMATIZE;
            } else if (datastr.equals("hydrogenize") || datastr.equals("addexplicith")) {
                this.data = ACT_HYDROGENIZE;
            } else {
                throw new StandardizerException("Standardizer action \"" + datastr + "\" is not implemented.");
            }
        }
    }

    StandardizerData(int type, String id, ReactionPerformer performer, HashSet groups) throws StandardizerException {
        this(type, id, groups);
        this.performer = performer;
    }

    StandardizerData(int type, String id, int rmethod, int rmeasure, HashSet groups) {
        this(type, id, groups);
        this.rmethod = rmethod;
        this.rmeasure = rmeasure;
    }

    StandardizerData(int type, String id, int dim, int cleantype, Molecule[] cleanTemplates, HashSet groups) throws StandardizerException {
        this(type, id, groups);
        this.dim = dim;
        this.cleantype = cleantype;
        this.cleanTemplates = cleanTemplates;
    }

    StandardizerData(int type, String id, int flags, HashSet groups) throws StandardizerException {
        this(type, id, groups);
        this.flags = flags;
    }

    StandardizerData(int type, String id, int flags, HashSet sgroups, HashSet groups) throws StandardizerException {
        this(type, id, groups);
        this.flags = flags;
        this.sgroups = sgroups;
    }

    /**
     * Creates a Standardizer Data object with a GroupList as a param.
     */
    public StandardizerData(int type, GroupList groupList) {
        this.type = type;
        this.groupList = groupList;
    }

    /**
     * Returns the cached cleaner if one exists, otherwise builds and caches it from the templates;
     * returns null when no templates were given.
     */
    TemplateBasedClean getTBCleaner() {
        if (tbCleaner != null) {
            return tbCleaner;
        }
        if (cleanTemplates != null) {
            tbCleaner = new TemplateBasedClean(cleanTemplates);
            return tbCleaner;
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof StandardizerData) {
            StandardizerData other = (StandardizerData) obj;
            // Identity is only the task type plus data; id, performer, removal method, clean
            // settings and flags are ignored. StandardizerUtil relies on this to find matching
            // tasks.
            if (this.type == other.type && this.data == other.data) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals so equal objects hash alike, e.g. type 1 with data 2
        // gives 31*(31*7+1)+2 = 6760.
        int hash = 7;
        hash = 31 * hash + this.type;
        hash = 31 * hash + this.data;
        return hash;
    }

    @Override
    public String toString() {
        // Types without a case here, including REMOVESTEREOCAREBOX and unset -1, print as "-".
        String stype = "-";
        switch (type) {
            case REACTION: {
                stype = "REACTION";
                break;
            }
            case ACTION: {
                stype = "ACTION";
                break;
            }
            case REMOVAL: {
                stype = "REMOVAL";
                break;
            }
            case CLEAN: {
                stype = "CLEAN";
                break;
            }
            case IMPLH: {
                stype = "IMPLH";
                break;
            }
            case SGROUPS: {
                stype = "SGROUPS";
                break;
            }
            case CLEARSTEREO: {
                stype = "CLEARSTEREO";
                break;
            }
            case ABSOLUTESTEREO: {
                stype = "ABSOLUTESTEREO";
                break;
            }
            case EXPAND: {
                stype = "EXPAND";
                break;
            }
            case TAUTOMERIZE: {
                stype = "TAUTOMERIZE";
                break;
            }
            case MESOMERIZE: {
                stype = "MESOMERIZE";
                break;
            }
            case MAPREACTION: {
                stype = "MAPREACTION";
                break;
            }
            case MAP: {
                stype = "MAP";
                break;
            }
            case UNMAPATOMS: {
                stype = "UNMAPATOMS";
                break;
            }
            case CONVERTDOUBLEBONDS: {
                stype = "CONVERTDOUBLEBONDS";
                break;
            }
            case WEDGECLEAN: {
                stype = "WEDGECLEAN";
                break;
            }
            case CONVERTWEDGEINTERPRETATION: {
                stype = "CONVERTWEDGEINTERPRETATION";
                break;
            }
            case NEUTRALIZE: {
                stype = "NEUTRALIZE";
                break;
            }
            case CLEARISOTOPES: {
                stype = "CLEARISOTOPES";
                break;
            }
            case ALIASTOGROUP: {
                stype = "ALIASTOGROUP";
                break;
            }
            case ALIASTOATOM: {
                stype = "ALIASTOATOM";
                break;
            }
            case REMOVERGROUPDEFINITIONS: {
                stype = "REMOVERGROUPDEFINITIONS";
                break;
            }
            case ENHANCEDSTEREO: {
                stype = "ENHANCEDSTEREO";
                break;
            }
            case REMOVEATOMVALUES: {
                stype = "REMOVEATOMVALUES";
                break;
            }
            case REMOVEATTACHEDDATA: {
                stype = "REMOVEATTACHEDDATA";
                break;
            }
            case CREATEGROUP: {
                stype = "CREATEGROUP";
                break;
            }
        }
        return stype + " - " + id + " - " + data;
    }

    /**
     * This method returns the embedded GroupList.
     */
    public GroupList getGroupList() {
        return groupList;
    }
}
