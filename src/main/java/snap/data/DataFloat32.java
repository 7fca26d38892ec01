package snap.data;

/**
 * A 32 bit floating point data element
 */
public class DataFloat32 extends Data {
	private static final long serialVersionUID = 1L;
}
