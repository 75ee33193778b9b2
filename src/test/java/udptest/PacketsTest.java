/*
 * Drives the packet folders and packets through the real window: the folder and packet dialogs,
 * the two folder combo boxes, the packet list, the store button, and what each step leaves in
 * udpTestPackets.json. FrameTest deletes that file before each test, so a test either writes its
 * own packet file first or starts with none. The file is read back through JsonHandling.readJson,
 * so each check sees what a later start would load.
 */
package udptest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class PacketsTest extends FrameTest {

	@Test
	void foldersAreCreatedDeletedSortedAndKept() throws Exception {
		UdpTest frame = start();
		newFolder(frame, "b", "OK");
		newFolder(frame, "a", "OK");
		// A cancelled dialog, an empty name and the name DefaultPackets are all expected to add
		// nothing, so only a and b reach the combos and the file.
		newFolder(frame, "c", "Cancel");
		newFolder(frame, "", "OK");
		newFolder(frame, "DefaultPackets", "OK");
		// The first combo lists the folders and the second lists the same folders after a
		// DefaultPackets entry. Both are expected in ascending order, so a comes before b although
		// it was added later, and capital D sorts before lower-case letters.
		List<JComboBox> combos = all(frame, JComboBox.class);
		assertEquals(List.of("a", "b"), items(combos.get(0)));
		assertEquals(List.of("DefaultPackets", "a", "b"), items(combos.get(1)));
		assertEquals(Set.of("a", "b"), packets().keySet());

		// The second Folder button deletes a folder after OK. Here a is the folder expected to be
		// gone from both combos and from the file.
		answer(dialogOf(() -> button(frame, "Folder", 1).doClick()), "OK");
		assertEquals(List.of("b"), items(combos.get(0)));
		assertEquals(List.of("DefaultPackets", "b"), items(combos.get(1)));
		assertEquals(Set.of("b"), packets().keySet());

		// A second window reads the file again, so the deletion is expected to last.
		UdpTest again = start();
		assertEquals(List.of("b"), items(all(again, JComboBox.class).get(0)));
		assertEquals(List.of("DefaultPackets", "b"), items(all(again, JComboBox.class).get(1)));
	}

	/**
	 * Opens the new-folder dialog with the first Folder button, types the name into its only text
	 * field and closes the dialog with the given button.
	 */
	void newFolder(UdpTest frame, String name, String answer) throws Exception {
		JDialog dialog = dialogOf(() -> button(frame, "Folder", 0).doClick());
		run(() -> all(dialog, JTextField.class).get(0).setText(name));
		answer(dialog, answer);
	}

	@Test
	void packetsAreCreatedSelectedStoredAndDeleted() throws Exception {
		// One folder f holding one packet p1. The first combo is expected to select f at start and
		// the list to show its packets.
		Files.writeString(Paths.get("udpTestPackets.json"), "{\"f\":{\"p1\":\"0a0b\"}}");
		UdpTest frame = start();
		JList<?> list = all(frame, JList.class).get(0);
		assertEquals("f", get(() -> all(frame, JComboBox.class).get(0).getSelectedItem()));
		assertEquals(List.of("p1"), listItems(list));
		assertTrue(get(() -> button(frame, "Folder", 1).isEnabled() && button(frame, "Packet", 0).isEnabled()));

		JDialog create = dialogOf(() -> button(frame, "Packet", 0).doClick());
		run(() -> {
			all(create, JTextField.class).get(0).setText("p2");
			all(create, JTextArea.class).get(0).setText("ccdd");
		});
		answer(create, "OK");
		assertEquals(List.of("p1", "p2"), listItems(list));
		assertEquals("ccdd", folder("f").get("p2"));

		// Selecting a packet loads its hex into the shared data field, and the store button writes
		// that field back into the same packet in the file.
		run(() -> list.setSelectedIndex(1));
		assertEquals("ccdd", get(() -> UdpTest.inputData.getText()));
		run(() -> UdpTest.inputData.setText("eeff"));
		run(() -> storeButton(frame).doClick());
		assertEquals("eeff", folder("f").get("p2"));

		// The second Packet button deletes the selected packet p2, which leaves the file as it was
		// first written.
		answer(dialogOf(() -> button(frame, "Packet", 1).doClick()), "OK");
		assertEquals(List.of("p1"), listItems(list));
		assertEquals(Map.of("p1", "0a0b"), folder("f"));

		// After the delete no packet is selected, so storing is expected to show an information
		// dialog and write nothing.
		JDialog info = dialogOf(() -> storeButton(frame).doClick());
		assertTrue(labels(info).contains("No packet selected"));
		answer(info, "OK");
		run(() -> {
			list.setSelectedIndex(0);
			UdpTest.inputData.setText("");
		});
		info = dialogOf(() -> storeButton(frame).doClick());
		assertTrue(labels(info).contains("The value of the packet cannot be empty"));
		answer(info, "OK");
		assertEquals(Map.of("p1", "0a0b"), folder("f"));
	}

	/**
	 * The store button has no text, so it is found by its tooltip; get throws if no button
	 * matches.
	 */
	static AbstractButton storeButton(UdpTest frame) {
		return all(frame, AbstractButton.class).stream()
				.filter(b -> "Store to the selected Packet".equals(b.getToolTipText())).findFirst().get();
	}

	@Test
	void brokenPacketFileStartsWithNoFolders() throws Exception {
		// Text that is not JSON makes readJson print the error and return null. The window is then
		// expected to start with no folders and with the Packet button disabled.
		Files.writeString(Paths.get("udpTestPackets.json"), "{broken");
		UdpTest frame = start();
		assertEquals(List.of(), items(all(frame, JComboBox.class).get(0)));
		assertFalse(get(() -> button(frame, "Packet", 0).isEnabled()));
	}

	/**
	 * Reads the file anew on each call, and returns null when the file is missing or does not hold
	 * a JSON object.
	 */
	static Map<?, ?> packets() {
		return JsonHandling.readJson("udpTestPackets.json");
	}

	static Map<?, ?> folder(String name) {
		return (Map<?, ?>)packets().get(name);
	}
}
