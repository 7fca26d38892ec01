package snap.data;

/**
 * A 16 bit integer data element
 */
public class DataInt16 extends Data {
	private static final long serialVersionUID = 1L;
}
