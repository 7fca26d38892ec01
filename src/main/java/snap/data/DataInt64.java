package snap.data;

/**
 * A 64 bit integer data element
 */
public class DataInt64 extends Data {
	private static final long serialVersionUID = 1L;
}
