package snap.data;

/**
 * An enum data element
 */
public class Enum extends Data {
	private static final long serialVersionUID = 1L;
}
