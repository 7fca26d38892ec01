/*
 * Panel that shows one bean as a column of labelled fields. Each field is a CustomField that draws
 * its own component; setCurrentBean passes the bean into every field and guiIntoBean writes every
 * field back into the current bean.
 */
package snap.swing;

import java.awt.GridLayout;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Form that edits the fields of a bean.
 */
public class Form<bean extends Serializable> extends JPanel {

	private static final long serialVersionUID = 1L;

	private bean currentBean = null;
	private List<String> fieldNames = new ArrayList<String>();
	private List<CustomField> fields = new ArrayList<CustomField>();
	private List<JComponent> components = new ArrayList<JComponent>();

	public Form() {
		super(new GridLayout(0, 2));
	}

	/**
	 * Add a field to the form, shown with its name as label
	 */
	public void addField(String fieldName, CustomField field) {
		JComponent component = field.getComponent(fieldName, currentBean);
		fieldNames.add(fieldName);
		fields.add(field);
		components.add(component);
		add(new JLabel(fieldName));
		add(component);
	}

	/**
	 * Show the bean in the fields, null clears them
	 */
	public void setCurrentBean(bean bean) {
		currentBean = bean;
		for (int t = 0; t < fields.size(); t++) {
			fields.get(t).intoGui(fieldNames.get(t), bean, components.get(t));
		}
	}

	/**
	 * Write the values of the fields into the current bean
	 */
	public void guiIntoBean() {
		for (int t = 0; t < fields.size(); t++) {
			fields.get(t).intoBean(fieldNames.get(t), currentBean, components.get(t));
		}
	}
}
