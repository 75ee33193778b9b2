package udptest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Drives the real UdpTest window on the event thread, with a UDP peer on 127.0.0.1. The tests run
 * in target/work (see pom.xml), where the program keeps its JSON files.
 */
abstract class FrameTest {
	final List<UdpTest> frames = new ArrayList<>();
	DatagramSocket peer;

	@BeforeEach
	void openPeer() throws Exception {
		Files.deleteIfExists(Paths.get("udpTestPackets.json"));
		Files.deleteIfExists(Paths.get("udpTestConfig.json"));
		peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		peer.setSoTimeout(5000);
	}

	@AfterEach
	void closeAll() throws Exception {
		peer.close();
		// What "Stop UDP session" does, also where no session was started.
		UdpTest.bStopSend = true;
		UdpTest.bExit = true;
		if(UdpTest.clientSocket != null) {
			UdpTest.clientSocket.close();
		}
		run(() -> frames.forEach(Window::dispose));
	}

	/** A new window, as main opens it, aimed at this machine instead of the default IP. */
	UdpTest start() throws Exception {
		UdpTest frame = get(UdpTest::new);
		frames.add(frame);
		run(() -> {
			frame.setVisible(true);
			if(frame.inputip.getText().equals(frame.localDefaultIp)) {
				frame.inputip.setText("127.0.0.1");
			}
		});
		return frame;
	}

	/** Starts a UDP session on a free port that sends to the peer; returns the receive port. */
	int startSession(UdpTest frame) throws Exception {
		int port = freePort();
		run(() -> {
			frame.inputPortReceive.setText(Integer.toString(port));
			frame.inputPortSend.setText(Integer.toString(peer.getLocalPort()));
		});
		click(frame, "Start UDP session", 0);
		waitFor("the session", () -> frame.sendButton.isEnabled());
		return port;
	}

	static int freePort() throws IOException {
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	String receiveHex() throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		peer.receive(packet);
		return UdpTest.byteArrayToHex(packet.getData(), packet.getLength());
	}

	/** Receives until the peer hears nothing for half a second; returns how many came. */
	int drain() throws IOException {
		peer.setSoTimeout(500);
		int count = 0;
		try {
			while(true) {
				receiveHex();
				count++;
			}
		} catch (java.net.SocketTimeoutException e) {
			peer.setSoTimeout(5000);
			return count;
		}
	}

	/**
	 * Starts sending, takes that many packets, clicks the stop button and checks that the loop has
	 * ended: the send count is what the peer got (a loop that went on after the session stopped
	 * would count sends that no longer go out).
	 */
	void sendLoopEndsOn(UdpTest frame, String stopButton, String hex, int packets) throws Exception {
		click(frame, "Start Send", 0);
		for(int i = 0; i < packets; i++) {
			assertEquals(hex, receiveHex());
		}
		click(frame, stopButton, 0);
		int rest = drain();
		assertEquals(Integer.toString(packets + rest), get(() -> UdpTest.sendPacketCound.getText()));
	}

	void sendToFrame(int port, int... bytes) throws IOException {
		byte[] data = new byte[bytes.length];
		for(int i = 0; i < bytes.length; i++) {
			data[i] = (byte)bytes[i];
		}
		peer.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
	}

	/** Read under the document's read lock, as the send and receiver threads write it. */
	static String console() {
		StringBuilder text = new StringBuilder();
		UdpTest.docHtml.render(() -> {
			try {
				text.append(UdpTest.docHtml.getText(0, UdpTest.docHtml.getLength()));
			} catch (BadLocationException e) {
				throw new IllegalStateException(e);
			}
		});
		return text.toString();
	}

	static <T> T get(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	static void run(Runnable action) throws Exception {
		get(() -> {
			action.run();
			return null;
		});
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while(!get(condition::getAsBoolean)) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for(Component child : root.getComponents()) {
			if(type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if(child instanceof Container) {
				found.addAll(all((Container)child, type));
			}
		}
		return found;
	}

	/** The n-th button of that text, counted from 0. */
	static AbstractButton button(Container root, String text, int n) {
		return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText()))
				.collect(Collectors.toList()).get(n);
	}

	static void click(Container root, String text, int n) throws Exception {
		run(() -> button(root, text, n).doClick());
	}

	static JMenuItem menuItem(UdpTest frame, String text) {
		for(int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
			JMenu menu = frame.getJMenuBar().getMenu(m);
			for(int i = 0; i < menu.getItemCount(); i++) {
				if(menu.getItem(i).getText().equals(text)) {
					return menu.getItem(i);
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	static List<Object> items(JComboBox<?> combo) throws Exception {
		return get(() -> {
			List<Object> items = new ArrayList<>();
			for(int i = 0; i < combo.getItemCount(); i++) {
				items.add(combo.getItemAt(i));
			}
			return items;
		});
	}

	static List<Object> listItems(JList<?> list) throws Exception {
		return get(() -> {
			List<Object> items = new ArrayList<>();
			for(int i = 0; i < list.getModel().getSize(); i++) {
				items.add(list.getModel().getElementAt(i));
			}
			return items;
		});
	}

	/** The action opens a modal dialog, so it runs later; returns the dialog once it shows. */
	static JDialog dialogOf(Runnable action) throws Exception {
		SwingUtilities.invokeLater(action);
		waitFor("a dialog", () -> showingDialog() != null);
		return get(FrameTest::showingDialog);
	}

	static JDialog showingDialog() {
		return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
				.map(w -> (JDialog)w).findFirst().orElse(null);
	}

	static List<String> labels(Container root) throws Exception {
		return get(() -> all(root, JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList()));
	}

	/** Clicks a button of the dialog and waits until it is gone. */
	static void answer(JDialog dialog, String button) throws Exception {
		click(dialog, button, 0);
		waitFor("the dialog to close", () -> !dialog.isShowing());
	}
}
