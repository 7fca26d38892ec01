/*
 * Describes one constructor of a structure as XML-mapped data: an ordered list of typed inputs, an
 * optional base name and a list of SetMember entries. The Simple XML framework fills all three
 * when it reads a Structure's constructor list. The accessors only expose the fields, so a list
 * that is not present in the XML stays null rather than empty.
 */
package snap.data;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

public class Constructor implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Each child element's name picks the Data subclass to build; for example, an int32 child
	 * becomes a DataInt32. Inline means the entries sit directly under the constructor element
	 * with no wrapper element, and their document order is kept.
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
	private List<Data> inputs;
	@Attribute(required = false)
	private String base;
	
	/**
	 * Also optional and inline, so this stays null when the element has no such children.
	 */
	@ElementList(inline = true, required = false)
	private List<SetMember> sets;
	
	public List<Data> getInputs() {
		return inputs;
	}
	public void setInputs(List<Data> data) {
		this.inputs = data;
	}
	public List<SetMember> getSets() {
		return sets;
	}
	public void setSets(List<SetMember> sets) {
		this.sets = sets;
	}
	public String getBase() {
		return base;
	}
	public void setBase(String base) {
		this.base = base;
	}
}
