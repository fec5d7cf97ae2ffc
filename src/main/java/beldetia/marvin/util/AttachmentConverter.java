package beldetia.marvin.util;

import beldetia.struc.MolAtom;

/**
 * Converts between the R-group attachment point atoms (atno 138) and attachment flags.
 */
public final class AttachmentConverter {

    private AttachmentConverter() {
    }

    /**
     * The attachment flags given by the attachment point atoms bonded to the atom: bit 1 for
     * order 1, bit 2 for order 2 (3 for both).
     * @param a the atom
     * @param ctx unused context, may be null
     */
    public static int getRgroupAttachmentPoint(MolAtom a, Object ctx) {
        int apo = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom l = a.getLigand(i);
            // Only attachment point atoms count; all other neighbours are ignored.
            if (l.getAtno() == 138) {
                int order = l.getRgroupAttachmentPointOrder();
                // Any order other than 2 sets bit 1, so two order-1 points still give 1.
                apo |= order == 2 ? 2 : 1;
            }
        }
        return apo;
    }
}
