package snap.swing;

import java.io.Serializable;

import javax.swing.JComponent;

/**
 * This handles fields in the gui for the bean
 */
public interface Field {

	/**
	 * Get the value of the bean into the value of the gui component
	 * @param fieldName The name of the field, this is usually the same name of the setter method and the getter method for the bean
	 * @param value
	 * @param component
	 */
	public void intoGui(String fieldName, Serializable value, JComponent component);

	/**
	 * Get the value of the gui component and put value into the bean
	 * @param fieldName The name of the field, this is usually the same name of the setter method and the getter method for the bean
	 * @param value
	 * @param component
	 */
	public void intoBean(String fieldName, Serializable value, JComponent component);

}
