/*
 * One set entry of a constructor: which member is set, and to what.
 */
package snap.data;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "set")
public class SetMember implements Serializable {
	private static final long serialVersionUID = 1L;
	@Attribute(required = false)
	private String name;
	@Attribute(required = false)
	private String value;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
