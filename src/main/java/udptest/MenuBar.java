package udptest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;

/**
 * The menu bar of the UdpTest window: import of packet files, saving and resetting the settings,
 * and the choice of the look and feel.
 */
public class MenuBar {
	private static final String systemLookName = "SystemLook";
	private static UdpTest frame;
	private static ButtonGroup lookAndFeelGroup;

	public static void initLookAndFeel(UdpTest udpTest) {
		frame = udpTest;
	}

	/**
	 * "SystemLook" is the system look and feel, any other name the installed look and feel of that
	 * name. The name is kept in the frame, so that saving stores the one in use. The caller
	 * refreshes the window.
	 */
	public static void setLookAndFeel(String name) {
		String className = UIManager.getSystemLookAndFeelClassName();
		for(LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
			if(info.getName().equals(name)) {
				className = info.getClassName();
			}
		}
		try {
			UIManager.setLookAndFeel(className);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		frame.localLookAndFeelDesighn = name;
		if(lookAndFeelGroup != null) {
			lookAndFeelGroup.clearSelection();
			for(AbstractButton item : Collections.list(lookAndFeelGroup.getElements())) {
				item.setSelected(item.getText().equals(name));
			}
		}
	}

	/**
	 * Gives the frame its menu bar.
	 */
	public static void menuBarGet() {
		JMenuBar menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu("File");
		JMenuItem importItem = new JMenuItem("Import packets...");
		importItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				JFileChooser chooser = new JFileChooser(".");
				if(chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
					frame.addJson(chooser.getSelectedFile().getPath());
				}
			}
		});
		fileMenu.add(importItem);
		JMenuItem saveItem = new JMenuItem("Save settings");
		saveItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				frame.storeUdpSendConfig();
			}
		});
		fileMenu.add(saveItem);
		JMenuItem resetItem = new JMenuItem("Reset settings");
		resetItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				frame.revertUdpSendConfig();
			}
		});
		fileMenu.add(resetItem);
		menuBar.add(fileMenu);

		JMenu lookMenu = new JMenu("Look and Feel");
		lookAndFeelGroup = new ButtonGroup();
		addLookAndFeelItem(lookMenu, systemLookName);
		for(LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
			addLookAndFeelItem(lookMenu, info.getName());
		}
		menuBar.add(lookMenu);

		frame.setJMenuBar(menuBar);
	}

	/**
	 * A choice is applied to the open window at once.
	 */
	private static void addLookAndFeelItem(JMenu lookMenu, String name) {
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(name, name.equals(frame.localLookAndFeelDesighn));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				setLookAndFeel(name);
				SwingUtilities.updateComponentTreeUI(frame);
			}
		});
		lookAndFeelGroup.add(item);
		lookMenu.add(item);
	}
}
