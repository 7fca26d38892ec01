package snap.data;

/**
 * A string data element
 */
public class DataString extends Data {
	private static final long serialVersionUID = 1L;
}
