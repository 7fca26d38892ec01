package snap.data;

/**
 * A boolean data element
 */
public class DataBoolean extends Data {
	private static final long serialVersionUID = 1L;
}
