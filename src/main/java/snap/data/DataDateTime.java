package snap.data;

/**
 * A date and time data element
 */
public class DataDateTime extends Data {
	private static final long serialVersionUID = 1L;
}
