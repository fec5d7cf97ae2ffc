/*
 * Tests ElementalAnalyserPlugin: formula, mass, exact mass, composition and atom counts for SMILES
 * input and for formula text, Hill order, isotope formulas, fragments and refusal messages. The
 * helper plugin sets the parameters before the molecule and requires run to return true. The
 * helper result formats the result of one type at index 0 through getResultAsString.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ElementalAnalyserPluginTest {

    private static ElementalAnalyserPlugin plugin(String smiles, String... params) throws Exception {
        ElementalAnalyserPlugin p = new ElementalAnalyserPlugin();
        Properties props = new Properties();
        // Parameters come as name and value pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            props.setProperty(params[i], params[i + 1]);
        }
        p.setParameters(props);
        // A null SMILES skips setMolecule, so a formula can be given afterwards.
        if (smiles != null) {
            p.setMolecule(MolImporter.importMol(smiles));
        }
        assertTrue(p.run());
        return p;
    }

    private static String result(ElementalAnalyserPlugin p, String type) throws PluginException {
        return p.getResultAsString(type, 0, p.getResult(type, 0));
    }

    @Test
    public void ethanol() throws Exception {
        // Type names in the parameter may contain spaces, as in "exact mass", and are still found
        // as "exactmass".
        ElementalAnalyserPlugin p = plugin("CCO", "type", "formula,mass,exact mass,composition,atomcount");
        assertEquals("C2H6O", result(p, "formula"));
        assertEquals("46.07", result(p, "mass"));
        assertEquals("46.0419", result(p, "exactmass"));
        assertEquals("C (52.14%), H (13.13%), O (34.73%)", result(p, "composition"));
        // Atom count 9 includes implicit hydrogens: 2 carbons + 6 hydrogens + 1 oxygen.
        assertEquals("9", result(p, "atomcount"));
        // precision 3 gives 46.069 where the default gives 46.07.
        assertEquals("46.069", result(plugin("CCO", "precision", "3"), "mass"));
        // z = 6 counts only carbons, so ethanol gives 2.
        assertEquals(2, plugin("CCO", "type", "atomcount", "z", "6").getResult("atomcount", 0));
        // The result molecule carries the formula as a property.
        assertEquals("C2H6O", plugin("CCO").getResultMolecule().getProperty("formula"));
    }

    @Test
    public void hillOrder() throws Exception {
        // Hill order puts carbon, then hydrogen, then the others in alphabetical order; without
        // carbon all symbols are alphabetical, giving ClNa.
        assertEquals("C2H4BrCl", plugin("CC(Br)Cl").getFormula());
        assertEquals("ClNa", plugin("[Na+].[Cl-]").getFormula());
    }

    @Test
    public void isotopes() throws Exception {
        ElementalAnalyserPlugin p = plugin("[2H]OCC", "type", "isotopeformula,formula");
        // Deuterium is written as D by default.
        assertEquals("C2H5DO", result(p, "isotopeformula"));
        p = plugin("[2H]OCC", "type", "isotope formula,dot-disconnected isotope formula,atom count");
        // getTypeString gives the display name of the first requested type.
        assertEquals("Isotope formula", p.getTypeString(p.getResultTypes()[0]));
        assertEquals("C2H5DO", result(p, "dotdisconnectedisotopeformula"));
        assertEquals("9", result(p, "atom count"));
        assertEquals("C2H6O", result(p, "formula"));
        // With symbolD false deuterium is written as [2H].
        assertEquals("C2H5[2H]O", result(plugin("[2H]OCC", "symbolD", "false"), "isotopeformula"));
        // The 13C atom is listed after the plain carbons as [13C].
        assertEquals("C6[13C]H8", plugin("c1ccccc1[13CH3]").getIsotopeFormula());
        // For the deuterated ethanol the key "1" gives six, the five hydrogens plus the deuterium,
        // while "1.2" gives one.
        assertEquals(1, p.getResult("atomcount", "1.2"));
        assertEquals(6, p.getResult("atomcount", "1"));
        // The exact mass includes the deuterium, about one unit above 46.0419.
        assertEquals(47.0481, p.getExactMass(), 1e-4);
    }

    @Test
    public void fragments() throws Exception {
        // Each fragment gets its own formula, joined by dots in input order, with charges left
        // out.
        assertEquals("Na.Cl", plugin("[Na+].[Cl-]").getDotDisconnectedFormula());
        assertEquals("C2H5DO.H2O", plugin("[2H]OCC.O").getDotDisconnectedIsotopeFormula());
        // With single set to true, only the acetate fragment is counted and the sodium is left
        // out.
        assertEquals("C2H3O2", plugin("[Na+].CC(=O)[O-]", "single", "true").getFormula());
    }

    @Test
    public void formulaInput() throws Exception {
        ElementalAnalyserPlugin p = plugin(null);
        // A string argument is read as a formula, not as SMILES.
        p.setMolecule("C2H5DO");
        assertEquals(47.07, p.getMass(), 0.005);
        assertEquals("C2H5DO", p.getIsotopeFormula());
        p.setMolecule("[13C]H4.H2O");
        assertEquals("[13C]H4.H2O", p.getDotDisconnectedIsotopeFormula());
        // An unknown element, lower case, a bracketed symbol without mass and empty text are each
        // refused with "Invalid formula".
        for (String bad : new String[] {"C2H6Q", "c2", "[C]", ""}) {
            try {
                p.setMolecule(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage().contains("Invalid formula"));
            }
        }
    }

    @Test
    public void refusals() throws Exception {
        try {
            // run refuses an unknown type in the parameters.
            plugin("CCO", "type", "weight");
            fail();
        } catch (PluginException e) {
            assertTrue(e.getMessage().startsWith("Invalid type: weight."));
        }
        try {
            // Asking for an unknown type after run gives a different message.
            plugin("CCO").getResult("weight", 0);
            fail();
        } catch (PluginException e) {
            assertEquals("Unknown type: weight", e.getMessage());
        }
        try {
            // The "*" atom makes a query molecule.
            plugin("CC*");
            fail();
        } catch (PluginException e) {
            assertEquals("Calculation result is not defined for query molecules.", e.getMessage());
        }
        Molecule butane = MolImporter.importMol("CCCC");
        // A repeating unit over the two middle atoms; setMolecule itself refuses it, before any
        // run.
        RepeatingUnitSgroup sru = new RepeatingUnitSgroup(butane, 2);
        sru.add(butane.getAtom(1));
        sru.add(butane.getAtom(2));
        butane.addSgroup(sru);
        try {
            new ElementalAnalyserPlugin().setMolecule(butane);
            fail();
        } catch (PluginException e) {
            assertEquals("Calculation result is not defined for molecules with SRU S-groups.", e.getMessage());
        }
    }
}
