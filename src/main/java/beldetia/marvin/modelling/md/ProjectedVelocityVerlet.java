package beldetia.marvin.modelling.md;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Velocity Verlet with internal coordinate projection
 */
public class ProjectedVelocityVerlet extends MDTools implements Integrator {

    /**
     * acceleration vector in Angstrom/femtosecond^2
     */
    double[] accelerations;
    /**
     * force vector
     */
    double[] grad;
    /**
     * potential energy of the actual conformer
     */
    double potenergy = 0;
    /**
     * scaling factor of the accelerations (0-1)
     */
    double accelScale = 1;
    /**
     * force field pointer
     */
    ForceField ff = null;

    /**
     * Constructs a new integrator For internal usage only. Use the
     * <code>MDFactory</code>, instead
     *
     * @param mol input molecule
     * @param forcefield force field providing the value and gradient of the
     * potential energy (and functions that might be used to derive other
     * parameters)
     *
     * @throws MDException if problems occur with the force field
     */
    public ProjectedVelocityVerlet(Molecule mol, ForceField forcefield) throws MDException {
        // Fails before any state is allocated, so an integrator without a force field is never
        // constructed.
        super(mol);
        if (forcefield == null) {
            throw new MDException("Force field must be initialized before intergrator called.");
        }
        // The thermostat, translation/rotation projection and internal projection are all switched
        // on by default; the step loop relies on the projection state set here.
        setActiveTermostat(true, 1);
        setTranslationRotationProjection(true);
        setInternalProjection(true);
        // Both arrays hold x, y, z per atom in one flat array, so atom i occupies indices 3i to
        // 3i+2.
        accelerations = new double[atomcount * 3];
        grad = new double[atomcount * 3];
        ff = forcefield;
        for (int i = 0; i < atomcount * 3; i++) {
            grad[i] = 0;
            accelerations[i] = 0;
        }
        // The projector is built from the starting molecule; getProjectedVelocities and the
        // gradient scaling in the step use it.
        icp = new InternalCoordinateProjection(mol);
    }

    /**
     * Sets the time frame of a single MD step.
     *
     * @param femtosectimestep input time frame in femtoseconds
     * @throws MDException if <code>femtosectimestep</code> is not positive
     */
    @Override
    public void setStepTime(double femtosectimestep) throws MDException {
        // Zero is rejected as well as negatives, because every displacement and velocity update
        // scales with dt.
        if (femtosectimestep <= 0) {
            throw new MDException("Time step should be positive.");
        }
        dt = femtosectimestep;
    }

    /**
     * Get the potential energy.
     *
     * @return Potential energy of the current configuration
     */
    @Override
    public double getPotentialEnergy() {
        return potenergy;
    }

    /**
     * Each call to next() advances the system by one velocity Verlet step. hasNext() is always
     * true, so the caller decides when to stop.
     */
    class UpdateData implements Iterator {

        public boolean hasNext() {
            return true;
        }

        /**
         * Returns null on success. A force field failure is returned as the MDException instead of
         * being thrown, and the caller has to check for it.
         */
        public Object next() {
            if ((Debug.debuglevel & 1) > 0) {
                Debug.debugstream.println("NEXT MD step...");
                Debug.debugstream.println("Next atomcount:" + atomcount);
                Debug.debugstream.println("Next length:" + coords.length);
                Debug.debugstream.println("Step time: " + dt + " fs");
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomcount; i++) {
                    MolAtom matom = mdmol.getAtom(i);
                    double matommass = matom.getMass();
                    Debug.debugstream.println(i + ".\t" + matommass + "\t" + coords[i * 3] + "\t" + coords[i * 3 + 1] + "\t" + coords[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + velocities[i * 3] + "\t" + velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);
                }
                Debug.debugstream.println();
            }
            // First half of the step: positions move with the old accelerations, then velocities
            // get half a kick. The accelerations must still be from the previous step here.
            for (int i = 0; i < atomcount * 3; i++) {
                // form equation 1
                coords[i] = coords[i] + velocities[i] * dt + accelerations[i] * dt * dt / 2;
                // form equation 2
                velocities[i] = velocities[i] + accelerations[i] * dt / 2;
            }

            /*	Force gradient	*/
            mdStopper.start();
            try {
                // The gradient replaces the array reference. Energy() is read after Force(), so it
                // belongs to the coordinates just moved.
                grad = ff.Force(coords);
                potenergy = ff.Energy();
            } catch (MDException e) {
                // Returning here skips mdStopper.stop(), and the step is left half done:
                // coordinates have moved and velocities carry only the first half kick.
                return e;
            }
            mdStopper.stop();

            /*	project out component parallel to the constraints	*/
            if (accelScale != 1) {
                double[] constrainedGrad = icp.projectVelocities(matrixB, grad);
                double[] unconstrainedGrad = JLinAlg.vectSubtract(grad, constrainedGrad);
                JLinAlg.VectScaleAndAdd(unconstrainedGrad, accelScale, constrainedGrad, grad);
            }

            /*	project the velocities before calling the termostate; NOT NEEDED IN THEORY - ONLY IN PRACTICE!!	*/
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature before projection: " + tt.getTemperature(velocities));
            }
            // The projection may return the same array or a new one. The copy below checks this
            // by reference.
            double[] newvelocities = getProjectedVelocities(velocities);
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature after projection: " + tt.getTemperature(newvelocities));
            }

            /*	use an input temperatute scaling method resulting in a Maxwell-Boltzmann distribution	*/
            if (activeTermostat) {
                tt.scaleTemperature(newvelocities); //modifies  newvelocities!!
            }
            // A new array from the projection is copied back into velocities, which the debug line
            // and the rest of the step read.
            if (newvelocities != velocities) {
                JLinAlg.VectCopy(newvelocities, velocities);
            }
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature after termostate: " + tt.getTemperature(velocities));
            }
            // A velocity-dependent term, speed times resistanceCoeff times velocity, is added to
            // each atom's gradient. Acceleration is minus the gradient, so this acts against the
            // motion.
            if (virtualResistance) {
                for (int i = 0; i < atomcount; i++) {
                    double v2 = Math.sqrt(JLinAlg.VDot(3, velocities, i * 3, velocities, i * 3));
                    double Sc = v2 * resistanceCoeff;
                    JLinAlg.VectScaleAndAdd(3, grad, i * 3, Sc, velocities, i * 3, grad, i * 3);		//grad = grad + sc*velocity
                }
            }

            // Second half of the step: new accelerations come from the corrected gradient, then
            // the second half kick. This must run after the thermostat so the kick is not
            // rescaled.
            for (int i = 0; i < atomcount; i++) {
                MolAtom matom = mdmol.getAtom(i);
                double matommass = matom.getMass();
                for (int j = 0; j < 3; j++) {
                    /*	form equation 3	*/
                    accelerations[i * 3 + j] = -1 * 0.00041868 * grad[i * 3 + j] / matommass;
                    /*	form equation 4	*/
                    velocities[i * 3 + j] = velocities[i * 3 + j] + accelerations[i * 3 + j] * dt / 2;
                }
            }

            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("After MD step...");
                Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + accelerations[i * 3] + "\t" + accelerations[i * 3 + 1] + "\t" + accelerations[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + coords[i * 3] + "\t" + coords[i * 3 + 1] + "\t" + coords[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + velocities[i * 3] + "\t" + velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);
                }
            }

            return null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Gives an iterator to update the coordinates, velocities and acceleration
     * after a single MD step.
     *
     * @return standard Java iterator
     */
    @Override
    public Iterator Update() {
        return (Iterator) new UpdateData();
    }

    @Override
    public void setTemperature(double temp) throws MDException {
        super.setTemperature(temp);

        if ((Debug.debuglevel & 1) > 0) {
            Debug.debugstream.println("Input:");
            Debug.debugstream.println("Step time: " + dt + " fs");
            Debug.debugstream.println();
            Debug.debugstream.println("Coordinates (x y z) Angstrom");
            for (int i = 0; i < atomcount; i++) {
                MolAtom matom = mdmol.getAtom(i);
                double matommass = matom.getMass();
                Debug.debugstream.println(i + ".\t" + matommass + "\t" + coords[i * 3] + "\t" + coords[i * 3 + 1] + "\t" + coords[i * 3 + 2]);
            }
            Debug.debugstream.println();
            Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
            for (int i = 0; i < atomcount; i++) {
                Debug.debugstream.println(i + ".\t" + velocities[i * 3] + "\t" + velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);

            }
            Debug.debugstream.println();
        }

        /*	project the velocities before calling the termostate	*/
        double[] newvelocities = getProjectedVelocities(velocities);
        /*	use an input temperatute scaling method resulting in a Maxwell-Boltzmann distribution	*/
        tt.scaleTemperature(newvelocities); //modifies  newvelocities!!
        if (newvelocities != velocities) {
            JLinAlg.VectCopy(newvelocities, velocities);
        }

        if ((Debug.debuglevel & 1) > 0) {
            Debug.debugstream.println();
            Debug.debugstream.println("Projected velocities (x y z) Angstrom/femtosecond");
            for (int i = 0; i < atomcount; i++) {
                Debug.debugstream.println(i + ".\t" + velocities[i * 3] + "\t" + velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);
            }
            Debug.debugstream.println();
        }
    }
}
