package beldetia.checkers.runner.configuration.reader;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the structure-checker engine: reads the checker names of an action string, separated
 * by commas. A null action string names the default checkers ("valence").
 */
public class ActionStringBasedConfigurationReader {

    private final List<String> names = new ArrayList<>();

    public ActionStringBasedConfigurationReader(String actionString) {
        for (String name : (actionString == null ? "valence" : actionString).split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
    }

    public List<String> getCheckerNames() {
        return names;
    }
}
