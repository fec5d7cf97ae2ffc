package beldetia.reaction;

import java.util.ArrayList;

public class StandardizerUtil {

    /**
     * Gets all indexes of the tasks equal to the specified action.
     * 
     * @param standardizer
     * @param actionString - text form of the standardizer task 
     * @return An empty array, if it cannot find any task. 
     * @throws StandardizerException, if the specified actionstring is not correct.
     */
    public static int[] getTaskIndexes(Standardizer standardizer, String actionString) throws StandardizerException {
        // A task matches when equals holds, so matching uses only type and data, not the task id.
        StandardizerData[] tasks = standardizer.getTaskList();
        // The action string is parsed with a fresh configuration and only its first task is
        // compared; any further tasks in the string are ignored.
        StandardizerData task = convertActionStringToStandardzierData(actionString);
        ArrayList<Integer> indexList = new ArrayList<Integer>();
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i].equals(task)) {
                indexList.add(i);
            }
        }
        int[] indexes = new int[indexList.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = indexList.get(i);
        }
        return indexes;
    }

    /**
     * Gets the last index value from all identical action sorted index list.
     * 
     * @param standardizer
     * @param actionString - text form of the standardizer task 
     * @return -1, if it cannot find any task.
     * @throws StandardizerException, if the specified actionstring is not correct.
     */
    public static int getLastIndexOfTask(Standardizer standardizer, String actionString) throws StandardizerException {
        // Indexes are collected in ascending order, so the last element is the highest matching
        // position.
        int[] indexes = getTaskIndexes(standardizer, actionString);
        if (indexes != null && indexes.length > 0) {
            return indexes[indexes.length - 1];
        }
        return -1;
    }

    /**
     * 
     * @param standardizer
     * @return - the number of the tasks
     */
    public static int getTaskCount(Standardizer standardizer) {
        return standardizer.getTaskList().length;
    }

    /**
     * Reads the specified action string, and try to read it as an action command. 
     * 
     * @param actionString - text form of the standardizer task 
     * @return The StandardizerData object of the action command.
     * @throws StandardizerException, if the action string is not a valid action command.
     */
    private static StandardizerData convertActionStringToStandardzierData(String actionString) throws StandardizerException {
        // Reading into a new configuration keeps parsing separate from the standardizer's own task
        // list.
        StandardizerConfiguration config = new StandardizerConfiguration();
        config.read(actionString);
        StandardizerData[] stdata = config.getData();
        if (stdata.length > 0) {
            return stdata[0];
        }
        // Reached when the string parses but yields no task, so an empty result is reported as an
        // invalid action.
        throw new StandardizerException("Invalid standardizer action string: " + actionString);
    }

}
