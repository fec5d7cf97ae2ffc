package beldetia.marvin.io.formats.cml;

/**
 * Element names of the MRV format beyond CML.
 */
public interface MrvReservedWords {
    /**
     * Interface constants are implicitly public static final, so implementers use them
     * unqualified.
     */
    String MDOCUMENT = "MDocument";
    String MCHEMICALSTRUCT = "MChemicalStruct";
    String MHEAD = "MHead";
}
