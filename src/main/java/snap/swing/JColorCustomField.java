/*
 * Shows a bean's colour field as an opaque label painted in that colour, with its hex text, and
 * opens a colour chooser when clicked. intoGui reads the field as a hex string into color, and
 * intoBean writes color back as hex. The label is repainted after each read and after each pick.
 */
package snap.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Serializable;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;

import snap.bean.ObjectMapper;

public class JColorCustomField extends JLabel implements MouseListener, CustomField {

	private static final long serialVersionUID = 1L;
	public Color color = Color.gray;

	public JColorCustomField() {
		addMouseListener(this);
		setOpaque(true);
	}

	@Override
	public void intoGui(String field, Serializable bean, JComponent component) {
		if (bean != null) {
			color = getColor((String) ObjectMapper.getFieldValue(field, bean));
		}
		setLabelColor();
	}

	@Override
	public void intoBean(String field, Serializable bean, JComponent component) {
		if (bean != null) {
			ObjectMapper.setFieldValue(field, bean, getColor(color));
		}
	}

	@Override
	public JComponent getComponent(String field, Serializable bean) {
		return this;
	}

	private void setLabelColor() {

		// A null colour falls back to gray.
		if (color == null)
			color = Color.gray;
		// Alpha is dropped so the background is always painted opaque.
		setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue()));

		// Picks the text colour for contrast: a channel sum above 384 (out of 765) gets black
		// text. For example, (200,200,0) sums to 400 and gets black.
		if (color.getRed() + color.getGreen() + color.getBlue() > 384) {
			setForeground(Color.black);
		} else {
			setForeground(Color.white);
		}

		setText(getColor(color));

	}

	private Color getColor(String hexColor) {

		// Only a '#' followed by 6 or 8 hex digits is parsed, 6 as opaque RGB and 8 as ARGB;
		// anything else gives gray.
		Color color = Color.gray;

		if (hexColor != null) {

			if (hexColor.startsWith("#")) {
				hexColor = hexColor.substring(1);

				if (hexColor.length() == 6) {
					int c = Integer.parseInt(hexColor, 16);
					color = new Color(c, false);
				}

				if (hexColor.length() == 8) {
					// parsed as long so that alpha values from 0x80 up do not overflow
					int c = (int) Long.parseLong(hexColor, 16);
					color = new Color(c, true);
				}

			}

		}

		return color;

	}

	private String getColor(Color color) {

		String hexColor = "#808080";

		if (color.getAlpha() == 255) {
			// Prefixing zeros and keeping the last 6 digits pads the value. For example, pure blue
			// gives 'ff', which becomes '#0000ff'.
			hexColor = "000000000" + Integer.toString((color.getRGB() & 0xffffff), 16);
			hexColor = "#" + hexColor.substring(hexColor.length() - 6);
		} else {
			hexColor = "000000000" + Integer.toHexString(color.getRGB());
			hexColor = "#" + hexColor.substring(hexColor.length() - 8);
		}

		return hexColor;

	}

	private void showColorPicker(Component source) {
		// A cancelled chooser returns null and keeps the colour as it was.
		Color chosen = JColorChooser.showDialog(source, "Choose Color", color);
		if (chosen != null)
			color = chosen;
		setLabelColor();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		showColorPicker((Component) e.getSource());
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

}
