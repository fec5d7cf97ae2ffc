/*
 * Records an ordered sequence of (map number, target atom index) pairs, which are read back by
 * position. Equality and hashing follow the whole list in insertion order, so the same pairs added
 * in a different order make unequal objects, and duplicate pairs are kept.
 */
package beldetia.reaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

class HitData implements Serializable {
    private class Map2Atom implements Serializable {

        private int map;
        private int targetAtomIndex;

        Map2Atom(int map, int targetAtomIndex) {
            this.map = map;
            this.targetAtomIndex = targetAtomIndex;
        }

        int getMap() {
            return map;
        }

        int getAtomIndex() {
            return targetAtomIndex;
        }

        public int hashCode() {
            // Hashes the atom index and then the map, covering the same two fields that equals
            // compares.
            return Arrays.hashCode(new int[] {targetAtomIndex, map});
        }

        public boolean equals(Object obj) {
            if(obj == this) {
                return true;
            }

            if(!(obj instanceof Map2Atom)) {
                return false;
            }

            Map2Atom other = (Map2Atom)obj;

            return targetAtomIndex == other.targetAtomIndex &&
                    map == other.map;
        }

        // for debugging
        public String toString() {
            // Prints the atom index first, so add(3, 7) shows as 7:3.
            return targetAtomIndex + ":" + map;
        }
    }

    // pairs of map number and target atom index
    private ArrayList<Map2Atom> ma = null;

    HitData() {
        ma = new ArrayList<Map2Atom>();
    }

    // 'initialCapacity' should equal to the domain of mapping numbers
    HitData(int initialCapacity) {
        // The capacity only presizes the list; size() still starts at 0.
        ma = new ArrayList<Map2Atom>(initialCapacity);
    }

    int size() {
        return ma.size();
    }

    void add(int map, int targetAtomIndex) {
        // Appends without checking for an existing pair with the same map or atom.
        ma.add(new Map2Atom(map, targetAtomIndex));
    }

    int getMap(int index) {
        // index is a position in insertion order, not a map number, and an out-of-range value
        // throws IndexOutOfBoundsException.
        return ma.get(index).getMap();
    }

    int getAtomIndex(int index) {
        return ma.get(index).getAtomIndex();
    }

    public int hashCode() {
        // Stays consistent with equals because both rely on the list's order-sensitive element
        // comparison.
        return ma.hashCode();
    }

    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }

        if(!(obj instanceof HitData)) {
            return false;
        }

        HitData other = (HitData)obj;
        return ma.equals(other.ma);
    }

    // for debugging reasons
    public String toString() {
        return ma.toString();
    }
}
