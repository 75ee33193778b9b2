package udptest;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * The table of procedure steps on the Procedure tab: one row a step, with the columns Packet,
 * Value 1 and Value 2. Value 1 and Value 2 can be edited.
 */
public class ProcedureTable {

	/**
	 * One step of the procedure. value2StartValue is the value2 the row was given, from which a
	 * GoToAfter countdown starts again.
	 */
	public static class tableValueHelper {
		public String packet;
		public String value1;
		public String value2;
		public String value2StartValue;
	}

	private static final String[] columnNames = {"Packet", "Value 1", "Value 2"};
	private static List<tableValueHelper> rows = new ArrayList<>();
	private static AbstractTableModel tableModel;
	private static JTable table;

	/**
	 * Shows a new, empty table in the center of the panel.
	 */
	public static void addTable(JPanel panel) {
		rows = new ArrayList<>();
		tableModel = new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			public int getRowCount() {
				return rows.size();
			}

			public int getColumnCount() {
				return columnNames.length;
			}

			@Override
			public String getColumnName(int column) {
				return columnNames[column];
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return column > 0;
			}

			public Object getValueAt(int row, int column) {
				tableValueHelper value = rows.get(row);
				if(column == 0) {
					return value.packet;
				}
				return column == 1 ? value.value1 : value.value2;
			}

			@Override
			public void setValueAt(Object newValue, int row, int column) {
				tableValueHelper value = rows.get(row);
				if(column == 1) {
					value.value1 = newValue.toString();
				}
				else {
					value.value2 = newValue.toString();
					value.value2StartValue = value.value2;
				}
			}
		};
		table = new JTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// An edit is taken over when a button is clicked, so a run or a save sees it.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public static void addRowToTable(String packet, String value1, String value2) {
		tableValueHelper value = new tableValueHelper();
		value.packet = packet;
		value.value1 = value1;
		value.value2 = value2;
		value.value2StartValue = value2;
		rows.add(value);
		tableModel.fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	public static void deleteRow() {
		int row = table.getSelectedRow();
		if(row >= 0) {
			rows.remove(row);
			tableModel.fireTableRowsDeleted(row, row);
		}
	}

	public static void moveRowDown() {
		moveRow(1);
	}

	public static void moveRowUp() {
		moveRow(-1);
	}

	/**
	 * Moves the selected row by step rows and keeps it selected. Nothing moves past either end.
	 */
	private static void moveRow(int step) {
		int row = table.getSelectedRow();
		int target = row + step;
		if(row >= 0 && target >= 0 && target < rows.size()) {
			rows.add(target, rows.remove(row));
			tableModel.fireTableRowsUpdated(Math.min(row, target), Math.max(row, target));
			table.setRowSelectionInterval(target, target);
		}
	}

	/**
	 * Returns the rows themselves, in table order, in a new list.
	 */
	public static List<tableValueHelper> getValuesFromTable() {
		return new ArrayList<>(rows);
	}

	/**
	 * Removes every row.
	 */
	public static void delete() {
		rows.clear();
		tableModel.fireTableDataChanged();
	}
}
