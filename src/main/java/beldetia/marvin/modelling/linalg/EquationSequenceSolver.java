package beldetia.marvin.modelling.linalg;

/**
 * Solver for a sequence of linear equation systems. The build's files only hold references of
 * this type; the solving itself belongs to code that stays out of the build.
 */
public class EquationSequenceSolver {
}
