package beldetia.marvin.calculations;

import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.PluginException;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class IonChargePluginTest {

    @Test
    public void runIsRefusedWithoutLicense() throws Exception {
        String[][] cases = {{"CC(=O)O", "pH", "7.4"}, {"[H]OC(=O)c1ccccc1", "min-percent", "10"}};
        for (String[] c : cases) {
            IonChargePlugin p = new IonChargePlugin();
            Properties props = new Properties();
            props.setProperty(c[1], c[2]);
            p.setParameters(props);
            p.setMolecule(MolImporter.importMol(c[0]));
            try {
                p.run();
                fail("run passed the licence check");
            } catch (PluginException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("No license for Charge Plugin Group"));
            }
        }
    }
}
