/*
 * Covers the Simple Send tab and the session controls against the peer socket: opening the window,
 * binding the receive port, and sending hex as bytes once, repeatedly or after each matching
 * reply. It also covers logging and counting, the console and count clear buttons, filtering of
 * typed input, and the static helpers called directly. Most tests open a session through
 * startSession, which waits until Start Send is enabled. The rest bind ports themselves to reach
 * the cases that helper avoids: a taken port, a port the system picks, and a program that answers
 * itself.
 */
package udptest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

class SimpleSendTest extends FrameTest {

	@Test
	void startOpensTheWindowWithMenuTabsSettingsAndConsole() throws Exception {
		UdpTest frame = start();
		assertEquals("UdpTest", frame.getTitle());
		assertEquals("File", frame.getJMenuBar().getMenu(0).getText());
		assertEquals("Look and Feel", frame.getJMenuBar().getMenu(1).getText());
		JTabbedPane tabs = all(frame, JTabbedPane.class).get(0);
		assertEquals(List.of("Simple Send", "Procedure"), List.of(tabs.getTitleAt(0), tabs.getTitleAt(1)));
		// 53 is the default send port, and Start Send stays disabled until a session starts.
		assertEquals("53", frame.inputPortSend.getText());
		assertTrue(UdpTest.consolOut.isShowing());
		assertFalse(frame.sendButton.isEnabled());
	}

	@Test
	void portInUseShowsTheErrorAndLeavesSendingDisabled() throws Exception {
		UdpTest frame = start();
		// The peer already holds this port, so binding fails. An error dialog is expected, and the
		// buttons are expected to stay as they were.
		run(() -> frame.inputPortReceive.setText(Integer.toString(peer.getLocalPort())));
		JDialog error = dialogOf(() -> button(frame, "Start UDP session", 0).doClick());
		assertTrue(labels(error).contains("Port " + peer.getLocalPort() + " already in use!"));
		answer(error, "OK");
		assertFalse(get(() -> frame.sendButton.isEnabled()));
		assertTrue(get(() -> button(frame, "Start UDP session", 0).isEnabled()));
	}

	@Test
	void sessionOnAPortTheSystemPicksReceivesAndStopEndsItWithItsSendLoop() throws Exception {
		UdpTest frame = start();
		// No receive port is typed, so the session is expected to bind a port the system picks,
		// read back from clientSocket.
		run(() -> {
			frame.inputPortSend.setText(Integer.toString(peer.getLocalPort()));
			UdpTest.inputData.setText("05");
			frame.sendPermanentCheckBox.setSelected(true);
			frame.sendPermanentDelay.setText("20");
		});
		click(frame, "Start UDP session", 0);
		waitFor("a bound socket", () -> UdpTest.clientSocket.isBound());
		sendToFrame(UdpTest.clientSocket.getLocalPort(), 0x42);
		waitFor("the receive count", () -> UdpTest.receivePacketCound.getText().equals("1"));
		// Stop UDP session is expected to end the send loop as well, close the socket, and
		// re-enable only Start UDP session.
		sendLoopEndsOn(frame, "Stop UDP session", "05 ", 1);
		assertTrue(UdpTest.clientSocket.isClosed());
		assertFalse(get(() -> frame.sendButton.isEnabled()));
		assertTrue(get(() -> button(frame, "Start UDP session", 0).isEnabled()));
	}

	@Test
	void startSendSendsTheHexAsBytesLogsItAndCountsIt() throws Exception {
		UdpTest frame = start();
		startSession(frame);
		// Six hex digits become three datagram bytes. byteArrayToHex puts a space after every
		// byte, hence the trailing space.
		run(() -> UdpTest.inputData.setText("0aff10"));
		click(frame, "Start Send", 0);
		assertEquals("0a ff 10 ", receiveHex());
		waitFor("the send count", () -> UdpTest.sendPacketCound.getText().equals("1"));
		assertTrue(console().contains("SEND: 0aff10"));
	}

	@Test
	void receivedDatagramIsLoggedAsHexAndCounted() throws Exception {
		UdpTest frame = start();
		int port = startSession(frame);
		// Received bytes are expected in the console as hex with a space between bytes.
		sendToFrame(port, 0x01, 0xab);
		waitFor("the receive count", () -> UdpTest.receivePacketCound.getText().equals("1"));
		assertTrue(console().contains("RECEIVED: 01 ab"));
	}

	@Test
	void sendWithDelayRepeatsUntilStopSend() throws Exception {
		UdpTest frame = start();
		startSession(frame);
		run(() -> {
			UdpTest.inputData.setText("05");
			frame.sendPermanentCheckBox.setSelected(true);
			frame.sendPermanentDelay.setText("20");
		});
		// Send permanent with a 20 ms delay sends 05 again and again, and three sends are taken
		// before the stop.
		sendLoopEndsOn(frame, "Stop Send", "05 ", 3);
	}

	@Test
	void sendAndWaitSendsAgainOnlyAfterAResponseContainingTheExpectedHex() throws Exception {
		UdpTest frame = start();
		int port = startSession(frame);
		run(() -> {
			UdpTest.inputData.setText("0102");
			UdpTest.sendPermanentRespCheckBox.setSelected(true);
			frame.sendPermanentExpectResp.setText("beef");
		});
		// With send-and-wait on, one send goes out and the next waits for a reply that contains
		// beef.
		click(frame, "Start Send", 0);
		assertEquals("01 02 ", receiveHex());
		// be 00 is only part of beef, so it is counted as received, yet drain expects no new send.
		sendToFrame(port, 0xbe, 0x00);
		waitFor("the receive count", () -> UdpTest.receivePacketCound.getText().equals("1"));
		assertEquals(0, drain());
		// be ef inside four bytes releases the next send of 01 02.
		sendToFrame(port, 0x00, 0xbe, 0xef, 0x00);
		assertEquals("01 02 ", receiveHex());
		click(frame, "Stop Send", 0);
		// "Disable Console" is checked by default.
		assertFalse(console().contains("SEND") || console().contains("RECEIVED"));
	}

	@Test
	void sendAndWaitKeepsGoingWhenTheProgramAnswersItself() throws Exception {
		UdpTest frame = start();
		// The receive and send ports are the same, so every send comes straight back and, since it
		// holds 0102, releases the next send. A receive count of three digits shows that the loop
		// kept going.
		int port = freePort();
		run(() -> {
			frame.inputPortReceive.setText(Integer.toString(port));
			frame.inputPortSend.setText(Integer.toString(port));
			UdpTest.inputData.setText("0102");
			UdpTest.sendPermanentRespCheckBox.setSelected(true);
			frame.sendPermanentExpectResp.setText("0102");
		});
		click(frame, "Start UDP session", 0);
		click(frame, "Start Send", 0);
		waitFor("a hundred rounds", () -> UdpTest.receivePacketCound.getText().matches("\\d{3,}"));
		click(frame, "Stop Send", 0);
	}

	@Test
	void clearConsoleAndClearCount() throws Exception {
		UdpTest frame = start();
		int port = startSession(frame);
		run(() -> UdpTest.inputData.setText("07"));
		click(frame, "Start Send", 0);
		// The send and the receiver thread both write the console, so they take turns here.
		waitFor("the send count", () -> UdpTest.sendPacketCound.getText().equals("1"));
		sendToFrame(port, 0x07);
		waitFor("the receive count", () -> UdpTest.receivePacketCound.getText().equals("1"));
		// Clear console is expected to empty the document, and Clear count to set both counters
		// back to 0.
		click(frame, "Clear console", 0);
		click(frame, "Clear count", 0);
		assertEquals("", console().trim());
		assertEquals(List.of("0", "0"), get(() -> List.of(UdpTest.sendPacketCound.getText(), UdpTest.receivePacketCound.getText())));
	}

	@Test
	void hexAndDigitFieldsDropOtherCharacters() throws Exception {
		UdpTest frame = start();
		// The data field keeps only hex digits, so x and G drop out of 0x1G and 01 is left. The
		// port field keeps only decimal digits, so 1a2 becomes 12.
		assertEquals("01", typed(UdpTest.inputData, "0x1G"));
		assertEquals("12", typed(frame.inputPortSend, "1a2"));
	}

	/**
	 * setText fires no key events, so the field's key listeners are called by hand with a released
	 * key to run their filtering.
	 */
	static String typed(JTextComponent field, String text) throws Exception {
		return get(() -> {
			field.setText(text);
			KeyEvent release = new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_G, 'G');
			for(KeyListener listener : field.getKeyListeners()) {
				listener.keyReleased(release);
			}
			return field.getText();
		});
	}

	@Test
	void publicHelpers() throws Exception {
		// Each pair of hex digits becomes one byte, with upper case accepted: 1f and A0 give 0x1f
		// and 0xa0. byteArrayToHex reads only the given length, so 07 is left out.
		assertArrayEquals(new byte[] {0x1f, (byte)0xa0}, UdpTest.hexStringToByteArray("1fA0"));
		assertEquals("0a ff ", UdpTest.byteArrayToHex(new byte[] {0x0a, (byte)0xff, 0x07}, 2));
		// sendPacket sends through the static clientSocket, so one is bound here first.
		UdpTest.clientSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		UdpTest.sendPacket("127.0.0.1", peer.getLocalPort(), "c0de");
		assertEquals("c0 de ", receiveHex());

		// startServerCLI takes one datagram off the socket, then its thread ends.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		UdpTest.startServerCLI();
		// The new thread is found as the one that was absent from the snapshot and whose class is
		// nested in UdpTest.
		List<Thread> started = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getClass().getEnclosingClass() == UdpTest.class)
				.collect(Collectors.toList());
		assertEquals(1, started.size());
		// One datagram lets that thread's receive return, and join waits for it for up to five
		// seconds.
		sendToFrame(UdpTest.clientSocket.getLocalPort(), 0x01);
		started.get(0).join(5000);
		assertFalse(started.get(0).isAlive());
	}
}
