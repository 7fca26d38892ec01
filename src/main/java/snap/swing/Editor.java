/*
 * Panel that joins a BeanList on the west, a Form in the centre and optional action components on
 * the north. It listens to the list's selection. When a selection settles, it first calls the
 * form's guiIntoBean and then gives the form the newly selected bean, or null if no row is
 * selected. Subclasses must call setForm and setBeanList from init, because the constructor runs
 * updateForm right after it.
 */
package snap.swing;

import java.awt.BorderLayout;
import java.io.Serializable;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Edits beans from a bean list in a form.
 */
public abstract class Editor<bean extends Serializable> extends JPanel implements ListSelectionListener {

	private static final long serialVersionUID = 1L;

	private BeanList<bean> beanList = null;
	public Form<bean> form = null;

	/**
	 * Build the editor
	 */
	protected Editor() {

		super(new BorderLayout());
		// init must install both the form and the bean list here; updateForm below uses both
		// straight away.
		init();
		updateForm();
	}

	protected abstract void init();

	public void refreshList() {
		beanList.refreshList();
	}

	private void updateForm() {

		// Runs before the current bean is switched, so the form still holds the bean that is being
		// left.
		form.guiIntoBean();

		// The bounds check covers no selection (-1) and a selection beyond the current list size,
		// and both cases clear the form.
		int id = beanList.getTable().getSelectedRow();
		if (id >= 0 && id < beanList.getBeans().size()) {
			form.setCurrentBean(beanList.getBeans().get(id));
		} else {
			form.setCurrentBean(null);
		}

	}

	public void setBeanActions(JComponent actions) {
		add(actions, BorderLayout.NORTH);
	}

	public void setBeanList(BeanList<bean> beanList) {
		if (this.beanList != null) {
			// The listener is detached from the old table so that its selection no longer drives
			// this editor's form.
			this.beanList.getTable().getSelectionModel().removeListSelectionListener(this);
			remove(this.beanList);
		}

		this.beanList = beanList;
		beanList.getTable().getSelectionModel().addListSelectionListener(this);
		add(beanList, BorderLayout.WEST);
	}

	public void setBeans(List<bean> beans) {

		beanList.setBeans(beans);
		updateForm();

	}

	public List<bean> getBeans() {
		return beanList.getBeans();
	}

	public void setForm(Form<bean> form) {
		if (this.form != null)
			remove(this.form);
		this.form = form;
		add(form, BorderLayout.CENTER);
	}

	@Override
	public void valueChanged(ListSelectionEvent event) {
		// Intermediate events during a drag are ignored, so the form changes only once the
		// selection settles.
		if (!event.getValueIsAdjusting()) {
			updateForm();
			beanList.getBeanTableModel().fireTableRowsUpdated(event.getFirstIndex(), event.getLastIndex());
		}
	}
}
