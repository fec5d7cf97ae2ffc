package beldetia.marvin.util;

/**
 * Describes an option of a file format: the format, the option name and its description.
 */
public class OptionDescriptor {

    private final String format;
    private final String name;
    private final String description;

    /**
     * The three values are stored as given, nulls included, and never change afterwards.
     */
    public OptionDescriptor(String format, String name, String description) {
        this.format = format;
        this.name = name;
        this.description = description;
    }

    public String getFormat() {
        return format;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
