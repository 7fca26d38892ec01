package snap.data;

/**
 * A time data element
 */
public class DataTime extends Data {
	private static final long serialVersionUID = 1L;
}
