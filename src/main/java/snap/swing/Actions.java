/*
 * build creates a new empty panel each time and stores it in the shared static field, replacing
 * the previous one.
 */
package snap.swing;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class Actions {

	public static JPanel panel;
	
	
	public JComponent build() {

		panel = new JPanel();
		
		return panel;
	}
	
	
}
