/*
 * Checks the bean editing widgets. JColorCustomField moves a color between a bean's hex string
 * property and its own color field. An Editor built from a Form and a BeanList shows the selected
 * row's bean in the form. When the selection moves, it writes the form back into the bean that was
 * shown.
 */
package snap.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.Test;

public class EditorTest {

	/**
	 * The non-static color field with public getColor and setColor is the shape ObjectMapper maps
	 * as a property.
	 */
	public static class Swatch implements Serializable {
		private static final long serialVersionUID = 1L;
		private String color;

		public Swatch() {
		}

		Swatch(String color) {
			this.color = color;
		}

		public String getColor() { return color; }
		public void setColor(String color) { this.color = color; }
	}

	static class SwatchList extends BeanList<Swatch> {
		private static final long serialVersionUID = 1L;

		/**
		 * One JLabel is reused for every row, with its text set to the swatch's color string.
		 */
		protected BeanRowRenderer<Swatch> getBeanRowRenderer() {
			return new BeanRowRenderer<Swatch>() {
				private JLabel label = new JLabel();

				public void setBeanInComponent(Swatch bean) {
					label.setText(bean.getColor());
				}

				public JComponent buildComponent() {
					return label;
				}
			};
		}
	}

	static class SwatchEditor extends Editor<Swatch> {
		private static final long serialVersionUID = 1L;
		JColorCustomField colorField;
		SwatchList list;

		/**
		 * The fields are kept so the test can reach the color field and the list's table after
		 * init hands them to the Editor.
		 */
		protected void init() {
			Form<Swatch> form = new Form<Swatch>();
			colorField = new JColorCustomField();
			form.addField("color", colorField);
			setForm(form);
			list = new SwatchList();
			setBeanList(list);
			setBeanActions(new Actions().build());
		}
	}

	@Test
	public void colorFieldReadsAndWritesHexColor() {
		JColorCustomField field = new JColorCustomField();
		Swatch swatch = new Swatch("#102030");
		// The field is its own component here, so the same object is passed as both.
		field.intoGui("color", swatch, field);
		// The hex pairs are read as red 0x10, green 0x20 and blue 0x30.
		assertEquals(new Color(0x10, 0x20, 0x30), field.color);
		assertEquals("#102030", field.getText());
		field.color = new Color(0, 0, 255);
		field.intoBean("color", swatch, field);
		// Written back as lower-case hex with a leading #, so blue 255 gives #0000ff.
		assertEquals("#0000ff", swatch.getColor());
	}

	@Test
	public void selectingRowsShowsAndWritesBackBeans() {
		SwatchEditor editor = new SwatchEditor();
		List<Swatch> swatches = new ArrayList<Swatch>();
		swatches.add(new Swatch("#ff0000"));
		swatches.add(new Swatch("#00ff00"));
		editor.setBeans(swatches);

		editor.list.getTable().setRowSelectionInterval(1, 1);
		assertEquals("#00ff00", editor.colorField.getText());

		// Changing the field and then selecting row 0 writes the field into the swatch that was
		// shown, row 1, before row 0 is displayed.
		editor.colorField.color = new Color(0x12, 0x34, 0x56);
		editor.list.getTable().setRowSelectionInterval(0, 0);
		assertEquals("#123456", swatches.get(1).getColor());
		assertEquals("#ff0000", editor.colorField.getText());
	}
}
