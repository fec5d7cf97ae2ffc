/*
 * Tests saving, listing and loading training parameters with user.home and beldetia.home pointed
 * at temporary folders. This keeps both user trainings and shipped trainings off the real machine.
 * Ids are checked in lower case, as "type:name" or "type:project/name". Loading works from an id
 * or from a type and a name.
 */
package beldetia.calculations.training;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TrainerUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String home;
    private File install;

    @Before
    public void setUp() throws IOException {
        // DotfileUtil reads user.home on every call, so the override takes effect at once, and the
        // saved value lets tearDown put it back.
        home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        install = tmp.newFolder("install");
        // ConfigUtils resolves shipped files under this folder through the beldetia.home property.
        System.setProperty("beldetia.home", install.getPath());
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", home);
        // Once the property is cleared, ConfigUtils falls back to the working directory.
        System.clearProperty("beldetia.home");
    }

    @Test
    public void savesListsAndLoadsTheSameValues() throws IOException {
        double[] p = {1.5, -2.25, 3e-7};
        TrainerUtils.saveParameters("logP", "MyTraining", p);
        TrainerUtils.saveParameters("logP", "proj", "Other", new double[] {7});
        List<String> ids = Arrays.asList(TrainerUtils.getTrainingIds());
        // Mixed-case types and names are listed in lower case. A project appears as the folder
        // part of the id.
        assertTrue(ids.toString(), ids.contains("logp:mytraining") && ids.contains("logp:proj/other"));
        assertArrayEquals(p, TrainerUtils.loadParameters("logp:mytraining"), 0);
        // The type matches whatever its case.
        assertArrayEquals(p, TrainerUtils.loadParameters("LOGP", "mytraining"), 0);
        // A project training is found from its bare name too, through the subfolder search.
        assertArrayEquals(new double[] {7}, TrainerUtils.loadParameters("logp", "other"), 0);
        // Both logp trainings are counted. The IJC variant counts only the one in project proj.
        assertEquals(2, TrainerUtils.getParameterFiles("logp").length);
        assertEquals(1, TrainerUtils.getIJCParameterFiles("logp", "proj").length);
    }

    @Test
    public void anIdWithABracketedProjectLoadsThatProjectsTraining() throws IOException {
        TrainerUtils.saveParameters("logp", "a", "x", new double[] {7});
        TrainerUtils.saveParameters("logp", "b", "x", new double[] {8});
        // The bracketed project b is chosen even though both projects hold a training named x.
        assertArrayEquals(new double[] {8}, TrainerUtils.loadParameters("logp:[b]x"), 0);
    }

    @Test
    public void shippedTrainingsComeFromTheConfigFolderAndBadLinesLoadAsNaN() throws IOException {
        File dir = new File(install, "config/calculations/training/acids");
        assertTrue(dir.mkdirs());
        // The middle line is not a number. It loads as NaN, and the other values keep their
        // indexes.
        Files.write(new File(dir, "acid.pkadata").toPath(), Arrays.asList("0.5", "x", "2"));
        // The file acid.pkadata in folder acids is listed as pka:acids/acid.
        assertArrayEquals(new String[] {"pka:acids/acid"}, TrainerUtils.getTrainingIds());
        double[] p = TrainerUtils.loadParameters("pka", "acid");
        assertEquals(0.5, p[0], 0);
        assertTrue(Double.isNaN(p[1]));
        assertEquals(2, p[2], 0);
    }

    @Test(expected = IOException.class)
    public void aMissingTrainingCannotBeLoaded() throws IOException {
        // No training of this name exists, so loading it throws IOException.
        TrainerUtils.loadParameters("logp:nothing");
    }
}
