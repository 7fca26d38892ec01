/*
 * Abstract base shared by every typed data element, from scalars such as int32 or date to nested
 * struct, enum and map nodes. Its six optional XML attributes are kept as raw strings, so an
 * absent attribute stays null and each boolean getter can pick its own default. The union
 * annotation ties the same fifteen element names that the list unions use to their concrete
 * classes.
 */
package snap.data;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementUnion;

@ElementUnion(value = {
		@Element(name = "string", type = DataString.class),
		@Element(name = "int8", type = DataInt8.class),
		@Element(name = "int16", type = DataInt16.class),
		@Element(name = "int32", type = DataInt32.class),
		@Element(name = "int64", type = DataInt64.class),
		@Element(name = "float32", type = DataFloat32.class),
		@Element(name = "float64", type = DataFloat64.class),
		@Element(name = "date", type = DataDate.class),
		@Element(name = "datetime", type = DataDateTime.class),
		@Element(name = "time", type = DataTime.class),
		@Element(name = "bool", type = DataBoolean.class),
		@Element(name = "struct", type = Structure.class),
		@Element(name = "structv", type = StructureVolatile.class),
		@Element(name = "enum", type = Enum.class),
		@Element(name = "map", type = Map.class)
})
public abstract class Data implements Serializable {
	private static final long serialVersionUID = 1L;
	@Attribute(required = false)
	private String name;
	@Attribute(required = false)
	private String primitive;
	// Mapped to the attribute name default, since default is a reserved word in Java and cannot be
	// a field name.
	@Attribute(name = "default", required = false)
	private String defaultValue;
	@Attribute(name = "static", required = false)
	private String staticField;
	@Attribute(name = "transform", required = false)
	private String transform;
	@Attribute(required = false)
	private String list;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getList() {
		return list;
	}
	public void setList(String list) {
		this.list = list;
	}
	public String getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	public boolean isStaticField() {
		// Absent means false; otherwise only the text true, ignoring case, gives true, so
		// static="yes" reads as false.
		return staticField != null ? Boolean.parseBoolean(staticField) : false;
	}
	public void setStaticField(boolean staticField) {
		this.staticField = "" + staticField;
	}
	public boolean isPrimitive() {
		// Unlike isStaticField, absence here means true: an element counts as primitive unless it
		// says primitive="false". The setters store the text true or false, which these getters
		// parse back.
		return primitive != null ? Boolean.parseBoolean(primitive) : true;
	}
	public void setPrimitive(boolean primitive) {
		this.primitive = "" + primitive;
	}
	public String getTransform() {
		return transform;
	}
	public void setTransform(String transform) {
		this.transform = transform;
	}
}
