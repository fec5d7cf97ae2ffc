/*
 * Contract for objects that turn stored force-field parameters into an MMFFComponent for one
 * internal coordinate and report the optimal values they hold.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

import java.io.IOException;

public interface FFComponentProvider {

    public MMFFComponent getComponent(InternalCoordinate internalCoordinate);

    @Deprecated
    public MMFFComponent getComponent(int[] atomIndeces, double[] coordinates) throws IOException;

    public double[] getOptimalValues();

}
