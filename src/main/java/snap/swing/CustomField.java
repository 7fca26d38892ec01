package snap.swing;

import java.io.Serializable;

import javax.swing.JComponent;

/**
 * A custom component can be rendered on the GUI by the field
 */
public interface CustomField extends Field {

	/**
	 * Get the component for the field on the screen
	 * 
	 * @param fieldName
	 *            Name of the field
	 * @param value
	 *            current value in the bean, make use of this to determine what
	 *            component to render
	 * @return a custom component that is used to render a field on the form
	 */
	public JComponent getComponent(String fieldName, Serializable value);

}
