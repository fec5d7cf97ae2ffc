/*
 * Checks that MoleculeQueue.getMolecule blocks in one thread until another thread adds a molecule,
 * and then returns that same instance.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.struc.Molecule;
import org.junit.Test;

import static org.junit.Assert.assertSame;

public class MoleculeQueueTest {

    @Test
    public void waitingConsumerGetsTheMoleculeAddedByAnotherThread() throws Exception {
        MoleculeQueue q = new MoleculeQueue();
        Molecule m = new Molecule();
        Molecule[] got = new Molecule[1];
        Thread consumer = new Thread(() -> {
            try {
                got[0] = q.getMolecule();
            } catch (InterruptedException e) {
                // the test fails on the missing molecule
            }
        });
        // As a daemon, a consumer that never wakes cannot keep the JVM alive after the test.
        consumer.setDaemon(true);
        consumer.start();
        // The molecule is added only once the consumer is parked in WAITING, so the test exercises
        // the blocking path rather than an already filled queue.
        while (consumer.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        q.addMolecule(m);
        // The join is bounded; if the consumer never returns, got[0] stays null and assertSame
        // fails.
        consumer.join(10000);
        assertSame(m, got[0]);
    }
}
