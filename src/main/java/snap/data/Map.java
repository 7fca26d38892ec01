/*
 * Describes a map-typed data element whose two children give the key type and the value type. Both
 * are held in one list, filled from the XML in document order, and the accessors address that list
 * by position: index 0 is the key and index 1 is the value type. For example, a map element with a
 * string child followed by an int32 child yields a DataString key and a DataInt32 value type.
 */
package snap.data;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;

public class Map extends Data {
	private static final long serialVersionUID = 1L;

	@ElementListUnion(value = { 
			@ElementList(entry = "string", inline = true, type = DataString.class, required = true),
			@ElementList(entry = "int8", inline = true, type = DataInt8.class, required = true),
			@ElementList(entry = "int16", inline = true, type = DataInt16.class, required = true),
			@ElementList(entry = "int32", inline = true, type = DataInt32.class, required = true),
			@ElementList(entry = "int64", inline = true, type = DataInt64.class, required = true),
			@ElementList(entry = "float32", inline = true, type = DataFloat32.class, required = true),
			@ElementList(entry = "float64", inline = true, type = DataFloat64.class, required = true),
			@ElementList(entry = "date", inline = true, type = DataDate.class, required = true),
			@ElementList(entry = "datetime", inline = true, type = DataDateTime.class, required = true),
			@ElementList(entry = "time", inline = true, type = DataTime.class, required = true),
			@ElementList(entry = "bool", inline = true, type = DataBoolean.class, required = true),
			@ElementList(entry = "struct", inline = true, type = Structure.class, required = true),
			@ElementList(entry = "structv", inline = true, type = StructureVolatile.class, required = true),
			@ElementList(entry = "enum", inline = true, type = Enum.class, required = true),
			@ElementList(entry = "map", inline = true, type = Map.class, required = true) 
	})
	private List<Data> keyDataType;

	public Data getKey() {
		return keyDataType.get(0);
	}

	public void setKey(Data key) {
		// List.set only replaces an existing entry, so the list must already hold that position;
		// on a null or too short list these setters throw rather than grow it.
		this.keyDataType.set(0, key);
	}

	public Data getType() {
		return keyDataType.get(1);
	}

	public void setType(Data type) {
		this.keyDataType.set(1, type);
	}
	
}
