package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMoleculeMovie;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A document: its main structure, other structures and graphics objects in drawing order, the
 * palettes of the 64 atom, bond and extra-label sets, page settings and properties.
 */
public class MDocument implements Serializable {

    /** Number of atom, bond and extra-label sets. */
    public static final int SET_COUNT = 64;

    /**
     * The main structure and the movie are held both here and in their own fields; this list sets
     * the drawing order.
     */
    private final List<MObject> objects = new ArrayList<>();
    private MChemicalStruct main;
    private MMoleculeMovie movie;
    private String inputFormat;
    private PageSettings pageSettings = new PageSettings();
    private MPropertyContainer properties = new MPropertyContainer();
    private MPropertyContainer guiProperties;
    private int[] atomSetRGB = new int[SET_COUNT];
    private int[] atomSetColorMode = new int[SET_COUNT];
    private MFont[] atomSetFont = new MFont[SET_COUNT];
    private int[] bondSetRGB = new int[SET_COUNT];
    private int[] bondSetColorMode = new int[SET_COUNT];
    private double[] bondSetThickness = new double[SET_COUNT];
    private long[] extraLabelSetRGBs = new long[SET_COUNT];
    private int[] extraLabelSetColorMode = new int[SET_COUNT];
    private MFont[] extraLabelSetFont = new MFont[SET_COUNT];

    /** A document whose main structure is the given graph. */
    public MDocument(MoleculeGraph mol) {
        setMainMoleculeGraph(mol);
    }

    /** Removes all objects but the main structure, and all settings. */
    public void clear() {
        // Graphs of the other structures are detached from this document before the list is
        // dropped. The main structure stays attached.
        for (MObject o : objects) {
            if (o instanceof MChemicalStruct && o != main) {
                ((MChemicalStruct) o).getMoleculeGraph().setDocument(null);
            }
        }
        objects.clear();
        if (main != null) {
            // The list is empty at this point, so the main structure ends up first in the drawing
            // order.
            objects.add(main);
        }
        movie = null;
        inputFormat = null;
        pageSettings = new PageSettings();
        properties = new MPropertyContainer();
        guiProperties = null;
        // Fresh arrays reset every set to 0 or null: default color mode, default thickness and no
        // font.
        atomSetRGB = new int[SET_COUNT];
        atomSetColorMode = new int[SET_COUNT];
        atomSetFont = new MFont[SET_COUNT];
        bondSetRGB = new int[SET_COUNT];
        bondSetColorMode = new int[SET_COUNT];
        bondSetThickness = new double[SET_COUNT];
        extraLabelSetRGBs = new long[SET_COUNT];
        extraLabelSetColorMode = new int[SET_COUNT];
        extraLabelSetFont = new MFont[SET_COUNT];
    }

    /** The main structure; of an R-group query whose root is another graph, that root. */
    public MoleculeGraph getMainMoleculeGraph() {
        MoleculeGraph m = main == null ? null : main.getMoleculeGraph();
        return m instanceof RgMolecule ? ((RgMolecule) m).getRoot() : m;
    }

    /** Makes the graph the main structure, replacing the previous main structure in place. */
    public void setMainMoleculeGraph(MoleculeGraph mol) {
        // The new structure is built, and the old one's index is looked up, before anything is
        // replaced.
        MChemicalStruct mcs = new MChemicalStruct(mol);
        int i = main == null ? -1 : objects.indexOf(main);
        // Detach the old graph only if it still points here, so a graph since given to another
        // document keeps that document.
        if (main != null && main.getMoleculeGraph().getDocument() == this) {
            main.getMoleculeGraph().setDocument(null);
        }
        // Replacing at the same index keeps the drawing order. With no previous main structure,
        // the new one is appended.
        if (i >= 0) {
            objects.set(i, mcs);
        } else {
            objects.add(mcs);
        }
        main = mcs;
        mol.setDocument(this);
    }

    /** Moves the main structure to the first place in the drawing order. */
    public void moveMainMoleculeGraphToFront() {
        // remove returns false when the main structure is not in the list; then nothing is
        // inserted, so it is never listed twice.
        if (main != null && objects.remove(main)) {
            objects.add(0, main);
        }
    }

    public void setMoleculeMovie(MMoleculeMovie mmm) {
        // The previous movie leaves the drawing order and the new one goes last.
        if (movie != null) {
            objects.remove(movie);
        }
        movie = mmm;
        objects.add(mmm);
    }

    /** Moves the molecule movie to the first place in the drawing order. */
    public void moveMoleculeMovieToFront() {
        if (movie != null && objects.remove(movie)) {
            objects.add(0, movie);
        }
    }

    public void addObject(MObject o) {
        // Duplicates are not checked, so adding an object twice lists it twice. A chemical
        // structure's graph is attached to this document.
        objects.add(o);
        if (o instanceof MChemicalStruct) {
            ((MChemicalStruct) o).getMoleculeGraph().setDocument(this);
        }
    }

    public int getObjectCount() {
        return objects.size();
    }

    public MObject getObject(int i) {
        return objects.get(i);
    }

    /**
     * -1 when the object is not in this document.
     */
    public int indexOf(MObject o) {
        return objects.indexOf(o);
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String fmt) {
        inputFormat = fmt;
    }

    public PageSettings getPageSettings() {
        return pageSettings;
    }

    public MPropertyContainer properties() {
        return properties;
    }

    public void setGUIPropertyContainer(MPropertyContainer c) {
        guiProperties = c;
    }

    /** Color mode of an atom set: 0 default, 1 RGB, 2 inherited. */
    public int getAtomSetColorMode(int i) {
        return atomSetColorMode[i];
    }

    public int getAtomSetRGB(int i) {
        return atomSetRGB[i];
    }

    /** Sets the color mode and color of an atom set. */
    public void setAtomSetColor(int i, int mode, int rgb) {
        atomSetColorMode[i] = mode;
        atomSetRGB[i] = rgb;
    }

    public MFont getAtomSetFont(int i) {
        return atomSetFont[i];
    }

    public void setAtomSetFont(int i, MFont f) {
        atomSetFont[i] = f;
    }

    public int getBondSetColorMode(int i) {
        return bondSetColorMode[i];
    }

    public int getBondSetRGB(int i) {
        return bondSetRGB[i];
    }

    public void setBondSetColor(int i, int mode, int rgb) {
        bondSetColorMode[i] = mode;
        bondSetRGB[i] = rgb;
    }

    /** Line thickness of a bond set, 0 for the default. */
    public double getBondSetThickness(int i) {
        return bondSetThickness[i];
    }

    public void setBondSetThickness(int i, double t) {
        bondSetThickness[i] = t;
    }

    public int getExtraLabelSetColorMode(int i) {
        return extraLabelSetColorMode[i];
    }

    /** The two colors of an extra-label set packed as in {@link MolAtom#getExtraLabelColor}. */
    public long getExtraLabelSetRGBs(int i) {
        return extraLabelSetRGBs[i];
    }

    public void setExtraLabelSetColor(int i, int mode, long rgbs) {
        extraLabelSetColorMode[i] = mode;
        extraLabelSetRGBs[i] = rgbs;
    }

    public MFont getExtraLabelSetFont(int i) {
        return extraLabelSetFont[i];
    }

    /**
     * A copy of this document in which the given molecule replaces the main structure; objects
     * with points on atoms of the old main structure are copied onto the atoms given by the map,
     * the other objects are shared.
     */
    MDocument cloneWithMain(Molecule mol, Map<MolAtom, MolAtom> map) {
        // The constructor adds the new main structure and attaches mol to the copy. The list is
        // then rebuilt in this document's order.
        MDocument d = new MDocument(mol);
        d.objects.clear();
        for (MObject o : objects) {
            // The new main structure takes the old one's place. Other objects are copied only when
            // a point follows a mapped atom.
            d.objects.add(o == main ? d.main : o.mapAtoms(map));
        }
        // If the old main structure was not in the list, the new one is put first.
        if (!d.objects.contains(d.main)) {
            d.objects.add(0, d.main);
        }
        // The movie, page settings and GUI properties are shared with this document.
        d.movie = movie;
        d.inputFormat = inputFormat;
        d.pageSettings = pageSettings;
        // A new map, but the MProp values are shared.
        d.properties = (MPropertyContainer) properties.clone();
        d.guiProperties = guiProperties;
        // Arrays are cloned so that set changes on one document do not reach the other. The MFont
        // objects inside them are shared.
        d.atomSetRGB = atomSetRGB.clone();
        d.atomSetColorMode = atomSetColorMode.clone();
        d.atomSetFont = atomSetFont.clone();
        d.bondSetRGB = bondSetRGB.clone();
        d.bondSetColorMode = bondSetColorMode.clone();
        d.bondSetThickness = bondSetThickness.clone();
        d.extraLabelSetRGBs = extraLabelSetRGBs.clone();
        d.extraLabelSetColorMode = extraLabelSetColorMode.clone();
        d.extraLabelSetFont = extraLabelSetFont.clone();
        return d;
    }
}
