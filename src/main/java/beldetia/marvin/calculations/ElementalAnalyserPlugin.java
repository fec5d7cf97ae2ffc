package beldetia.marvin.calculations;

import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
* Interface to ElementalAnalysisCalc object.
* @see beldetia.core.calculations.ElementalAnalysisCalc
*/
public class ElementalAnalyserPlugin extends CalculatorPlugin{

	/**
	 * Every type name accepted by setParameters; types not listed here are rejected by checkType.
	 */
	private static String
		TYPE_RANGE[]={"mass","exactmass","formula","isotopeformula",
					"dotdisconnectedformula","dotdisconnectedisotopeformula",
					"composition","isotopecomposition","atomcount"};
	/**
	 * Available calculation types
	 */
	private Object[] types={"mass","exactmass","formula","composition"};

	private ElementalAnalysisCalc elemanal;
	
	/**
	 * Precision of number output -1=default
	 */
	private int precision=-1;
	
	/**
	 * Contains atom number specified in arg string	
	 * getResult returns atom numbers for this value
	 */
	private int atno=-1;

	/**
	 * @see #atno
	 */
	private int massno=-1;

	private boolean symbolD=true;

	private boolean single=false;

	/**
	 * Initialize and instantiate objects
	 */
	public ElementalAnalyserPlugin() {
		elemanal=new ElementalAnalysisCalc();
	}

	public void setMolecule(String formula) throws IllegalArgumentException {
		elemanal.setMolecule(formula);
	}

	/**
	 * Returns the product name
	 */
	@Override
	public String getProductName() {
		return "Free Plugin";					
	}

	/**
	 * Handles parameters.
	 * <P>It handles the following parameters:
	 * <UL>
	 * <LI><I>type</I> type of calculation, one of the following strings.
	 * Muliple values separated by comma can be specified.<BR>
	 * 	<UL>
	 * 	<LI>MASS "mass"</LI>
	 * 	<LI>EXACT MASS "exact mass", "exactmass"</LI>
	 * 	<LI>FORMULA "formula"</LI>
	 * 	<LI>ISOTOPE FORMULA "isotope formula", "isotopeformula"</LI>
	 * 	<LI>DOT-DISCONNECTED FORMULA "dot-disconnected formula", 
	 * 	"dotdisconnectedformula"</LI>
	 * 	<LI>DOT-DISCONNECTED ISOTOPE FORMULA 
	 * 	"dot-disconnected isotope formula", "dotdisconnectedisotopeformula"</LI>
	 * 	<LI>COMPOSITION "composition"</LI>
	 * 	<LI>ISOTOPE COMPOSITION "isotope composition", "isotopecomposition"</LI>
	 * 	<LI>ATOMCOUNT "atomcount", "atom count"</LI>
	 * 	</UL>
	 * <LI><I>precision</I>Precision of number output. 
	 *    This parameter applies to composition output and numbers. (default is 2 for compositions)
	 *    If specified, for mass and exact mass, this value overrides 
	 *    the value returned by the massPrecision() and exactMassPrecision(), 
	 *    respectively.</LI>
	 * <LI><I>z</I> atomic number of atom for atom count, (optional)</LI>
	 * <LI><I>atno</I> for backward compatibility, same as z. 
	 * If neither is specified, all atoms are counted.</LI>
	 * <LI><I>m</I> atom's atomic mass number for atom count, (optional)</LI>
	 * <LI><I>massno</I> for backward compatibility</LI>
	 * <LI><I>symbolD</I> representation of deuterium, 
	 * D isotope by default</LI>
	 * <LI><I>symbold</I> for backward compatibility</LI>
	 * </UL>
	 * </P>
	 */
	@Override
	public void setParameters(Properties params)
					throws PluginException {
		// true, if we can only process fragments
		this.single = "true"
				.equalsIgnoreCase(params.getProperty("single"));
		// reset
		precision=-1;
		atno=-1;
		massno=-1;	

		String chtypes;
		if ((chtypes=params.getProperty("type"))!=null) {
			StringTokenizer st=new StringTokenizer(chtypes, ",");
			// The array is sized from the token count, so every slot is filled by the loop below.
			types=new Object[st.countTokens()];
			int i=0;
			while (st.hasMoreTokens()) {
				String token=st.nextToken();
				// Spaced and hyphenated spellings such as "exact mass" or "dot-disconnected formula"
				// are normalized to the names in TYPE_RANGE.
				token=token.replace(" ", "").replace("-", "");

				checkType(token, TYPE_RANGE);
				types[i++]=token;	
			}			
		}

		String pr;
		if ((pr=params.getProperty("precision"))!=null)
			precision=Integer.parseInt(pr);

		// Called with null too, so the inherited precision setting is refreshed even when
		// precision is omitted.
		setDoublePrecision(pr);

		String z;
		if ((z=params.getProperty("z"))!=null)
			atno=Integer.parseInt(z);	
		// atno is read after z, so it wins when both are given; massno likewise overrides m.
		if ((z=params.getProperty("atno"))!=null)
			atno=Integer.parseInt(z);

		String m;
		if ((m=params.getProperty("m"))!=null)
			massno=Integer.parseInt(m);
		if ((m=params.getProperty("massno"))!=null)
			massno=Integer.parseInt(m);

		// D is used unless a given symbolD or symbold is not "true"; either key set to "true"
		// selects D, e.g. symbolD=false with symbold=true still gives D.
		symbolD=
			(params.getProperty("symbolD")==null 
				&& params.getProperty("symbold")==null) || 
			(params.getProperty("symbolD")!=null && 
			"true".equalsIgnoreCase(params.getProperty("symbolD")))|| 
			(params.getProperty("symbold")!=null && 
			"true".equalsIgnoreCase(params.getProperty("symbold")))
			;

	}
	
	@Override
	public boolean handlesMultiFragmentMolecules() {
		// With single=true the plugin asks to be given single fragments only.
		return !single;
	}

	/**
	 * Checks for valid input Molecule
	 */
	@Override
	public void checkMolecule(Molecule mol) throws PluginException {
		if (mol.isQuery()) 
			throw new PluginException(
					getQueryMoleculeErrorMessage(mol));
		
		if (containsPseudoAtom(mol))
			throw new PluginException("Calculation result is not defined for molecules with pseudo atoms.");

		if (containsSRUSgroup(mol))
			throw new PluginException("Calculation result is not defined for molecules with SRU S-groups.");

		if (mol.isReaction()) 
			throw new PluginException("Calculation result is not defined for reactions.");

		if (isRgrouped(mol))
			throw new PluginException("Calculation result is not defined for molecules with R-groups.");

	}

	/**
	 * Sets the input
	 */
	@Override
	protected void setInputMolecule(Molecule mol) throws PluginException {
		elemanal.setMolecule(mol);
	}

	/**
	 * Returns the molecular mass.
	 */
	public double getMass() {
		return elemanal.mass();
	}

	/**
	 * Returns the exact mass.
	 */
	public double getExactMass() {
		return elemanal.exactMass();
	}

	/**
	 * Returns the molecular formula.
	 */
	public String getFormula() {
		return elemanal.formula();
	}

	/**
	 * Returns the isotope formula.
	 * D used as deuterium symbol.
	 */
	public String getIsotopeFormula() {
		return elemanal.isotopeFormula();
	}

	/**
	 * Returns the isotope formula.
	 * Deuterium symbol (D or H2) is user-defined.
	 */
	public String getIsotopeFormula(boolean symbolD) {
		return elemanal.isotopeFormula(symbolD);
	}

	/**
	 * Returns DOT-disconnected formula.
	 */
	public String getDotDisconnectedFormula() {
		return elemanal.dotDisconnectedFormula();
	}

	/**
	 * Returns DOT-disconnected isotope formula.
	 * D used as deuterium symbol.
	 */
	public String getDotDisconnectedIsotopeFormula() {
		return elemanal.dotDisconnectedIsotopeFormula();
	}	

	/**
	 * Returns DOT-disconnected isotope formula.
	 * Deuterium symbol (D or H2) is user-defined.
	 */
	public String getDotDisconnectedIsotopeFormula(boolean symbolD) {
		return elemanal.dotDisconnectedIsotopeFormula(symbolD);
	}

	/**
	 * Returns the composition %.
	 */
	public String getComposition() {
		// Negative precision means none was given; compositions then use 2 decimals.
		int p=precision>=0 ? precision : 2;
		return elemanal.composition(p);
	}

	/**
	 * Returns the isotope composition % using D for deuterium.
	 */
	public String getIsotopeComposition() {
		int p=precision >= 0 ? precision : 2;
		return elemanal.isotopeComposition(p);
	}	

	/**
	 * Returns the isotope composition % using user-defined deuterium symbol.
	 */
	public String getIsotopeComposition(boolean symbolD) {
		int p=precision >= 0 ? precision : 2;
		return elemanal.isotopeComposition(p,symbolD);
	}

	/**
	 * Returns the total atom count (COUNT_ALL)
	 * If there are abbreviation atoms in the molecule, their count cannot be 
	 * determined, however, those atoms are included in the total count.
	 */
	public int getAllAtomCount() {
		return elemanal.atomCount();
	}

	/**
	 * Returns the atom count for a given atomic number.
	 * If there are abbreviation atoms in the molecule, their count cannot be 
	 * determined, thus this method returns with the number of atoms having 
	 * atomic number<CODE>z</CODE>, not including abbreviation atoms.
	 */
	public int getAtomCount(int z) {
		return elemanal.atomCount(z);
	}

	/**
	 * Returns the atom count for a given atomic number and atomic mass number (atomic number != 0),
	 * or with atomic mass number<BR>
	 * If there are abbreviation atoms in the molecule, their count cannot be 
	 * determined, thus this method returns with the number of atoms having 
	 * atomic number<CODE>z</CODE>, not including abbreviation atoms.
	 * @param z Atomic number. 0 if pure isotopic atom. (D, H2 is not handled.)
	 */
	public int getAtomCount(int z,int m) {
		return elemanal.atomCount(z,m);
	}

	@Override
	public Object getResult(Object type,int index) throws PluginException {
		String typestr=type.toString();
		if (typestr.equalsIgnoreCase("mass")) {
			return new Double(getMass());				
		}				
		if (typestr.equalsIgnoreCase("exactmass")) {
			return new Double(getExactMass());
		}
		if (typestr.equalsIgnoreCase("formula")) {
			return getFormula();
		}
		if (typestr.equalsIgnoreCase("isotopeformula") || 
				typestr.equalsIgnoreCase("isotope formula")) {
			return getIsotopeFormula(symbolD);
		}
		if (typestr.equalsIgnoreCase("dotdisconnectedformula") || 
				typestr.equalsIgnoreCase("dot-disconnected formula")) {
			return getDotDisconnectedFormula();
		}
		if (typestr.equalsIgnoreCase("dotdisconnectedisotopeformula") || 
				typestr.equalsIgnoreCase("dot-disconnected isotope formula")) {
			return getDotDisconnectedIsotopeFormula(symbolD);
		}
		if (typestr.equalsIgnoreCase("composition")) {
			return getComposition();
		}			
		if (typestr.equalsIgnoreCase("isotopecomposition") || 
				typestr.equalsIgnoreCase("isotope composition")) {
			return getIsotopeComposition(symbolD);
		}
		if (typestr.equalsIgnoreCase("atomcount") || 
				typestr.equalsIgnoreCase("atom count")) {
			// Negative atno counts all atoms; massno is used only together with an atomic number.
			if (atno < 0)
				return new Integer(getAllAtomCount());

			if (massno >= 0)
				return new Integer(getAtomCount(atno, massno));

			return new Integer(getAtomCount(atno));
		}
	
		throw new PluginException("Unknown type: "+type);	
	}
	
	@Override
	public Object getResult(Object type, String arg) throws PluginException {
		// Argument format is "z" or "z.m", e.g. "6.13" counts atoms with atomic number 6 and mass
		// number 13; n or m at or below zero is ignored.
		int n=-1;
		int m=-1;
		if (arg != null) 
			try {
				int k=arg.indexOf(".");	
				if (k!=-1) {
					m=Integer.parseInt(arg.substring(k+1));
					n=Integer.parseInt(arg.substring(0,k));
				} else
					n=Integer.parseInt(arg);	
		} catch (NumberFormatException e) {
			throw new PluginException( "Argument string is invalid: "+arg);	}
		if (n>0) {
			if (m>0)
				return new Integer(elemanal.atomCount(n,m));
			return new Integer(elemanal.atomCount(n));
		}
		return new Integer(elemanal.atomCount());
	}

	@Override
	public String getResultAsString(Object type,int index,Object result) 
												throws PluginException{
		String typestr=type.toString();
		if (typestr.equalsIgnoreCase("mass")) {
			int p=-1;
			// With no user precision, the calculator's own mass precision is applied before
			// formatting.
			if (precision==-1) {
				p=elemanal.massPrecision();
				setDoublePrecision(p, true);
			}
			String res=format(((Double)result).doubleValue());
			// Results at precision 3 get a trailing space; p stays -1 when the user set a
			// precision, so then no space is added.
			if (p==3)
				res+=" ";
			return res;
		}
		if (typestr.equalsIgnoreCase("exactmass") || 
				typestr.equalsIgnoreCase("exact mass")) {
			if (precision==-1) {
				setDoublePrecision(
					elemanal.exactMassPrecision(), true);
			}
			return format(((Double)result).doubleValue());
		}
		return result.toString();
	}

	@Override
	public int getResultCount(Object type) {
		return 1;
	}

	@Override
	public int getResultDomain(Object type) {
		// Domain 2 marks a molecule-level result, a single value per type as getResultCount
		// returns.
		return 2;
	}	

	@Override
	public Object[] getResultTypes() {
		return types;
	}

	@Override
	public String getTypeString(Object type) {
		String typestr=type.toString().toLowerCase();
		if (typestr.equals("mass"))
			return "Mass";
		if (typestr.equals("exactmass"))
			return "Exact mass";
		if (typestr.equals("formula"))
			return "Formula";
		if (typestr.equals("isotopeformula"))
			return "Isotope formula";
		if (typestr.equals("dotdisconnectedformula"))
			return "Dot-disconnected formula";
		if (typestr.equals("dotdisconnectedisotopeformula"))
			return "Dot-disconnected isotope formula";
		if (typestr.equals("composition"))
			return "Composition";
		if (typestr.equals("isotopecomposition"))
			return "Isotope composition";
		if (typestr.equals("atomcount")) {
			String str="Atom count";
			// Labels use the atno and massno from the last setParameters call, e.g. "Atom count
			// (C) (m=13)".
			if (atno != -1)
				str+=" ("+MolAtom.symbolOf(atno)+")";
			if (massno != -1)
				str+=" (m="+massno+")";
			return str;
		}
		return typestr;
	}

	/**
	 * Nothing is calculated in advance, results are computed on request.
	 * @return always true
	 */
	@Override
	public boolean run() throws PluginException {
		return true;
	}

	/**
	 * Returns the calculated property set to the 
	 * displayed molecule for each result type.
	 * @exception PluginException thrown by getResult or 
	 *                  getResultAsString methods
	 */
	@Override
	public Molecule getResultMolecule() throws PluginException {
		Molecule mol=getDisplayMolecule();
		// Every selected type is stored as a property named by the type string, formatted like the
		// string output.
		for (int t=0; t<types.length; t++) {
			Object type=types[t];
			Object result=getResult(type,0);
			mol.setProperty(
				type.toString(),
				getResultAsString(type,
						0,result));
		}
		return mol;
	}

	/**
	 * Does nothing, does not modify the molecule.
	 */
	@Override
	public void standardize(Molecule mol) {};
	
}
