package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Properties;

/**
 * Fuses ReactionResultEnumerator products into a single RxnMolecule ReactionResult
 */
class FusedReactionEnumerator implements ReactionResultEnumerator {
    private ReactionResultEnumerator reactIterator = null;
    private Molecule[] reactants = null;
    private ReactorOptions options = null;
    private Properties reactantProperties = null;

    public FusedReactionEnumerator(ReactionResultEnumerator reactIterator) {
        this.reactIterator = reactIterator;
    }

    @Override
    public void setReactants(Molecule[] reactants) throws ReactionException {
        this.reactants = reactants;
        reactIterator.setReactants(reactants);

        // Preserve properties
        if (options.getReactantPropertiesToCopy() != null) {
            reactantProperties = ReactionUtil.getSelectedMoleculeProperties(reactants
                    , options.isCopyAllReactantProperties()
                    , options.getReactantPropertiesToCopy()
                    , options.getTargetProperties()
                    );
        }
    }

    @Override
    public Molecule[] react() throws ReactionException {
        ArrayList<Molecule[]> resultList = new ArrayList<>();
        Molecule[] result = null;

        while ((result = reactIterator.react()) != null) {
            resultList.add(result);
        }

        // Returns null when the wrapped enumerator yielded no results, which signals the end to
        // callers.
        return !resultList.isEmpty() ? createFusedReactionOutput(reactants, resultList, getProductIDProperyNames()
                , reactantProperties) : null;
    }

    @Override
    public void setOptions(ReactorOptions options) {
        this.options = options;
        reactIterator.setOptions(options);
    }

    private String[] getProductIDProperyNames() {
        // Falls back to reactant ID property names when no product ID names are set; options must
        // be non-null on that path.
        return (options != null && options.getProductIDProps() != null)
                ? options.getProductIDProps() : options.getReactantIDProps();
    }

    private static Molecule[] createFusedReactionOutput(Molecule[] reactants, ArrayList<Molecule[]> productSetList,
                                                 String[] productIDProperyNames, Properties reactantProperties) {
        ArrayList<ArrayList<Molecule>> indexedProductLists = new ArrayList<>();

        // group products by their position in the product sets
        for (Molecule[] products : productSetList) {
            for (int i = 0; i < products.length; i++) {
                if (indexedProductLists.size() <= i) {
                    indexedProductLists.add(i, new ArrayList<>());
                }

                indexedProductLists.get(i).add(products[i]);
            }
        }

        // select only unique products from the list
        LinkedHashSet<EqualableMolecule> productFilter = new LinkedHashSet<>();
        for (ArrayList<Molecule> productNList : indexedProductLists) {
            for (Molecule product : productNList) {
                productFilter.add(new EqualableMolecule(product));
            }
        }

        if (productFilter.isEmpty()) {
            return null;
        }

        Molecule[] allProducts = new Molecule[productFilter.size()];
        int i = 0;
        for (EqualableMolecule emol : productFilter) {
            allProducts[i++] = emol.getMolecule();
        }

        RxnMolecule fusedReaction = ReactionUtil.createReactionMolecule(reactants, allProducts, null, false);

        // Managing IDs
        if (productIDProperyNames != null) {
            String idProperyName = productIDProperyNames[0]; // first is enough for this purpose

            // take the ID of the 1st unique product and convert it to the ID of the RxnMolecule
            String productID = allProducts[0].getProperty(idProperyName);
            fusedReaction.setProperty(idProperyName, convertProductIDtoFusedReactionID(productID));
        }

        ReactionUtil.setProperties(fusedReaction, reactantProperties);

        return new Molecule[] {fusedReaction};
    }

    // converts a productSetID to other ID which is approriate for a
    // fused reaction, eg. p1.2.3:4:5 -> p1.2.3:4
    // if the input string does not contain any ':' characters, it returns the whole input
    private static String convertProductIDtoFusedReactionID(String productID) {
        // Only the part after the last ':' is dropped, e.g. "p1.2.3:4:5" becomes "p1.2.3:4".
        int index = productID.lastIndexOf(':');
        return index >= 0 ? productID.substring(0, index) : productID;
    }
}
