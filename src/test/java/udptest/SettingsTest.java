/*
 * Exercises the File and Look and Feel menus: saving settings and getting them back at the next
 * start, resetting to the defaults, importing a packet file, and switching the look and feel. The
 * settings helper takes one snapshot of every saved field, so two windows can be compared as
 * lists.
 */
package udptest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthButtonUI;

import org.junit.jupiter.api.Test;

class SettingsTest extends FrameTest {

	/**
	 * Reads the values in a fixed order on the event thread. The last entry is the look and feel
	 * of UIManager, which is global and not tied to one window.
	 */
	static List<Object> settings(UdpTest frame) throws Exception {
		return get(() -> List.of(frame.inputPortSend.getText(), frame.inputPortReceive.getText(), frame.inputip.getText(),
				UdpTest.inputData.getText(), frame.sendPermanentCheckBox.isSelected(), frame.sendPermanentDelay.getText(),
				UdpTest.sendPermanentRespCheckBox.isSelected(), UdpTest.disableConsoleCheckBox.isSelected(),
				frame.sendPermanentExpectResp.getText(), UIManager.getLookAndFeel().getName()));
	}

	@Test
	void savedSettingsComeBackAtTheNextStart() throws Exception {
		UdpTest frame = start();
		// The edits and both menu clicks run in one event-thread task, so the save sees every
		// edit.
		run(() -> {
			frame.inputPortSend.setText("4001");
			frame.inputPortReceive.setText("4002");
			frame.inputip.setText("127.0.0.2");
			UdpTest.inputData.setText("abcd");
			frame.sendPermanentDelay.setText("250");
			UdpTest.sendPermanentRespCheckBox.setSelected(true);
			UdpTest.disableConsoleCheckBox.setSelected(false);
			frame.sendPermanentExpectResp.setText("beef");
			ProcedureTable.addRowToTable("GoToAfter", "0", "5");
			menuItem(frame, "Nimbus").doClick();
			menuItem(frame, "Save settings").doClick();
		});
		List<Object> saved = settings(frame);
		// The Send permanent box was never checked and stays false, while Disable Console was
		// cleared from its default of checked.
		assertEquals(List.of("4001", "4002", "127.0.0.2", "abcd", false, "250", true, false, "beef", "Nimbus"), saved);
		// The new window loads the saved file, which restores the fields, the look and feel and
		// the procedure row. rows() reads the static table that this window rebuilt.
		UdpTest again = start();
		assertEquals(saved, settings(again));
		assertEquals("GoToAfter 0 5", ProcedureTest.rows());
	}

	@Test
	void resetPutsTheDefaultsBackAndEmptiesTheProcedure() throws Exception {
		UdpTest frame = start();
		run(() -> {
			frame.inputPortSend.setText("4001");
			UdpTest.inputData.setText("abcd");
			frame.sendPermanentCheckBox.setSelected(true);
			frame.sendPermanentExpectResp.setText("beef");
			ProcedureTable.addRowToTable("Delay", "100", null);
			menuItem(frame, "Nimbus").doClick();
			menuItem(frame, "Reset settings").doClick();
		});
		// The system look and feel differs by platform, so its name is read here rather than
		// written out.
		String systemLook = get(() -> UIManager.getLookAndFeel().getName());
		assertEquals(UIManager.getSystemLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());
		assertEquals(List.of("53", "", "192.168.0.1", "", false, "100", false, true, "", systemLook), settings(frame));
		assertEquals("", ProcedureTest.rows());
		// Nothing was saved before the reset, so this shows that reset writes no settings file.
		assertFalse(Files.exists(Paths.get("udpTestConfig.json")));
	}

	@Test
	void importMergesAPacketFileAndRebuildsTheFolderCombos() throws Exception {
		Files.writeString(Paths.get("udpTestPackets.json"), "{\"a\":{\"x\":\"01\"},\"b\":{\"y\":\"02\"}}");
		// The import replaces folder b as a whole and adds the empty folder c, while a stays. The
		// file therefore keeps x and swaps y for z.
		Path imported = Files.writeString(Paths.get("import.json").toAbsolutePath(), "{\"b\":{\"z\":\"03\"},\"c\":{}}");
		UdpTest frame = start();
		// The chooser is modal, so dialogOf opens it later. approveSelection then closes it as
		// Open would.
		JDialog chooser = dialogOf(() -> menuItem(frame, "Import packets...").doClick());
		run(() -> {
			JFileChooser files = all(chooser, JFileChooser.class).get(0);
			files.setSelectedFile(imported.toFile());
			files.approveSelection();
		});
		List<JComboBox> combos = all(frame, JComboBox.class);
		// The import finishes after the chooser closes, so the test polls until the third folder
		// appears.
		waitFor("the import", () -> combos.get(0).getItemCount() == 3);
		assertEquals(List.of("a", "b", "c"), items(combos.get(0)));
		assertEquals(List.of("DefaultPackets", "a", "b", "c"), items(combos.get(1)));
		assertEquals(Map.of("a", Map.of("x", "01"), "b", Map.of("z", "03"), "c", Map.of()), PacketsTest.packets());
	}

	@Test
	void chosenLookAndFeelIsAppliedAtOnceAndChecked() throws Exception {
		UdpTest frame = start();
		// Nimbus is built on Swing's Synth look and feel, so a SynthButtonUI on the send button
		// shows that the open window was refreshed and not only the UIManager setting.
		run(() -> menuItem(frame, "Nimbus").doClick());
		assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
		assertTrue(get(() -> frame.sendButton.getUI() instanceof SynthButtonUI));
		// The look and feel items share one button group, so only the chosen item is checked.
		assertTrue(menuItem(frame, "Nimbus").isSelected());
		assertFalse(menuItem(frame, "SystemLook").isSelected());
	}
}
