/*
 * Holds one spectral line as a mutable pair of position and intensity, read and replaced through
 * plain getters and setters; no unit or range is checked.
 */
package beldetia.calculations.nmr;

import java.io.Serializable;

/**
 * A single spectral line: its position (ppm or Hz) and its intensity.
 */
public class SpectrumLine implements Serializable {

    /**
     * Kept fixed so that serialized lines stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private double position;
    private double intensity;

    public SpectrumLine(double position, double intensity) {
        this.position = position;
        this.intensity = intensity;
    }

    public double getPosition() {
        return position;
    }

    public void setPosition(double position) {
        this.position = position;
    }

    public double getIntensity() {
        return intensity;
    }

    public void setIntensity(double intensity) {
        this.intensity = intensity;
    }
}
