package beldetia.reaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the standardizer engine's configuration reader. A configuration is plain text: one
 * action a line or actions separated by ';' (aromatize, aromatize:basic, aromatize:loose,
 * dearomatize, hydrogenize); blank lines and lines starting with '#' are skipped. Each action
 * becomes an ACTION task of StandardizerData, which rejects actions it does not know.
 */
public class StandardizerConfiguration {

    private final List<StandardizerData> data = new ArrayList<>();

    /** Reads the tasks of the configuration text, appending them to those read before. */
    public void read(String config) throws StandardizerException {
        for (String line : config.split("[\\n;]")) {
            String action = line.trim();
            if (!action.isEmpty() && !action.startsWith("#")) {
                data.add(new StandardizerData(StandardizerData.ACTION, null, action, null));
            }
        }
    }

    /** The tasks read, in their order. */
    public StandardizerData[] getData() {
        return data.toArray(new StandardizerData[0]);
    }
}
