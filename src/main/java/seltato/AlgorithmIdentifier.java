/*
 * Holds an algorithm OID as an ExtensionId, returning it as that object or through its toString.
 */
package seltato;

/** An algorithm identifier: the algorithm's OID. */
public class AlgorithmIdentifier {

	private final ExtensionId algorithm;

	public AlgorithmIdentifier(String oid) {
		this.algorithm = new ExtensionId(oid);
	}

	public ExtensionId getAlgorithm() {
		return algorithm;
	}

	public String getOid() {
		return algorithm.toString();
	}
}
