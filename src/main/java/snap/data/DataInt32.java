package snap.data;

/**
 * A 32 bit integer data element
 */
public class DataInt32 extends Data {
	private static final long serialVersionUID = 1L;
}
