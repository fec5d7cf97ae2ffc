package beldetia.marvin.modelling.linalg.internals;

import beldetia.common.util.IntVector;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 *
 * The idea is to have a class that can keep a set of internal coordinates consistently apply operations on them.
 * Some methods may have input arguments that contain bitsets of internal coordinates.
 * In this case the encoding rule is as follows:
 * <ul><li>If the BitSet contains a 0 as a parameter, this refers to the first internal in the
 * list that is returned by getInternals() or getK().</li>
 * <li>@TODO Check is this is zero or one based! It is stated for now as zero based</li></ul>
 *
 */
public class InternalCoordinateSystem  implements Runnable {

    private static final long serialVersionUID = 4527128927692628679L;

    private double[] cartesianCoordinates = null;


    /**
     * Atomic masses used for mass weighted coordinates.
     */
    private double[] masses = null;

    private boolean validBMatrix = false;

    private boolean validDefinition = false;

    /**
     * True if mass weighted coordinates used.
     */
    private boolean massWeighted = false;

    /**
     * The B Matrix.
     */
    private InternalCoordinate.BMatrixLine[] bMatrix = null;

    /**
     * If true (default false) bond angles above the linear bend limit are
     * substituted by the cosine of the angle; otherwise defining such an angle
     * throws an exception.
     */
    private boolean cosAngleEnabled = false;

    /**
     * Indicates if the automatic definition of dihedrals is enabled
     */
    private boolean dihedralEnabled = true;

    /**
     * Indicates if the automatic definition of out-of-plane coordinates is
     * enabled
     */
    private boolean outOfPlaneEnabled = true;


    /**
     * Indicates if the automatic definition of bond angles is enabled
     */
    private boolean bondAngleEnabled = true;


    /**
     * Indicates if the automatic definition of bond stretches is enabled
     */
    private boolean bondStretchEnabled = true;
    private double linearBondAngleLimit = Math.PI - Math.PI / 180;
    /**
     * the close atom connectivity of the system (1,2 and 1,3 atom pairs)
     */
    private BitSet[] closeAtoms = null;
    /**
     * the close atom connectivity of the system for the 1,4 atom pairs
     */
    private BitSet[] close14Atoms = null;
    /**
     * The molecule to be treated
     */
    private Molecule m = null;
    /**
     * The internal coordinates keyed by getKeyForInternalCoordinate()
     */
    private HashMap internalCoordHashMap = null;

    /**
     * The internal coordinates
     */
    private Vector internalCoordVector = null;

    /**
     * A data structure for the projection matrix
     */

    private Projector projector = null;

    private JLinAlg.Matrix gInverse = null;
    /**
     * TODO
     * define a better inner class
     *
     */
    private class Projector implements Runnable {

        JLinAlg.Matrix gInverse = null;

        public void run() {
        }
    }


    public JLinAlg.Matrix getGInverse() {
        return gInverse;
    }

    public void setGInverse(JLinAlg.Matrix gInverse) {
        this.gInverse = gInverse;
    }

    ///////////////CONSTRUCTORS///////////////////////////////

    /**
     * Empty Constructor
     */
    public InternalCoordinateSystem() {
        internalCoordVector = new Vector();
    }

    /**
     * Constructs an internal coordinate system from the coordinates of the molecule.
     *
     * @param m
     */
    public InternalCoordinateSystem(Molecule m) {
        internalCoordVector = new Vector();
        setM(m);
    }

    /**
     * Constructs an internal coordinate system for a molecule.
     *
     * @param m
     */
    public InternalCoordinateSystem(Molecule m, int initialCapacity) {
        internalCoordVector = new Vector(initialCapacity);
        setM(m);
    }

    public static InternalCoordinate[] getCoolInternals(Molecule mol) {

        InternalCoordinateSystem ics = new InternalCoordinateSystem(mol);

        InternalCoordinateSystem cq = new InternalCoordinateSystem(mol);

        BitSet ringAtoms = new BitSet();

        int[][] sSSR = mol.getSSSR();
        for (int i = 0; i < sSSR.length; i++) {
            for (int j = 0; j < sSSR[i].length; j++) {
                ringAtoms.set(sSSR[i][j]);
            }

        }

        // bond lengths
        InternalCoordinate[] bondInternals = ics.getInternalsForType(1);
        // Every bond stretch is kept unchanged in the result; only the angles are recombined.
        for (int i = 0; i < bondInternals.length; i++) {
            cq.addInternalCoordinate(bondInternals[i]);
        }

        int[][] cTab = mol.getCtab();
        BitSet ringBonds = new BitSet();
        int[][] lsSSR = mol.getSSSR();
        for (int i = 0; i < lsSSR.length; i++) {
            for (int j = 0; j < lsSSR[i].length; j++) {
                ringAtoms.set(lsSSR[i][j]);
            }
        }


        // bond angles
        InternalCoordinate[] angles = ics.getInternalsForType(2);
        // Angles with the same centre atom are collected into qTmp before each group is processed.
        Internals.GeneralCombinedInternal qTmp = new Internals.GeneralCombinedInternal(cq.getCartesianCoordinates());
        int iCenter = -1;
        for (int i = 0; i < angles.length; i++) {
            int ic = angles[i].getAtomIndeces()[1];

            if (iCenter == -1) {
                iCenter = ic;
            }

            ErrPrint.errPrint("Next angle:", angles[i].getAtomIndeces());

            if (ic == iCenter)
                qTmp.add(angles[i], 0);

            // A group of angles is closed when the centre atom changes or the last angle is
            // reached. This relies on angles for one centre arriving consecutively, which is the
            // order run() generates them in.
            if (ic != iCenter || i == angles.length - 1) {
                InternalCoordinate[] localAng = qTmp.getComponentInternals();
                int nAng = localAng.length;
                System.err.println("Number of primitive internals in this combination is " + nAng);
                // Six angles around an atom with four neighbours are taken as a tetrahedral
                // centre. Only this case receives combined coordinates.
                if (nAng == 6 && cTab[iCenter].length == 4) {
                    System.err.println("Tetrahedral!");
                    int[] atoms = qTmp.getAtomIndeces();
                    IntVector r = new IntVector();
                    IntVector chain = new IntVector();
                    for (int j = 0; j < atoms.length; j++) {
                        if (ringAtoms.get(atoms[j])) {
                            r.addElement(atoms[j]);
                        }
                        if (ringAtoms.get(atoms[j]) == false && cTab[atoms[j]].length > 1) {
                            chain.add(atoms[j]);
                        }

                    }


                    BitSet ringAng = new BitSet();
                    BitSet chainAng = new BitSet();

                    for (int j = 0; j < localAng.length; j++) {
                        int a1 = localAng[j].getAtomIndeces()[0];
                        int a3 = localAng[j].getAtomIndeces()[2];
                        if (ringAtoms.get(iCenter) && ringAtoms.get(a1) && ringAtoms.get(a3)) {
                            ringAng.set(j);
                        }
                        if (chain.contains(iCenter) && chain.contains(a1) && chain.contains(a3)) {
                            chainAng.set(j);
                        }
                    }

                    System.err.println("Next q contains " + ringAng.cardinality()
                            + "ring angles and " + chainAng.cardinality() + " chain angles.");

                    if (r.size() == 2 || chain.size() == 2) {
                        //(cyclic)-CH2- or (cyclic)=CH2
                        int[] aMark = new int[localAng.length];

                        for (int j = 0; j < localAng.length; j++) {


                        }


                    }

                    int rc = ringAng.cardinality() + chainAng.cardinality();

                    if (rc == 0) {
                        //probably a methyl
                        System.err.println("Set up -CH3 type coordinates");
                        int joint = atoms[0];
                        for (int j = 0; j < atoms.length; j++) {
                            if (cTab[atoms[j]].length > 1) {
                                joint = atoms[j];
                                break;
                            }
                        }

                        System.err.println("Joint is: " + joint);

                        // The joint is searched again here, over the end atoms of the local
                        // angles, and this result overrides the one from the loop above.
                        joint = atoms[0];
                        for (int j = 0; j < localAng.length; j++) {
                            int a1 = localAng[j].getAtomIndeces()[0];
                            int a3 = localAng[j].getAtomIndeces()[2];
                            if (cTab[a1].length > 1) {
                                joint = a1;
                                break;
                            }
                            if (cTab[a3].length > 1) {
                                joint = a3;
                                break;
                            }
                        }

                        System.err.println("Joint is: " + joint);


                        BitSet ambrella = new BitSet(localAng.length);
                        for (int j = 0; j < localAng.length; j++) {
                            int a1 = localAng[j].getAtomIndeces()[0];
                            int a3 = localAng[j].getAtomIndeces()[2];
                            if (a1 == joint || a3 == joint)
                                ambrella.set(j);
                            System.err.println("Set ambrella (" + a1 + " " + a3 + ") at " + j);

                        }
                        ErrPrint.errPrintAtomList("Ambrella:", ambrella);
                        // A methyl centre should give exactly three angles that contain the joint;
                        // any other count is reported, but processing still goes on.
                        if (ambrella.cardinality() != 3) {
                            System.err.println("Internal error in CH3");
                            ErrPrint.errPrintAtomList("Ambrella: (" + ambrella.cardinality() + ") ", ambrella);
                        }
                        int[] ch3Ang = new int[localAng.length];
                        //get ambrella to the first 3
                        int j = -1;
                        int ij = 0;
                        // The three umbrella angles (those that contain the joint atom) are placed
                        // first in ch3Ang, in ascending index order.
                        for (j = ambrella.nextSetBit(++j); j != -1; j = ambrella.nextSetBit(++j)) {
                            ch3Ang[ij] = j;
                            ij++;
                        }

                        j = -1;
                        int ia = 0;
                        // The remaining slots are filled with the non-umbrella angles in ascending
                        // order; ia skips over indices already taken by the umbrella.
                        while (ij < localAng.length) {

                            while (ambrella.get(ia))
                                ia++;
                            ch3Ang[ij] = ia;
                            ia++;

                            ij++;
                        }
                        ErrPrint.errPrint("Sorted angles:", ch3Ang);

                        InternalCoordinate[] ch3 = new InternalCoordinate[localAng.length];
                        for (int k = 0; k < ch3.length; k++) {
                            ch3[k] = localAng[ch3Ang[k]];
                        }

                        // Five combinations are built from the six angles: the sum of the three
                        // non-umbrella angles minus the three umbrella angles, then 2,-1,-1 and
                        // 1,-1 over the non-umbrella angles (slots 3-5), and the same pair over
                        // the umbrella angles (slots 0-2). The coeff array is written up to index
                        // 5, so this assumes exactly six angles.
                        for (int k = 0; k < 5; k++) {
                            double[] coeff = new double[ch3.length];
                            switch (k) {
                                case 0: {
                                    coeff[0] = -1;
                                    coeff[1] = -1;
                                    coeff[2] = -1;
                                    coeff[3] = 1;
                                    coeff[4] = 1;
                                    coeff[5] = 1;
                                    break;
                                }
                                case 1: {
                                    coeff[3] = 2;
                                    coeff[4] = -1;
                                    coeff[5] = -1;
                                    break;
                                }
                                case 2: {
                                    coeff[4] = 1;
                                    coeff[5] = -1;
                                    break;
                                }
                                case 3: {
                                    coeff[0] = 2;
                                    coeff[1] = -1;
                                    coeff[2] = -1;
                                    break;
                                }
                                case 4: {
                                    coeff[1] = 1;
                                    coeff[2] = -1;
                                    break;
                                }
                                default: {
                                    System.err.println("Internal error in getCool.");
                                }
                            }
                            Internals.GeneralCombinedInternal qch3i = new Internals.GeneralCombinedInternal(ch3[0].getCartesianCoordinates(), ch3, coeff);

                            ErrPrint.errPrint("Coefficients are:", coeff);
                            cq.addInternalCoordinate(qch3i);
                        }

                    }
                }
                // A fresh accumulator is started with the current angle, which belongs to the next
                // centre.
                qTmp = new Internals.GeneralCombinedInternal(cq.getCartesianCoordinates());
                iCenter = ic;
                qTmp.add(angles[i], 0);

            }

        }


        return cq.getInternalCoordinates();

    }
    ///////////METHODS///////////////////////////////////

    public void run() {

        if (m == null) {
            throw new UnsupportedOperationException("Cannot define internal coordinates for null molecule.");
        }


        // Clearing the definition also empties the vector, so repeated runs do not pile up
        // duplicate coordinates.
        setValidDefinition(false);

        MolBond[] bonds = m.getBondArray();

        if (isBondStretchEnabled()) {
            for (int i = 0; i < bonds.length; i++) {
                int[] indeces = new int[2];
                indeces[0] = m.indexOf(bonds[i].getAtom1());
                indeces[1] = m.indexOf(bonds[i].getAtom2());
                Internals.InternalBondLength qbl = new Internals.InternalBondLength(getCartesianCoordinates(),
                        indeces);
                internalCoordVector.addElement(qbl);

            }
        }

        int[][] cTab = m.getCtab();

        if (isBondAngleEnabled()) {
            for (int i = 0; i < cTab.length; i++) {
                for (int j = 0; j < cTab[i].length; j++) {
                    int i1 = cTab[i][j];
                    for (int k = j + 1; k < cTab[i].length; k++) {
                        int i3 = cTab[i][k];
                        int[] indeces = new int[3];
                        indeces[0] = i1;
                        indeces[1] = i;
                        indeces[2] = i3;
                        InternalCoordinate qba;
                        qba = new Internals.InternalBondAngle(getCartesianCoordinates(), indeces);
                        // near-linear angles are replaced by the cosine of the angle
                        if (qba.getValue() > getLinearBendLimit()) {
                            if (isCosAngleEnabled())
                                qba = new Internals.InternalCosAngle(getCartesianCoordinates(), indeces);
                            else
                                throw new UnsupportedOperationException("Linear bend I and II has"
                                        + " not been implemented yet, enable cosAngle instead.");
                        }
                        internalCoordVector.addElement(qba);

                    }
                }

            }
        }

//Adding out-of-plane coordinates (simple ones)
        if (isOutOfPlaneEnabled()) {
            for (int i = 0; i < cTab.length; i++) {
                // Only atoms with exactly three neighbours get out-of-plane coordinates: three of
                // them, one with each neighbour in the last position.
                if (cTab[i].length == 3) {
                    int i1 = cTab[i][0];
                    int i2 = cTab[i][1];
                    int i3 = cTab[i][2];
                    int[] indeces = new int[4];
                    indeces[0] = i1;
                    indeces[1] = i;
                    indeces[2] = i2;
                    indeces[3] = i3;
                    Internals.InternalOutOfPlaneAngle oopb =
                            new Internals.InternalOutOfPlaneAngle(getCartesianCoordinates(),
                                    indeces);
                    internalCoordVector.addElement(oopb);

                    indeces = new int[4];
                    indeces[0] = i1;
                    indeces[1] = i;
                    indeces[2] = i3;
                    indeces[3] = i2;
                    oopb =
                            new Internals.InternalOutOfPlaneAngle(getCartesianCoordinates(),
                                    indeces);
                    internalCoordVector.addElement(oopb);

                    indeces = new int[4];
                    indeces[0] = i2;
                    indeces[1] = i;
                    indeces[2] = i3;
                    indeces[3] = i1;
                    oopb =
                            new Internals.InternalOutOfPlaneAngle(getCartesianCoordinates(),
                                    indeces);
                    internalCoordVector.addElement(oopb);
                }
            }
        }


        if (isDihedralEnabled()) {

            for (int i = 0; i < bonds.length; i++) {
                int i1 = m.indexOf(bonds[i].getAtom1());
                int i2 = m.indexOf(bonds[i].getAtom2());

                for (int j = 0; j < cTab[i1].length; j++) {

                    int ja = cTab[i1][j];

                    for (int k = 0; k < cTab[i2].length; k++) {

                        int ka = cTab[i2][k];

                        // Skips degenerate quadruples in which an end atom is the same as the
                        // other end or the far bond atom, as happens in 3-rings or when a
                        // neighbour is the bond partner.
                        if (ja != ka && ja != i2 && ka != i1) {
                            int[] indeces = new int[4];
                            indeces[0] = ja;
                            indeces[1] = i1;
                            indeces[2] = i2;
                            indeces[3] = ka;
                            int[] ind1 = {ja, i1, i2};
                            int[] ind2 = {i1, i2, ka};
                            // skip dihedrals with a near-linear bond angle


                            if (new Internals.InternalBondAngle(getCartesianCoordinates(), ind1).getValue() >= linearBondAngleLimit)
                                continue;
                            if (new Internals.InternalBondAngle(getCartesianCoordinates(), ind2).getValue() >= linearBondAngleLimit)
                                continue;


                            Internals.InternalDihedralAngle qd =
                                    new Internals.InternalDihedralAngle(getCartesianCoordinates(), indeces);
                            internalCoordVector.addElement(qd);

                        }
                    }
                }
            }
        }

        // The definition is marked valid only at the end; an exception above leaves it invalid and
        // the vector partly filled.
        setValidDefinition(true);

        return;
    }


    public static String getKeyForInternalCoordinate(InternalCoordinate q) {
        // The key is the type number followed by the space-separated canonical indices, e.g. a
        // stretch between atoms 5 and 3 gives "1 3 5".
        String key = Integer.toString(q.getType());
        int[] indx = new int[q.getAtomIndeces().length];
        for (int i = 0; i < indx.length; i++) {
            // The indices are copied so that the canonical swaps below leave the coordinate's own
            // array unchanged.
            indx[i] = q.getAtomIndeces()[i];  //taking care of not ruining internal data
        }

        switch (q.getType()) {
            case 1:
                // Stretch keys order the two atoms ascending, so 3-5 and 5-3 map to the same hash
                // entry.
                if (indx[0] > indx[1]) {
                    int ii = indx[0];
                    indx[0] = indx[1];
                    indx[1] = ii;
                }
                break;
            case 2:
                // Angle (type 2) and type 6 keys swap only the outer atoms; the centre stays at
                // position 1, so 1-2-3 and 3-2-1 share a key.
                if (indx[0] > indx[2]) {
                    int ii = indx[0];
                    indx[0] = indx[2];
                    indx[2] = ii;
                }
                break;
            case 3:


                // Dihedral keys are canonical up to reversal: when the middle pair is descending,
                // both ends and middle are swapped, so a-b-c-d and d-c-b-a give one key.
                if (indx[1] > indx[2]) {
                    int ii = indx[0];
                    indx[0] = indx[3];
                    indx[3] = ii;
                    ii = indx[1];
                    indx[1] = indx[2];
                    indx[2] = ii;
                }
                break;
            case 6:
                if (indx[0] > indx[2]) {
                    int ii = indx[0];
                    indx[0] = indx[2];
                    indx[2] = ii;
                }
                break;

        }
        for (int i = 0; i < indx.length; i++) {
            key += " " + indx[i];
        }
        return key;
    }

    /**
     * Intended to return all internal coordinates matching a search key of the format
     * "Q atomindex [atomindex...]" with numbers or question marks ? as simple wildcards.
     * The search is not implemented, so the returned array is always empty.
     *
     * @param searchKey
     * @return
     */
    public InternalCoordinate[] findInternals(String searchKey) {
        Vector<InternalCoordinate> qv = new Vector();
        HashMap iCSHM = getInternalCoordinateHashMap();
        if (iCSHM == null) {
        }


        InternalCoordinate[] qa = new InternalCoordinate[qv.size()];
        return qv.toArray(qa);
    }

    public InternalCoordinate[] findInternals(int coordType, int[] idx) {
        Vector<InternalCoordinate> qv = new Vector();


        InternalCoordinate[] qa = new InternalCoordinate[qv.size()];
        return qv.toArray(qa);
    }


    /**
     * @return the cartesianCoordinates
     */
    public double[] getCartesianCoordinates() {
        return cartesianCoordinates;
    }

    /**
     * @param cartesianCoordinates the cartesianCoordinates to set
     */
    public void setCartesianCoordinates(double[] cartesianCoordinates) {
        setValidBMatrix(false);
        // The copy goes into the existing array, so the new coordinates must have the same length
        // as the current ones; the no-argument constructor leaves this array null.
        JLinAlg.VectCopy(cartesianCoordinates, this.cartesianCoordinates);
        // Defined internals are given the new coordinates as well, so their values follow the
        // geometry without being redefined.
        if (isValidDefinition()) {
            InternalCoordinate[] q = getInternalCoordinates();
            for (int i = 0; i < q.length; i++) {
                q[i].setCartesianCoordinates(cartesianCoordinates);
            }
        }
    }

    /**
     * @return the masses
     */
    public double[] getMasses() {
        return masses;
    }

    /**
     * @param masses the masses to set
     */
    public void setMasses(double[] masses) {
        if (massWeighted) {
            setValidBMatrix(false);
        }
        this.masses = masses;
    }

    /**
     * @return the validBMatrix
     */
    private boolean isValidBMatrix() {
        return validBMatrix;
    }

    /**
     * @param validBMatrix the validBMatrix to set
     */
    private void setValidBMatrix(boolean validBMatrix) {
        this.validBMatrix = validBMatrix;
    }


    /**
     * @return the internalCoordinates
     */
    public InternalCoordinate[] getInternalCoordinates() {
        // Reading the coordinates triggers a definition run when the current one is invalid.
        if (!isValidDefinition()) {
            run();
        }

        InternalCoordinate[] internals = new InternalCoordinate[internalCoordVector.size()];
        internalCoordVector.toArray(internals);
        return internals;
    }

    /**
     * Same as getInternalCoordinates, but the resulting array contains only internal coordinates
     * of the given type.
     *
     * @param type as defined by the static fields of beldetia.marvin.modelling.linalg.internals.InternalCoordinate
     * @return
     */
    public InternalCoordinate[] getInternalsForType(int type) {
        if (!isValidDefinition()) {
            run();
        }

        int counter = 0;
        for (Iterator iterator = internalCoordVector.iterator(); iterator.hasNext();) {
            InternalCoordinate q = (InternalCoordinate) iterator.next();
            if (q.getType() == type) counter++;
        }
        InternalCoordinate[] internals = new InternalCoordinate[counter];
        counter = 0;
        for (Iterator iterator = internalCoordVector.iterator(); iterator.hasNext();) {
            InternalCoordinate q = (InternalCoordinate) iterator.next();
            if (q.getType() == type) {
                internals[counter] = q;
                counter++;
            }
        }

        return internals;
    }

    /**
     * The hash map is especially useful for keeping the cool internals (e.g. for CH3, CH2)
     * defined in the system. The key is constructed from the type and atom indices.
     * see getKeyForInternalCoordinate()
     *
     * @return the internalCoordHashMap
     */
    public HashMap getInternalCoordinateHashMap() {

        if (!isValidDefinition()) {
            run();
        }
        if (internalCoordHashMap == null) {
            internalCoordHashMap = new HashMap(internalCoordVector.size());
            for (int i = 0; i < internalCoordVector.size(); i++) {
                InternalCoordinate q = (InternalCoordinate) internalCoordVector.elementAt(i);
                internalCoordHashMap.put(getKeyForInternalCoordinate(q), q);
            }
        }

        return internalCoordHashMap;
    }

    /**
     * Replaces the current set of internal coordinates with the new ones passed in the array parameter.
     *
     * @param internalCoordinates the internalCoordinates to set
     */
    public void setInternalCoordinates(InternalCoordinate[] internalCoordinates) {
        //ALERT SERIOUS DRAWBACK !!! THIS METHOD DOES _NOT_ RECOMPUTE CLOSE ATOMS !!!
        internalCoordVector.clear();
        internalCoordVector.addAll(Arrays.asList(internalCoordinates));
        setValidBMatrix(false);
        // The given set is taken as the full definition, so accessors will not regenerate it
        // through run().
        setValidDefinition(true); //@TODO decide whether this is a good idea
        //non-definition means redefinition using the default procedure
        closeAtoms = null;
        close14Atoms = null;
        internalCoordHashMap = null;
    }

    /**
     * Upon adding new internal coordinates the validDefinition status is set to true.
     *
     * @param q
     */
    public void addInternalCoordinate(InternalCoordinate q) {
        internalCoordVector.addElement(q);
        if (internalCoordHashMap != null) {
            internalCoordHashMap.put(getKeyForInternalCoordinate(q), q);
        }
        setValidBMatrix(false);
        closeAtoms = null;
        close14Atoms = null;
        // Adding a coordinate marks the definition valid, so a system built with the no-argument
        // constructor is never auto-filled by run(); that is how getCoolInternals builds cq.
        setValidDefinition(true);


    }


    public boolean removeInternalCoordinate(InternalCoordinate q) {
        if (!isValidDefinition()) {
            //cannot remove anything as this doesn't exist
            return false;
        }
        int idx = internalCoordVector.indexOf(q);

        // A coordinate that is not the same object is looked up by its canonical key instead, so
        // an equivalent coordinate with the same type and atoms can be removed.
        if (idx < 0) {
            //there's no such object here, let's check the hash as well
            HashMap iCSHM = getInternalCoordinateHashMap();
            q = (InternalCoordinate) iCSHM.remove(getKeyForInternalCoordinate(q));
            if (q == null)
                return false;
        }
        // The search is repeated with the object found in the map; if it is not in the vector, the
        // map and the vector disagree.
        idx = internalCoordVector.indexOf(q);

        if (idx < 0) {
            throw new RuntimeException("Internal consistency error in InternalCoordinateSystem.removeInternalCoordinate");
        }

        internalCoordVector.removeElementAt(idx);
        setValidBMatrix(false);
        closeAtoms = null;
        if (internalCoordHashMap != null) {
            internalCoordHashMap.remove(getKeyForInternalCoordinate(q));
        }

        return true;
    }

    /**
     * Replace old internal coordinate with a new one. Note that the redundant but non-defining
     * coordinates remained unchanged. The B matrix is invalidated by the replacement.
     *
     * @param originalCoordinate
     * @param newCoordinate
     * @return
     */
    public boolean replaceInternalCoordinate(InternalCoordinate originalCoordinate, InternalCoordinate newCoordinate) {

        if (!isValidDefinition()) {
            //cannot replace anything as this doesn't exist
            return false;
        }

        int idx = internalCoordVector.indexOf(originalCoordinate);

        if (idx < 0) {
            //there's no such object here, let's check the hash as well
            HashMap iCSHM = getInternalCoordinateHashMap();
            originalCoordinate = (InternalCoordinate) iCSHM.get(getKeyForInternalCoordinate(originalCoordinate));
            if (originalCoordinate == null)
                return false;
        }
        // When the coordinate is not in the vector, idx is -1 and setElementAt fails before the
        // check below is reached.
        idx = internalCoordVector.indexOf(originalCoordinate);
        internalCoordVector.setElementAt(newCoordinate, idx);
        if (internalCoordHashMap != null) {
            String key = getKeyForInternalCoordinate(originalCoordinate);
            internalCoordHashMap.remove(key);
            internalCoordHashMap.put(getKeyForInternalCoordinate(newCoordinate), newCoordinate);
        }

        if (idx < 0) {
            throw new RuntimeException("Internal consistency error in InternalCoordinateSystem.replaceInternalCoordinate");
        }

        setValidBMatrix(false);

        return true;


    }


    /**
     * @return the massWeighted
     */
    public boolean isMassWeighted() {
        return massWeighted;
    }

    /**
     * @param massWeighted the massWeighted to set
     */
    public void setMassWeighted(boolean massWeighted) {
        // The flag can change only when masses are set; with null masses, a request to turn on
        // weighting is ignored.
        if (masses != null && this.massWeighted != massWeighted) {
            setValidBMatrix(false);
            this.massWeighted = massWeighted;
        }
    }

    /**
     * Checks whether the internal coordinate definition is valid.
     *
     * @return the validDefinition
     */
    public boolean isValidDefinition() {
        return validDefinition;
    }

    /**
     * Returns the matrix representation of the transformation between Cartesian and internal coordinates.
     * The B matrix is multiplied by mass converter factors for mass weighted coordinates.
     * @return the bMatrix
     */
    public InternalCoordinate.BMatrixLine[] getBMatrix() {
        if (!isValidDefinition()) {
            run();
        }

        if (!isValidBMatrix()) {
            // When masses are missing they are filled from the molecule's atom masses, one entry
            // per atom.
            if (massWeighted && masses == null) {
                if (m == null)
                    throw new UnsupportedOperationException("Cannot do mass weighting with no masses.");
                masses = new double[m.getAtomCount()];
                for (int i = 0; i < masses.length; i++) {//IGNORING NON-PERMUTABLE ISOTOPES
                    masses[i] = m.getAtom(i).getMass();
                }
            }
            // The line array is reused when its length still matches the number of coordinates;
            // each line is replaced anyway.
            if (bMatrix == null || bMatrix.length != internalCoordVector.size())
                bMatrix = new InternalCoordinate.BMatrixLine[internalCoordVector.size()];

            for (int i = 0; i < internalCoordVector.size(); i++) {
                InternalCoordinate q = (InternalCoordinate) internalCoordVector.elementAt(i);

                bMatrix[i] = q.getBMatrixLine();

            }

            if (isMassWeighted()) {

                for (int i = 0; i < bMatrix.length; i++) {

                    for (int j = 0; j < bMatrix[i].atomIndeces.length; j++) {
                        int ia = bMatrix[i].atomIndeces[j];
                        double mass = getMasses()[ia];
                        // Each line holds three Cartesian elements per atom, in the order of
                        // atomIndeces, and each of them is divided by that atom's mass.
                        bMatrix[i].lineElements[j * 3] /= mass;
                        bMatrix[i].lineElements[j * 3 + 1] /= mass;
                        bMatrix[i].lineElements[j * 3 + 2] /= mass;
                    }

                }
            }
        }


        return bMatrix;
    }

    /**
     * @return the cosAngleEnabled
     */
    public boolean isCosAngleEnabled() {
        return cosAngleEnabled;
    }

    /**
     * @param cosAngleEnabled the cosAngleEnabled to set
     */
    public void setCosAngleEnabled(boolean cosAngleEnabled) {
        if (this.cosAngleEnabled != cosAngleEnabled)
            setValidDefinition(false);
        this.cosAngleEnabled = cosAngleEnabled;
    }


    /**
     * @return the m
     */
    public Molecule getM() {
        return m;
    }

    /**
     * Resets internal coordinates
     * @param m the molecule the internal coordinate
     *
     * TODO make a better updating routine
     */
    public void setM(Molecule m) {
        this.m = m;

        // The coordinates are flattened as x, y, z per atom, so atom i occupies slots 3i to 3i+2.
        cartesianCoordinates = new double[3 * m.getAtomCount()];
        for (int i = 0; i < m.getAtomCount(); i++) {
            DPoint3 xyz = m.getAtom(i).getLocation();
            cartesianCoordinates[i * 3] = xyz.x;
            cartesianCoordinates[i * 3 + 1] = xyz.y;
            cartesianCoordinates[i * 3 + 2] = xyz.z;

        }
        setValidDefinition(false);
    }

    /**
     * @param validDefinition the validDefinition to set
     */
    private void setValidDefinition(boolean validDefinition) {
        // Invalidating also discards all coordinates and the cached derived data. Validating keeps
        // whatever the vector holds.
        if (!validDefinition) {
            internalCoordVector.clear();
            internalCoordHashMap = null;
            closeAtoms = null;
            close14Atoms = null;
            bMatrix = null;
        }
        this.validDefinition = validDefinition;
    }


    public double getLinearBendLimit() {
        return linearBondAngleLimit;
    }

    /**
     * Returns the close-atom connectivity map.
     *
     * @todo refactor
     * @return the closeAtoms
     */
    public BitSet[] getCloseAtoms() {
        if (closeAtoms == null) {
            if (!validDefinition) run();
            closeAtoms = new BitSet[m.getAtomCount()];
            for (int i = 0; i < closeAtoms.length; i++) {
                closeAtoms[i] = new BitSet(m.getAtomCount());
            }
            for (Iterator iterator = internalCoordVector.iterator(); iterator.hasNext();) {
                InternalCoordinate q = (InternalCoordinate) iterator.next();
                // type 8: combined internal, its components are processed
                if (q.getType() != 8) {
                    setCloseBits(closeAtoms, q);
                } else {
                    CombinedInternalCoordinate c = (CombinedInternalCoordinate) q;
                    for (int i = 0; i < c.getComponentInternals().length; i++) {
                        q = c.getComponentInternals()[i];
                        setCloseBits(closeAtoms, q);
                    }
                }
            }

        }
        return closeAtoms;
    }

    private void setCloseBits(BitSet[] closeAtoms1, InternalCoordinate q) {
        int[] idx;
        switch (q.getType()) {
            case 1:
                idx = q.getAtomIndeces();
                // Bond stretches mark 1,2 pairs; the other three types mark their end atoms as 1,3
                // pairs. Both directions are set so the matrix stays symmetric.
                closeAtoms1[idx[0]].set(idx[1]);
                closeAtoms1[idx[1]].set(idx[0]);
                break;
            case 2:
            case 6:
            case 9:
                idx = q.getAtomIndeces();
                closeAtoms1[idx[0]].set(idx[2]);
                closeAtoms1[idx[2]].set(idx[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a BitSet array that indicates the 1,4 (dihedral) atom pairs.
     * This could contain dihedrals that are inherently undefined (0-180 degrees)
     * TODO fix this!
     *
     * @return
     */
    public BitSet[] getClose14Atoms() {
        if (close14Atoms == null) {
            if (!validDefinition) run();
            close14Atoms = new BitSet[m.getAtomCount()];
            for (int i = 0; i < close14Atoms.length; i++) {
                close14Atoms[i] = new BitSet(m.getAtomCount());
            }
            for (Iterator iterator = internalCoordVector.iterator(); iterator.hasNext();) {
                InternalCoordinate q = (InternalCoordinate) iterator.next();
                if (q.getType() != 8) {
                    setClose14Bits(close14Atoms, q);
                } else {
                    CombinedInternalCoordinate c = (CombinedInternalCoordinate) q;
                    for (int i = 0; i < c.getComponentInternals().length; i++) {
                        q = c.getComponentInternals()[i];
                        setClose14Bits(close14Atoms, q);
                    }
                }
            }

        }
        return close14Atoms;
    }

    private void setClose14Bits(BitSet[] closeAtoms1, InternalCoordinate q) {
        int[] idx = q.getAtomIndeces();
        switch (q.getType()) {
            case 3:
                closeAtoms1[idx[0]].set(idx[3]);
                closeAtoms1[idx[3]].set(idx[0]);
                break;
            case 6:
                // For types 6 and 9, the neighbours of each end atom other than the centre are
                // paired with the opposite end atom, giving the 1,4 pairs through that angle.
                for (int i = 0; i < m.getCtab()[idx[2]].length; i++) {
                    int idxj = m.getCtab()[idx[2]][i];
                    if (idxj != idx[1]) {
                        closeAtoms1[idx[0]].set(idxj);
                        closeAtoms1[idxj].set(idx[0]);
                    }
                }
                for (int i = 0; i < m.getCtab()[idx[0]].length; i++) {
                    int idxj = m.getCtab()[idx[0]][i];
                    if (idxj != idx[1]) {
                        closeAtoms1[idx[2]].set(idxj);
                        closeAtoms1[idxj].set(idx[2]);
                    }
                }
                break;
            case 9:
                for (int i = 0; i < m.getCtab()[idx[2]].length; i++) {
                    int idxj = m.getCtab()[idx[2]][i];
                    if (idxj != idx[1]) {
                        closeAtoms1[idx[0]].set(idxj);
                        closeAtoms1[idxj].set(idx[0]);
                    }
                }
                for (int i = 0; i < m.getCtab()[idx[0]].length; i++) {
                    int idxj = m.getCtab()[idx[0]][i];
                    if (idxj != idx[1]) {
                        closeAtoms1[idx[2]].set(idxj);
                        closeAtoms1[idxj].set(idx[2]);
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * The key must be in getKeyForInternalCoordinate's canonical form; calling this may trigger a
     * definition run and build the key map.
     */
    public InternalCoordinate getInternalCoordinate(String key) {
        return (InternalCoordinate) getInternalCoordinateHashMap().get(key);
    }

    /**
     * @return the dihedralEnabled
     */
    public boolean isDihedralEnabled() {
        return dihedralEnabled;
    }

    /**
     * @param dihedralEnabled the dihedralEnabled to set
     */
    public void setDihedralEnabled(boolean dihedralEnabled) {
        if (this.dihedralEnabled != dihedralEnabled)
            setValidDefinition(false);
        this.dihedralEnabled = dihedralEnabled;
    }

    /**
     * @return the outOfPlaneEnabled
     */
    public boolean isOutOfPlaneEnabled() {
        return outOfPlaneEnabled;
    }

    /**
     * @param outOfPlaneEnabled the outOfPlaneEnabled to set
     */
    public void setOutOfPlaneEnabled(boolean outOfPlaneEnabled) {
        if (this.outOfPlaneEnabled != outOfPlaneEnabled)
            setValidDefinition(false);
        this.outOfPlaneEnabled = outOfPlaneEnabled;
    }

    /**
     * @return the bondAngleEnabled
     */
    public boolean isBondAngleEnabled() {
        return bondAngleEnabled;
    }

    /**
     * @param bondAngleEnabled the bondAngleEnabled to set
     */
    public void setBondAngleEnabled(boolean bondAngleEnabled) {
        if (this.bondAngleEnabled != bondAngleEnabled)
            setValidDefinition(false);
        this.bondAngleEnabled = bondAngleEnabled;
    }

    /**
     * @return the bondStretchEnabled
     */
    public boolean isBondStretchEnabled() {
        return bondStretchEnabled;
    }

    /**
     * @param bondStretchEnabled the bondStretchEnabled to set
     */
    public void setBondStretchEnabled(boolean bondStretchEnabled) {
        if (this.bondStretchEnabled != bondStretchEnabled)
            setValidDefinition(false);
        this.bondStretchEnabled = bondStretchEnabled;
    }

    /**
     * @return the linearBondAngleLimit in rad
     */
    public double getLinearBondAngleLimit() {
        return linearBondAngleLimit;
    }

    /**
     * @param linearBondAngleLimit the linearBondAngleLimit to set
     */
    public void setLinearBondAngleLimit(double linearBondAngleLimit) {
        if (this.linearBondAngleLimit != linearBondAngleLimit)
            setValidDefinition(false);
        this.linearBondAngleLimit = linearBondAngleLimit;
    }

    /**
     *
     * TODO write this
     *
     * @return
     */
    public Projector getProjector() {
        return projector;
    }

    /**
     * Multiplies the B matrix with a vector.
     *
     * @param bMatrix (must be of dimensions A * B and vector with sise B)
     * @param v       the vector
     * @param w       the input vector (may be null)
     *                the product vector (size is A)
     * @return
     */
    public static double[] bMultiply(InternalCoordinate.BMatrixLine[] bMatrix, double[] v, double[] w) {
        //TODO validate size of input vectors
        if (w == null)
            w = new double[bMatrix.length];

        for (int i = 0; i < bMatrix.length; i++) {
            // Each output element is reset first, because a caller-supplied w may contain old
            // values.
            w[i] = 0;

            for (int j = 0; j < bMatrix[i].atomIndeces.length; j++) {
                // Atom index times three gives the Cartesian offset of that atom in v; j times
                // three gives its offset in the line. v must therefore hold 3 times the atom
                // count.
                int jk0 = bMatrix[i].atomIndeces[j] * 3;
                int jj0 = j * 3;
                w[i] += bMatrix[i].lineElements[jj0] * v[jk0];
                w[i] += bMatrix[i].lineElements[jj0 + 1] * v[jk0 + 1];
                w[i] += bMatrix[i].lineElements[jj0 + 2] * v[jk0 + 2];
            }

        }

        return w;
    }

    /**
     * Adds the internal coordinates' corresponding elements of the Btq contribution to the
     * given vector array. If q is the internal coordinate this method implements the following
     * operation B(q)*q <- v
     *
     * @param bMatrixLine
     * @param val
     * @param w
     * @return
     */
    public static double[] addBtQiLine(InternalCoordinate.BMatrixLine bMatrixLine, double val, double[] w) {

        for (int j = 0; j < bMatrixLine.atomIndeces.length; j++) {
            int jk0 = bMatrixLine.atomIndeces[j] * 3;
            int jj0 = j * 3;
            // The contributions are added to w, not assigned to it, so w must be non-null and
            // sized for 3 times the atom count, and it accumulates over calls.
            w[jk0] += bMatrixLine.lineElements[jj0] * val;
            w[jk0 + 1] += bMatrixLine.lineElements[jj0 + 1] * val;
            w[jk0 + 2] += bMatrixLine.lineElements[jj0 + 2] * val;
        }

        return w;
    }

    /**
     * Intended to compute the B * Bt product with a vector. The product is not computed yet;
     * w is allocated with the length of bMatrix when null and returned as it is.
     * @param bMatrix
     * @param v
     * @param w
     * @return w
     */
    public static double[] bBtMultiply(InternalCoordinate.BMatrixLine[] bMatrix, double[] v, double[] w) {
        if (w == null)
            w = new double[bMatrix.length];
        //TODO code application logic here


        return w;
    }

}
