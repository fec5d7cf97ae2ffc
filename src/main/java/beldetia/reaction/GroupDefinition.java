package beldetia.reaction;

import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * This class defines an abbreviation and a correspondent group, which represents 
 * the semantic of the abbreviation.
 */
public class GroupDefinition implements Serializable {

	private static final long serialVersionUID = 1L;
	private String abbreviation;
    private Molecule group;
    
    /**
     * Constructor
     */
    public GroupDefinition() {
    }

    /**
     * Constructor
     * 
     * @param abbreviation
     * @param group
     */
    public GroupDefinition(String abbreviation, Molecule group) {
        this();
        this.abbreviation = abbreviation;
        this.group = group;
    }
    
    /**
     * Returns with the abbreviation of the group.
     * 
     * @return the abbreviation
     */
    public String getAbbreviation() {
        return abbreviation;
    }

    /**
     * Sets the abbreviation of the group.
     * @param abbreviation
     */
    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    /**
     * Returns a {@link Molecule} object, which corresponds to this abbreviation.
     * 
     * @return {@link Molecule}
     */
    public Molecule getGroup() {
        return group;
    }

    /**
     * Sets a {@link Molecule} object, which corresponds to this abbreviation.
     * 
     * @param group
     */
    public void setGroup(Molecule group) {
        this.group = group;
    }

    /**
     * Parses and checks string, if it has been found in the abbreviation list.
     * 
     * @param text
     * @param groups
     * @return true if the abbreviation was found
     */
    public boolean parse(String text, List<GroupDefinition> groups) {
        Molecule group = getMoleculeOf(text, groups);
        if (group != null) {
            setAbbreviation(text);
            setGroup(group);
            return true;
        }
        return false;
    }
    
    private static Molecule getMoleculeOf(String text, List<GroupDefinition> groupDefinition) {
        for (Iterator<GroupDefinition> it = groupDefinition.iterator(); it.hasNext();) {
            GroupDefinition definition = it.next();
            if (text.equals(definition.getAbbreviation()))
                return definition.getGroup();
        }
        return null;
    }

    /**
     * Compares abbreviations only; a null argument, a wrong type, or a null abbreviation on the
     * other side is caught and treated as unequal. hashCode is not overridden to match.
     */
    @Override
    public boolean equals(Object other) {
        GroupDefinition definition;
        try {
            definition = (GroupDefinition) other;
            if (!definition.getAbbreviation().equals(getAbbreviation()))
                return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
