package beldetia.marvin.modelling.linalg.internals;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class InternalCoordinateSystemTest {

    @BeforeClass
    public static void quiet() {
        InternalCoordinateTools.setVerboseLevel(0);
    }

    private static Molecule mol3d(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(3, null);
        return m;
    }

    @Test
    public void definesBondsAnglesOutOfPlaneAndDihedrals() throws Exception {
        InternalCoordinateSystem qs = new InternalCoordinateSystem(mol3d("CC(=O)OC"));
        assertEquals(4, qs.getInternalsForType(1).length);
        assertEquals(4, qs.getInternalsForType(2).length);
        assertEquals(3, qs.getInternalsForType(4).length);
        assertEquals(2, qs.getInternalsForType(3).length);
        assertEquals(13, qs.getBMatrix().length);
        assertTrue(InternalCoordinateTools.debugAnalitycBMatrix(qs));
    }

    @Test
    public void linearAnglesNeedCosAngles() throws Exception {
        Molecule m = mol3d("CC#CC");
        try {
            new InternalCoordinateSystem(m).getInternalCoordinates();
            fail("a linear angle without cos angles");
        } catch (UnsupportedOperationException expected) {
            // the default refuses linear bends
        }
        InternalCoordinateSystem qs = new InternalCoordinateSystem(m);
        qs.setCosAngleEnabled(true);
        assertEquals(2, qs.getInternalsForType(6).length);
        assertEquals(0, qs.getInternalsForType(3).length);
        assertTrue(InternalCoordinateTools.debugAnalitycBMatrix(qs));
    }
}
