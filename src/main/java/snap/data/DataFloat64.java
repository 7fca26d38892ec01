package snap.data;

/**
 * A 64 bit floating point data element
 */
public class DataFloat64 extends Data {
	private static final long serialVersionUID = 1L;
}
