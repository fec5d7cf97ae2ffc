package beldetia.sss.search;

import beldetia.struc.Molecule;

/**
 * Stand-in for the search engine's template-based 2D cleaner: it holds the templates that CLEAN
 * tasks of StandardizerData give it.
 */
public class TemplateBasedClean {

    private final Molecule[] templates;

    public TemplateBasedClean(Molecule[] templates) {
        this.templates = templates.clone();
    }
}
