package beldetia.marvin.calculations;

import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.PluginException;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertEquals;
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

    @Test
    public void explicitHydrogensAreMappedAway() throws Exception {
        IonChargePlugin p = new IonChargePlugin();
        p.setParameters(new Properties());
        p.setMolecule(MolImporter.importMol("[H]OC(=O)c1ccccc1"));
        assertEquals(10, p.getAtomCount());
        assertEquals(-1, p.getAtomIndex(0));
        assertEquals(0, p.getAtomIndex(1));
        assertEquals(8, p.getAtomIndex(9));
    }
}
