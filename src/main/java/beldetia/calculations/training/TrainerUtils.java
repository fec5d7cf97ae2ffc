package beldetia.calculations.training;

import beldetia.util.ConfigUtils;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class TrainerUtils {
    
    public static final String BASE_PARAMETER_FOLDER_NAME = "calculations/training/";
    
    public static final String CONFIG_FOLDER_NAME = "config/";
    
    public static final String BASE_PARAMETER_FILE_SUFFIX = "data";
    
    private TrainerUtils() {
        //NOOP
    }
    
    /**
     * Returns the id of available trainings
     * @return id of available trainings
     */
    public static final String[] getTrainingIds() {
        List<String> list = new ArrayList<String>();
        for (File dir: getParameterFileFolders()) {
            // Ids from both folders are concatenated without removing duplicates, so a training
            // present in both appears twice.
            list.addAll(getTrainingIds(dir,null));    
        }        
        return list.toArray(new String[list.size()]);
    }
    
    /**
     * Returns the folders where the parameter files are located
     * 
     * @return the folders where the parameter files are located
     */
    private static File[] getParameterFileFolders() {
        final String mpath = ConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME + BASE_PARAMETER_FOLDER_NAME);
        // The dot-file folder is always searched first. The folder from the package config is
        // searched only when it is found.
        return mpath != null
             ? new File[]{DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME), new File(mpath)}
             : new File[]{DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME)};
    }
    
    /**
     * Returns the id of available trainings in a specific training folder
     * 
     * @param baseParameterFolder  training folder
     * @param location  current sub folder used for calling recursively the method
     * @return the id of available trainings in a specific training folder
     */
    private static final List<String> getTrainingIds(File baseParameterFolder, final String location) {
        List<String> list = new ArrayList<String>();
        if (baseParameterFolder!=null && 
            baseParameterFolder.isDirectory()) 
        {
            File[] files = baseParameterFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    // Requiring a dot keeps a file named just "data" from being treated as a
                    // training.
                    return !f.isDirectory() 
                        && f.getName().contains(".") 
                        && f.getName().endsWith(BASE_PARAMETER_FILE_SUFFIX);
                }
            });
            if (files!=null) {
                for (int i = 0; i < files.length; i++) {
                    int index = files[i].getName().lastIndexOf(".");
                    // The name is everything before the last dot, so "a.b.logpdata" gives the name
                    // "a.b".
                    String name = files[i].getName().substring(0, index);
                    // The type is the text between the last dot and the trailing "data" suffix.
                    // For "acid.logpdata" it is "logp", and the suffix is matched
                    // case-sensitively.
                    String type = files[i].getName().replaceFirst(BASE_PARAMETER_FILE_SUFFIX + "$", "").substring(index+1);
                    // The id is "type:sub/folder/name". When the type part is empty the colon is
                    // left out, and the folder part is left out at the top level.
                    list.add((type.equals("")?"":type+":") + (location==null?"":location+"/") + name);
                }   
            }
            
            File[] directories = baseParameterFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory();
                }
            });
            if (directories!=null) {
                for (int i = 0; i < directories.length; i++) {
                    // Subfolders are searched recursively. Each level appends its folder name,
                    // giving the location prefix used for the files inside it.
                    list.addAll(getTrainingIds(directories[i],(location==null?"":location+"/")+directories[i].getName()));
                }   
            }
            return list;
        }
        return list;
    }
    
    
    /**
     * Returns the parameter files for a specific training type
     * 
     * @param trainingType  training type
     * @return the parameter files for a specific training type
     */
    public static final File[] getParameterFiles(String trainingType) {
        File[] IJCFiles = getIJCParameterFiles(trainingType);
        File[] nonIJCFiles = getNonIJCParameterFiles(trainingType);
        
        // IJC files come first in the result, followed by the non-IJC files.
        File[] result= new File[IJCFiles.length+nonIJCFiles.length];
        System.arraycopy(IJCFiles, 0, result, 0, IJCFiles.length);
        System.arraycopy(nonIJCFiles, 0, result, IJCFiles.length, nonIJCFiles.length);
               
        return result;
       
    }
    
    /**
     * Returns the IJC parameter files for a specific training type
     * 
     * @param trainingType  training type
     * @return the IJC parameter files for a specific training type
     */
    public static final File[] getIJCParameterFiles(String trainingType) {
        return getIJCParameterFiles(trainingType,null);
    }
    
    /**
     * Returns the IJC parameter files for a specific training type
     * 
     * @param trainingType  training type
     * @param projectName the name of the project that should be loaded (NULL means all projects)
     * @return the IJC parameter files for a specific training type
     */
    public static final File[] getIJCParameterFiles(String trainingType, final String projectName) {
        final String type = trainingType==null?null:trainingType.toLowerCase();
        List<File> list = new ArrayList<File>();
        // The project filter compares the folder name against the lower-cased project name with
        // endsWith. Any folder whose name ends with the project name therefore matches, not only
        // an exact one.
        File[] projectDirectories = DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).listFiles(new FilenameFilter(){
            @Override
            public boolean accept(File dir, String name) {
                // A null project name accepts every entry. Plain files are skipped later by the
                // isDirectory check.
                return projectName==null || name.endsWith(projectName.toLowerCase());
            }
        });
        
        if (projectDirectories!=null) {
            for (int i=0; i<projectDirectories.length; i++) {
                if (!projectDirectories[i].isDirectory()) continue;
                File[] parameterFiles = projectDirectories[i].listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // A null type matches any name ending in "data". Otherwise the name must
                        // end in ".<type>data", using the lower-cased type.
                        return name.endsWith(type==null?"data":"." + type + "data");
                    }
                });
                
                // listFiles returns null if the folder cannot be read; such a folder is skipped.
                if (parameterFiles==null) continue;
                for (int j=0; j<parameterFiles.length; j++) {
                    list.add(parameterFiles[j]);
                }
            }
        }
        return list.toArray(new File[list.size()]);
    }
    
    /**
     * Returns the Non IJC parameter files for a specific training type
     * 
     * @param trainingType  training type
     * @return the Non IJC parameter files for a specific training type
     */
    public static final File[] getNonIJCParameterFiles(String trainingType) {
        final String type = trainingType==null?null:trainingType.toLowerCase();
        List<File> list = new ArrayList<File>();
        
        for (File dir: getParameterFileFolders()) {
            // Only the top level of each folder is scanned here, unlike getTrainingIds, which
            // recurses.
            File[] files = dir.listFiles();
            if (files!=null) {
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].isDirectory()
                     && files[i].getName().endsWith(type==null?"data":"." + type + "data")) {
                        list.add(files[i]);
                    }
                }   
            }
        }        
        
        return list.toArray(new File[list.size()]);
              
    }
    
    
    /**
     * Loads the parameters with the specific training id
     * 
     * @param trainingId training id
     * @return parameters with the specific training id
     * @throws IOException unable to load the parameters
     */
    public static final double[] loadParameters(String trainingId) throws IOException {
        // A project name is taken from the last "[...]" in the id, for example "logp:[proj]x"
        // gives "proj". With no brackets it is empty, which produces a leading separator in the
        // path.
        String projectName = trainingId.lastIndexOf("[")!=-1 && trainingId.lastIndexOf("]")!=-1
                           ? trainingId.substring(trainingId.lastIndexOf("[") + 1, trainingId.lastIndexOf("]"))
                           : "";
        // Only an id with exactly one colon is split into type and name. An id with no colon is
        // taken as a bare name with an empty type.
        String[] sa = trainingId.replace("[" + projectName + "]", "").split(":");
        String trainingType = sa.length == 2 ? sa[0] : "";
        String trainingName = sa.length == 2 ? sa[1] : sa[0];
        // The bracketed project text is removed before the split, so it is not part of the name.
        return loadParameters(trainingType, projectName+File.separator+trainingName);
    }
    
    /**
     *  Loads the training with the specific name and type from a specific
     *  project
     * 
     * @param trainingType  training type
     * @param projectName project name
     * @param trainingName training name
     * @return the training with the specific name and type from a specific project  
     * @throws IOException unable to load the parameters
     */
    public static final double[] loadParameters(String trainingType, String projectName, String trainingName) throws IOException {
        return loadParameters(trainingType, projectName+File.separator+trainingName);
    }
    
    /**
     * Loads the training with the specific name and type from a specific
     * project
     * 
     * @param trainingType  training type
     * @param trainingName training name
     * @return the training with the specific name and type from a specific project  
     * @throws IOException unable to load the parameters
     */
    public static final double[] loadParameters(String trainingType, String trainingName) throws IOException {
        // Type and name are lower-cased, so lookups match only the lower-case file names written
        // by saveParameters.
        String type = trainingType.toLowerCase();
        File parameterFile = new File(DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).getAbsolutePath() +
                                      File.separator + trainingName.toLowerCase() + "." + type + BASE_PARAMETER_FILE_SUFFIX);
        
        // The lookup order is: dot folder, then its direct subfolders, then the config folder,
        // then the config subfolders. The first existing file wins.
        if (!parameterFile.exists()) {
            File baseParameterFolder = DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME);
            File[] directories = baseParameterFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return  f.isDirectory();
                }
            });
            if (directories!=null) {
                for (int i = 0; i < directories.length; i++) {
                    parameterFile = new File(DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).getAbsolutePath() +
                                             File.separator + directories[i].getName() + File.separator +
                                             trainingName.toLowerCase() + "." + type + BASE_PARAMETER_FILE_SUFFIX);
                    if (parameterFile.exists()) {
                        break;
                    }
                }   
            }
        }
        
        // If none of the dot-folder candidates exists, parameterFile still holds the last
        // candidate tried, so the existence test is repeated for the config folder.
        if (!parameterFile.exists()) {        
            String parameterFileName = ConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME + BASE_PARAMETER_FOLDER_NAME + "/" + trainingName.toLowerCase() + "." + type + BASE_PARAMETER_FILE_SUFFIX);
            if (parameterFileName != null) {
                // in config/calculations/training/ folder
                parameterFile = new File(parameterFileName);
            }
            
            if (!parameterFile.exists()) {
                final String baseParameterFolderName = ConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME + BASE_PARAMETER_FOLDER_NAME);
                if (baseParameterFolderName!=null) {
                    File baseParameterFolder = new File(baseParameterFolderName);
                    File[] directories = baseParameterFolder.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File f) {
                            return f.isDirectory();
                        }
                    });
                    if (directories!=null) {
                        for (int i = 0; i < directories.length; i++) {
                            parameterFileName = ConfigUtils.searchFileInMarvinPackageDir(CONFIG_FOLDER_NAME + BASE_PARAMETER_FOLDER_NAME + "/" +
                                                                                         directories[i].getName() + "/" +
                                                                                         trainingName.toLowerCase() + "." + type + BASE_PARAMETER_FILE_SUFFIX);
                            if (parameterFileName != null) {
                                // in config/calculations/training/ sub folder
                                parameterFile = new File(parameterFileName);
                            }
                            // This checks the last candidate built. Where a search returns null,
                            // the previous candidate is kept and checked again.
                            if (parameterFile.exists()) {
                                break;
                            }
                        }   
                    }
                }
            }
        }
        
        // If the final candidate cannot be read, the error message names that last path tried.
        if (parameterFile.canRead()) {
            List<Double> list = new ArrayList<Double>(); 
            BufferedReader reader = new BufferedReader(new FileReader(parameterFile));
            try {
                String line = reader.readLine();
                while (line!=null) {
                    double data = Double.NaN;
                    try {
                        // A line that does not parse is stored as NaN rather than skipped. This keeps
                        // parameter positions aligned with line numbers.
                        data = Double.parseDouble(line);
                    } catch (NumberFormatException e) {
                        // Do nothing
                    }
                    list.add(data);
                    line = reader.readLine(); 
                }
            } finally {
                // Closed also when readLine throws.
                reader.close();
            }
            double[] result = new double[list.size()];
            for (int i=0; i<list.size(); i++) {
                result[i] = list.get(i).doubleValue();
            }
            return result;
        }
        throw new IOException("Can not open parameter file: " + parameterFile.getAbsolutePath());
    }
    
    /**
     * Saves the trainer results of a specific trainer to a file with 
     * a specific name and type in a specific project
     * 
     * @param trainingType training type
     * @param projectName  project name
     * @param trainingName training name
     * @param trainer trainer
     * @throws IOException unable to save the results
     */
    public static final void saveParameters(String trainingType, String projectName, String trainingName, Trainer<?, double[]> trainer) throws IOException {
        saveParameters(trainingType, projectName+File.separator+trainingName, trainer);
    }
    
    /**
     * Saves the trainer results of a specific trainer to a file with 
     * a specific name and type
     * 
     * @param trainingType training type
     * @param trainingName training name
     * @param trainer trainer
     * @throws IOException unable to save the results
     */
    public static final void saveParameters(String trainingType, String trainingName, Trainer<?, double[]> trainer) throws IOException {
        saveParameters(trainingType, trainingName, trainer.getResults());
    }
    
    /**
     * Saves the parameters to a file with a specific name and type
     * in a specific project
     * 
     * @param trainingType  training type
     * @param projectName  project name
     * @param trainingName  training name
     * @param parameters  trained parameters
     * @throws IOException unable to save the results
     */
    public static final void saveParameters(String trainingType, String projectName, String trainingName, double[] parameters) throws IOException {
        saveParameters(trainingType, projectName+File.separator+trainingName, parameters);
    }
    
     /**
     * Saves the parameters to a file with a specific name and type
     * @param trainingType  training type
     * @param trainingName  training name
     * @param parameters  trained parameters
     * @throws IOException unable to save the results
     */
    public static final void saveParameters(String trainingType, String trainingName, double[] parameters) throws IOException {
        String type = trainingType.toLowerCase();
        File parameterFile = new File(DotfileUtil.getDotFile(BASE_PARAMETER_FOLDER_NAME).getAbsolutePath() +
                                      File.separator + trainingName.toLowerCase() + "." + type + BASE_PARAMETER_FILE_SUFFIX);
        
        // Missing parent folders, including project subfolders, are created before the file.
        parameterFile.getParentFile().mkdirs();
        // The file is created even when parameters is null, leaving an empty file behind.
        parameterFile.createNewFile();
        
        if (parameters != null) {
            PrintWriter writer = new PrintWriter(parameterFile);
            for (int i=0; i<parameters.length; i++) {
                // One value is written per line in Double.toString form, which loadParameters
                // reads back line by line.
                writer.println(parameters[i]);
            }
            writer.close();
        }
    }
      
}
