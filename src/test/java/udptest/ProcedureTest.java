/*
 * Covers the Procedure tab: building the step table from the second list, editing, moving and
 * deleting rows, and running a procedure against the peer. Rows are read straight from
 * ProcedureTable's static list, so the helpers see what a run or a save sees. Run tests switch to
 * the Procedure tab and add rows with addRowToTable, which makes Start Send run the table.
 */
package udptest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class ProcedureTest extends FrameTest {

	@Test
	void rowsAreAddedEditedMovedAndDeleted() throws Exception {
		Files.writeString(Paths.get("udpTestPackets.json"), "{\"f\":{\"p1\":\"0a0b\"}}");
		UdpTest frame = start();
		// With DefaultPackets in the second combo, the list offers the four control steps.
		// Choosing folder f swaps in its packets, so index 0 is then p1.
		JList<?> packets = all(frame, JList.class).get(1);
		JTable table = all(frame, JTable.class).get(0);
		assertEquals(List.of("Delay", "GoTo", "GoToAfter", "WaitForPacket"), listItems(packets));
		addRow(frame, packets, 0);
		addRow(frame, packets, 2);
		run(() -> all(frame, JComboBox.class).get(1).setSelectedItem("f"));
		addRow(frame, packets, 0);
		// Delay is expected to start at 100 and GoToAfter at 0 and 10, while a packet row takes
		// its hex as value 1. Unset cells print as null.
		assertEquals("Delay 100 null|GoToAfter 0 10|p1 0a0b null", rows());

		// Editing Value 2 through the table also sets value2StartValue, the value from which a
		// GoToAfter count starts again.
		run(() -> table.setValueAt("3", 1, 2));
		assertEquals("3", ProcedureTable.getValuesFromTable().get(1).value2StartValue);
		// The first Move Packet button moves row 0 down to index 1 and keeps it selected. The
		// second button moves it up, and its second press at index 0 finds target -1 and changes
		// nothing.
		run(() -> table.setRowSelectionInterval(0, 0));
		click(frame, "Move Packet", 0);
		assertEquals("GoToAfter 0 3|Delay 100 null|p1 0a0b null", rows());
		assertEquals(1, (int)get(table::getSelectedRow));
		click(frame, "Move Packet", 1);
		click(frame, "Move Packet", 1);
		assertEquals("Delay 100 null|GoToAfter 0 3|p1 0a0b null", rows());
		// Delete Packet removes the still-selected row 0.
		click(frame, "Delete Packet", 0);
		assertEquals("GoToAfter 0 3|p1 0a0b null", rows());
	}

	static void addRow(UdpTest frame, JList<?> packets, int index) throws Exception {
		run(() -> {
			packets.setSelectedIndex(index);
			button(frame, "Add Packet", 0).doClick();
		});
	}

	/**
	 * Joins the three values of a row with spaces and the rows with bars; an empty table gives the
	 * empty string.
	 */
	static String rows() {
		return ProcedureTable.getValuesFromTable().stream().map(r -> r.packet + " " + r.value1 + " " + r.value2)
				.collect(Collectors.joining("|"));
	}

	/** Shows the Procedure tab, which "Start Send" runs, with the given rows. */
	static void procedure(UdpTest frame, String... rows) throws Exception {
		// Rows come in threes: packet, value 1, value 2.
		run(() -> {
			all(frame, JTabbedPane.class).get(0).setSelectedIndex(1);
			for(int i = 0; i < rows.length; i += 3) {
				ProcedureTable.addRowToTable(rows[i], rows[i + 1], rows[i + 2]);
			}
		});
	}

	@Test
	void runSendsPacketRowsInOrderAndJumpsWithGoToAndGoToAfter() throws Exception {
		UdpTest frame = start();
		startSession(frame);
		// Expected trace: A sends 01 and GoTo 0 returns to A twice. On the third pass GoToAfter
		// jumps to row 3, B sends 02, and the run stops after the last row, so drain hears nothing
		// more.
		procedure(frame, "A", "01", null, "GoToAfter", "3", "3", "GoTo", "0", null, "B", "02", null);
		click(frame, "Start Send", 0);
		for(String hex : List.of("01 ", "01 ", "01 ", "02 ")) {
			assertEquals(hex, receiveHex());
		}
		assertEquals(0, drain());
		assertEquals("4", get(() -> UdpTest.sendPacketCound.getText()));
	}

	@Test
	void waitForPacketHoldsTheRunUntilAPacketContainsItsHex() throws Exception {
		UdpTest frame = start();
		int port = startSession(frame);
		// WaitForPacket with beef holds the run until a received datagram contains that hex.
		procedure(frame, "WaitForPacket", "beef", null, "A", "01", null);
		click(frame, "Start Send", 0);
		waitFor("the wait", () -> console().contains("WAIT FOR PACKET"));
		// be 00 holds only half of beef, so it is counted as received but releases nothing.
		sendToFrame(port, 0xbe, 0x00);
		waitFor("the receive count", () -> UdpTest.receivePacketCound.getText().equals("1"));
		assertEquals(0, drain());
		sendToFrame(port, 0x00, 0xbe, 0xef);
		assertEquals("01 ", receiveHex());
		assertTrue(console().contains("PACKET RECEIVED AFTER"));
	}

	@Test
	void stopSendEndsALoopingRun() throws Exception {
		UdpTest frame = start();
		startSession(frame);
		// Delay, send 03 and GoTo 0 loop without end. Only Stop Send ends the loop, and
		// sendLoopEndsOn checks that by matching the send count against what the peer got.
		procedure(frame, "Delay", "10", null, "A", "03", null, "GoTo", "0", null);
		sendLoopEndsOn(frame, "Stop Send", "03 ", 3);
		assertTrue(console().contains("DELAY: 10"));
	}
}
