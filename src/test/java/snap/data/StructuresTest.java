/*
 * Checks that the Simple XML Persister reads a structures document into the snap.data model.
 * Top-level definitions become Structure, Enum and StructureVolatile objects in document order.
 * Struct members keep their element types and names, and a constructor's inputs and set entries
 * are read apart from the struct's own members.
 */
package snap.data;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

public class StructuresTest {

	/**
	 * Each element name picks the Data subclass an entry becomes, as the assertions below check:
	 * string gives DataString, int32 DataInt32, int64 DataInt64, bool DataBoolean and volitile
	 * StructureVolatile.
	 */
	private static final String XML = "<structures namespace='snap.test' nameId='7'>"
			+ "<struct name='Person'>"
			+ "<constructor><string name='first'/><int32 name='age'/><set name='active' value='true'/></constructor>"
			+ "<string name='first'/><int32 name='age'/>"
			+ "<map name='scores'><string/><int64/></map>"
			+ "<struct name='Address'><string name='street'/></struct>"
			+ "</struct>"
			+ "<enum name='Kind'/>"
			+ "<volitile name='Cache'><bool name='dirty'/></volitile>"
			+ "</structures>";

	@Test
	public void readsStructureDefinitions() throws Exception {
		Structures structures = new Persister().read(Structures.class, XML);
		assertEquals("snap.test", structures.getNameSpace());

		List<Data> top = structures.getStructures();
		// There are three top-level entries, Person, Kind and Cache; Address is nested in Person
		// and is not counted here.
		assertEquals(3, top.size());
		assertEquals(Structure.class, top.get(0).getClass());
		assertEquals(Enum.class, top.get(1).getClass());
		assertEquals(StructureVolatile.class, top.get(2).getClass());
		assertEquals(DataBoolean.class, ((Structure) top.get(2)).getData().get(0).getClass());

		Structure person = (Structure) top.get(0);
		List<Data> members = person.getData();
		// There are four members: first, age, scores and Address; the inputs and set entry inside
		// constructor are not among them.
		assertEquals(4, members.size());
		assertEquals("first", members.get(0).getName());
		assertEquals(DataString.class, members.get(0).getClass());
		assertEquals(DataInt32.class, members.get(1).getClass());
		// Map is the snap.data type from this package, since java.util.Map is not imported; its
		// first child is read as the key and its second as the type.
		Map scores = (Map) members.get(2);
		assertEquals("scores", scores.getName());
		assertEquals(DataString.class, scores.getKey().getClass());
		assertEquals(DataInt64.class, scores.getType().getClass());
		assertEquals("Address", members.get(3).getName());
		assertEquals("street", ((Structure) members.get(3)).getData().get(0).getName());

		Constructor constructor = person.getConstructors().get(0);
		assertEquals(2, constructor.getInputs().size());
		assertEquals("age", constructor.getInputs().get(1).getName());
		assertEquals("active", constructor.getSets().get(0).getName());
		assertEquals("true", constructor.getSets().get(0).getValue());
	}
}
