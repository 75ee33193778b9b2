package udptest;

import javax.swing.DefaultComboBoxModel;

/**
 * A combo box model whose items stay in ascending order. As in DefaultComboBoxModel, the first
 * item added to an empty model with nothing selected becomes the selected item.
 */
public class SortedComboBoxModel<E extends Comparable<? super E>> extends DefaultComboBoxModel<E> {
	private static final long serialVersionUID = 1L;

	@Override
	public void addElement(E element) {
		insertElementAt(element, 0);
		if(getSize() == 1 && getSelectedItem() == null && element != null) {
			setSelectedItem(element);
		}
	}

	/**
	 * The index is ignored: the item goes to its sorted place.
	 */
	@Override
	public void insertElementAt(E element, int index) {
		int sortedIndex = 0;
		while(sortedIndex < getSize() && getElementAt(sortedIndex).compareTo(element) < 0) {
			sortedIndex++;
		}
		super.insertElementAt(element, sortedIndex);
	}
}
