package snap.data;

/**
 * A date data element
 */
public class DataDate extends Data {
	private static final long serialVersionUID = 1L;
}
