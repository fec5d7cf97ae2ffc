package beldetia.checkers;

/**
 * Stand-in for the structure-checker engine's helper class; the program uses it only as the class
 * that its shared resources (such as the abbreviation groups) are loaded from.
 */
public final class StructureCheckerHelper {

    private StructureCheckerHelper() {
    }
}
