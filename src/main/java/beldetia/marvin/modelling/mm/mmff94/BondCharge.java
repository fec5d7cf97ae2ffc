package beldetia.marvin.modelling.mm.mmff94;

/**
 * A bond charge increment: the charge that the j atom of a bond of type BT between atom types i
 * and j receives from the i atom.
 */
public class BondCharge {

    private int bt;
    private int iType;
    private int jType;
    private double charge;

    public void setBT(int bt) {
        this.bt = bt;
    }

    public void setIType(int iType) {
        this.iType = iType;
    }

    public void setJType(int jType) {
        this.jType = jType;
    }

    public void setCharge(double charge) {
        this.charge = charge;
    }

    /** The source named by the parameter file is not kept. */
    public void setSource(String source) {
    }

    public double getCharge() {
        return charge;
    }

    /** Lookup key "bt i j". */
    public String getKey() {
        // The order of the i and j types matters: "1 2 3" and "1 3 2" are different keys. Unset
        // fields read as 0.
        return bt + " " + iType + " " + jType;
    }
}
