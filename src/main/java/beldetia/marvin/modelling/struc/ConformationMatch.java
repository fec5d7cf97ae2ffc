/*
 * Collects distinct conformations of one molecule from a StructureStream. run pulls each
 * structure, checks through graph invariants that it has the same atoms in the same order as the
 * reference molecule, and passes it to add. add first drops a structure whose rigid-alignment RMSD
 * to the last surviving structure is below the match limit. It can then optimize the structure
 * with a force field and searches the stored conformations for a 3D substructure match. A
 * structure with no match is stored if its energy lies inside the window above the lowest energy.
 * The stored list is shared state read under its own lock, and init, reached through setMolecule
 * or setStrSource, must run before run.
 */
package beldetia.marvin.modelling.struc;

import beldetia.formats.MolExporter;
import beldetia.marvin.alignment.AlignRigidEasy;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Vector;

/**
 * Implements Runnable so run can consume the stream on its own thread while getConformationCount
 * and getRemainingConformations read the stored list inside synchronized blocks.
 */
public class ConformationMatch implements Runnable
{
    /**
     * One value serves both as the RMSD cutoff of the rigid pre-check in add and as the geometry
     * tolerance of the substructure search.
     */
    public static final double DEFAULT_MATCH_LIMIT = 0.5;
    private double matchLimit = DEFAULT_MATCH_LIMIT;
    private Molecule mol = null;
    /**
     * One entry per reference atom: the atom's own index when its graph invariant is unique, or -1
     * when other atoms share the invariant and the search may map it freely.
     */
    private int[] frozenmatch = null;
    private StructureStream strSource = null;
    private Substructure3DSearch sss = new Substructure3DSearch();
    private Vector<Molecule> conformations = new Vector<Molecule>();
    /**
     * Graph invariants of the reference molecule, compared atom by atom with those of every
     * streamed structure in run.
     */
    private int[] grinv = null;
    private boolean automatic = false;
    private ForceField ff = null;
    private String energyPropertyKey = null;
    /**
     * Caps the number of streamed structures run processes; in automatic mode add and run raise it
     * to three times count.
     */
    private int countLimit = 1000;
    /**
     * A structure is stored only if its energy is below lowestEnergy + energyWindow; an infinite
     * window accepts every energy.
     */
    private double energyWindow = 5.0;
    /**
     * Structures processed by run, incremented after add returns, so add sees 0 only for the first
     * streamed structure.
     */
    private int count = 0;
    private double lowestEnergy = 0.0;
    private int[][] matchlist = null;
    private JQuatFit qfit = null;
    /**
     * Index of the first stored conformation not yet handed out by getRemainingConformations.
     */
    private int takenConformations = 0;
    private boolean setCount = true;
    /**
     * Structures since the last limit change for which add reported no match; run extends the
     * automatic limit only when this is above zero.
     */
    private int ccounter = 0;
    private boolean opt = false;
    /**
     * When true, the reference molecule may be null or empty, no debug trajectory is written, and
     * add never calls getEnergy.
     */
    private boolean hasConformations = false;
    private SimpleCanceller canceller = null;
    /**
     * While true and hasConformations is false, every streamed structure is appended to
     * debugTrajctory.sdf in the working directory.
     */
    private boolean debugTrajectory = true;
    private MolExporter trajExporter = null;
    private ForceField optForceField = null;
    /**
     * Kept between calls to add and rebuilt only when a fresh MMFF94 is created for a structure.
     */
    private GradientOptimization optimizer = null;
    /**
     * run stops once the stored count exceeds this, so up to one more than the limit can be
     * stored; a limit of 10 stops after the 11th.
     */
    private int maxNumberOfConformations = Integer.MAX_VALUE;
    /**
     * Rigid aligner whose reference is the first structure seen, then each structure whose RMSD
     * reached the match limit.
     */
    private AlignRigidEasy align = null;

    /**
     * hasConformations is set only after setMolecule has run init, so an empty molecule is still
     * rejected. With a null molecule init does not run, and grinv and frozenmatch stay null.
     */
    public ConformationMatch(final StructureStream strSource,
            final Molecule mol) {
        this.strSource = strSource;
        if (mol != null) {
            setMolecule(mol);
            setHasConformations(true);
        }
    }

    /**
     * Validates the reference molecule, builds frozenmatch from its graph invariants and
     * configures the substructure search with it as target. Example: invariants {5,7,7,9} group as
     * 5:[0], 7:[1,2], 9:[3], which gives frozenmatch {0,-1,-1,3}.
     */
    private void init()
    {
        if (!hasConformations && (mol == null || mol.isEmpty()))
        {
            throw new UnsupportedOperationException("ConformationMatch cannot run with null or empty molecule.");
        }

        if (mol != null && mol.getFragCount() > 1)
        {
            throw new UnsupportedOperationException("ConformationMatch is not yet implemented for molecules containing more than one fragment. Sorry.");
        }

        // Without a molecule (conformations supplied from outside) there is nothing to match
        // against, and the frozen match stays unset.
        if (mol != null)
        {
            grinv = new int[mol.getAtomCount()];
            mol.getGrinv(grinv, 2);

            // group atom indices by their graph invariant
            int[] tmpatoms = null;
            // Maps each invariant value to the array of atom indices that carry it.
            HashMap multi = new HashMap();
            BitSet multiAtoms = new BitSet();
            for (int i = 0; i < grinv.length; i++)
            {
                int[] atoms = (int[]) multi.get(new Integer(grinv[i]));
                if (atoms != null)
                {
                    // Appends atom i by copying the existing indices into an array one element
                    // longer.
                    tmpatoms = new int[atoms.length + 1];
                    tmpatoms[atoms.length] = i;
                    for (int j = 0; j < tmpatoms.length - 1; j++)
                    {
                        tmpatoms[j] = atoms[j];
                    }
                    multi.put(new Integer(grinv[i]), tmpatoms);
                }
                else
                {
                    tmpatoms = new int[1];
                    tmpatoms[0] = i;
                    multi.put(new Integer(grinv[i]), tmpatoms);
                }
            }

            // Marks every atom whose invariant is shared with at least one other atom.
            for (int i = 0; i < grinv.length; i++)
            {
                int[] atoms = (int[]) multi.get(new Integer(grinv[i]));
                if (atoms != null && atoms.length > 1)
                {
                    multiAtoms.set(i);
                }
            }
            // atoms with a unique invariant are matched to themselves, symmetric ones are left free (-1)
            frozenmatch = new int[mol.getAtomCount()];
            int k = 0;
            for (int i = 0; i < mol.getAtomCount(); i++)
            {
                if (multiAtoms.get(i))
                {
                    frozenmatch[i] = -1;
                }
                else
                {
                    frozenmatch[i] = i;
                }
            }

            sss.setTarget(mol);
            ErrPrint.errPrint("Frozen match:", frozenmatch);
            ErrPrint.errPrint("GrInv", grinv);
            sss.setFrozenMatch(frozenmatch);
            sss.setIgnoreGeometryMatching(false, getMatchLimit());
            sss.setIgnoreExactMatching(false);
        }

        // Starts counting new structures from zero on every (re)initialisation.
        ccounter = 0;
        // In manual mode a count limit of zero means no limit.
        if (!automatic && countLimit == 0)
        {
            setCountLimit(Integer.MAX_VALUE);
        }
    }

    /**
     * Streams structures into add until the stream ends, a canceller or a STOP file intervenes,
     * the count limit is reached, or the stored count exceeds the maximum. strSource.exit is
     * called on every way out of the loop except the exception thrown for a mismatched molecule.
     */
    public void run()
    {

        strSource.setMolecule(mol);
        // Without a force field the energies are read from the property key in getEnergy.
        if (ff != null)
        {
            ff.init(mol);
        }

        set_count: while (strSource.hasNext())
        {
            if (getCanceller() != null && getCanceller().isCancelled())
            {
                System.err.println("Cancel.");
                strSource.exit();
                return;
            }

            // A file named STOP in the working directory ends the run; it is checked before every
            // structure.
            File stopFile = new File("STOP");
            if (stopFile.exists())
            {
                System.err.println("File STOP was found, exit.");
                strSource.exit();
                return;
            }

            // The test is strict, so with a limit of 1000 structures for counts 0 to 1000 are
            // processed, 1001 in all. In automatic mode, if a new structure arrived since the last
            // change, count 1001 raises the limit to 3003 instead of stopping.
            if (count > countLimit)
            {
                if (automatic && setCount && ccounter>0)
                {
                    setCountLimit(count * 3);
                    ccounter = 0;
                }
                else
                {
                    if (automatic)
                    {
                        System.err.println("Automatic count limit " + countLimit
                                + " reached.");
                        break set_count;
                    }
                    else
                    {
                        System.err.println("Count limit " + countLimit
                                + " reached.");
                        break set_count;
                    }
                }
            }

            // Written to the trajectory before any check, so rejected and mismatched structures
            // appear in the file too.
            Molecule qmol = strSource.next();
            if (debugTrajectory && !hasConformations())
            {
                if (trajExporter == null)
                {
                    try
                    {
                        trajExporter = new MolExporter(
                                "debugTrajctory.sdf", "sdf");
                    }
                    catch (final MolExportException e)
                    {
                        e.printStackTrace();
                    }
                    catch (final IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                // An exporter that could not be created writes nothing.
                if (trajExporter != null)
                {
                    try
                    {
                        trajExporter.write(qmol);
                    }
                    catch (final MolExportException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Atoms must appear in the same order as in the reference. A constant offset taken at
            // atom 0 is allowed: reference {5,7} against streamed {8,10} gives shft 3, and 10
            // equals 7+3. Any later mismatch throws.
            if (mol != null
                    && qmol.getAtomCount() == mol.getAtomCount())
            {
                int[] qgrinv = new int[qmol.getAtomCount()];

                qmol.getGrinv(qgrinv, 2);
                int shft = 0;
                for (int i = 0; i < qgrinv.length; i++){
                    if (qgrinv[i] != grinv[i] + shft)
                    {
                        if (i != 0)
                        {
                            throw new UnsupportedOperationException("ConformationMatch can only be applied to conformations of the SAME molecule.");
                        }
                        else
                        {
                            shft = qgrinv[i] - grinv[i];
                        }
                    }
                }
            }
            else if (mol != null)
            {
                throw new UnsupportedOperationException("ConformationMatch can only be applied to conformations of the SAME molecule.");
            }

            // add returns true for a structure that matched nothing stored, even if the energy
            // window kept it out.
            if (add(qmol))
            {
                qfit = new JQuatFit(ConformerEquivalenceUtils.getMolCoordinates(qmol));
                ccounter++;
            }
            // Checked after add so the structure that crossed the maximum is still stored before
            // the run stops.
            synchronized (conformations)
            {
                if (conformations.size() > maxNumberOfConformations)
                {
                    strSource.exit();
                    return;
                }
            }
            count++;
        }
        strSource.exit();
    }

    /**
     * A set property key wins over the force field, and its value must parse as a double.
     * Otherwise the force field is initialised on m if needed, evaluated at m's flattened
     * coordinates, and its result is also written to m as Conformation_Energy.
     */
    public double getEnergy(Molecule m)
    {
        double energy = 0.0;
        if (getEnergyPropertyKey() != null)
        {
            energy = Double.parseDouble(m.getProperty(getEnergyPropertyKey()));
            System.err.println("Energy from property is "+energy);
        }
        else if (getFf() != null)
        {
            if (!getFf().isInit()) {
                getFf().init(m);
            }
            ff.setCrd(getCoords(m));
            energy = ff.getEnergy();
            System.err.println("Calculated energy is "+energy);
            m.setProperty("Conformation_Energy", Double.toString(energy));
        }
        else
        {
            throw new UnsupportedOperationException(
                    "No way to get the energy of the conformation in ConformationMatch, set the proper property key or forcefield.");
        }
        return energy;
    }

    /**
     * Returns false when qmol is a duplicate by RMSD or substructure match, when optimization
     * fails, or when storing it exceeded the maximum; otherwise true, even if the energy window
     * kept it out of storage.
     */
    public boolean add(Molecule qmol)
    {
        // The first structure ever passed becomes the alignment reference.
        if (align == null)
        {
            align = new AlignRigidEasy();
            align.setReference(qmol);
        }

        int size = 0;
        synchronized (conformations)
        {
            size = conformations.size();
            if (conformations == null)
            {
                conformations = new Vector<Molecule>();
            }
        }

        boolean clone = true;
        // Rigid screen against the last surviving structure: an RMSD below the match limit marks a
        // duplicate. A NaN RMSD fails the comparison, so that structure is kept going.
        if (size > 0)
        {
            if (matchlist == null)
            {
                matchlist = new int[2][qmol.getAtomCount()];
                for (int i = 0; i < matchlist[0].length; i++)
                {
                    matchlist[0][i] = i;
                    matchlist[1][i] = i;
                }
            }
            align.setRotatable(qmol);
            align.align();
            double dev = align.rmsd();
            if (Double.isNaN(dev))
            {
                System.err.println("Alignement failed due to NaN.");
            }
            if (dev < getMatchLimit())
            {
                return false;
            }
            // The reference moves to every structure that passes this screen, whatever happens to
            // it afterwards.
            align.setReference(qmol);
        }

        optForceField = null;
        double[] saveVariables = null;
        if (isOpt())
        {
            try
            {
                // A shared force field has its variables saved so they can be restored after
                // optimizing this structure; without one, a fresh MMFF94 is built on qmol.
                optForceField = getFf();
                if (optForceField == null)
                {
                    // A new force field for this conformation, with its own optimizer.
                    optForceField = new MMFF94();
                    optForceField.init(qmol);
                    optForceField.setCrd(getMolCoordinates(qmol));
                    optimizer = null;
                }
                else
                {
                    if (!optForceField.isInit())
                    {
                        optForceField.init(qmol);
                    }
                    saveVariables = JLinAlg.VectCopy(optForceField.getVariables());
                    optForceField.setCrd(getMolCoordinates(qmol));
                }
                if (optimizer == null)
                {
                    optimizer = new GradientOptimization(optForceField);
                }
            }
            catch (MMFF94Exception e1)
            {
                // Without a force field the conformation cannot be optimized, so it is rejected.
                e1.printStackTrace();
                return false;
            }
            try
            {
                optimizer.setVerboseLevel(1);
                // Optimization continues until the gradient RMS falls to 1e-5; a false result or
                // exception rejects the structure.
                optimizer.setGradientRMSLimit(1.0e-5);

                // If the optimization does not converge or fails, the conformation is rejected.
                // Nothing is stored and the accepted counter is not incremented.
                if (!optimizer.run())
                {
                    return false;
                }
            }
            catch (GradientOptimization.GradientOptimizationException e)
            {
                e.printStackTrace();
                return false;
            }

            // From here on qmol is the force field's molecule with the optimized coordinates, not
            // the structure passed in.
            qmol = optForceField.getMoleculeWithLastUsedCoordinates();
            if (getEnergyPropertyKey() == null)
            {
                // Setting the default key changes the field for later calls, so getEnergy then
                // reads this property.
                setEnergyPropertyKey("MMFF94_Energy");
            }
            qmol.setProperty(getEnergyPropertyKey(), Double.toString(optForceField.getEnergy()));
            // restore the shared force field's previous coordinates
            if (saveVariables != null)
            {
                // Puts the shared force field back on the coordinates it had before this
                // optimization.
                optForceField.setCrd(saveVariables);
            }
            clone = true;
        }

        boolean found = false;
        if (size > 0)
        {
            // clone is true on every path that reaches this test, so the query is always a clone
            // of qmol.
            if (qmol != mol && !clone)
            {
                sss.setQuery(qmol);
            }
            else
            {
                clone = true;
                sss.setQuery(qmol.cloneMolecule());
            }
            sss.setQueryCoordinates(ConformerEquivalenceUtils.getMolCoordinates(qmol));

            int nConf = conformations.size();

            found = false;
            double[][] mtcoords = null;
            // Searches stored conformations from newest to oldest and stops at the first one the
            // 3D substructure search matches. Frozen match and tolerance are reapplied for each
            // target.
            iterate_storage: for (int i = nConf - 1; i >= 0; i--)
            {
                sss.setTarget(conformations.elementAt(i));
                double[][] tcoords = ConformerEquivalenceUtils.getMolCoordinates(conformations.elementAt(i));
                sss.setTargetCoordinates(ConformerEquivalenceUtils.getMolCoordinates(conformations.elementAt(i)));
                sss.setIgnoreGeometryMatching(false, getMatchLimit());
                sss.setIgnoreExactMatching(false);
                sss.setFrozenMatch(frozenmatch);
                found = found || sss.findFirst();
                if (found)
                {
                    // Pairs the search result with the identity mapping of qmol's atoms to run a
                    // quaternion fit onto the matched conformation.
                    int[] res = sss.getResult();
                    int[] orig = new int[qmol.getAtomCount()];
                    for (int j = 0; j < orig.length; j++)
                    {
                        orig[j] = j;
                    }
                    int[][] matches = new int[2][];
                    matches[1] = orig;
                    matches[0] = res;
                    mtcoords = tcoords;
                    JQuatFit q = new JQuatFit(mtcoords);
                    q.quatfit(ConformerEquivalenceUtils.getMolCoordinates(qmol), matches);
                }
                if (found){
                    break iterate_storage;
                }
            }
        }
        if (found)
        {
            return !found;
        }
        // Energy comes from an already initialised force field at qmol's coordinates, otherwise
        // from getEnergy when hasConformations is false, and stays 0.0 otherwise.
        double energy = 0.0;
        if (getFf() != null && getFf().isInit())
        {
            getFf().setCrd(getMolCoordinates(qmol));
            energy = getFf().getEnergy();
        }
        else if (!hasConformations())
        {
            energy = getEnergy(qmol);
        }
        // The lowest energy is taken from the first streamed structure only. Example: -120.0 with
        // a window of 5.0 accepts energies below -115.0.
        if (count == 0)
        {
            setLowestEnergy(energy);
        }

        if (!found && (Double.isInfinite(energyWindow)
                        || energy < lowestEnergy + energyWindow))
        {
            System.err.println("Energy of the new conformation is: " + energy);
            synchronized (conformations)
            {
                if (clone)
                {
                    conformations.addElement(qmol.cloneMolecule());
                }
                else
                {
                    conformations.addElement(qmol);
                }
                System.err.println("Storage size is " + conformations.size() + " at "+count);
            }
            // Keeps the automatic limit at three times the count: at count 400 a limit of 1000
            // becomes 1200.
            if (automatic && count * 3 > countLimit)
            {
                setCountLimit(count * 3);
                setCount = true;
                ccounter = 0;
            }
            if (conformations.size() > maxNumberOfConformations)
            {
                return false;
            }
        }
        return !found;
    }


    /**
     * Flattens coordinates to x, y, z per atom, read through ConformerEquivalenceUtils.
     */
    private double[] getCoords(Molecule mol) {
        double[][] coord=ConformerEquivalenceUtils.getMolCoordinates(mol);
        double[] crd=new double[coord.length*3];
        for (int i=0; i<coord.length;i++){
            crd[i*3]=coord[i][0];
            crd[i*3+1]=coord[i][1];
            crd[i*3+2]=coord[i][2];
        }
        return crd;
    }

    /**
     * Vector.toArray returns a new larger array if the list grew after the size was read.
     */
    public Molecule[] getConformations()
    {
        Molecule[] confs = new Molecule[getConformationCount()];
        return (Molecule[]) conformations.toArray(confs);
    }

    /**
     * Returns only conformations stored since the previous call. Example: with 5 stored and 3
     * taken it returns entries 3 and 4 and sets the taken count to 5.
     */
    public Molecule[] getRemainingConformations()
    {
        Molecule[] confs = null;
        synchronized (conformations)
        {
            confs = new Molecule[conformations.size() - takenConformations];
            for (int i = 0; i < confs.length; i++)
            {
                confs[i] = (Molecule) conformations.elementAt(i
                        + takenConformations);
            }
            takenConformations = conformations.size();
        }
        return confs;
    }

    public int getConformationCount()
    {
        int size;
        synchronized (conformations)
        {
            size = conformations.size();
        }
        return size;
    }

    /**
     * add sets the same tolerance on the search again for every target, so this value also governs
     * later calls.
     */
    public void setMatchLimit(double matchLimit)
    {
        this.matchLimit = matchLimit;
        sss.setIgnoreGeometryMatching(false, matchLimit);
    }

    public double getMatchLimit()
    {
        return matchLimit;
    }

    /**
     * Runs init, which throws for a multi-fragment molecule, or for a null or empty one unless
     * hasConformations is set.
     */
    public void setMolecule(Molecule mol)
    {
        this.mol = mol;
        init();
    }

    public Molecule getMol()
    {
        return mol;
    }

    /**
     * Also reruns init, rebuilding frozenmatch and resetting ccounter.
     */
    public void setStrSource(StructureStream strSource)
    {
        this.strSource = strSource;
        init();
    }

    public StructureStream getStrSource()
    {
        return strSource;
    }

    public void setAutomatic(boolean automata)
    {
        automatic = automata;
    }

    public boolean isAutomatic()
    {
        return automatic;
    }

    public ForceField getFf()
    {
        return ff;
    }

    public void setFf(ForceField ff)
    {
        this.ff = ff;
    }

    public String getEnergyPropertyKey()
    {
        return energyPropertyKey;
    }

    public void setEnergyPropertyKey(String eneergyPropertyKey)
    {
        this.energyPropertyKey = eneergyPropertyKey;
    }

    public int getCountLimit()
    {
        return countLimit;
    }

    public void setCountLimit(int countLimit)
    {
        System.err.println("Set count limit to " + countLimit);
        this.countLimit = countLimit;
    }

    /**
     * The long is widened to float for Math.round, which returns an int, so large values lose
     * precision and values beyond int range become Integer.MAX_VALUE.
     */
    public void setCountLimit(long countLimit)
    {
        System.err.println("Set count limit to " + countLimit);
        this.countLimit = Math.round(countLimit);
    }

    public double getEnergyWindow()
    {
        return energyWindow;
    }

    public void setEnergyWindow(double energyWindow)
    {
        this.energyWindow = energyWindow;
    }

    /**
     * Replaces the list that add compares against and appends to; takenConformations is left
     * unchanged.
     */
    public void setConformations(Vector<Molecule> conformations)
    {
        this.conformations = conformations;
    }

    /**
     * add overwrites this value when it handles the first streamed structure.
     */
    public void setLowestEnergy(double lowestEnergy)
    {
        this.lowestEnergy = lowestEnergy;
    }

    public double getLowestEnergy()
    {
        return lowestEnergy;
    }

    public void setOpt(boolean opt)
    {
        this.opt = opt;
    }

    public boolean isOpt()
    {
        return opt;
    }

    public void setHasConformations(boolean hasConformations)
    {
        this.hasConformations = hasConformations;
    }

    public boolean hasConformations()
    {
        return hasConformations;
    }

    public void setCanceller(SimpleCanceller canceller)
    {
        this.canceller = canceller;
    }

    public SimpleCanceller getCanceller()
    {
        return canceller;
    }

    /**
     * Flat layout with three values per atom: atom i's x, y and z sit at 3i, 3i+1 and 3i+2, so
     * atom 1's y is at index 4.
     */
    public static double[] getMolCoordinates(Molecule m){
        double[] coord=new double[3*m.getAtomCount()];
        MolAtom atom;
        for (int i=0;i<m.getAtomCount();i++)
        {
            atom=m.getAtom(i);
            int ij=3*i;
            coord[ij]=atom.getX();
            ij++;
            coord[ij]=atom.getY();
            ij++;
            coord[ij]=atom.getZ();
        }
        return coord;
    }

    /**
     * coord must hold at least three values per atom in the same flat layout as getMolCoordinates.
     */
    public static void setMolCoordinates(double[] coord, Molecule m){
        MolAtom atom;
        for (int i=0;i<m.getAtomCount();i++)
        {
            atom=m.getAtom(i);
            int ij=3*i ;
            atom.setX(coord[ij]);
            ij++;
            atom.setY(coord[ij]);
            ij++;
            atom.setZ(coord[ij]);
        }
    }

    public void setMaxNumberOfConformations(int maxNumberOfConformations)
    {
        this.maxNumberOfConformations = maxNumberOfConformations;
    }

    public int getMaxNumberOfConformations()
    {
        return maxNumberOfConformations;
    }
}
