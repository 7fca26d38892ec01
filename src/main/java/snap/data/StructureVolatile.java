package snap.data;

/**
 * A volatile structure, it holds members as a struct does
 */
public class StructureVolatile extends Structure {
	private static final long serialVersionUID = 1L;
}
