package snap.data;

/**
 * An 8 bit integer data element
 */
public class DataInt8 extends Data {
	private static final long serialVersionUID = 1L;
}
