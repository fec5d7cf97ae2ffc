/*
 * Blocking FIFO handoff of molecules between threads: addMolecule appends and wakes one waiter,
 * and getMolecule waits while the queue is empty, then takes the oldest.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.struc.Molecule;

import java.util.LinkedList;

/**
 * An auxiliary class to implement the producer-consumer pattern
 * 
 */
public class MoleculeQueue {
	LinkedList<Molecule> queue = new LinkedList<Molecule>();
	public synchronized void addMolecule(Molecule m){		
		queue.addLast(m);
		notify();
	}
	
	public synchronized Molecule getMolecule() throws InterruptedException{
		while (queue.isEmpty()){
			wait();
		}
		return queue.removeFirst();
	}
}
