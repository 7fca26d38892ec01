/*
 * Describes a struct element: an optional type and base name, a list of constructors and an
 * ordered list of member data. Because it extends Data, a structure can appear as a member of
 * another structure, as a constructor input or inside a map, so Simple XML builds a tree of these
 * objects from nested elements. The accessors hand out the live lists, and a list absent from the
 * XML stays null.
 */
package snap.data;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

@Element(name = "struct")
public class Structure extends Data {
	private static final long serialVersionUID = 1L;
	
	@Attribute(required = false)
	private String type;
	@Attribute(required = false)
	private String base;
	/**
	 * Each constructor child becomes a Constructor, whose inputs use the same element-name union
	 * as the members below.
	 */
	@ElementList(name = "constructor", inline = true, required = false)
	private List<Constructor> constructors;
	/**
	 * Members keep document order; a struct child here recurses into another Structure, and a map
	 * child becomes a Map holding its own key and value types.
	 */
	@ElementListUnion(value = { 
			@ElementList(entry = "string", inline = true, type = DataString.class, required = false),
			@ElementList(entry = "int8", inline = true, type = DataInt8.class, required = false),
			@ElementList(entry = "int16", inline = true, type = DataInt16.class, required = false),
			@ElementList(entry = "int32", inline = true, type = DataInt32.class, required = false),
			@ElementList(entry = "int64", inline = true, type = DataInt64.class, required = false),
			@ElementList(entry = "float32", inline = true, type = DataFloat32.class, required = false),
			@ElementList(entry = "float64", inline = true, type = DataFloat64.class, required = false),
			@ElementList(entry = "date", inline = true, type = DataDate.class, required = false),
			@ElementList(entry = "datetime", inline = true, type = DataDateTime.class, required = false),
			@ElementList(entry = "time", inline = true, type = DataTime.class, required = false),
			@ElementList(entry = "bool", inline = true, type = DataBoolean.class, required = false),
			@ElementList(entry = "struct", inline = true, type = Structure.class, required = false),
			@ElementList(entry = "structv", inline = true, type = StructureVolatile.class, required = false),
			@ElementList(entry = "enum", inline = true, type = Enum.class, required = false),
			@ElementList(entry = "map", inline = true, type = Map.class, required = false) 
	})
	private List<Data> data;
	public List<Data> getData() {
		return data;
	}
	public void setData(List<Data> data) {
		this.data = data;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getBase() {
		return base;
	}
	public void setBase(String base) {
		this.base = base;
	}
	public List<Constructor> getConstructors() {
		return constructors;
	}
	public void setConstructors(List<Constructor> constructors) {
		this.constructors = constructors;
	}
}
