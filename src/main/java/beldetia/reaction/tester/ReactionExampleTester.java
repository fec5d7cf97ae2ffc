package beldetia.reaction.tester;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.reaction.EqualableMolecule;
import beldetia.reaction.ReactionException;
import beldetia.reaction.ReactionUtil;
import beldetia.reaction.Reactor;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.iterator.MoleculeIterator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Utility for testing reaction examples. Reaction examples can be stored in reactions as {@link #EXAMPLE_PROPERTY_NAME}
 * property, so the test can be executed against the content of this property.
 *
 */
public class ReactionExampleTester {

    /**
     * Name of reaction property which contains the reaction examples. The default value
     * is {@code EXAMPLE}.
     */
    public static final String EXAMPLE_PROPERTY_NAME = "EXAMPLE";

    private static final String DEFAULT_REACTION_NAME = "Unnamed reaction";

    /**
     * Output formats for debugging the problems
     */
    private static final String[] FORMATS = new String[] {"cxsmiles", "cxsmarts", "mrv"};

    private static final String TEST_REPORT_SEPARATOR = "\n\n==========\n\n";

    /**
     * If the test succeeds, returns an string containing success information, otherwise returns
     * an error message which contains error description and the calculated and expected
     * products of the examples. Example must be stored as {@link #EXAMPLE_PROPERTY_NAME}
     * reaction property.
     *
     * <p>
     * Analyzes all reactions in a molecule iterator, with the
     * {@link #testReactionExamples(Molecule)} method.
     * </p>
     *
     * @param iterator containing the reactions to test
     * @return formatted string containing all test reports,
     *         a detailed report of the test process if any of the reactions fail the test examples
     */
    public static String testReactionExamples(MoleculeIterator iterator) {
        StringBuilder sb = new StringBuilder();

        String testReport;

        while (iterator.hasNext()) {
            // Reset each pass so a report from an earlier reaction is never appended twice.
            testReport = null;

            // Each reaction is tested with errors on missing examples and success not reported, so
            // only failing reactions add text.
            try {
                testReport = ReactionExampleTester.testReactionExamples(iterator.next());
            } catch (NoSuchElementException e) {
                // A failed read is reported in place of the reaction and the loop goes on with the
                // next one.
                testReport = "Cannot read reaction.";
            }

            if (testReport != null) {
                sb.append(testReport);
                sb.append(TEST_REPORT_SEPARATOR);
            }
        }

        // Each report is followed by the separator, so the last one is cut off from its last
        // occurrence to the end. An empty builder means no reaction produced a report, which is
        // read as success.
        return (sb.length() != 0) ? sb.delete(sb.lastIndexOf(TEST_REPORT_SEPARATOR),
                                                                              sb.length()).toString()
                                  : "All tests completed successfully.";
    }

    /**
     * Tests a single reaction using the {@link #EXAMPLE_PROPERTY_NAME} property. It reports
     * an error if the property is missing.
     *
     * <p>
     * This is the same method as {@link #testReactionExamples(Molecule, boolean, boolean)} using
     * {@code true} as <i>errorOnMissingExamples</i> parameter.
     * </p>
     *
     * @param reaction a reaction to test
     * @return formatted string with test result
     * @see #testReactionExamples(Molecule, boolean)
     */
    public static String testReactionExamples(Molecule reaction) {
        // Success is not reported here, so a passing reaction yields null.
        return testReactionExamples(reaction, EXAMPLE_PROPERTY_NAME, true, false);
    }

    /**
     * Tests a single reaction using the {@link #EXAMPLE_PROPERTY_NAME} property. It reports
     * an error if the property is missing.
     *
     * @param reaction a reaction to test
     * @param reportAlways if {@code true}, reports the success of the test, otherwise only returns
     *                     non-null value on error
     * @return formatted string with test result
     * @see #testReactionExamples(Molecule, boolean, boolean)
     */
    public static String testReactionExamples(Molecule reaction, boolean reportAlways) {
        return testReactionExamples(reaction, EXAMPLE_PROPERTY_NAME, true, reportAlways);
    }

    /**
     * Tests a single reaction using the {@link #EXAMPLE_PROPERTY_NAME} property.
     *
     * @param reaction a reaction to test
     * @param errorOnMissingExamples if {@code true}, reports an error if no examples given
     * @param reportAlways if {@code true}, reports the success of the test, otherwise only returns
     *                     non-null value on error
     * @return formatted string with test result
     */
    public static String testReactionExamples(Molecule reaction,
                                              boolean errorOnMissingExamples,
                                              boolean reportAlways) {
        return testReactionExamples(reaction, EXAMPLE_PROPERTY_NAME,
                                    errorOnMissingExamples, reportAlways);
    }

    /**
     * Tests all examples of this reaction, which are stored as a {@code String} molecule format
     * in reaction property. Tests if every example is reproducible.
     *
     * @param reaction reaction to test
     * @param examplePropertyName the name of the property which contains the examples
     * @param errorOnMissingExamples if {@code true}, reports an error if no examples available in property
     * @param reportAlways if {@code true}, reports success, otherwise only non-null values on error
     * @return formatted string with test result
     */
    public static String testReactionExamples(Molecule reaction,
                                              String examplePropertyName,
                                              boolean errorOnMissingExamples,
                                              boolean reportAlways) {
        // Get the name of the reaction for error message
        String reactionName = reaction.getProperty("NAME") == null ? DEFAULT_REACTION_NAME
                                                                   : reaction.getProperty("NAME");

        // Get a list of examples
        List<RxnMolecule> exampleReactions = null;

        try {
            // Unreadable examples are listed as null elements rather than thrown, so only a format
            // or I/O failure of the whole property ends the test here.
            exampleReactions = ReactionExampleTester.getExampleReactions(reaction,
                                                                         examplePropertyName);
        } catch (MolFormatException e) {
            return reactionName + ": example reaction is in a format that cannot be read.";
        } catch (IOException e) {
            return reactionName + ": I/O error occured while reading example reactions.";
        }

        return testReactionExamples(reaction, exampleReactions, errorOnMissingExamples, reportAlways);
    }

    /**
     * Tests all examples of this reaction. Tests if every example is reproducible.
     *
     * @param reaction reaction to test
     * @param exampleReactions the example reactions; {@code null} elements are reported as unreadable
     * @param errorOnMissingExamples if {@code true}, reports an error if no examples are given
     * @param reportAlways if {@code true}, reports success, otherwise only non-null values on error
     * @return formatted string with test result
     */
    public static String testReactionExamples(Molecule reaction,
                                              List<RxnMolecule> exampleReactions,
                                              boolean errorOnMissingExamples,
                                              boolean reportAlways) {
        // Get the name of the reaction for error message
        String reactionName = reaction.getProperty("NAME") == null ? DEFAULT_REACTION_NAME
                                                                   : reaction.getProperty("NAME");

        // Checked before the examples, so a non-reaction never reaches the reactor even if it has
        // examples.
        if (!reaction.isReaction()) {
            return reactionName + ": not a reaction.";
        }

        // An empty list means the property was absent, empty or held no molecules.
        if (exampleReactions.size() == 0) { // no examples
            return errorOnMissingExamples ? reactionName + ": reaction has no examples." : null;
        }

        Reactor reactor = new Reactor();
        // Mode 4 makes react() return one reaction holding all products, which is the only element
        // read below.
        reactor.setResultType(4); // fused result: only one result is needed for one example
        // needed, otherwise the reactor doesn't even try to go further if one of the reactant patterns
        // can not be matched on the reactants:
        reactor.setShowUnsuccessfulReactions(true);

        try {
            // A reaction the reactor rejects fails the whole test before any example is tried.
            reactor.setReaction(reaction);
        } catch (ReactionException e) {
            return reactionName +
                   ": " +
                   ((e.getMessage() != null && e.getMessage().length() > 0) ? e.getMessage()
                                                  : "error occured while setting the reaction.");
        }

        StringBuilder sb = new StringBuilder();
        boolean ok = true;
        int count = 0;

        // Go through the examples of the reaction
        for (RxnMolecule exampleReaction : exampleReactions) {
            // Counted before any skip, so numbers in reports match the order of examples in the
            // property, disabled ones included.
            count++;

            // A null marks an unreadable or non-reaction example; it fails the test but the rest
            // are still checked.
            if (exampleReaction == null) { // example could not be read or is not a reaction
                ok = false;
                sb.append("Error while testing reaction '" + reactionName +
                          "': cannot read example, or not a reaction " + count + "/" +
                          exampleReactions.size() + "\n");

                continue;
            }

            // An example is skipped only when "enabled" is present and not "true" in any case; a
            // missing property leaves it active.
            if ((exampleReaction.getProperty("enabled") != null) &&
                !exampleReaction.getProperty("enabled").equalsIgnoreCase("true")) {
                continue;
            }

            // Save the products of the exampleReaction
            EqualedMoleculeList exampleProducts = new EqualedMoleculeList(exampleReaction.getProducts());

            // The same reactor is reused; each example replaces the reactants set by the one
            // before.
            try {
                // Set the reactants of the original reaction as the example reactants
                reactor.setReactants(exampleReaction.getReactants());

                // React. Reactor adds one RxnMolecule with products to the molecule[] only:
                Molecule[] result = reactor.react();

                // as only one result is needed in fused mode...
                RxnMolecule fusedReaction = (RxnMolecule) result[0]; // one result is enough
                // Products are compared as sets, so their order does not matter, and duplicate
                // products count once.
                EqualedMoleculeList products = new EqualedMoleculeList(fusedReaction.getProducts());

                // This branch can set ok back to true after an earlier failure.
                if ((exampleProducts == null) && (products == null)) {
                    ok = true;
                } else if ((exampleProducts == null) || (products == null)) {
                    ok = false;
                    sb.append("Error while testing reaction '" + reactionName + "' example " +
                              count + "/" + exampleReactions.size() + "\n" + "Expected:\n" +
                              ReactionUtil.toFormat(exampleReaction, FORMATS) + "\n" +
                              "Calculated:\n" + ReactionUtil.toFormat(fusedReaction, FORMATS) +
                              "\n\n");
                } else if (!exampleProducts.equals(products) &&
                           !products.equals(exampleProducts)) {
                    ok = false;
                    sb.append("Error while testing reaction '" + reactionName + "' example " +
                              count + "/" + exampleReactions.size() + "\n" + "Expected:\n" +
                              ReactionUtil.toFormat(exampleReaction, FORMATS) + "\n" +
                              "Calculated:\n" + ReactionUtil.toFormat(fusedReaction, FORMATS) +
                              "\n\n");
                }
            } catch (ReactionException e) {
                // A reaction failure fails this example only; testing goes on with the next one.
                ok = false;
                sb.append("Error while testing reaction '" + reactionName +
                          "': testing of example " + count + "/" + exampleReactions.size() +
                          " failed. " + e.getMessage() + "\n");
            }
        }

        // A single failed example makes the whole result the collected report, trimmed of its
        // trailing blank lines.
        return ok ? reportAlways ? reactionName + ": test completed successfully." : null
                  // the results are equal
                  : sb.toString().trim(); //the results are different, returns the info about it.
    }

    /**
     * Returns the set of example reactions of a reaction molecule. Uses the given
     * reaction property for searching the examples. Incorrect examples are returned as {@code null}
     * values.
     *
     * @param mol reaction molecule to test
     * @param examplePropertyName the name of the property which contains the examples
     * @return examples as RxnMolecules
     * @throws IOException if I/O error occurred
     * @throws MolFormatException if reading of an example's molecule format was unsuccessful
     */
    private static List<RxnMolecule> getExampleReactions(Molecule mol,
                                                         String examplePropertyName)
                                                  throws IOException, MolFormatException {
        String examples = mol.getProperty(examplePropertyName);
        List<RxnMolecule> reactionList = new ArrayList<RxnMolecule>();

        // A missing or empty property gives an empty list, which the caller treats as no examples.
        if ((examples == null) || examples.equals("")) {
            return reactionList;
        }

        // getBytes() uses the platform default charset, so the importer reads the bytes back the
        // same way.
        MolImporter importer = new MolImporter(new ByteArrayInputStream(examples.getBytes()));
        Molecule examplerxn = null;

        try {
            while ((examplerxn = importer.read()) != null) {
                RxnMolecule rxn = RxnMolecule.getReaction(examplerxn);

                if (rxn != null) {
                    reactionList.add(rxn);
                } else {
                    // A molecule that is not a reaction keeps its slot as null, so example
                    // numbering stays aligned.
                    reactionList.add(null);
                }
            }
        } catch (IOException e) {
            // the previous examples are still returned
            reactionList.add(null);
        }

        return reactionList;
    }

    /**
     * Extended {@code EqualableMolecule} which returns 1 as hash code. Therefore
     * this class can be used to override the equals method without overriding the hashCode method.
     * In this case the following contract of Object.hashCode() holds: if two objects are equal
     * according to the equals(Object) method, then calling the hashCode method on each of the two
     * objects must produce the same integer result.
     */
    private static class EqualedMolecule extends EqualableMolecule {
        public EqualedMolecule(Molecule mol) {
            super(mol);
        }

        /**
         * Returns with 1.
         *
         * @return 1
         */
        public int hashCode() {
            // A constant hash puts every element in one bucket, so HashSet membership rests wholly
            // on equals. Lookups are linear, but equal molecules are always found.
            return 1;
        }
    }

    /**
     * A simple class containing one {@code EqualedMolecule} set. Implements the equals
     * method in a way, that two such object is equal if their compound sets are equal.
     */
    private static class EqualedMoleculeList {
        /**
         * Being a set, it merges equal products; two lists differing only in how many times a
         * product repeats compare equal.
         */
        private Set<EqualedMolecule> productGroupSet = new HashSet<EqualedMolecule>();

        /**
         * Creates a new instance from given array of molecules.
         *
         * @param products array, which will be added into this set
         */
    public EqualedMoleculeList(Molecule[] products) {
            List<Molecule> productList = Arrays.asList(products);

            for (Iterator<Molecule> it = productList.iterator(); it.hasNext();) {
                Molecule product = it.next();
                productGroupSet.add(new EqualedMolecule(product));
            }
        }

        /**
         * As the {@code EqualedMolecule}'s equals method overrides the {@code Object}
         * equals method, this equals method is symmetrical and transitive.
         *
         * @param obj reference object with which to compare
         */
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof EqualedMoleculeList)) {
                return false;
            }

            EqualedMoleculeList other = (EqualedMoleculeList) obj;

            // Set equality relies on EqualedMolecule.equals through the constant hash code.
            return productGroupSet.equals(other.productGroupSet);
        }

        /**
         * Returns a string representation of the object given.
         *
         * @return a string representation of the object
         */
        public String toString() {
            return productGroupSet.toString();
        }
    }
}
