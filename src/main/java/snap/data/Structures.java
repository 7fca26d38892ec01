/*
 * Root of a structure definition document: a structures element with namespace and nameId
 * attributes and a mixed list of top-level struct, enum and volitile entries. Unlike member lists,
 * only these three kinds are accepted at the top level, and volitile is the element name that maps
 * to StructureVolatile.
 */
package snap.data;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

@Element(name = "structures")
public final class Structures implements Serializable {
	private static final long serialVersionUID = 1L;
	@ElementListUnion(value = { 
			@ElementList(entry = "struct", inline = true, type = Structure.class, required = false),
			@ElementList(entry = "enum", inline = true, type = Enum.class, required = false),
			@ElementList(entry = "volitile", inline = true, type = StructureVolatile.class, required = false) 
	})
	private List<Data> structures;
	@Attribute(name = "namespace", empty = "", required = true)
	private String nameSpace;
	@Attribute(name = "nameId", empty = "", required = true)
	private String nameId;
	
	public List<Data> getStructures() {
		return structures;
	}
	public void setStructures(List<Data> structures) {
		this.structures = structures;
	}
	public String getNameSpace() {
		return nameSpace;
	}
	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}
}
