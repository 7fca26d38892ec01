/*
 * Swing panel that shows a list of beans as one-column table rows, each drawn by a component the
 * subclass supplies. The table model reads straight from the current list. setBeans, add and
 * delete change that list and fire the matching model events so the table redraws. BeanRenderer
 * builds the subclass component once and reuses it for every row, first copying the default
 * renderer's background so selection still shows.
 */
package snap.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * List of beans that can be rendered
 * @param <bean>
 */
public abstract class BeanList<bean extends Serializable> extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the caller's own list, not a copy, so add and delete change the list that was passed
	 * to setBeans.
	 */
	private List<bean> beans = null;
	private BeanTableModel model = new BeanTableModel();
	private JTable beanTable = new JTable(model);


	/**
	 * Creates a new bean list
	 */
	protected BeanList() {
		super(new BorderLayout());
		// build runs inside the constructor and calls the overridable getListWidth and
		// allowMultipleSelects, so overrides must not depend on subclass instance fields, which
		// are not yet set at that point.
		build();
	}
	
	/**
	 * Width of the list panel
	 */
	protected int getListWidth() {
		return 250;
	}

	/**
	 * Whether more than one row can be selected in the bean grid
	 */
	protected boolean allowMultipleSelects() {
		return false;
	}

	/**
	 * Get the table GUI that is being used to display the bean list
	 */
	JTable getTable() {
		return beanTable;
	}

	public bean getSelected() {
		// The selected view row is used directly as the list index, which holds because the table
		// has no sorter or filter installed.
		return beanTable.getSelectedRow() > -1 ? beans.get(beanTable.getSelectedRow()) : null;
	}
	
	public List<bean> getAllSelected() {
		int[] rows = beanTable.getSelectedRows();
		if( rows != null && rows.length != 0 ) {
			List<bean> selectedRows = new ArrayList<bean>();
			for( int r: rows ) {
				selectedRows.add(beans.get(r));
			}
			return selectedRows;
		}
		// An empty selection returns null, not an empty list.
		return null;
	}

	BeanTableModel getBeanTableModel() {
		return model;
	}
	
	private void build() {

		beanTable.getColumnModel().getColumn(0).setHeaderValue("");
		beanTable.getColumnModel().getColumn(0).setCellRenderer(new BeanRenderer());
		beanTable.setRowHeight(24);
		beanTable.getSelectionModel().setSelectionMode(allowMultipleSelects() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);

		JScrollPane beanListScroll = new JScrollPane(beanTable);
		beanListScroll.setPreferredSize(new Dimension(getListWidth(), Integer.MAX_VALUE));
		beanListScroll.setMinimumSize(new Dimension(getListWidth(), 300));
		beanListScroll.setMaximumSize(new Dimension(getListWidth(), Integer.MAX_VALUE));

		add(beanListScroll, BorderLayout.CENTER);

	}

	public List<bean> getBeans() {
		return beans;
	}

	/**
	 * Set all the beans to render in the bean list
	 * 
	 * @param beans
	 */
	public void setBeans(List<bean> beans) {
		List<bean> oldList = this.beans;
		// When there was no previous list the new one stands in as the old one, so no row events
		// fire and only the full refresh below runs.
		if (oldList == null)
			oldList = beans;
		this.beans = beans;
		if (beans != null) {
			// Only the difference in size is reported: going from 5 beans to 3 reports rows 3 to 4
			// deleted, and going from 3 to 5 reports rows 3 to 4 inserted. refreshList then marks
			// all data as changed.
			if (beans.size() < oldList.size())
				model.fireTableRowsDeleted(beans.size(), oldList.size() - 1);
			else if (beans.size() > oldList.size())
				model.fireTableRowsInserted(oldList.size(), beans.size() - 1);
		}

		refreshList();

	}

	public void resetSelection() {
		// Clears every row from the selection; the list must be non-null when this is called.
		beanTable.getSelectionModel().removeSelectionInterval(0, beans.size() - 1);
	}

	public void add(bean bean) {
		// The bean is appended, so the inserted-row event names only the new last index.
		beans.add(bean);
		model.fireTableRowsInserted(beans.size() - 1, beans.size() - 1);
		resetSelection();
	}

	public void delete(bean bean) {

		if (beans.remove(bean)) {
			// The index reported is the new size, which was the old last row, whatever position
			// the bean held; the full refresh that follows makes the table match the list anyway.
			model.fireTableRowsDeleted(beans.size(), beans.size());
			refreshList();
			resetSelection();
		}
	}

	/**
	 * redraw the list
	 */
	public void refreshList() {
		model.fireTableDataChanged();
		beanTable.repaint();
	}

	/**
	 * Where bean rows are to be rendered on the list
	 */
	protected abstract BeanRowRenderer<bean> getBeanRowRenderer();

	/**
	 *  Sets the bean in the component for display on the bean list
	 * @param <bean>
	 */
	protected interface BeanRowRenderer<bean> {

		/**
		 * Set the bean in the gui component, this could be a component made of many sub components
		 * @param bean
		 */
		public void setBeanInComponent(bean bean);

		/**
		 * Build the component, with its required sub child componets to be modified and redrawn for the bean
		 */
		public JComponent buildComponent();
	}


	class BeanTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public int getRowCount() {
			// With no list set, the table shows zero rows, so getValueAt is never asked for one.
			return beans == null ? 0 : beans.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			bean row = beans.get(rowIndex);
			switch (columnIndex) {
			case 0:
				// The cell value is the bean itself, which BeanRenderer casts back to the bean
				// type.
				return row;
			default:
				return null;
			}
		}

	}

	class BeanRenderer implements TableCellRenderer {

		private BeanRowRenderer<bean> beanRowRenderer;
		/**
		 * A single component is shared by all rows; each call overwrites its contents before Swing
		 * paints it, so it must not be held between cells.
		 */
		private JComponent component = null;
		private DefaultTableCellRenderer defaultTableCellRenderer = new DefaultTableCellRenderer();

		private void build() {
			// Double-checked lazy creation: getBeanRowRenderer and buildComponent run only on the
			// first render.
			if (component == null) {

				synchronized (BeanRenderer.class) {
					if (component == null) {
						beanRowRenderer = getBeanRowRenderer();
						component = beanRowRenderer.buildComponent();
					}
				}

			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public Component getTableCellRendererComponent(JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column) {

			build();
			Component defaultComponent = defaultTableCellRenderer.getTableCellRendererComponent(table, object, isSelected, hasFocus, row, column);
			// The default renderer is consulted only for its selection-aware background and
			// opacity, so selected rows look highlighted in the custom component.
			component.setBackground(defaultComponent.getBackground());
			component.setOpaque(defaultComponent.isOpaque());
			// The bean is set after the colours, so the row renderer can still change them for a
			// particular bean.
			beanRowRenderer.setBeanInComponent((bean) object);

			return component;
		}

	}
}
