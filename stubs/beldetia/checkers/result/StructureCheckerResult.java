package beldetia.checkers.result;

/**
 * Stand-in for the structure-checker engine: a problem that a checker found.
 */
public class StructureCheckerResult {

    private final String name;
    private final String description;

    public StructureCheckerResult(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
