/*
 * Predicts and models a 13C or 1H NMR spectrum for a molecule, and can also build one from shifts
 * and coupling constants set by the caller. The constructor copies the molecule and sets the
 * default frequency, line width and predictor coefficients. run then predicts shifts and, for
 * protons, vicinal couplings from a 3D-cleaned geometry, and groups nuclei with equal shifts into
 * Multiplett objects. Those multipletts, the half width and functionScale feed the Lorentzian
 * curve getters, the range getters and the exporters. The unit field decides whether shifts,
 * couplings, half width and domain are held in ppm or Hz, and the unit and frequency setters
 * rescale them in place.
 */
package beldetia.calculations.nmr;

import beldetia.calculations.Geometry;
import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolExporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.alignment.DihedralRotator;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Stack;

public class NMRSpectrum implements Spectrum, Serializable, Licensable {
  /**
   * Custom writeObject and readObject define the stream layout, so this id guards that format
   * rather than the field list.
   */
  private static final long serialVersionUID = -4355844745241342067L;
  public static final int C13 = 0;
  public static final int H1 = 1;
  public static final int PPM = 0;
  public static final int HZ = 1; 
  
  /**
   * Private copy with S-groups expanded, and with explicit hydrogens added for 1H, so atom indices
   * in atomIndices and the coupling matrix refer to this copy.
   */
  private Molecule mol;
  private int numberOfNMRActiveNuclei;
  /**
   * Chemical shifts in the current unit: ppm when unit is PPM, Hz (ppm times frequency) when unit
   * is HZ.
   */
  private double[] shifts;
  /**
   * Lower triangular: row r has r+1 entries, and the pair of atoms a > b sits at [a-1][b]. Values
   * are in Hz when unit is HZ and divided by frequency when it is PPM.
   */
  private double[][] couplingConstants;
  /**
   * Parallel to shifts: atomIndices[k] is the molecule index of the atom whose shift is shifts[k].
   */
  private int[] atomIndices;
  private int nucleusType;
  private double frequency;
  /**
   * Full line width in the current unit; the Lorentzian helpers halve it to get the half width at
   * half maximum.
   */
  private double halfWidth;
  private Multiplett[] multipletts;
  private String solvent;
  private int unit;
  private boolean couplingNeeded;
  
  /**
   * X range for plotting, set at the end of run and rescaled together with the shifts by convert.
   */
  private double domainMin, domainMax;
  /**
   * Not serialized; readObject creates a new predictor and loads the coefficients that match the
   * stored nucleus type.
   */
  private transient NMRShiftPredictor shiftPredictor;
  /**
   * Factor in getValueAt that makes the tallest line position reach a height equal to the number
   * of NMR-active nuclei; recomputed after every change that alters line shapes.
   */
  private double functionScale;
  
  /**
   * Couplings that differ by less than this are made identical after prediction, so nearly equal
   * values become exact duplicates.
   */
  private static final double COUPLING_THRESHOLD = 0.01;
  
  /**
   * Works on a clone of the molecule, so the caller's molecule is never changed, and hydrogens are
   * added only for H1. An unknown nucleus type falls back to C13. The initial half widths are 5 Hz
   * and 0.5 Hz at 500 MHz, stored in ppm: 5/500 = 0.01 ppm and 0.5/500 = 0.001 ppm.
   */
  public NMRSpectrum(Molecule mol, int nucleusType) {
    this.mol = mol.cloneMolecule();
    this.mol.expandSgroups();
    this.nucleusType = nucleusType;
    if(nucleusType == H1) {
      Hydrogenize.addHAtoms(this.mol);
    }
    shiftPredictor = NMRShiftPredictorFactory.createNMRShiftPredictor();
    frequency = 500.0; // Mhz
    solvent = "CDCl3";
    unit = PPM;
    switch (nucleusType) {
    case C13:
      couplingNeeded = false;
      halfWidth = 5.0/frequency; // ppm
      shiftPredictor.setTrainingResults(getC13Coefficients());
      break;
    case H1:
      couplingNeeded = true;
      halfWidth = 0.5/frequency; // ppm
      shiftPredictor.setTrainingResults(getH1Coefficients());
      break;
    default:
      this.nucleusType = C13;
      couplingNeeded = false;
      halfWidth = 5.0/frequency; // ppm
      shiftPredictor.setTrainingResults(getC13Coefficients());
    }
  }
  
  /**
   * Checks the license first and throws if it fails. With predict true it computes shifts,
   * couplings and atom indices. With predict false it uses values already given through the
   * setters, and atomIndices must then have one entry per shift. Both paths then build the
   * multipletts, the domain and the scale, and return false only for a nucleus type other than C13
   * or H1.
   */
  public boolean run(boolean predict) throws LicenseException {
    checkLicense();
    int atNo = 0;
    switch (nucleusType) {
    case C13:
      atNo = 6;
      break;
    case H1:
      atNo = 1;
      break;
    default:
      return false;
    }
    if(predict) {
      //############ shift and coupling prediction ##############
      numberOfNMRActiveNuclei = 0;
      MolAtom[] atoms = mol.getAtomArray();
      int atomCount = atoms.length;
      // counting the NMR-active nuclei
      switch (nucleusType) {
      case C13:
        // The counting criteria here must match the prediction loop below, because shifts and
        // atomIndices are sized from this count.
        for (MolAtom atom : atoms) {
          if(atom.getAtno() == atNo)
            numberOfNMRActiveNuclei++;
        }
        break;
      case H1:
        for (MolAtom atom : atoms) {
          // A proton counts only when its first ligand is carbon, so every hydrogen needs at least
          // one neighbor for getLigand(0).
          if(atom.getAtno() == atNo && atom.getLigand(0).getAtno() == 6)
            numberOfNMRActiveNuclei++;
        }
        break;

      default:
      break;
      }
      shifts = new double[numberOfNMRActiveNuclei];
      // coupling constants are stored in a lower triangular matrix
      if (atomCount > 0) {
        // The matrix is sized from the total atom count, not the active-nucleus count, so it can
        // be indexed directly by molecule atom indices. For 4 atoms the rows have lengths 1, 2 and
        // 3.
        couplingConstants = new double[atomCount-1][];
        for (int i = 0; i < couplingConstants.length; i++) {
          couplingConstants[i] = new double[i+1];
        }
      } else {
        couplingConstants = new double[0][];
      }
      atomIndices = new int[numberOfNMRActiveNuclei];
      int count = 0;
      // predicting the shifts
      switch (nucleusType) {
      case C13:
        for(int i = 0; i < atomCount; i++) {
          if(mol.getAtom(i).getAtno() == atNo) {
            // Each active atom is predicted separately, with the whole molecule as context and
            // that atom as the focus.
            double shift = shiftPredictor.predict(new MoleculeWithFocusAtom(mol, i));
            shifts[count] = shift;
            atomIndices[count] = i;
            count++;
          }
        }
        break;
      case H1:
        for(int i = 0; i < atomCount; i++) {
          MolAtom atom = mol.getAtom(i);
          if(atom.getAtno() == atNo && atom.getLigand(0).getAtno() == 6) {
            double shift = shiftPredictor.predict(new MoleculeWithFocusAtom(mol, i));
            shifts[count] = shift;
            atomIndices[count] = i;
            count++;
          }
        }
        break;
      default:
        break;
      }// end predicting shifts
      
      // Predicted shifts are in ppm and are converted here so that they agree with the current
      // unit.
      if (unit == HZ) {
        for (int i = 0; i < shifts.length; i++) {
          shifts[i] *= frequency;
        }
      }
      
      // predicting coupling constants: only for H1 and only if
      // the 3D cleaning succeeds
      if(nucleusType == H1) {
        // The 3D clean changes the coordinates of mol itself. When it fails, all couplings stay
        // zero, so each proton multiplett collapses to a single line.
        boolean is3DCleaned = Cleaner.clean(mol, 3, "c30");
        if(is3DCleaned) {
          int[][] vicinalProtons = getVicinalProtons();
          boolean[] examined = new boolean[vicinalProtons.length];
          Geometry geom = new Geometry();
          geom.setMolecule(mol);
          int[][] rings = mol.getCSSR();
          // filling in the coupling constant table
          for (int i = 0; i < vicinalProtons.length; i++) {
            if(examined[i] == true) continue;
            // fetch protons on similar vicinal carbons; they have equal couplings
            int indC1 = vicinalProtons[i][1];
            int indC2 = vicinalProtons[i][2];
            ArrayList<Integer> protons1 = new ArrayList<Integer>();
            ArrayList<Integer> protons2 = new ArrayList<Integer>();
            // Collects every record after i that has the same carbon pair in the same order, and
            // marks those records so that the outer loop skips them later.
            for(int j = i; j < vicinalProtons.length; j++) {
              int ind2C1 = vicinalProtons[j][1];
              int ind2C2 = vicinalProtons[j][2];
              if(indC1 == ind2C1 && indC2 == ind2C2) {
                examined[j] = true;
                protons1.add(new Integer(vicinalProtons[j][0]));
                protons2.add(new Integer(vicinalProtons[j][3]));
              }
            }// end fetching
            // if they are at rotatable bond J is computed
            double J = 0; 
            // A freely rotating single bond gets a Boltzmann average over three rotamers for each
            // pair, and then one mean over all pairs that share the bond. Each pair on that bond
            // gets this mean, because rotation exchanges the protons.
            if(isRotatableBond(indC1, indC2, rings)) {
              for(int j = 0; j < protons1.size(); j++) {
                int indH1 = protons1.get(j);
                int indH2 = protons2.get(j);
                J += getVicinalJ(indH1, indC1, indC2, indH2);
              }
              J /= protons1.size();
              for(int j = 0; j < protons1.size(); j++) {
                int indH1 = protons1.get(j);
                int indH2 = protons2.get(j);
                if(indH1 < indH2)
                  couplingConstants[indH2-1][indH1] = J;
                if(indH1 > indH2)
                  couplingConstants[indH1-1][indH2] = J;
              }
            } else {
              // if not, Karplus-equation is used
              for(int j = 0; j < protons1.size(); j++) {
                int indH1 = protons1.get(j);
                int indH2 = protons2.get(j);
                // For bonds in a ring or non-single bonds, the dihedral comes from the single
                // cleaned conformation and is not averaged.
                double dihedral = geom.dihedral(indH1, indC1, indC2, indH2);
                J = karplus(dihedral);
                if(indH1 < indH2)
                  couplingConstants[indH2-1][indH1] = J;
                if(indH1 > indH2)
                  couplingConstants[indH1-1][indH2] = J;
              }
            }
          }// end computing J
          // Js closer than COUPLING_THRESHOLD to an earlier J get its value
          for (int i = 0; i < vicinalProtons.length; i++) {
            int indH1 = vicinalProtons[i][0];
            int indH2 = vicinalProtons[i][3];
            double J = 0.0;
            if(indH1 < indH2)
              J = couplingConstants[indH2-1][indH1];
            else if(indH1 > indH2)
              J = couplingConstants[indH1-1][indH2];
            // Compares each coupling with every later one, so a later value within 0.01 Hz is
            // overwritten with the earlier value. Example: 7.003 after 7.000 becomes 7.000.
            for(int j = i+1; j < vicinalProtons.length; j++) {
              int indH3 = vicinalProtons[j][0];
              int indH4 = vicinalProtons[j][3];
              if(indH3 < indH4) {
                if(Math.abs(J-couplingConstants[indH4-1][indH3]) < COUPLING_THRESHOLD)
                  couplingConstants[indH4-1][indH3] = J;
              } else if(indH3 > indH4) {
                if(Math.abs(J-couplingConstants[indH3-1][indH4]) < COUPLING_THRESHOLD)
                  couplingConstants[indH3-1][indH4] = J;
              }
            }
          }
        }
      }// end predicting coupling constants
      if (unit == PPM) {
        // Couplings were computed in Hz, so in ppm mode they are divided by the frequency; 7 Hz at
        // 500 MHz becomes 0.014.
        for (int i = 0; i < couplingConstants.length; i++) {
          for (int j = 0; j < couplingConstants[i].length; j++) {
            couplingConstants[i][j] /= frequency;
          }
        }
      }
    }// end if predicting
    else { // shifts and coupling constants are given by the user
      // If no shifts were ever set, both arrays are empty, so run still builds an empty spectrum
      // with the default domain.
      if(shifts == null) {
        shifts = new double[0];
        couplingConstants = new double[0][];
      }
      numberOfNMRActiveNuclei = shifts.length;
    }
    
    // removing degenerate multipletts and 
    // filling in coupling constants matrices
    // for every multiplett (because every atom has its own one)
    ArrayList<Multiplett> ms = new ArrayList<Multiplett>();
    boolean[] atomsExamined = new boolean[numberOfNMRActiveNuclei];
    // Groups nuclei with exactly equal shifts, because a difference below Double.MIN_VALUE means
    // the two are equal, into one multiplett. Each multiplett then keeps one coupling row per
    // member atom.
    for (int i = 0; i < shifts.length; i++) {
      if(atomsExamined[i]) continue;
      Multiplett m = new Multiplett(couplingNeeded);
      m.addAtom(atomIndices[i]);
      m.setShift(shifts[i]);
      atomsExamined[i] = true;
      for (int j = i+1; j < shifts.length; j++) {
        if(atomsExamined[j]) continue;
        // if those shifts are degenerate
        if(Math.abs(shifts[i] - shifts[j]) < Double.MIN_VALUE) {
          m.addAtom(atomIndices[j]);
          // its multiplett can be deleted
          atomsExamined[j] = true;
        }
      }
      int[] indices = m.getAtomIndices();
      // adding appropriate coupling constants
      for(int ind : indices) {
        // Expands the triangular matrix into a full row for atom ind, indexed by molecule atom.
        // Example: ind = 5 reads j = 2 from [4][2] and j = 7 from [6][5]. The diagonal stays 0.
        double[] coupling = new double[mol.getAtomCount()];
        for(int j = 0; j < coupling.length; j++) {
          if(ind > j)
            coupling[j] = couplingConstants[ind-1][j]; 
          else if(ind < j)
            coupling[j] = couplingConstants[j-1][ind];
        }
        // equivalent protons in the coupling constants table are zero;
        // those are the degenerate positions
        for(int ind2 : indices) {
          // Couplings among the members of one multiplett are set to zero, because equivalent
          // nuclei do not split each other.
          coupling[ind2] = 0;
        }
        m.addCouplingConstants(coupling);
      }
      m.setHalfWidth(halfWidth);
      m.generateMultiplett();
      ms.add(m);
    }
    // put them in order
    Collections.sort(ms, new MultiplettComparator());
    multipletts = new Multiplett[ms.size()];
    for(int i = 0; i < multipletts.length; i++) {
      multipletts[i] = ms.get(i);
    }
    // determine the min and max x coordinate
    if(mol.getAtomCount() > 0 && multipletts.length > 0) {
      // The margin is ten line widths on each side. The lower bound is never above 0, and the
      // upper bound is at least 200 for 13C and 10 for 1H.
      domainMin = multipletts[0].getDomainMin()-10*halfWidth;
      if(domainMin > 0) domainMin = 0.0;
      domainMax = multipletts[multipletts.length-1].getDomainMax()+10*halfWidth;
      switch (nucleusType) {
      case C13:
        if(domainMax < 200) domainMax = 200.0;
        break;
      case H1:
        if(domainMax < 10) domainMax = 10.0;
        break;
      default:
        break;
      }
    } else {
      domainMin = 0.0;
      switch (nucleusType) {
      case C13:
        domainMax = 200.0;
        break;
      case H1:
        domainMax = 10.0;
        break;
      default:
        break;
      }
    }
    // Must follow the assignment of multipletts, because the scale samples their line positions.
    computeFunctionScale();
    return true;
  }
  
//######################### utility functions ############################
  
  private boolean isRotatableBond(int ind1, int ind2, int[][] rings) {
    // The two atoms must be bonded; the vicinal search supplies them as the middle atoms of an
    // H-C-C-H path.
    MolBond bond = mol.getAtom(ind1).getBondTo(mol.getAtom(ind2));
    if(bond.getType() == 1) {
      for(int i = 0; i < rings.length; i++) {
        boolean isRingAtom1 = false;
        boolean isRingAtom2 = false;
        for(int j = 0; j < rings[i].length; j++) {
          if(rings[i][j] == ind1)
            isRingAtom1 = true;
          if(rings[i][j] == ind2)
            isRingAtom2 = true;
        }
        // A single bond whose two atoms both lie in one ring from getCSSR cannot rotate freely.
        if(isRingAtom1 && isRingAtom2)
          return false;
      }
      return true;
    }
    return false;
  }
  
  /**
   * Works on a freshly cleaned clone, so mol keeps its geometry. It samples three conformations
   * 120 degrees apart about the ind2-ind3 bond and weights each Karplus J by
   * exp(-E*KCAL_TO_JOULE/RT), using that conformation's Dreiding energy E. The result is the sum
   * of the weighted J values divided by the sum of the weights.
   */
  private double getVicinalJ(int ind1, int ind2, int ind3, int ind4) {
    final double ROT_ANGLE = 120; // in degrees
    final double RT = 2494.2;
    final double KCAL_TO_JOULE = 4184.0;
    
    Molecule molClone = mol.cloneMolecule();
    Cleaner.clean(molClone, 3, "c30");
    Geometry geom = new Geometry();
    geom.setMolecule(molClone);
    double averagedJ = 0.0;
    double partFunc = 0.0;
    DihedralRotator rotator = new DihedralRotator(molClone);
    for (int i = 0; i < 3; i++) {
      // The geometry is reloaded after each rotation, so the energy and the dihedral reflect the
      // rotated coordinates.
      geom.setMolecule(molClone);
      geom.calculateDreidingEnergy();
      double dihedral = geom.dihedral(ind1, ind2, ind3, ind4); 
      double boltzmann = Math.exp(-KCAL_TO_JOULE*geom.dreidingEnergy()/RT);
      averagedJ += karplus(dihedral) * boltzmann;
      partFunc += boltzmann;
      // After three 120-degree steps the rotor has turned a full circle, and each staggered
      // position has been weighted once.
      rotator.rotateBy(Math.toRadians(ROT_ANGLE), ind1, ind2, ind3, ind4);
    }    
    averagedJ /= partFunc;
    return averagedJ;
  }
  
  /**
   * Samples the unscaled curve only at line positions and sets the scale to nucleus count divided
   * by the highest value found. Example: 3 nuclei and a highest raw value of 150 give a scale of
   * 0.02. With no atoms or no multipletts the scale stays 1.0.
   */
  private void computeFunctionScale() {
    functionScale = 1.0;
    double yMax = 0.0;
    if(mol.getAtomCount() > 0 && multipletts != null && multipletts.length > 0) {
      for (int i = 0; i < multipletts.length; i++) {
        Multiplett m = multipletts[i];
        for (int j = 0; j < m.getNumberOfLines(); j++) {
          double yVal = getRawValueAt(m.getPosition(j));
          if(yVal > yMax) yMax = yVal;
        }
      }
      functionScale = getNumberOfNMRActiveNuclei() / yMax;
    }
  }
  
  
  
  /**
   * Simple export method - values are printed on every x increment from X-min to X-max
   */
  public void export(double xMin, double xMax, double resolution, String fileName) throws IOException {
    // Writes tab-separated rows of x, scaled intensity and integral. x grows by repeated addition,
    // so xMax appears only if the accumulated value does not pass it.
    PrintWriter output = new PrintWriter(new File(fileName));
    for(double x = xMin; x <= xMax; x += resolution) {
      output.println(x+"\t"+getValueAt(x)+"\t"+getIntegralValueAt(x));
    }
    output.close();
  }
  
  /**
   * Stores the multiplett data as a property of mol itself and writes the molecule as one SDF
   * record, appending to the file when append is true. Each atom gives one entry: shift, ';', the
   * unit number, multiplicity letters joined by '.', ';', atom index. Entries are joined by '|'.
   * Example: shift 1.234 ppm, multiplicities 3 and 2 and atom 5 give "1.23;0T.D;5".
   */
  public void exportToSDfile(String fileName, String propertyName, boolean append) 
      throws IOException {
    final char DATA_DELIMITER = ';';
    final char ATOM_DELIMITER = '|';
    final char MULTIPLICITY_DELIMITER = '.';
    FileOutputStream output = new FileOutputStream(fileName, append);
    MolExporter molExp = new MolExporter(output, "sdf");
    StringBuilder NMRProperty = new StringBuilder();
    // DecimalFormat takes its decimal separator from the default locale and rounds to at most two
    // decimals.
    DecimalFormat df = new DecimalFormat("#.##");
    for (int i = 0; i < multipletts.length; i++) {
      Multiplett m = multipletts[i];
      for (int j = 0; j < m.getAtomCount(); j++) {
        NMRProperty.append(df.format(m.getShift()));
        NMRProperty.append(DATA_DELIMITER);
        // The unit code is appended with no delimiter, so the multiplicity letters follow it
        // directly.
        NMRProperty.append(unit);
        int[] mult = m.getMultiplicities(j);
        for (int k = 0; k < mult.length; k++) {
          // Multiplicities 1 to 9 map to the letter codes below; any other value is written as
          // "unknown".
          switch (mult[k]) {
          case 1: NMRProperty.append("S");
            break;
          case 2: NMRProperty.append("D");
            break;
          case 3: NMRProperty.append("T");
            break;
          case 4: NMRProperty.append("Q");
            break;
          case 5: NMRProperty.append("P");
            break;
          case 6: NMRProperty.append("Sx");
            break;
          case 7: NMRProperty.append("Sp");
            break;
          case 8: NMRProperty.append("O");
            break;
          case 9: NMRProperty.append("N");
            break;
          default: NMRProperty.append("unknown");
            break;
          }
          if(k < mult.length-1)
            NMRProperty.append(MULTIPLICITY_DELIMITER);
        }
        NMRProperty.append(DATA_DELIMITER);
        NMRProperty.append(m.getAtomIndex(j));
        NMRProperty.append(ATOM_DELIMITER);
      }
    }
    // removing the last ATOM_DELIMITER
    if(NMRProperty.length() > 0)
      NMRProperty.deleteCharAt(NMRProperty.length()-1);
    mol.setProperty(propertyName, NMRProperty.toString());
    molExp.write(mol);
    molExp.close();
  }
  
  /**
   * Normalized Lorentzian: its area equals integral, and its peak height is integral/(pi*gamma),
   * where gamma is half the full width. Example: integral 1 and width 0.002 give gamma 0.001 and a
   * peak of about 318.3.
   */
  private double lorentzian(double center, double halfWidth, double integral, double x) {
    halfWidth /= 2; // half width at half maximum
    return integral * halfWidth / Math.PI / (Math.pow(x - center, 2) + Math.pow(halfWidth, 2));
  }
  
  /**
   * Cumulative area of the same Lorentzian from minus infinity to x. It is integral/2 at the
   * center and approaches integral far to the right.
   */
  private double lorentzianIntegral(double center, double halfWidth, double integral, double x) {
    halfWidth /= 2; // half width at half maximum
    return integral*(0.5 - (Math.atan((center- x)/halfWidth))/Math.PI);
  }
  
  // ############# getters and setters ##############
  
  public Molecule getMolecule() {
    return mol;
  }

  /**
   * Only replaces the molecule. Shifts, couplings and multipletts from the previous molecule stay
   * until run is called again.
   */
  public void setMolecule(Molecule mol) {
    this.mol = mol.cloneMolecule();
    this.mol.expandSgroups();
    if(nucleusType == H1) {
      Hydrogenize.addHAtoms(this.mol);
    }
  }

  public int getNumberOfNMRActiveNuclei() {
    return numberOfNMRActiveNuclei;
  }

  public double[] getShifts() {
    // In ppm mode the internal array itself is returned. In Hz mode a new array divided by the
    // frequency is returned, so the caller always gets ppm.
    if (unit == PPM) {
      return shifts;
    } else if(shifts != null) {
      double[] shiftsInPPM = new double[shifts.length];
      for (int i = 0; i < shifts.length; i++) {
        shiftsInPPM[i] = shifts[i]/frequency;
      }
      return shiftsInPPM;
    }
    return new double[0];
  }

  /**
   * The shifts are given in ppm.
   */
  public void setShifts(double[] shifts) {
    // Copies the input, so later changes to the caller's array do not affect the spectrum. It also
    // resets the active-nucleus count to match.
    this.shifts = new double[shifts.length];
    System.arraycopy(shifts, 0, this.shifts, 0, shifts.length);
    if(unit == HZ){
      for (int i = 0; i < this.shifts.length; i++) {
        this.shifts[i] *= frequency;
      }
    }
    numberOfNMRActiveNuclei = shifts.length;
  }
  
  public double[][] getCouplingConstants() {
    // Always yields Hz: the internal matrix in Hz mode, or a new matrix multiplied by the
    // frequency in ppm mode.
    if (unit == HZ) {
      return couplingConstants;
    } else if (couplingConstants != null) {
      double[][] couplingConstantsInHZ = new double[couplingConstants.length][];
      for (int i = 0; i < couplingConstants.length; i++) {
        couplingConstantsInHZ[i] = new double[couplingConstants[i].length];
        for(int j = 0; j < couplingConstantsInHZ[i].length; j++) {
          couplingConstantsInHZ[i][j] = couplingConstants[i][j]*frequency;
        }
      }
      return couplingConstantsInHZ;
    }
    return new double[0][];
  }

  /**
   * The coupling constants are given in Hz and should be stored
   * in a lower triangle matrix.
   */
  public void setCouplingConstants(double[][] couplingConstants) {
    // Each row is copied with its own length, so the caller must supply the triangular shape that
    // run and writeObject expect for the current molecule.
    this.couplingConstants = new double[couplingConstants.length][];
    for (int i = 0; i < couplingConstants.length; i++) {
      this.couplingConstants[i] = new double[couplingConstants[i].length];
      for (int j = 0; j < this.couplingConstants[i].length; j++) {
        this.couplingConstants[i][j] = couplingConstants[i][j];
      }
    }
    if (unit == PPM) {
      for (int i = 0; i < this.couplingConstants.length; i++) {
        for (int j = 0; j < this.couplingConstants[i].length; j++) {
          this.couplingConstants[i][j] /= frequency;
        }
      }
    }
  }

  public int[] getAtomIndices() {
    return atomIndices;
  }

  public void setAtomIndices(int[] atomIndices) {
    this.atomIndices = new int[atomIndices.length];
    System.arraycopy(atomIndices, 0, this.atomIndices, 0, atomIndices.length);
  }

  public int getNucleusType() {
    return nucleusType;
  }
  
  public String getNucleusString() {
    switch (nucleusType) {
    case C13: return "13C";
    case H1: return "1H";
    default: return "unknown";
    }
  }

  /**
   * NMRSpectrum supports C13 and H1 NMR.
   */
  public void setNucleusType(int nucleusType) {
    // The line widths set here are 10 Hz and 1 Hz, not the 5 Hz and 0.5 Hz set by the constructor,
    // stored in the current unit by setHalfWidth. The molecule is not re-hydrogenized here.
    this.nucleusType = nucleusType;
    // setHalfWidth converts using the frequency and unit in effect at the time of the call.
    switch (nucleusType) {
    case C13:
      couplingNeeded = false;
      setHalfWidth(10.0); // Hz
      shiftPredictor.setTrainingResults(getC13Coefficients());
      break;
    case H1:
      couplingNeeded = true;
      setHalfWidth(1.0); // Hz
      shiftPredictor.setTrainingResults(getH1Coefficients());
      break;
    default:
      this.nucleusType = C13;
      couplingNeeded = false;
      setHalfWidth(10.0); // Hz
      shiftPredictor.setTrainingResults(getC13Coefficients());
    }
  }

  public double getFrequency() {
    return frequency;
  }

  /**
   * Rescales stored values from the old frequency to the new one before the field changes. In Hz
   * mode shifts scale by new/old and couplings stay the same. In ppm mode couplings and the line
   * width scale by old/new. Example: 0.014 ppm at 500 MHz becomes 0.028 ppm at 250 MHz, still 7
   * Hz.
   */
  public void setFrequency(double frequency) {
    if(unit == HZ) {
      convert(frequency/this.frequency, 1.0);
      computeFunctionScale();
    }
    if(unit == PPM) {
      convert(1.0, this.frequency/frequency);
      computeFunctionScale();
    }
    this.frequency = frequency;
  }

  public double getHalfWidthInHZ() {
    if(unit == HZ)
      return halfWidth;
    else
      return halfWidth*frequency;
  }
  
  public double getHalfWidthInPpm() {
    if(unit == PPM)
      return halfWidth;
    else
      return halfWidth/frequency;
  }
  
  /**
   * The half width is given in Hz.
   */
  public void setHalfWidth(double halfWidth) {
    // Takes Hz and divides by the frequency only in ppm mode, so the stored value matches the unit
    // field.
    this.halfWidth = halfWidth;
    if (unit == PPM) {
      this.halfWidth /= frequency;
    }
  }
  
  public String getSolvent() {
    return solvent;
  }

  public void setSolvent(String solvent) {
    this.solvent = solvent;
  }

  public int getUnit() {
    return unit;
  }

  /**
   * Converts values only when the unit actually changes; setting the same unit only recomputes the
   * scale. convert must run before this.unit is assigned, because it reads the stored values in
   * their old unit.
   */
  public void setUnit(int unit) {
    if(this.unit == PPM && unit == HZ) {
      convert(frequency, frequency);
    } else if(this.unit == HZ && unit == PPM) {
      convert(1/frequency, 1/frequency);
    }
    computeFunctionScale();
    this.unit = unit;
  }

  public boolean getCouplingNeeded() {
    return couplingNeeded;
  }

  /**
   * Pushes the flag into existing multipletts, so their lines can change, and then recomputes the
   * scale for the new line pattern.
   */
  public void setCouplingNeeded(boolean couplingNeeded) {
    if(multipletts != null)
      for (int i = 0; i < multipletts.length; i++) {
        multipletts[i].setCouplingNeeded(couplingNeeded);
      }
    this.couplingNeeded = couplingNeeded;
    computeFunctionScale();
  }
  
  // converting everything to another unit
  private void convert(double scaleForShift, double scaleForCoupling) {
    // Shifts and the domain use one factor, while couplings and the line width use the other,
    // because ppm to Hz conversion scales shifts by frequency and a frequency change alone leaves
    // Hz couplings unchanged.
    if (shifts != null)
      for (int i = 0; i < shifts.length; i++) {
        shifts[i] *= scaleForShift;
      }
    if (couplingConstants != null) {
      for (int i = 0; i < couplingConstants.length; i++) {
        for (int j = 0; j < couplingConstants[i].length; j++) {
          couplingConstants[i][j] *= scaleForCoupling;
        }
      }
    }
    if (multipletts != null)
      for (int i = 0; i < multipletts.length; i++) {
        multipletts[i].convert(scaleForShift, scaleForCoupling);
      }
    halfWidth *= scaleForCoupling;
    domainMin *= scaleForShift;
    domainMax *= scaleForShift;
  }
  
  public static double[] getMeaningfulFrequencies() {
    // Built anew on each call, so callers may modify the returned array.
    double[] freq = {60, 100, 150, 250, 300, 400, 500, 600, 700, 800, 900, 1000};
    return freq;
  }
  
  
  /**
   * Depth-first search from each hydrogen along paths of four atoms, keeping H-C-C-H paths as
   * records {H, C, C, H}. The stack holds the current path, with the start atom at the bottom, so
   * the stack's iterator yields the atoms in path order. depth is the path length minus one and
   * never goes above 3.
   */
  private int[][] getVicinalProtons() {
    final int DIM = 3;
    final int H_ATNO = 1;
    final int C_ATNO = 6;
    ArrayList<int[]> vicinal = new ArrayList<int[]>();

    int[][] cTab = mol.getCtab();
    for(int i = 0; i < mol.getAtomCount(); i++) {
      if(mol.getAtom(i).getAtno() == H_ATNO) {
        // the depth (of a recursion) will be used as the iteration variable in DFS
        Stack<Integer> stack = new Stack<Integer>();
        stack.push(new Integer(i));
        boolean[] examined = new boolean[mol.getAtomCount()];
        examined[i] = true;
        int depth = 0;
        while(!stack.empty()) {
          int atom = stack.peek();
          boolean stepFurther = false;
          int index = 0;
          for (int j = 0; j < cTab[atom].length; j++) {
            index = cTab[atom][j];
            if (examined[index])
              continue;
            stack.push(new Integer(index));
            depth++;
            examined[index] = true;
            // one step further in the recursive tree
            stepFurther = true; 
            break;
          }
          // depth 3 is reached only right after a push, so index is the fourth atom, and the
          // forced pop below removes it again.
          if(depth == 3) {
            // mol.getAtom(index) is the fourth atom in the chain
            if (mol.getAtom(index).getAtno() == H_ATNO) {
              Iterator<Integer> it = stack.iterator();
              int[] vicinalPair = new int[4];
              // if a vicinal pair is found
              int len = 0;
              boolean isNew = false;
              for (int j1 = 0; j1 < vicinalPair.length; j1++) {
                int ind = it.next().intValue();
                isNew = true;
                vicinalPair[j1] = ind;
              }
              boolean isFoundYet = false;
              if(isNew) {
                len = vicinal.size();
                // checking if this pair has been found yet
                for (int j1 = 0; j1 < len; j1++) {
                  isFoundYet = true;
                  int[] vicinalPairStored = vicinal.get(j1);
                  for (int k = 0; k < vicinalPair.length; k++) {
                    // A path is a duplicate when it equals an earlier record read backwards, which
                    // happens when the search reaches the same pair from the other hydrogen. So
                    // each proton pair is stored once.
                    if(vicinalPair[k] != vicinalPairStored[vicinalPair.length-k-1]) {
                      isFoundYet = false;
                      break;
                    }
                  }
                  if(isFoundYet){ break; }
                }
                if (!isFoundYet) {
                  // Paths whose middle atoms are not both carbon are dropped.
                  if (mol.getAtom(vicinalPair[1]).getAtno() == C_ATNO &&
                    mol.getAtom(vicinalPair[2]).getAtno() == C_ATNO) {
                    vicinal.add(vicinalPair);
                  }
                }
              }
            }
            stepFurther = false;
          }
          if(!stepFurther) {
            // out of the current recursion
            index = stack.pop();
            depth--;
            // After leaving an atom, all of its neighbors are marked as visited, so the search
            // from this hydrogen does not enter them through another branch.
            if(index != i) {
              for (int j1 = 0; j1 < cTab[index].length; j1++) {
                examined[cTab[index][j1]] = true;
              }
            }
          }
        }
      }// end for each H start again
    }
    int[][] vicinalProtons = new int[vicinal.size()][4];
    for (int i = 0; i < vicinal.size(); i++) {
      System.arraycopy(vicinal.get(i), 0, vicinalProtons[i], 0, 4);
    }
    return vicinalProtons;
  }
  
  /**
   * J = 7.76cos^2(theta) - 1.10cos(theta) + 1.40, with theta in degrees. This gives 8.06 Hz at 0,
   * 1.40 Hz at 90 and 10.26 Hz at 180.
   */
  private double karplus(double dihedral) {
    final double A = 7.76;
    final double B = -1.10;
    final double C = 1.40;
    double cosDihedral = Math.cos(Math.toRadians(dihedral));
    double J = A*Math.pow(cosDihedral, 2) + B*cosDihedral + C;
    return J;
  }
  
  @Override
  public double[] getLocalMaximumPlaces() {
    int maxNo = 0;
    int count = 0;
    if(multipletts != null) {
      for (Multiplett m : multipletts) {
        maxNo += m.getNumberOfLines();
      }
      double[] localMaximumPlaces = new double[maxNo];
      for (Multiplett m : multipletts) {
        for (int i = 0; i < m.getNumberOfLines(); i++) {
          localMaximumPlaces[count] = m.getPosition(i);
          count++;
        }
      }
      return localMaximumPlaces;
    } else {
      return new double[0];
    }
  }
  
  public double[] getPeakIntensities() {
    // Parallel to getLocalMaximumPlaces: entry k is the intensity of the line at position k.
    int maxNo = 0;
    int count = 0;
    if(multipletts != null) {
      for (Multiplett m : multipletts) {
        maxNo += m.getNumberOfLines();
      }
      double[] peakIntensities = new double[maxNo];
      for (Multiplett m : multipletts) {
        for (int i = 0; i < m.getNumberOfLines(); i++) {
          peakIntensities[count] = m.getIntensity(i);
          count++;
        }
      }
      return peakIntensities;
    } else {
      return new double[0];
    }
  }
  
  public double getDomainMin() {
    return domainMin;
  }

  public double getDomainMax() {
    return domainMax;
  }

  /**
   * Sum of the Lorentzians of all lines at this x, times functionScale. It is NaN while no
   * multipletts exist, that is, before run or deserialization.
   */
  public double getValueAt(double location) {
    double y = 0;
    if(multipletts != null) {
      for (Multiplett m : multipletts) {
        for (int i = 0; i < m.getNumberOfLines(); i++) {
          y += lorentzian(m.getPosition(i), halfWidth, m.getIntensity(i), location);
        }
      }
      return y*functionScale;
    }else{
      return Double.NaN;
    }
  }
  
  /**
   * Same sum without functionScale; computeFunctionScale uses it to find the raw maximum.
   */
  private double getRawValueAt(double location) {
    double y = 0;
    if(multipletts != null) {
      for (Multiplett m : multipletts) {
        for (int i = 0; i < m.getNumberOfLines(); i++) {
          y += lorentzian(m.getPosition(i), halfWidth, m.getIntensity(i), location);
        }
      }
      return y;
    }else{
      return Double.NaN;
    }
  }
  
  /**
   * Returns the nucleus count minus the area accumulated up to x, so the curve falls as x passes
   * each line.
   */
  public double getIntegralValueAt(double location) {
    double y = 0;
    if(multipletts != null) {
      for (Multiplett m : multipletts) {
        for (int i = 0; i < m.getNumberOfLines(); i++) {
          y += lorentzianIntegral(m.getPosition(i), halfWidth, m.getIntensity(i), location);
        }
      }
      return getNumberOfNMRActiveNuclei()-y;
    }else{
      return Double.NaN;
    }
  }
  
  @Override
  public Multiplett[] getMultipletts() {
    return multipletts;
  }
  
  @Override
  public double getDefaultValue() {
    return 0.0;
  }
  
  /**
   * Fixed coefficient list loaded into the shift predictor for 13C, both in the constructor and
   * after deserialization. Each call builds a new array.
   */
  private static double[] getC13Coefficients() {
    double[] coefficients = {-16.71430694364958, -0.4041626718067668, 15.508767568654571, 
        33.49614719056365, -61.0262887014303, -14.54346633940922, -136.05259189601907, 
        -14.17015560949954, -13.66832353037785, -22.07529754043821, -10.248540226384426, 
        11.555778724876612, -68.92032847991177, -143.9388894951741, -8.2690561450971,  
        -13.959061467132223, -27.804496803524874, -10.949484242885234, -125.72927998775596, 
        -38.79188106315222, -2.730110631240393, -50.22718638520495, -123.16649925068353,
        -12.901023780648705, -43.87093431920901, -62.3505703185392, -76.48140662017857, 
        -102.40527115133816, -78.62708167373516, -23.84682129522868, 9.94726942125853, 
        -19.231694655946118, -41.46703829067346, 0.0, 33.08569156881455, 
        -10.75986021400087, 0.0, -14.17015560948824, -13.668323530386017,
        -13.179839912224107, -20.291275155375043, -21.698005156519994, 43.4844449214519, 
        0.0, -8.269056145065164, -13.959061467118982, -5.198703931173592, 
        0.0, 96.61529914085692, 0.0, -2.7301106312323755, 
        2.383654962557962, 110.76675838156156, 11.729682109213599, 0.0, 
        0.0, 0.0, 42.598622275134844, 1.509353529789939, 
        7.911450195458007, 2.583414117407157, -21.6975924845991, -46.93862336806425, 
        -71.53416851725599, 0.9987898810726827, -24.2318779080237, 36.01301697142613, 
        -0.9003992956656502, -2.447968508560977, -4.528964793802777, -28.80943130937636, 
        -53.905630951446774, -5.538785100570387, 45.920194240867595, 0.4638042480995601, 
        -6.011384404443435, -8.89366668566006, -31.380725108644164, -11.080700890528266,
        -4.1745322631246236, 11.772347557595246, -8.452354282187839, -4.259359140753822, 
        7.183561796047734, -16.97513772014514, -12.296340006739202, -11.700762173660882, 
        -10.059463163416822, -34.579145064778885, -5.466531174749834, 2.359844243770592, 
        28.781445691812642, 57.37975531672285, 84.73980411915238, -7.557725360167887, 
        17.503033829555385, -8.31791110528293, -6.597288825932395, -2.447968508585778, 
        -6.1043722470558635, 20.224710745093645, 44.15255172075052, -9.629210868992962, 
        -36.772536148617554, -13.730259337807864, -10.466794840241002, -8.989309275236511, 
        15.12648466575331, -9.418548831780502, 9.54916935826706, -8.261683595289135, 
        -1.304523799289101, -4.259359140749045, -16.552974003959473, -8.117497125947699, 
        -2.4869001513811964, -0.4924454973998183, 3.1261514286640133, 20.075745916710478, 
        0.4171441948184648, -0.33961756750223304, 2.821142366345465, 5.750934881287859, 
        8.145603008087559, -5.267130119389233, -2.2579400027817558, -32.962751526340305, 
        -2.3715792720192024, 0.14505133273021772, -3.435517752264962, -0.6713176212040703, 
        2.303461684035508, -10.417123775862066, -42.8080041371251, -9.230832118674273, 
        -5.78009101299254, -5.095338480357902, -2.486228056824569, -10.718029485077574, 
        -3.5530914912660054, -4.932931717525673, -5.684147422296465, -11.371371938614223, 
        -3.3445285932038042, -7.395515393918975, -7.642782405956552, -6.862030113851679, 
        -7.703627809579986, 19.23989163793295, -2.4625734215804456, -0.45849705811157976,
        -1.9938003358456453, -2.1366204636602575, -1.9943771769257546, 7.39982189802669, 
        6.589097710665637, 8.231621682961034, 4.86023954938776, 5.427671980130499, 
        0.5605278732921817, 0.7298480990652028, 0.2592184203921235, 10.584448932937503, 
        25.80406519074868, 10.66688523195069, 6.663338392999267, 0.2935249680658496, 
        1.648028893006944, 11.448322936359865, 2.094976917565344, 
        14.014931117236172, 1.3896596249285948, 10.151542963613574, 
        11.903300696139622, 1.1886502543297033, 0.5333814614779007, 
        0.1866009841639783, 2.105616502665413, -28.433321014384887, -1.8994495942835166, 
        2.8315028073412094, 1.691618878274002, -0.32643710647492485, -2.1573416392824614, 
        3.7242012238904576, 1.7662116444052733, 18.11023954791873, 3.3799876547977994, 
        0.9373500384464711, 1.9158422887015232, 0.20736070951822771, -1.5368862097973262, 
        4.434125759297953, 20.551665447062845, 5.356127936516006, 1.2270978635287784, 
        0.6519223037661864, -1.7952782098374702, 0.24124348908059687, -0.044360011135632815, 
        6.5278545957130145, -0.7606269740962126, 4.470464456195237, 6.712761419474944, 
        -2.0805167762265175, -2.32257945417403, -2.084657093759154, -2.2240483313878556,
        -5.26497409015106, -2.1080146693576998, -1.0452087788825892, 1.9462515635282536, 
        5.239816734623501, 7.798269257576663, -3.568446497888187, -2.3781312847378913,
        -3.819909848208596, -4.817105257426522, -1.9555108711931137, -3.745024196897401,
        -1.5601026242406486, -0.38377726051956373, -6.7471185853960804, -14.738619770247107,
        -5.234058238333997, -3.8611604681859832, -4.272803586095944, -1.4782183401809337,
        -5.004597613334986, 6.252784735126768, -4.425299433586055, -1.451497101783219,
        -6.50905426974608, -6.364931379465816, -3.807326989947999, -1.5550887352385867,
        -1.4805226532598978, -0.5480011150553193, 0.608854922222118, 0.8821846996520464,
        -1.332255088093105, 0.25168067133613836, 1.952927986921371, 3.3775035537988485,
        -3.055793054637867, -0.7615097215819465, -14.353614457214322, -2.16216472390386,
        -0.9947705603277737, -1.2718458953435452, 1.0315171050208287, 1.452313172023025,
        -3.338598740844636, -17.384640705776427, -3.048262594723461, -1.7278045160308704,
        -1.4564824429256817, -0.03639287386570722, -3.8825490503489353, -1.725298987784711,
        -1.936670105919701, -1.3052181423575233, -6.759123120483191, -4.441765574286905,
        -1.3939130086153253, -1.9346891228645176, -1.0864290892093582, -1.3574206598289285,
        0.12216574452206572, -0.2730541674057659, -0.6678801337775451, -0.9760958169998912,
        -1.6542761215888802, -2.0485511566257317, 3.7581362921689303, 3.993304338898035,
        2.187555145988959, 3.6387895157974706, 2.9621363853128084, 0.8877994708634849,
        -2.368593452552773, -1.7671788099379948, 5.313520100364276, 11.651388962063425,
        2.6166138216058306, 2.8727466728930233, 0.6556397365798151, 0.40388118144497936,
        5.164787180884468, -5.647796344203927, 7.9894227716123085, 
        -0.25828453107358684, 8.095236170064647, 4.29859053982676, 0.08478278669088621, 
        -0.6207239062024994, -1.1093652842315922, -3.1229260078072025, -3.1900137624869327,
        -0.7865561706839588, -0.8840726801338021, -1.0815729186326395, -0.9709023362111566,
        -1.2331406287710691, -0.6392336619863461, -0.16313340076433858, 4.557415940409996,
        -0.5332252699371234, -0.3762659825894546, -1.1336621097658022, -0.841889717184671,
        -0.8584057094193986, 1.0617493222874927, 10.836960398965028, -2.0220966882599445, 
        -0.05941298113768601, -0.5438098055146675, -0.6036350536636964, 1.223393270673523, 
        -3.9292823055056063, -1.4464797187170726, -0.8272137058061172, 3.975585130965839, 
        0.9494275783395473, -0.342950528693572, -0.6373832123323284, -1.2730851230537559,
        -0.8425433830648977, -1.8197638510576446, 0.3038651479389032, -0.5903123214711163,
        1.0613572049427265, 1.260418769673726, 3.0099627878433215, 1.3021129910187705,
        -0.41880840232184824, -3.943500799024921, 0.2620053997958485, 0.16692330352271453,
        -3.111958753857001, 0.20309130762206293, 1.7498990673002173, -4.890328648136641,
        -13.63605287730728, 1.5696605370467405, -0.972092317827097, -1.0029830227613143,
        -0.36787902706635023, -3.0639241398714145, 7.521795269194158, -2.1147120487185935,
        -0.6402748234009129, -3.028169382422326, -3.75033313257773, -1.5518439573464713,
        -0.37090777954648374, 0.1801702118297716, -0.8595679384265965, 
        0.3817926108953531, -0.39828978610810534, -0.1896188269611928, 
        -0.4815969841171316, -0.49045083154782204, -0.5467978893219723, 
        -0.33543014102000857, -0.3570332630411943, -0.47262916446483844, 
        -0.31761047727404224, -0.2058424451252451, 0.44508311996588656, 
        0.29566527522202457, 0.0666061593437048, -0.5002896313367675, -1.0217051521609888, 
        0.5818549519554203, -0.00836938245955185, 0.32479155081527267, 
        -0.042437313929831424, 0.00977163779660327, -1.461478884666338, 
        -0.9389941538112121, 0.10708733067096705, 0.6254752449395269, 
        -0.09044449147523004, 0.03510757111396927, 0.5225917595489443, 
        0.4496915962172553, 1.0377437212445357, 0.22127622875404201, 0.2717792691472793, 
        -0.684072858794204, 0.6482737596388112, 1.8568218799862197, 
        2.677321077569563, 0.3786264424733697, 1.709599150410301, 0.8562720405062881,
        0.812625419431866, 1.0083519834700283, -0.8649204735129916, 0.1259379121736924, 
        1.099521718759582, 1.2884400097413067, 3.7672692112540895, -0.20021382694499856, 
        -0.18216517516415165, -1.0311973785578785, -0.2182218495537738,
        0.038296868690000756, -7.369058059722931, 0.7663318971619826, 0.5163006339163451,
        2.1291819078030807, -0.9739588344205216, -0.41274941645718455, -1.351858690247324,
        -1.110366293465092, -3.204812887901285, -1.2238760707943235, -0.5438418156783498,
        325.6044913662361};
    return coefficients;
  }
  
  /**
   * Fixed coefficient list loaded into the shift predictor for 1H, in the same way as the 13C set.
   */
  private static double[] getH1Coefficients() {
    double[] coefficients = {0.0, -1.3080339027543366, -1.0611691709501914, -1.097586826169616, 0.0, 
        0.8578009208289912, -0.9791657270305013, 0.0, -1.695374851874554, 0.0, 
        3.0806446969754226, 2.481215221617127, 0.5130540839120972, 0.0, 
        0.0, -0.5242625740638907, 0.0, 3.186524063989782, 
        0.0, 1.7380756865778373, -6.913146989072421, 4.088276287624035, 
        0.0, 0.0, 0.0, 0.0, 
        0.0, 0.0, 0.0, 0.0, 
        0.0, 0.0, 0.0, 0.0, 
        0.0, -4.1186204366513985, 0.0, 0.0, 
        -1.6953748518737461, 0.0, 0.0, 0.0, 
        0.5130540839124342, 0.0, 0.0, -0.5242625740638849, 
        0.0, 0.0, 0.0, 0.0, 
        -6.913146989072505, 0.0, 0.0, 0.0, 
        0.0, 0.0, 0.0, 0.0, 
        0.0, 0.0, 0.9555253212358997, 1.0637560920883966, 
        1.366287439304526, 1.6993914515422808, 1.2862648186670718,
        1.4893454283655656, 1.7142119990455653, 1.7837197009533277, 
        2.1912918025560995, 1.943340361981774, 2.211027270912059, 
        2.288290353963484, 2.5766886505713225, 2.259146502889239, 
        2.6559020729596536, 2.622235667655049, 2.5037704954616395, 
        2.7810461518669154, 3.9979753511838805, 1.0475385930980847, 
        0.977132122444569, 1.6734699219969627, 2.538693558769442, 
        1.4719113646143707, 2.687915599017284, 2.312105476026395,
        2.30837100167901, 2.179343126240907, -0.14896546828145493, 
        -0.4517217193549238, 2.0557557913054185, 2.133439552654145, 
        2.0368737989377848, 2.0710621900848185, 2.1235367219257797,
        2.2090589430627183, 0.7492242460429898, 2.2407307767145648, 
        2.191291802556184, 1.4010299846621936, 1.6459153561539395, 
        2.3539360574746278, 1.7170739289425525, -0.33613900862848045, 
        2.0219814425761604, 2.044696327626423, 0.4877096413828002, 
        1.3686647252550317, 1.3354064782970365, 1.3693797399793886, 
        2.872047648176628, 1.2336929861341575, 2.538693558768136,
        2.7572628892177113, 0.7158519587604529, 0.5862448338713753,
        0.6686479397252895, 0.0, 1.8100013677730131, 0.5632434657973459,
        0.30600017782212635, 0.17296321599322376, 0.22082594234996714,
        0.2491838974831792, 0.2775709358061974, 0.17782822730073894, 
        -0.30582696677097204, 0.29944718442044765, 0.09917626455402026,
        0.11164726029892681, 0.09437066534997254, 0.3008190730479051,
        0.20253703278909302, -0.31109713381192605, 0.34052371334847353,
        0.17212277049105495, 0.090353609607617, 0.0373945627088312, 
        0.12477066441824199, 0.17124144798811777, 0.22975672245792514,
        0.17393337008905557, 1.05071794192664, 0.1488471536040356, 
        0.05123962865159796, 0.1655667068322597, 0.3021505961350952, 
        0.40207158669176724, -0.45372036426921736, -0.03905933358574724, 
        -0.3125913060660232, -0.4197015191774032, -0.7853481070120674, 
        -1.0849810520508671, 0.2804919912479904, -0.22579984210626383, 
        0.21706637256216263, -0.56873075821655, -0.8810964230036862, 
        -0.5833593940433249, -0.5109881842809397, -1.253630595031473, 
        -0.30671873504047065, -0.5951718331508222, 0.39513004606144714,
        -0.5478954860175206, -0.5744922073186364, -0.8501131761245908,
        -0.591247832040699, 0.706902049151728, 0.3710992837534265, 
        -0.28973173256348594, 1.4746008309942815, 0.10643957529041886, 
        -0.5515578294768805, -0.38433981168182796, -0.19826456836219897, 
        -0.3747611656021938, -0.07808256325982454, -0.22325002796717444,
        0.08217022757836516, 0.022860352085450224, 0.05176492074565492,
        0.13137292366614536, -0.01725078599351716, -0.036359139175040724,
        0.011122180956110967, 0.0008675965512030866, 0.027495058216265453, 
        -0.06344773736105398, 0.008343929012516661, -0.06187672343793068,
        0.05833002863784386, 0.3083279960128351, -0.04396619843744748, 
        -0.009875888436127533, -0.053209399184455206, 0.011221104956182091,
        0.13904706011555445, -0.008017064251345034, 0.03637419313951442,
        -0.03322142620129765, 0.4623567000686265, -0.1861137090766109, 
        -0.10279652041461855, -0.02142622007559949, 0.01725667366993192,
        0.28541077049285285, -0.17836347700428015, -0.06532189744493609, 
        -0.24453524978069335, 0.13761606229036313, 0.5785728713303598, 
        1.0044830790905321, 0.1854689373620235, 0.42830693371215506, 
        -0.43345638101513456, 0.6959670448508601, 1.0699698809004885, 
        -0.2788020202844026, 0.15296464825576273, 0.6999330454115928, 
        0.1130456940960154, -1.0115728865929106, 0.3712831431145435, 
        0.6929843796810226, -0.21741529158140116, 0.13564650543759793, 
        -0.0013525680089550738, -0.05714905364534309, 0.6232037885350825,
        -0.2542757926653302, -0.4590180716595012, 0.6901164794968168, 
        -0.0853661785087055, -0.34952913972235905, -0.37781702929966854, 
        -0.49982511651919176, 0.29757977539902897, 0.03017038410374478, 
        -0.04245215262378675, -0.01673639696621885, 0.04557784711845759, 
        0.0740843597706011, -0.0008200419771441595, -0.017987183959756674,
        -0.021768602829586203, 0.007809187514882736, 0.024212182576711427,
        -0.09523498241163052, -0.022461276034766643, 0.0021403813468868597,
        -0.024518973268080134, 0.05969624389316691, 0.09077632546000296, 
        0.05815705229063858, -0.04027258970347188, -0.015212616738626391, 
        0.1497694935560851, 0.009300216346497974, -0.05426837287147185, 
        -0.0647892946723656, 0.22584027565807882, -0.1040678000424146, 
        -0.030785065830017593, -0.0007581770930342408, 0.13725011364333237, 
        -0.0628226315706071, -0.08119181881073795, 0.01387303387130812, 
        -0.19652915296974585, -0.48726335836373147, -0.430101577178551, 
        -0.7345289961117166, 0.023246944792221322, -0.2782944243636307, 
        -0.06601956987759769, -0.43936276496288984, -0.74019480609945, 
        -0.17417847037579837, -0.41535909115728264, -0.350823040907947, 
        -0.028461019665888113,
        -0.6250404014356594, 0.04019527182573389, -0.7503796299267748,
        -0.15832017984635954, -0.458962090366428, -0.3558218299882556, 
        -0.23639007168797949, 0.26555012248061494, -0.019345219397300897, 
        -0.7107609749108958, 0.014992613297362945, -0.23784467158435127, 
        -0.03354365920754049, -0.12551790371774585, -0.013207074547031072, 
        -0.4376799463216511, 0.13271559571370228, 0.053104857550104474,
        0.03294572180673766, 0.02767839265927386, 0.019324537094927055, 
        0.07157574321408197, -0.04393727560305123, -0.08468005848139672, 
        0.08544591845899537, 0.01626723551741472, -0.04515992072560997,
        0.015169399646530114, 0.06251278174738349, 0.008055614693614647,
        0.08287795806719488, 0.11969517096179953, 0.06537180681865025, 
        -0.01575098850893094, 0.05581016598258479, 0.058424581479963725,
        0.019567772233175636, 0.25972201767144065, -0.019701007495424982, 
        0.030216529245344258, 0.12731783554697573, 0.06902712985349281, 
        0.013533527072346462, 0.11220823855507334, 0.19819970440784326, 
        -0.04768008733641091, -0.010524975401319445, -0.1638148208581116, 
        0.0854756115299412, -0.04327147237840061, -0.08480515702820943, 
        -0.14377639941897663, 0.1192465886184112, -0.01767709753034947, 
        -0.16076792353860475, 0.28400778389628256, -0.10994932885533246, 
        0.03287537066388061, -0.19879878290711345, -0.08257464799294209, 
        -0.04347742517816882, -0.2601817974374237, 0.25392855962742844, 
        -0.1465019189580711, -0.17928035381286928, 0.011004007793750466,
        0.0, -0.352421604778745, -0.24655688561839256, 
        0.16473062962034224, -0.4416682827590245, -0.36768551084317036, 
        -0.006772201411909239, 0.03898142698364092, -0.020977200065753893,
        0.20536343371131027, -0.060717550400582215, 0.04506262653946686,
        0.04645501114355986, 0.024679239249162144, 0.010025934513641551,
        0.0386401883967168, 0.007156681660023383, -0.012346062103828928, 
        0.027362390127571738, 0.00502063260165386, 0.023844160107445098, 
        -0.003993538836742512, -0.03439768524226921, -0.0050453435320337164, 
        0.02289517250115296, 0.09015915649911574, 0.03387230779623338, 
        -0.020412272872986345, -0.01779020201285584, -0.03479150824105746, 
        0.057002362682380354, 0.0995609593123636, -0.034740823682073464, 
        0.02445639769469806, 0.050928153822540054, -0.011629300138678935, 
        0.006895791686815511, 0.003857802984542115, 0.02703109594419468, 
        -0.010814811635704368, -0.03050880693681243, 0.07914258227250875, 
        0.1944267856996017, 0.013969537856212636, 0.4085482097879828, 
        -0.036351215732178, 0.09356981216578562, 0.016771255027205643, 
        -0.010509983873463831, 0.11863161630409447, -0.02319405772679219,
        0.07618131048735172, 0.30672754827513105, -0.009399239457543729, 
        -0.14761960549247688, -0.04689982827568456, 0.06749712590462796, 
        0.020829182645708058, 0.16872717178673238, 0.12315031169334137, 
        0.0, -0.20001566234167756, 0.24934396037843176, 
        0.26502769083127786, -0.17253934227819293, 0.4202801318684027, 
        -0.08149830126404015, 0.2034635917584222, 0.201906426586194, 
        -0.11918423596885948, 0.12956319957283743, 2.366850919610553};
    return coefficients;
  }
  
  /**
   * Writes every field by hand in a fixed order that readObject must mirror exactly. The coupling
   * values are written row by row with no lengths, so the reader rebuilds the shape from the
   * molecule's atom count.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeObject(mol);
    out.writeInt(numberOfNMRActiveNuclei);
    for(int i = 0; i < numberOfNMRActiveNuclei; i++) {
      out.writeDouble(shifts[i]);
    }
    // The number of values written must equal n(n-1)/2 for the molecule's n atoms, or readObject
    // reads out of step.
    for(int i = 0; i < couplingConstants.length; i++) {
      for(int j = 0; j < couplingConstants[i].length; j++) {
        out.writeDouble(couplingConstants[i][j]); 
      }
    }
    for(int i = 0; i < numberOfNMRActiveNuclei; i++)
      out.writeInt(atomIndices[i]);
    out.writeInt(nucleusType);
    out.writeDouble(frequency);
    out.writeDouble(halfWidth);
    // Requires that run has completed, because multipletts and atomIndices must be non-null here.
    out.writeInt(multipletts.length);
    for(int i = 0; i < multipletts.length; i++)
      out.writeObject(multipletts[i]);
    out.writeObject(solvent);
    out.writeInt(unit);
    out.writeBoolean(couplingNeeded);
    
    out.writeDouble(domainMin);
    out.writeDouble(domainMax);
    out.writeDouble(functionScale);
  }
  
  private void readObject(ObjectInputStream in) throws IOException, 
      ClassNotFoundException {
    mol = (Molecule) in.readObject();
    int atomCount = mol.getAtomCount();
    numberOfNMRActiveNuclei = in.readInt();
    shifts = new double[numberOfNMRActiveNuclei];
    for(int i = 0; i < numberOfNMRActiveNuclei; i++) {
      shifts[i] = in.readDouble();
    }
    // Rebuilds the same triangular shape that run creates, then fills it in the order writeObject
    // used.
    if(atomCount > 0) {
      couplingConstants = new double[atomCount-1][];
      for (int i = 0; i < couplingConstants.length; i++) {
        couplingConstants[i] = new double[i+1];
      }
      for(int i = 0; i < couplingConstants.length; i++){
        for(int j = 0; j < couplingConstants[i].length; j++)
          couplingConstants[i][j] = in.readDouble(); 
      }
    } else {
      couplingConstants = new double[0][];
    }
    atomIndices = new int[numberOfNMRActiveNuclei];
    for(int i = 0; i < numberOfNMRActiveNuclei; i++)
      atomIndices[i] = in.readInt();
    nucleusType = in.readInt();
    frequency = in.readDouble();
    halfWidth = in.readDouble();
    int muliplettCount = in.readInt();
    multipletts = new Multiplett[muliplettCount];
    for(int i = 0; i < multipletts.length; i++)
      multipletts[i] = (Multiplett)in.readObject();
    solvent = (String)in.readObject();
    unit = in.readInt();
    couplingNeeded = in.readBoolean();
    
    domainMin = in.readDouble();
    domainMax = in.readDouble();
    functionScale = in.readDouble();
  
    double[] coefficients = null;
    // Only the nucleus type is stored, so the coefficients are chosen again from it. An unknown
    // type gives the predictor an empty coefficient list.
    switch (nucleusType) {
    case C13: coefficients = getC13Coefficients();
      break;
    case H1: coefficients = getH1Coefficients();
      break;
    default:
      coefficients = new double[0];
    }
    shiftPredictor = NMRShiftPredictorFactory.createNMRShiftPredictor();
    shiftPredictor.setTrainingResults(coefficients);
  }

  /**
   * Uses the tallest scaled value at any line position, plus 5 percent headroom. With no lines it
   * returns 1.0.
   */
  public double getRangeMax() {
    double[] maxes = getLocalMaximumPlaces();
    if(maxes == null || maxes.length == 0) {
      return 1.0;
    }
    int maxIndex = 0;
    for (int i = 0; i < maxes.length; i++) {
      if(getValueAt(maxes[i]) > getValueAt(maxes[maxIndex]))
        maxIndex = i;
    }
    return getValueAt(maxes[maxIndex])*1.05;
  }

  public double getRangeMin() {
    return getDefaultValue();
  }

  /**
   * Queries the "NMR Predictor" license without throwing. checkLicense throws a LicenseException
   * instead, and run calls it before any work.
   */
  public boolean isLicensed() {
    return LicenseHandler.getInstance().isLicensed("NMR Predictor", null);
  }
  
  private void checkLicense() throws LicenseException {
    LicenseHandler.getInstance().checkLicense("NMR Predictor", null);
  }

  @Override
  public void setLicenseEnvironment(String env) {
  }
}
