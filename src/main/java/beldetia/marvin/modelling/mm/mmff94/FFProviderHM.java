package beldetia.marvin.modelling.mm.mmff94;

import java.util.HashMap;

/**
 * Abstract Hashmap used to store parameters form the keys
 */
public abstract class FFProviderHM {

	protected HashMap<String, FFComponentProvider> hm = new HashMap<String, FFComponentProvider>();
	
	protected FFProvider.FFProviderTools ffpt;
	
	/**
	 * Imports the left parts of parameter files
	 * @param key
	 * @param cp
	 */
	public void addParams(String key, FFComponentProvider cp){
		// A key seen before must already map to a MultipleFFComponentProvider, or this cast throws
		// ClassCastException.
		if (hm.get(key) == null)
			hm.put(key, cp);
		else
			((MultipleFFComponentProvider)hm.get(key)).addFFComponentProvider(cp);
	}

	/**
	 * String key -> cp
	 * @param key
	 */
	public FFComponentProvider getParams(String key){
		if (hm.get(key) != null)
			return hm.get(key);
		else{ 
			// Keys missing here fall back to the extra provider map when one is set, else null.
			if (extraComponentProviderHM != null)
				return extraComponentProviderHM.getParams(key);
		}
		return null;
		
	}

	/**
	 * Get cp from atomindeces
	 * @param atomIndeces
	 * @return cp
	 */
	public FFComponentProvider getParams(int[] atomIndeces){
		// For three atoms this may swap indeces[0] and indeces[2] in the caller's array, so later
		// code sees the reordered atoms.
		String key = getKeyForIndeces(atomIndeces);
		
		if (hm.get(key) != null){
			return hm.get(key);
		} else { 
			if (extraComponentProviderHM != null)
				return extraComponentProviderHM.getParams(atomIndeces);
		}
		return null;
	}

	/**
	 * Returns the ordered string key for indeces
	 * Orders also the atomindeces array
	 */
	protected String getKeyForIndeces(int [] indeces){
		int[] types = new int[indeces.length];
		
		for (int i = 0; i < indeces.length; i++) {
			types[i] = ffpt.getAtomType(indeces[i]);
		}
		
		String key = "";
		int ii;
		
		// Canonical order: 2 types ascending, 3 types with outer ends ascending, 4 types reversed
		// when the middle pair is descending, or when it is equal and the outer pair is
		// descending; e.g. types 5 3 1 7 become 7 1 3 5. This is the order of getKeyForTypes.
		switch (types.length) {
		case 2:		
			if (types[0] > types[1]){
				ii = types[0];
				types[0] = types[1];
				types[1] = ii;
			}
			break;
		case 3:		
			if (types[0] > types[2]){
				ii = types[0];
				types[0] = types[2];
				types[2] = ii;
				
				// Only the three-atom case reorders the indices; two- and four-atom index arrays
				// are left as given.
				ii = indeces[0];
				indeces[0] = indeces[2];
				indeces[2] = ii;
			}
			break;
		case 4:
			if (types[1] > types[2]){
				
				ii = types[0];
				
				types[0] = types[3];
				types[3] = ii;
				
				ii = types[1];
				
				types[1] = types[2];
				types[2] = ii;
			}
			if ((types[1] == types[2]) && (types[0] > types[3])){
				ii = types[0];
				types[0] = types[3];
				types[3] = ii;
			}
			break;
		default:
			break;
		}
		
		for(int i = 0; i < types.length; i++)
			key += " "+types[i];
		key = key.trim();
		return key;
	}

	/**
	 * Returns the ordered left parts of parameters
	 */
	protected String getKeyForTypes(int [] types_ ){
		// Works on a copy so the caller's array is untouched.
		int[] types = types_.clone();
		String key = "";
		int ii;
		switch (types.length) {
		case 2:		
			if (types[0] > types[1]){
				ii = types[0];
				types[0] = types[1];
				types[1] = ii;
			}
			break;
		case 3:		
			if (types[0] > types[2]){
				ii = types[0];
				types[0] = types[2];
				types[2] = ii;
			}
			break;
		case 4:
			if (types[1] > types[2]){
				
				ii = types[0];
				
				types[0] = types[3];
				types[3] = ii;
				
				ii = types[1];
				
				types[1] = types[2];
				types[2] = ii;
			}
			// With equal middle types, the outer pair decides the direction; e.g. 9 4 4 2 becomes
			// 2 4 4 9.
			if ((types[1] == types[2]) && (types[0] > types[3])){
				
				ii = types[0];
				
				types[0] = types[3];
				types[3] = ii;
				
			}
			break;
		default:
			break;
		}
		for (int i = 0; i < types.length; i++) {
			key += " "+types[i];
		}
		key = key.trim();
		return key;
	}
	/**
	 * Fallback map used by getParams when a key is absent here; null disables the fallback.
	 */
	FFProviderHM extraComponentProviderHM = null;
	/**
	 * Reads the parameter of force field part from an xml
	 * @param xml
	 */
	public  abstract void xmlImport(XMLParser xml);
	
	
	protected FFProviderHM(FFProvider.FFProviderTools ffpt) {
		this.ffpt = ffpt;
	}
	void setExtraComponentProviderHM(FFProviderHM extraComponentProviderHM) {
		this.extraComponentProviderHM = extraComponentProviderHM;
	}
}
