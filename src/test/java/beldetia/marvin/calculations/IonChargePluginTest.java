/*
 * Checks that IonChargePlugin.run throws a PluginException whose message names the Charge Plugin
 * Group licence when no licence is present. Parameters and the molecule are set first, so the
 * refusal comes from run, not from setup.
 */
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
        IonChargePlugin p = new IonChargePlugin();
        Properties props = new Properties();
        props.setProperty("pH", "7.4");
        p.setParameters(props);
        p.setMolecule(MolImporter.importMol("CC(=O)O"));
        try {
            p.run();
            fail("run passed the licence check");
        } catch (PluginException e) {
            // The message is the failure text, so an unexpected message shows up in the report.
            assertTrue(e.getMessage(), e.getMessage().contains("No license for Charge Plugin Group"));
        }
    }
}
