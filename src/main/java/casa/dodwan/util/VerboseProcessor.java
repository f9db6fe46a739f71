/*
 * Processor that only prints each packet it receives to standard output.
 */
package casa.dodwan.util;

public class VerboseProcessor<E> implements Processor<E>{

	@Override
	public void process(E packet) throws Exception {
		System.out.println("VerboseProcessor.process("+packet+")");
	}

}
