/*
 * A Swing desktop tool that sends hex-encoded UDP datagrams to a chosen address and port and shows
 * sent and received packets in an HTML console. "Start UDP session" opens one DatagramSocket. A
 * background receiver thread reads from it, and each press of "Start Send" starts a thread that
 * sends on it. That thread sends once, repeats with a delay, repeats after each matching response,
 * or runs the procedure rows held by ProcedureTable. The threads coordinate through static and
 * volatile flags and two small state enums. Named packets are kept as folders in
 * udpTestPackets.json, and window settings and procedure rows are kept in udpTestConfig.json.
 */
package udptest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The frame builds every widget in its constructor and also holds the networking state; many
 * fields are static so that the static helpers sendPacket and startServerCLI and the worker
 * threads can reach them.
 */
public class UdpTest extends JFrame {
    private static final long serialVersionUID = 1L;

    /**
     * State of a WaitForPacket procedure step: the procedure thread sets WAIT_RESPONSE and spins
     * until the receiver thread, having seen a packet that contains permanentRespExpectedValue,
     * sets RECEIVED.
     */
    public enum permanentRespState_t {
    	RECEIVED,
    	WAIT_RESPONSE
    }
    
    /**
     * Handshake for the send-and-wait-for-response mode: the send loop sends only in SENDING and
     * then switches to WAIT_RESPONSE, and the receiver thread switches back to SENDING when a
     * packet contains the expected hex.
     */
    public enum sendPermanentRespState_t {
    	SENDING,
    	WAIT_RESPONSE
    }
    
	// global variables
    static boolean bExit = false;
    /**
     * Set true by Stop Send, by Stop UDP session and by each new Start Send; the looping send
     * modes test it on every pass and clear it when they begin; volatile so a loop on another
     * thread sees the change without delay.
     */
    static volatile boolean bStopSend = false;
	JTextField inputPortSend;
	JButton delButtonPortSend;
	JTextField inputPortReceive;
	JButton delButtonPortReceive;
	JTextField inputip;	
	JButton delButtonIP;
	/**
	 * Hex text of the packet for the Simple Send tab; every send mode on that tab rereads it at
	 * send time, so an edit made while a loop runs goes into the next packet.
	 */
	static JTextArea inputData;
	JButton delButtonData;
	JButton storeButtonData;
	JButton sendButton;
	JCheckBox sendPermanentCheckBox;
	JTextField sendPermanentDelay;
	JButton sendPermanentStop;
	static JCheckBox disableConsoleCheckBox;
	static JCheckBox sendPermanentRespCheckBox;
	/**
	 * Hex of the last received datagram in the form byteArrayToHex writes, e.g. "0a ff " for the
	 * bytes 10 and 255.
	 */
	static String resultReceive = "-------------";
	JTextField sendPermanentExpectResp;
	/**
	 * Read by the send-and-wait loop and written by the receiver thread; it starts in SENDING so
	 * the first pass of that loop sends.
	 */
	volatile sendPermanentRespState_t sendPermanentRespState = sendPermanentRespState_t.SENDING;
	/**
	 * Written by the procedure thread at each WaitForPacket step and by the receiver thread when a
	 * packet matches.
	 */
	volatile permanentRespState_t permanentRespState = permanentRespState_t.WAIT_RESPONSE;
	/**
	 * Hex the receiver looks for during a WaitForPacket step, overwritten by each such step with
	 * its row's value1; static fields initialize in textual order, so this starting value is also
	 * the default value1 of the built-in WaitForPacket entry in defaultPackets.
	 */
	static String permanentRespExpectedValue = "1234567890abcdef";
	static JTextPane consolOut;
	static HTMLEditorKit kitHtml;
	static HTMLDocument docHtml;
	
	/**
	 * Send and receive counters are kept only as field text: each successful send or each receive
	 * parses the text, adds one and writes it back.
	 */
	static JTextField sendPacketCound;
	static JTextField receivePacketCound;
	/**
	 * Model and list for the packets of the folder chosen in selectTarget on the Simple Send tab.
	 */
	private DefaultListModel<String> listPacket;
	private JComboBox<String> selectTarget;
	private JList<String> list;
	
	/**
	 * Same trio for the Procedure tab, whose combo also offers defaultPacketName for the built-in
	 * steps.
	 */
	private DefaultListModel<String> listPacketProc;
	private JComboBox<String> selectTargetProc;
	private JList<String> listProc;
	/**
	 * Combo entry that stands for the built-in steps in defaultPackets rather than for a folder of
	 * the JSON file.
	 */
	private String defaultPacketName = "DefaultPackets";

	// Variables for saving
	public String localDefaultLookAndFeelDesighn = "SystemLook";
	/**
	 * Defaults, used when udpTestConfig.json lacks a key and by revertUdpSendConfig.
	 */
	public String localDefaultSendPort = "53";
	public String localDefaultReceivePort = "";
	public String localDefaultIp = "192.168.0.1";
	public String localDefaultLastSendPacket = "";
	public Boolean localDefaultSendPermanetDelayEnable = false;
	public String localDefaultSendPermanetDelayValue = "100";
	public Boolean localDefaultSendPermanetResponseEnable = false;
	public Boolean localDefaultSendPermanetResponseConsoleEnable = true;
	public String localDefaultSendPermanetResponseValue = "";
	
	/**
	 * Current settings: loadUdpSendConfig overwrites them before any widget exists, and the
	 * constructor copies them into the widgets; later edits live only in the widgets, which
	 * storeUdpSendConfig reads instead of these fields.
	 */
	public String localLookAndFeelDesighn = localDefaultLookAndFeelDesighn;
	public String localSendPort = localDefaultSendPort;
	public String localReceivePort = localDefaultReceivePort;
	public String localIp = localDefaultIp;
	public String localLastSendPacket = localDefaultLastSendPacket;
	public Boolean localSendPermanetDelayEnable = localDefaultSendPermanetDelayEnable;
	public String localSendPermanetDelayValue = localDefaultSendPermanetDelayValue;
	public Boolean localSendPermanetResponseEnable = localDefaultSendPermanetResponseEnable;
	public Boolean localSendPermanetResponseConsoleEnable = localDefaultSendPermanetResponseConsoleEnable;
	public String localSendPermanetResponseValue = localDefaultSendPermanetResponseValue;
	
	/**
	 * Built-in procedure steps mapped to their default value1 and value2; only GoToAfter has a
	 * value2, its count. sendProcedure recognizes these names by string, and since a HashMap has
	 * no set order, updatePacketList sorts them before display.
	 */
	private static HashMap <String, List<String>> defaultPackets = 
			new HashMap <String, List<String>>() {		
				private static final long serialVersionUID = 1L; {
					put("Delay", Arrays.asList("100", null));
					put("GoTo", Arrays.asList("0", null));
					put("GoToAfter", Arrays.asList("0", "10"));
					put("WaitForPacket", Arrays.asList(permanentRespExpectedValue, null));
				}
			};
	/**
	 * Thread of the current Start Send run; a new run waits for it to end before starting.
	 */
	private Thread runningThread;

	/**
	 * Set in main and used as the parent of every dialog.
	 */
	private static UdpTest mainFrame;

	private JButton buttonDeleteFolder;

	private JButton buttonCreateFile;
	private JButton buttonDeleteFile;

	/**
	 * Index 0 is Simple Send and 1 is Procedure; both the send thread and the receiver thread
	 * choose their behavior from the selected index.
	 */
	private JTabbedPane tpane;
	
	/**
	 * One socket for both directions: created by startUdp, closed by Stop UDP session, and used by
	 * the static sendPacket and by the receiver threads.
	 */
	static DatagramSocket clientSocket;
	
	/**
	 * Root of udpTestPackets.json: folder name mapped to a JSONObject of packet name to hex
	 * string.
	 */
	JSONObject jsonObjectMain;
	 
	// main program
	public static void main(String[] args) throws Exception {
		// The constructor builds the whole window and reads both JSON files before the frame is
		// shown.
		mainFrame = new UdpTest();
		mainFrame.setVisible(true);
	}
	
	public UdpTest() throws IOException {
		super("UdpTest");
		setLayout(new BorderLayout());
		
		// Runs before any widget is created, because the widgets take their start values from the
		// local fields it fills, including the look and feel applied next.
		loadUdpSendConfig();
		
		MenuBar.initLookAndFeel(this);
		MenuBar.setLookAndFeel(localLookAndFeelDesighn);
		// Applies the chosen look and feel to the frame, which already exists at this point.
		SwingUtilities.updateComponentTreeUI(this);
		
		ImageIcon imageDelete = new ImageIcon(getClass().getResource("Images/edit-delete-2.png"));
		ImageIcon imageSave = new ImageIcon(getClass().getResource("Images/document-export.png"));
		// get menu
		MenuBar.menuBarGet();
		
		/// init tabpane and tabs
		JPanel panel1 = new JPanel();
		panel1.setLayout(new BorderLayout());
		
		JPanel panel2  = new JPanel();
		panel2.setLayout(new BorderLayout());
		
		ImageIcon imageTitleTab1 = new ImageIcon(getClass().getResource("Images/go-next-8.png"));
		ImageIcon imageTitleTab2 = new ImageIcon(getClass().getResource("Images/format-justify-fill-5.png"));
		
		tpane = new JTabbedPane();
		tpane.addTab("Simple Send", imageTitleTab1, panel1,
                      "Send single UDP packets");
		tpane.addTab("Procedure", imageTitleTab2, panel2,
                      "Create a procedure to send different UDP packets");
        
        //////// init first tab - panel1
        // add jpanel with border for panel1 area 
     	JPanel packetBorderPanel = new JPanel();
     	packetBorderPanel.setLayout(new BorderLayout());
     	
     	// packet select area
        JPanel sendArea = new JPanel();	
    	sendArea.setLayout(new BorderLayout());
    	
    	// data area with button
    	JPanel packetArea = new JPanel();	
    	packetArea.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Send packet (HEX)"));
    	packetArea.setLayout(new FlowLayout(FlowLayout.LEFT));
    	
    	// Starts with the last packet saved in the config file.
    	inputData = new JTextArea(3, 27);
    	JScrollPane inputDataSp = new JScrollPane(inputData);
		inputData.setLineWrap(true);
		inputData.setWrapStyleWord(true);
		packetArea.add(inputDataSp);
		inputData.setText(localLastSendPacket);
		// Strips every non-hex character after each key release, so the text can be parsed by
		// hexStringToByteArray.
		inputData.addKeyListener(new KeyAdapterHexOnly());
    	
		JPanel packetAreaButtons = new JPanel();
		packetAreaButtons.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
		
		delButtonData = new JButton(imageDelete);
		delButtonData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				inputData.setText("");
			}
		});
		c.gridx = 0;
		c.gridy = 0;
		packetAreaButtons.add(delButtonData, c);
		
		storeButtonData = new JButton(imageSave);
		storeButtonData.setToolTipText("Store to the selected Packet");
		// Overwrites the value of the selected packet in the selected folder and saves the file;
		// it needs a selected packet and a non-empty value and shows an info dialog otherwise.
		storeButtonData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				if(list.getSelectedValue() == null) {
					JOptionPane.showMessageDialog(mainFrame, "No packet selected", "Info", JOptionPane.INFORMATION_MESSAGE);
				}
				else {
					if(inputData.getText().equals("")) {
						JOptionPane.showMessageDialog(mainFrame, "The value of the packet cannot be empty", "Info", JOptionPane.INFORMATION_MESSAGE);
					}
					else {
						changeJsonPacket(inputData.getText());			
					}
				}
			}
		});
		c.gridx = 0;
		c.gridy = 1;
		packetAreaButtons.add(storeButtonData, c);
		packetArea.add(packetAreaButtons);		
		
		sendArea.add("South", packetArea);
		
		JPanel packetSelectArea = new JPanel();	
		packetSelectArea.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Manage packages"));
		packetSelectArea.setLayout(new BorderLayout());
		
	    listPacket = new DefaultListModel<String>();
	    list = new JList<String>(listPacket);
	    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    list.setSelectedIndex(0);
	    list.setVisibleRowCount(9);

	    JScrollPane listScrollPane = new JScrollPane(list);    
	    // Selecting a packet loads its hex into the send field; the adjusting check skips the
	    // interim events of a mouse drag, and the null check skips the event fired when the list
	    // is cleared.
	    list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				if (!event.getValueIsAdjusting() && list.getSelectedValue() != null) {
					String selectedValue = list.getSelectedValue().toString();
					String selectedMainValue = selectTarget.getSelectedItem().toString();
					inputData.setText(getPacket(selectedMainValue, selectedValue));
				}
			}
		});		
	    packetSelectArea.add("Center", listScrollPane);
	    
	    SortedComboBoxModel<String> model = new SortedComboBoxModel<>();
	    selectTarget = new JComboBox<>(model);
	    
	    // Fires on every selection, including setSelectedItem of the folder already selected,
	    // which other methods use to refresh the list. When the combo is empty the selection is
	    // null, so the list is cleared and the buttons that act on the selected folder are
	    // disabled.
	    selectTarget.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(selectTarget.getSelectedItem() != null) {
					String selectedValue = selectTarget.getSelectedItem().toString();					
					updatePacketList(selectedValue, listPacket);
					buttonDeleteFolder.setEnabled(true);
					buttonCreateFile.setEnabled(true);
					buttonDeleteFile.setEnabled(true);
				}
				else {
					listPacket.clear();
					buttonDeleteFolder.setEnabled(false);
					buttonCreateFile.setEnabled(false);
					buttonDeleteFile.setEnabled(false);
				}
			}
		});
	    packetSelectArea.add("North", selectTarget);
	    
		JPanel packetChangeArea = new JPanel();
		packetChangeArea.setLayout(new GridBagLayout());

        GridBagConstraints cPacketChangeArea = new GridBagConstraints();
        cPacketChangeArea.fill = GridBagConstraints.HORIZONTAL;
        ImageIcon imageNewFolder = new ImageIcon(getClass().getResource("Images/folder-new-7.png"));
        ImageIcon imageNewFile = new ImageIcon(getClass().getResource("Images/file.png"));
        
        JButton buttonCreateFolder = new JButton("Folder", imageNewFolder);
        cPacketChangeArea.weightx = .5;
        cPacketChangeArea.fill = GridBagConstraints.HORIZONTAL;
        cPacketChangeArea.gridx = 0;
        packetChangeArea.add(buttonCreateFolder, cPacketChangeArea);
        // A cancelled input dialog returns null, which addJsonKey ignores together with an empty
        // name.
        buttonCreateFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				String name = JOptionPane.showInputDialog(mainFrame, "Define a name of the new folder", null);
				addJsonKey(name);
			}
		});
        
        buttonDeleteFolder = new JButton("Folder", imageDelete);
        cPacketChangeArea.weightx = .5;
        cPacketChangeArea.fill = GridBagConstraints.HORIZONTAL;
        cPacketChangeArea.gridx = 1;
        packetChangeArea.add(buttonDeleteFolder, cPacketChangeArea);
        buttonDeleteFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// On OK, the selected folder and all its packets leave both combos and the saved
				// file.
				int input = JOptionPane.showConfirmDialog(mainFrame, 
						"Do you realy whant to delet teh folder (" + selectTarget.getSelectedItem() + ")", "Delete folder", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			      if(input == JOptionPane.OK_OPTION) {
			    	  removeJsonKey();
			      }
			}
		});
        
        buttonCreateFile = new JButton("Packet", imageNewFile);
        cPacketChangeArea.weightx = .5;
        cPacketChangeArea.fill = GridBagConstraints.HORIZONTAL;
        cPacketChangeArea.gridx = 2;
        packetChangeArea.add(buttonCreateFile, cPacketChangeArea);
        // Asks for a name and a hex value in one dialog; on OK, addJsonPacket ignores an empty
        // name or value and otherwise stores the packet in the selected folder.
        buttonCreateFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
			  JTextField packetName = new JTextField();
			  JTextArea packetValue = new JTextArea(5, 27);
			  JScrollPane sp = new JScrollPane(packetValue);
			  packetValue.setLineWrap(true);
			  packetValue.setWrapStyleWord(true);
			  packetValue.addKeyListener(new KeyAdapterHexOnly());
			  Object[] message = {
					    "Define name of the packet:", packetName,
					    "Define the value (HEX):", sp
					};

		      int option = JOptionPane.showConfirmDialog(mainFrame, message, "Create pacet", JOptionPane.OK_CANCEL_OPTION);
		      if (option == JOptionPane.OK_OPTION) {
		    	  addJsonPacket(packetName.getText(), packetValue.getText());
		      }
			}
		});
        
        buttonDeleteFile = new JButton("Packet", imageDelete);
        cPacketChangeArea.weightx = .5;
        cPacketChangeArea.fill = GridBagConstraints.HORIZONTAL;
        cPacketChangeArea.gridx = 3;
        packetChangeArea.add(buttonDeleteFile, cPacketChangeArea);
        // Needs a selected packet, then asks for confirmation before removeJsonPacket drops it
        // from the file.
        buttonDeleteFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				if(list.getSelectedValue() == null) {
					JOptionPane.showMessageDialog(mainFrame, "No packet selected", "Info", JOptionPane.INFORMATION_MESSAGE);
				}
				else {
					  int input = JOptionPane.showConfirmDialog(mainFrame, 
					    		"Do you realy whant to delet teh packet (" + list.getSelectedValue() + ")", "Delete packet", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
					      if(input == JOptionPane.OK_OPTION) {
					    	  removeJsonPacket();
					      }
				}
			}
		});
        packetSelectArea.add("South", packetChangeArea);

        sendArea.add("North", packetSelectArea);	
        packetBorderPanel.add("North", sendArea);
		
        // panel for send permanent
     	JPanel sendPrmanentDelayArea = new JPanel();	
     	sendPrmanentDelayArea.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Send packet permanent with delay"));
     	sendPrmanentDelayArea.setLayout(new BorderLayout());

     	// add north element to sendPrmanentArea
     	JPanel sendPermanentDelayNorthArea = new JPanel();
     	sendPermanentDelayNorthArea.setLayout(new FlowLayout(FlowLayout.LEFT));
     	sendPermanentDelayNorthArea.add(sendPermanentCheckBox = new JCheckBox("Enable"));
     	sendPermanentCheckBox.setSelected(localSendPermanetDelayEnable);
     	// Ticking this box unticks the response-mode box, whose listener does the reverse, so
     	// ticking either one leaves only it ticked; the send thread still tests this box first.
     	sendPermanentCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
			        if (e.getStateChange() == ItemEvent.SELECTED) {
			        	sendPermanentRespCheckBox.setSelected(false);
			        }
			 }
		});
     	sendPrmanentDelayArea.add("North", sendPermanentDelayNorthArea);

     	// add center element to sendPrmanentArea
     	JPanel sendPermanentDelayCenterArea = new JPanel();
     	sendPermanentDelayCenterArea.setLayout(new FlowLayout(FlowLayout.LEFT));
     	sendPermanentDelayCenterArea.add(new JLabel("Delay (miliseconds):"), 0);
     	sendPermanentDelayCenterArea.add(sendPermanentDelay = new JTextField());
     	sendPermanentDelay.setText(localSendPermanetDelayValue);
     	sendPermanentDelay.setColumns(8);
     	// Digits only; sendPermanentDelay parses the text as milliseconds on every pass.
     	sendPermanentDelay.addKeyListener(new KeyAdapterNumbersOnly());
     	JButton deleteDelayValueButton = new JButton(imageDelete);
     	sendPermanentDelayCenterArea.add(deleteDelayValueButton);
     	deleteDelayValueButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				sendPermanentDelay.setText("");
			}
		});
     	
     	sendPrmanentDelayArea.add("Center", sendPermanentDelayCenterArea);

     	// add south element to sendPrmanentArea
     	JPanel sendPermanentDelaySouthArea = new JPanel();
     	sendPermanentDelaySouthArea.setLayout(new FlowLayout(FlowLayout.LEFT));
     	sendPrmanentDelayArea.add("South", sendPermanentDelaySouthArea);
        
        sendPrmanentDelayArea.setMaximumSize(new Dimension(30,30));
        
        packetBorderPanel.add("Center", sendPrmanentDelayArea);

        // panel for send permanent with response
     	JPanel sendPrmanentRespArea = new JPanel();	
     	sendPrmanentRespArea.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Send packet permanent wait for response"));
     	sendPrmanentRespArea.setLayout(new BorderLayout());
     	
     	// add north element to sendPrmanentRespArea
     	JPanel sendPermanentRespNorthArea = new JPanel();
     	sendPermanentRespNorthArea.setLayout(new FlowLayout(FlowLayout.LEFT));
     	sendPermanentRespNorthArea.add(sendPermanentRespCheckBox = new JCheckBox("Enable"));
     	sendPermanentRespCheckBox.setSelected(localSendPermanetResponseEnable);
     	sendPermanentRespCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
			        if (e.getStateChange() == ItemEvent.SELECTED) {
			        	sendPermanentCheckBox.setSelected(false);
			        }
			 }
		});
     	// When this is ticked and response mode is on, no SEND lines are written and, on the first
     	// tab, no RECEIVED lines either, so a fast send loop does not flood the console.
     	sendPermanentRespNorthArea.add(disableConsoleCheckBox = new JCheckBox("Disable Console"));
     	disableConsoleCheckBox.setSelected(localSendPermanetResponseConsoleEnable);
     	sendPrmanentRespArea.add("North", sendPermanentRespNorthArea);

     	// add center element to sendPrmanentRespArea
     	JPanel sendPermanentRespCenterArea = new JPanel();
     	sendPermanentRespCenterArea.setLayout(new FlowLayout(FlowLayout.LEFT));
     	sendPermanentRespCenterArea.add(new JLabel("Expected packet contains (HEX):"), 0);
     	sendPrmanentRespArea.add("Center", sendPermanentRespCenterArea);
     	
     	// add south element to sendPrmanentRespArea
     	JPanel sendPermanentRespSouthArea = new JPanel();
     	sendPermanentRespSouthArea.setLayout(new FlowLayout(FlowLayout.LEFT));
     	sendPermanentRespSouthArea.add(sendPermanentExpectResp = new JTextField());
     	sendPermanentExpectResp.setText(localSendPermanetResponseValue);
     	sendPermanentExpectResp.setColumns(27);
     	// Compared by the receiver thread after whitespace is removed from both sides, against any
     	// part of the received packet.
     	sendPermanentExpectResp.addKeyListener(new KeyAdapterHexOnly());
     	JButton deleteExpectedPacketButton = new JButton(imageDelete);
     	sendPermanentRespSouthArea.add(deleteExpectedPacketButton);
     	deleteExpectedPacketButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				sendPermanentExpectResp.setText("");
			}
		});
     	sendPrmanentRespArea.add("South", sendPermanentRespSouthArea);
     	
        packetBorderPanel.add("South", sendPrmanentRespArea);
                
        panel1.add("Center", packetBorderPanel);
        
        /////////////// second tab - panel2
        
        JPanel packetBorderPanelProc = new JPanel();
        packetBorderPanelProc.setLayout(new BorderLayout());
        
     // packet select area
        JPanel sendAreaProc = new JPanel();	
        sendAreaProc.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Select packet"));
        sendAreaProc.setLayout(new BorderLayout());
        
		JPanel packetSelectAreaProc = new JPanel();	
		packetSelectAreaProc.setLayout(new BorderLayout());
		
	    listPacketProc = new DefaultListModel<String>();
	    listProc = new JList<String>(listPacketProc);
	    listProc.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    listProc.setSelectedIndex(0);
	    listProc.setVisibleRowCount(9);

	    JScrollPane listScrollPaneProc = new JScrollPane(listProc);    
	        
	    packetSelectAreaProc.add("South", listScrollPaneProc);
	    
	    SortedComboBoxModel<String> modelProc = new SortedComboBoxModel<>();
	    selectTargetProc = new JComboBox<>(modelProc);
	    
	    // Added before the listener exists and selected once it does, so the listener fills
	    // listPacketProc with the built-in steps at startup.
	    selectTargetProc.addItem(defaultPacketName);
	    
	    selectTargetProc.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(selectTargetProc.getSelectedItem() != null) {
					String selectedValue = selectTargetProc.getSelectedItem().toString();					
					updatePacketList(selectedValue, listPacketProc);
				}
				else {
					listPacketProc.clear();
				}
			}
		});
        selectTargetProc.setSelectedIndex(0);
	    packetSelectAreaProc.add("North", selectTargetProc);		
        sendAreaProc.add("Center", packetSelectAreaProc);
        
        ImageIcon addPacketIcon = new ImageIcon(getClass().getResource("Images/build.png"));
        JButton addPacket = new JButton("Add Packet", addPacketIcon);
        // A built-in step takes both values from defaultPackets; a packet from a JSON folder gets
        // its hex as value1 and a null value2. Nothing happens when no row is selected.
        addPacket.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {	
				if(listProc.getSelectedValue() != null) {
					String selectedValue = listProc.getSelectedValue().toString();
					String selectedMainValue = selectTargetProc.getSelectedItem().toString();
					String value1OfSelection = null;
					String value2OfSelection = null;
					if(selectedMainValue.equals(defaultPacketName)) {
						value1OfSelection = defaultPackets.get(selectedValue).get(0);
						value2OfSelection = defaultPackets.get(selectedValue).get(1);
			        }
			        else {
			        	value1OfSelection = getPacket(selectedMainValue, selectedValue);
			        }
					ProcedureTable.addRowToTable(selectedValue, value1OfSelection, value2OfSelection);
				}
			}
		});
        sendAreaProc.add("South", addPacket);
		
        packetBorderPanelProc.add("North", sendAreaProc);
        
        JPanel procedureArea = new JPanel();	
        procedureArea.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Procedure"));
        procedureArea.setLayout(new BorderLayout());
        
        // The table is placed in procedureArea first, and then the saved procedure rows from
        // udpTestConfig.json are added to it.
        ProcedureTable.addTable(procedureArea);
        loadUdpSendConfigProcedure();
        
        packetBorderPanelProc.add("Center", procedureArea);
        
        JPanel prockButtonArea = new JPanel();
        prockButtonArea.setLayout(new GridBagLayout());

        GridBagConstraints cProckButtonArea = new GridBagConstraints();
        cProckButtonArea.fill = GridBagConstraints.HORIZONTAL;
        
        ImageIcon deletePacketIcon = new ImageIcon(getClass().getResource("Images/view-remove.png"));

        ImageIcon movePacketUpIcon = new ImageIcon(getClass().getResource("Images/up.png"));

        JButton deletePacket = new JButton("Delete Packet", deletePacketIcon);
        cProckButtonArea.weightx = .5;
        cProckButtonArea.fill = GridBagConstraints.HORIZONTAL;
        cProckButtonArea.gridx = 0;
        prockButtonArea.add(deletePacket, cProckButtonArea);
        deletePacket.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				ProcedureTable.deleteRow();
			}
		});
                
        JButton moveDownPacket = new JButton("Move Packet", addPacketIcon);
        cProckButtonArea.weightx = .5;
        cProckButtonArea.fill = GridBagConstraints.HORIZONTAL;
        cProckButtonArea.gridx = 1;
        prockButtonArea.add(moveDownPacket, cProckButtonArea);
        moveDownPacket.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				ProcedureTable.moveRowDown();
			}
		});
        
        JButton moveUpPacket = new JButton("Move Packet", movePacketUpIcon);
        cProckButtonArea.weightx = .5;
        cProckButtonArea.fill = GridBagConstraints.HORIZONTAL;
        cProckButtonArea.gridx = 2;
        prockButtonArea.add(moveUpPacket, cProckButtonArea);
        moveUpPacket.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				ProcedureTable.moveRowUp();
			}
		});

        packetBorderPanelProc.add("South", prockButtonArea);
        
        panel2.add("Center", packetBorderPanelProc);
        
        ////////////////////////////////////
        
        // add jpanel with border for server / client menu
        JPanel serverBorderPanel = new JPanel();	
        serverBorderPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Server client settings"));
        // Two by two grid: send port, receive port, IP, and the session buttons.
        serverBorderPanel.setLayout(new GridLayout(2, 2));
        
        // add send port area with components
        JPanel portSendArea = new JPanel();
        portSendArea.setLayout(new FlowLayout(FlowLayout.LEFT));
        
        portSendArea.add(new JLabel("Port where the packet should be send"), 0);
        portSendArea.add(inputPortSend = new JTextField());
        inputPortSend.setColumns(5);
        inputPortSend.setText(localSendPort);
        // Digits only; each send parses this field as the destination port.
        inputPortSend.addKeyListener(new KeyAdapterNumbersOnly());
        portSendArea.add(delButtonPortSend = new JButton(imageDelete));
        delButtonPortSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				inputPortSend.setText("");
			}
		});
        serverBorderPanel.add(portSendArea);
        
        // add receive port area with components
        JPanel portReceiveArea = new JPanel();
        portReceiveArea.setLayout(new FlowLayout(FlowLayout.LEFT));
        
        portReceiveArea.add(new JLabel("<html><body>Port where to receive the UDP packet<br>(if empty, the PC decide the port)</body></html>"));
        portReceiveArea.add(inputPortReceive = new JTextField());
        inputPortReceive.setColumns(5);
        inputPortReceive.setText(localReceivePort);
        inputPortReceive.addKeyListener(new KeyAdapterNumbersOnly());
        portReceiveArea.add(delButtonPortReceive = new JButton(imageDelete));
        delButtonPortReceive.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				inputPortReceive.setText("");
			}
		});
        serverBorderPanel.add(portReceiveArea);
        
        // add IP area with components
        JPanel ipArea = new JPanel();
        ipArea.setLayout(new FlowLayout(FlowLayout.LEFT));
        
        ipArea.add(new JLabel("IP of the UDP server"), 0);
        ipArea.add(inputip = new JTextField());
        inputip.setColumns(20);
        inputip.setText(localIp);
        ipArea.add(delButtonIP = new JButton(imageDelete));
        delButtonIP.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				inputip.setText("");
			}
		});
        serverBorderPanel.add(ipArea);
        
        JPanel startStopServerArea = new JPanel();
        startStopServerArea.setLayout(new FlowLayout(FlowLayout.LEFT));
        ImageIcon imageStartServer = new ImageIcon(getClass().getResource("Images/server-add.png"));
        JButton startServerButton = new JButton("Start UDP session", imageStartServer);
        startStopServerArea.add(startServerButton);
        // Clears bExit so the new receiver loop runs. On success it enables both send buttons and
        // disables Start until Stop is pressed; when startUdp returns false the buttons stay as
        // they were.
        startServerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				bExit = false;
				if(startUdp(inputPortReceive.getText())) {
					sendButton.setEnabled(true);
					sendPermanentStop.setEnabled(true);
					startServerButton.setEnabled(false);
				}
			}
		});
        ImageIcon imageStopServer = new ImageIcon(getClass().getResource("Images/server-delete.png"));
        JButton stopServerButton = new JButton("Stop UDP session", imageStopServer);
        startStopServerArea.add(stopServerButton);
        stopServerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Closing the socket unblocks the receiver thread. bStopSend also ends any running
				// send loop. Without a session there is no socket to close.
				if(clientSocket != null) {
					clientSocket.close();
				}
				sendButton.setEnabled(false);
				sendPermanentStop.setEnabled(false);
				bExit = true;
				bStopSend = true;
				startServerButton.setEnabled(true);
			}
		});
        serverBorderPanel.add(startStopServerArea);
        
        // add server / client panel to north
        add("North", serverBorderPanel);
		
        // add jpanel with border for received messages
        JPanel receivedBorderPanel = new JPanel();	
        receivedBorderPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "<html><body>"
        		+ "<b style=\"color:orange; font-size: 10px;\">Send</b> / "
        		+ "<b style=\"color:green; font-size: 10px;\">Received</b>"
        		+ " Packets</body></html>"));
        receivedBorderPanel.setLayout(new BorderLayout());

        // add console for send and received packets

        consolOut = new JTextPane();
        
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(consolOut);

        consolOut.setBackground(Color.BLACK);
        consolOut.repaint();
        consolOut.setForeground(Color.WHITE);
        consolOut.setEditable(false);
        // The console is an HTML document with its own kit; every method appends a paragraph at
        // docHtml.getLength() through kitHtml.insertHTML.
        consolOut.setContentType("text/html");
        
        kitHtml = new HTMLEditorKit();
        docHtml = new HTMLDocument();
        consolOut.setEditorKit(kitHtml);
        consolOut.setDocument(docHtml);
                
        receivedBorderPanel.add(scrollPane);
        
        // add send buttons and text fields for send / received packet count
        JPanel receivedCoundBorderPanel = new JPanel();	
        receivedCoundBorderPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        ImageIcon imageStartSend = new ImageIcon(getClass().getResource("Images/system-switch-user-3.png"));
        receivedCoundBorderPanel.add(sendButton = new JButton("Start Send", imageStartSend));
        // Disabled until a UDP session is open, since sending needs clientSocket.
        sendButton.setEnabled(false);
        sendButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
				// This listener runs on the event thread, so the window waits here, setting the
				// flag again and again, until the previous run sees bStopSend and returns.
				if (runningThread != null) {
					while (runningThread.isAlive()) {
						bStopSend = true;
					}
				}
				runningThread = new Thread() {
					@Override
				    public void run() {
						// Set true first; the looping modes clear it when they start, while a
						// single send leaves it set.
						bStopSend = true;
						if(tpane.getSelectedIndex() == 0) {
							if(sendPermanentCheckBox.isSelected()) {
								sendPermanentDelay();
							}
							else if(sendPermanentRespCheckBox.isSelected()) {
								// Reset so the first pass sends even if a previous run was stopped
								// while waiting for a response.
								sendPermanentRespState = sendPermanentRespState_t.SENDING;
								sendPermanentResp();
							}
							else {
								sendSinglePacket();
							}
						}
						else {
							sendProcedure();
						}
				    }
				};
				runningThread.start();
        	}
        });
        
        ImageIcon imageStopSend = new ImageIcon(getClass().getResource("Images/system-log-out-6.png"));
        receivedCoundBorderPanel.add(sendPermanentStop = new JButton("Stop Send", imageStopSend));
        sendPermanentStop.setEnabled(false);
        sendPermanentStop.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
			// Sets only the flag: the loops leave at their next check, and a WaitForPacket wait
			// also ends.
			bStopSend = true;
			}
        });
        JButton deleteResultButton = new JButton("Clear console", imageDelete);
        deleteResultButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent ev) {
        		consolOut.setText("");			
        	}
        });
        receivedCoundBorderPanel.add(deleteResultButton);
        
        JButton deletePacketButton = new JButton("Clear count", imageDelete);
        deletePacketButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent ev) {
        		// Reset to "0", which the increment code parses as its starting count.
        		sendPacketCound.setText("0");
        		receivePacketCound.setText("0");
        	}
        });
        receivedCoundBorderPanel.add(deletePacketButton);
        
        receivedCoundBorderPanel.add(new JLabel("Send = "));
        receivedCoundBorderPanel.add(sendPacketCound = new JTextField());
        sendPacketCound.setText("0");
        sendPacketCound.setEditable(false);
        sendPacketCound.setColumns(8);
        
        receivedCoundBorderPanel.add(new JLabel("Receive = "));
        receivedCoundBorderPanel.add(receivePacketCound = new JTextField());
        receivePacketCound.setText("0");
        receivePacketCound.setEditable(false);
        receivePacketCound.setColumns(8);
        add("South", receivedCoundBorderPanel);
		
        // Tabs on the left, console on the right.
        JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tpane, receivedBorderPanel);
        sp.setOneTouchExpandable(true);
      
        // delete border from split pane divider
        sp.setUI(new BasicSplitPaneUI() {
            @Override
            public BasicSplitPaneDivider createDefaultDivider() {
                return new BasicSplitPaneDivider(this) {
					private static final long serialVersionUID = 1L;

					@Override
                    public void setBorder(Border b) {
                    }
                };
            }
        });
        
        // 410 pixels from the left edge, plus the pane's left inset.
        sp.setDividerLocation(410 + sp.getInsets().left);
                
        add("Center", sp);

        // default setting
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        ImageIcon imageTitle = new ImageIcon(getClass().getResource("Images/imgTitle.png"));
        Image image = imageTitle.getImage();
        setIconImage(image);
        setSize(950,760);
        setLocationRelativeTo(null);
        // readJson fills both folder combos. If the first-tab combo has a folder, reselecting it
        // fires its listener to fill the packet list and enable the buttons; with no folder the
        // three buttons stay disabled.
        readJson();
        if(selectTarget.getItemCount() > 0) {
        	selectTarget.setSelectedItem(selectTarget.getSelectedItem());
        }
        else {
        	buttonDeleteFolder.setEnabled(false);
        	buttonCreateFile.setEnabled(false);
			buttonDeleteFile.setEnabled(false);
        }
	}
	
	/**
	 * A null or empty port gives an unbound socket through DatagramSocket(null); otherwise the
	 * given port is bound. Any IOException shows the in-use message and returns false without
	 * starting the receiver; on success the receiver thread starts at once.
	 */
	public boolean startUdp(String port) {
		try {
			if(port == null || port.equals("")) {
				clientSocket = new DatagramSocket(null);
			}
			else {
				clientSocket = new DatagramSocket(Integer.parseInt(port));
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Port " + port + " already in use!", "Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return false;
		}
		startServer();
		return true;
	}
	
	public void sendSinglePacket() {
		try {
			// Logs before sending, so the SEND line appears even when the send fails; the counter
			// rises only when sendPacket returns true.
			kitHtml.insertHTML(docHtml, docHtml.getLength(), "<p style=\"color:orange; font-family:Consolas; font-size: 10px;\"><b style=\"font-size: 12px;\">"
					+ "SEND:</b> " + inputData.getText() + "</p>", 0, 0, null);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (BadLocationException e1) {
			e1.printStackTrace();
		}
		if(sendPacket(inputip.getText(), Integer.parseInt(inputPortSend.getText()), inputData.getText())) {
			int numSendPacket = Integer.parseInt(sendPacketCound.getText()) + 1;
			sendPacketCound.setText(Integer.toString(numSendPacket));
		}
	}
	
	public void sendPermanentDelay() {
		bStopSend = false;
		// Each pass logs, sends and sleeps, rereading address, port and data; a stop takes effect
		// after the current sleep ends.
		while(bStopSend == false) {
			try {
				kitHtml.insertHTML(docHtml, docHtml.getLength(), "<p style=\"color:orange; font-family:Consolas; font-size: 10px;\"><b style=\"font-size: 12px;\">"
						+ "SEND:</b> " + inputData.getText() + "</p>", 0, 0, null);
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
			if(sendPacket(inputip.getText(), Integer.parseInt(inputPortSend.getText()), inputData.getText())) {
				int numSendPacket = Integer.parseInt(sendPacketCound.getText()) + 1;
				sendPacketCound.setText(Integer.toString(numSendPacket));
			}
			try {
				// The delay is read again on every pass, so an edit takes effect while the loop is
				// running. An empty field, as its delete button leaves it, means no delay.
				String delay = sendPermanentDelay.getText();
				Thread.sleep(delay.isEmpty() ? 0 : Integer.parseInt(delay));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void sendPermanentResp() {
		bStopSend = false;
		// Busy loop: it sends only in SENDING and otherwise spins until the receiver thread sees a
		// matching packet or Stop sets the flag.
		while(bStopSend == false) {
			if(sendPermanentRespState == sendPermanentRespState_t.SENDING) {
				// With the console disabled no SEND line is written.
				if(disableConsoleCheckBox.isSelected() == false) {
					try {
						kitHtml.insertHTML(docHtml, docHtml.getLength(), "<p style=\"color:orange; font-family:Consolas; font-size: 10px;\"><b style=\"font-size: 12px;\">"
								+ "SEND:</b> " + inputData.getText() + "</p>", 0, 0, null);
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (BadLocationException e1) {
						e1.printStackTrace();
					}
				}
				
				// After this, nothing is sent again until the receiver thread changes the state. It
				// is set before the packet goes out, so that a response that comes at once is kept.
				sendPermanentRespState = sendPermanentRespState_t.WAIT_RESPONSE;
				if(sendPacket(inputip.getText(), Integer.parseInt(inputPortSend.getText()), inputData.getText())) {
					int numSendPacket = Integer.parseInt(sendPacketCound.getText()) + 1;
					sendPacketCound.setText(Integer.toString(numSendPacket));
				}
			}
		}
	}
	
	public void sendProcedure() {
		bStopSend = false;
		// Rows run in order with i as a zero-based row index; GoTo and GoToAfter move i. The run
		// ends after the last row or when the flag, checked at the start of each row, is set.
		List<ProcedureTable.tableValueHelper> values = ProcedureTable.getValuesFromTable();
		for(int i = 0; i < values.size(); i++) {
			if(bStopSend) {
				break;
			}
			
			// Sleeps for value1 milliseconds first and logs afterwards.
			if(values.get(i).packet.equals("Delay")) {
				try {
					Thread.sleep(Integer.parseInt(values.get(i).value1));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					kitHtml.insertHTML(docHtml, docHtml.getLength(), "<p style=\"color:orange; font-family:Consolas; font-size: 10px;\"><b style=\"font-size: 12px;\">"
							+ "DELAY:</b> " + values.get(i).value1 + "</p>", 0, 0, null);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
			}
			else if(values.get(i).packet.equals("GoTo")) {
				try {
					kitHtml.insertHTML(docHtml, docHtml.getLength(), "<p style=\"color:orange; font-family:Consolas; font-size: 10px;\"><b style=\"font-size: 12px;\">"
							+ "GOTO:</b> " + values.get(i).value1 + "</p>", 0, 0, null);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
				// Setting i to the target minus one makes the loop's i++ land on the target row;
				// e.g. GoTo 0 sets i to -1, the next pass runs row 0, and the procedure repeats
				// until stopped.
				i = Integer.parseInt(values.get(i).value1) - 1;
			}
			else if(values.get(i).packet.equals("GoToAfter")) {
				try {
					kitHtml.insertHTML(docHtml, docHtml.getLength(), "<p style=\"color:orange; font-family:Consolas; font-size: 10px;\"><b style=\"font-size: 12px;\">"
							+ "GOTO:</b> " + values.get(i).value1 +
							" <b style=\"font-size: 12px;\">AFTER:</b> " + values.get(i).value2 + "</p>", 0, 0, null);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
				// value2 is counted down on each visit, and the jump is taken only when it reaches
				// zero, after which it is reset from value2StartValue. With value2 "10", visits
				// one to nine fall through to the next row and the tenth jumps to value1. A value
				// of 1 or less jumps on every visit.
				int countValue = Integer.valueOf(values.get(i).value2);
				countValue--;
				values.get(i).value2 = Integer.toString(countValue);
				if(countValue <= 0) {
					values.get(i).value2 = values.get(i).value2StartValue;
					i = Integer.parseInt(values.get(i).value1) - 1;

				}
			}
			else if(values.get(i).packet.equals("WaitForPacket")) {
				// The expected hex and the state are published before the log line, so a packet
				// that arrives meanwhile already counts. The receiver sets RECEIVED only while the
				// Procedure tab is selected; otherwise this waits until stopped.
				permanentRespExpectedValue = values.get(i).value1;
				permanentRespState = permanentRespState_t.WAIT_RESPONSE;
				long start = System.nanoTime();     // start time
				try {
					kitHtml.insertHTML(docHtml, docHtml.getLength(), "<p style=\"color:orange; font-family:Consolas; font-size: 10px;\"><b style=\"font-size: 12px;\">"
							+ "WAIT FOR PACKET:</b> " + values.get(i).value1.replaceAll("\\s+","") + "</p>", 0, 0, null);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
				while(permanentRespState == permanentRespState_t.WAIT_RESPONSE && bStopSend == false);	
				long end = System.nanoTime();       // end time
				// Integer division of nanoseconds by 1000: 2,500,400 ns gives 2500 µs. The line is
				// also written when the wait ended through the stop flag.
				long microseconds = (end - start) / 1000;   // divide by 1000 to convert to microseconds
				try {
					kitHtml.insertHTML(docHtml, docHtml.getLength(), "<p style=\"color:orange; font-family:Consolas; font-size: 10px;\"><b style=\"font-size: 12px;\">"
							+ "PACKET RECEIVED AFTER:</b> " + microseconds + "\u00b5s</p>", 0, 0, null);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
			}
			else {
				// Any other name is a packet from a JSON folder, whose value1 is its hex.
				try {
					kitHtml.insertHTML(docHtml, docHtml.getLength(), "<p style=\"color:orange; font-family:Consolas; font-size: 10px;\"><b style=\"font-size: 12px;\">"
							+ "SEND:</b> " + values.get(i).value1 + " (" + values.get(i).packet + ")" + "</p>", 0, 0, null);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
				if(sendPacket(inputip.getText(), Integer.parseInt(inputPortSend.getText()), values.get(i).value1)) {
					int numSendPacket = Integer.parseInt(sendPacketCound.getText()) + 1;
					sendPacketCound.setText(Integer.toString(numSendPacket));
				}
			}
		}
	}
	
	/**
	 * The packet length is half the hex string's length. Errors, such as a hex string with an odd
	 * number of digits, are only printed and give false, so callers count only the packets sent.
	 */
	public static boolean sendPacket(String address, int port, String data) {	
		try {
			// The address is resolved on every call, so a host name works as well as an IP. Before
			// a session clientSocket is null, and the resulting exception gives false.
			InetAddress IPAddress = InetAddress.getByName(address);
			byte[] sendData = hexStringToByteArray(data);
			DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, port);
			clientSocket.send(sendPacket);
			return true;
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Two hex digits make one byte, high digit first: "0aff" gives 0x0a and (byte)0xff. An empty
	 * string gives an empty array and so an empty datagram; an odd digit count makes charAt(i+1)
	 * throw at the last digit, which sendPacket catches.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
	    byte[] data = new byte[len / 2];
	        for (int i = 0; i < len; i += 2) {
	            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                                 + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	
	/**
	 * Receiver thread, looping until bExit. Because receive blocks, Stop UDP session closes the
	 * socket to make it throw, and the thread then ends through the catch.
	 */
	public void startServer() {
		Thread t = new Thread() {
			@Override
		    public void run() {
				try {
					// One buffer is reused for every packet; a datagram longer than 1024 bytes is
					// cut to the buffer size.
					byte[] receiveData = new byte[1024];
					while(!bExit) {
						DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
						clientSocket.receive(receivePacket);
						// getLength limits the conversion to this packet's bytes, since the shared
						// buffer still holds bytes from longer earlier packets.
						resultReceive = byteArrayToHex(receivePacket.getData(), receivePacket.getLength());
				
						// Printed unless both the disable-console box and response mode are
						// ticked, but always on the Procedure tab; e.g. with both boxes ticked a
						// packet is printed on tab 1 and not on tab 0.
						if(!(disableConsoleCheckBox.isSelected() == true
							&& sendPermanentRespCheckBox.isSelected() == true)
								|| tpane.getSelectedIndex() == 1) {
							try {
								kitHtml.insertHTML(docHtml, docHtml.getLength(), "<p style=\"color:green; font-family:Consolas; font-size: 10px;\"><b style=\"font-size: 12px;\">"
										+ "RECEIVED:</b> " + resultReceive + "</p>", 0, 0, null);
							} catch (IOException e) {
								e.printStackTrace();
							} catch (BadLocationException e) {
								e.printStackTrace();
							}	
							// Moves the caret to the end so the console scrolls to the newest
							// line.
							consolOut.setCaretPosition(docHtml.getLength());
						}
						if(sendPermanentRespCheckBox.isSelected() == true) {
							if(tpane.getSelectedIndex() == 0) {
								// Whitespace is removed because resultReceive has a space after
								// every byte, so "0a ff " becomes "0aff"; the expected hex may
								// match anywhere in the packet, and an empty field matches every
								// packet.
								if(resultReceive.replaceAll("\\s+","").contains(sendPermanentExpectResp.getText().replaceAll("\\s+","")) == true) {
									sendPermanentRespState = sendPermanentRespState_t.SENDING;
								}
							}
						}
						if(tpane.getSelectedIndex() == 1) {
							if(permanentRespState == permanentRespState_t.WAIT_RESPONSE) {
								// Only while the Procedure tab is selected and a WaitForPacket
								// step is waiting.
								if(resultReceive.replaceAll("\\s+","").contains(permanentRespExpectedValue.replaceAll("\\s+","")) == true) {
									permanentRespState = permanentRespState_t.RECEIVED;
								}
							}
						}
						// Counts every datagram, printed or not.
						int numReceivePacket = Integer.parseInt(receivePacketCound.getText()) + 1;
						receivePacketCound.setText(Integer.toString(numReceivePacket));								
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		};
		t.start();
	}
	
	/**
	 * Starts a thread that waits for one datagram on clientSocket and keeps nothing from it;
	 * errors are only printed.
	 */
	public static void startServerCLI() {
		Thread t = new Thread() {
			@Override
		    public void run() {
				byte[] receiveData = new byte[1024];
				DatagramPacket receivePacket;
				try {
					receivePacket = new DatagramPacket(receiveData, receiveData.length);
					clientSocket.receive(receivePacket);
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		};
		t.start();
	}
	
	/**
	 * Writes the first len bytes as two lowercase hex digits and a space each; the mask turns a
	 * negative byte into 0 to 255, so bytes 10 and -1 give "0a ff ".
	 */
	public static String byteArrayToHex(byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < len; i++) {
	        sb.append(String.format("%02x ", data[i] & 0xff));
	    }
	    return sb.toString();
	}
	
	/**
	 * Returns null when the folder has no packet of that name.
	 */
	String getPacket(String selectedMain, String selectedValue) {
		JSONObject joM = (JSONObject)jsonObjectMain.get(selectedMain);
		return (String)joM.get(selectedValue);
	}
	
	/**
	 * Clears the given model and fills it with sorted names: the built-in steps for
	 * defaultPacketName, which appear as Delay, GoTo, GoToAfter, WaitForPacket, or else the packet
	 * names of that JSON folder.
	 */
	void updatePacketList(String selectedValue, DefaultListModel<String> listPacket) {
		listPacket.clear();

		if(selectedValue.equals(defaultPacketName)) {
			List<String> tempList = new ArrayList<>();

			for (Map.Entry<String, List<String>> entry : defaultPackets.entrySet()) {
	            String key = entry.getKey();
	            tempList.add(key);
			}
			
			List<String> sortedList = tempList.stream().sorted().collect(Collectors.toList());
			for(String elemMain : sortedList) {
		    	listPacket.addElement(elemMain);
			}
		}
		else {
			JSONObject jo = (JSONObject)jsonObjectMain.get(selectedValue);
			List<String> tempList = new ArrayList<>();
			for (Object elemMain : jo.keySet()) {
				tempList.add((String)elemMain);
	        }
			List<String> sortedList = tempList.stream().sorted().collect(Collectors.toList());
			for(String elemMain : sortedList) {
		    	listPacket.addElement(elemMain);
			}
		}
	}
	
	/**
	 * Adds every folder name to both combos without clearing them, so callers that reload clear
	 * the combos first. A null result from JsonHandling leaves an empty root, so later puts and
	 * stores still work.
	 */
	void readJson() {
		jsonObjectMain = JsonHandling.readJson("udpTestPackets.json");
		if(jsonObjectMain != null) {
			for (Object elemMain : jsonObjectMain.keySet()) {
				selectTarget.addItem((String)elemMain);
				selectTargetProc.addItem((String)elemMain);
			}
		}
		else {
			// create new json object if not exist
			jsonObjectMain = new JSONObject();
		}
	}
	
	/**
	 * putAll replaces any folder of the same name with the imported one. The merged root is saved,
	 * and both combos are rebuilt from the saved file; defaultPacketName is re-added first because
	 * removeAllItems dropped it.
	 */
	void addJson(String path) {
		JSONObject jsonObjectAdd = JsonHandling.readJson(path);
		if(jsonObjectAdd != null) {
			jsonObjectMain.putAll(jsonObjectAdd);
			JsonHandling.storeJson(jsonObjectMain, "udpTestPackets.json");
			selectTarget.removeAllItems();
			selectTargetProc.removeAllItems();
			selectTargetProc.addItem(defaultPacketName);
			readJson();
		}
	}
	
	void addJsonKey(String key) {
		// The null from a cancelled dialog and an empty name are ignored. defaultPacketName is
		// refused because that name marks the built-in list in the procedure combo.
		if(key != null && !key.equals(defaultPacketName) && !key.equals("")) {
			// put replaces an existing folder of that name with an empty one; selecting the new
			// folder on the first tab fires its listener, which shows the empty list.
			JSONObject jsonObject = new JSONObject();
			jsonObjectMain.put(key, jsonObject);
			JsonHandling.storeJson(jsonObjectMain, "udpTestPackets.json");
			selectTarget.addItem(key);
			selectTarget.setSelectedItem(key);
			selectTargetProc.addItem(key);
		}
	}

	/**
	 * The procedure combo is first set to the same folder; a non-editable JComboBox ignores an
	 * item it does not hold, so the equality check removes it there only when present. That
	 * happens before selectTarget's item goes, since removing it changes selectTarget's selection.
	 */
	void removeJsonKey() {
		if(selectTarget.getSelectedItem() != null) {
			selectTargetProc.setSelectedItem(selectTarget.getSelectedItem());
			jsonObjectMain.remove(selectTarget.getSelectedItem());
			JsonHandling.storeJson(jsonObjectMain, "udpTestPackets.json");
			if(selectTarget.getSelectedItem().equals(selectTargetProc.getSelectedItem())) {
				selectTargetProc.removeItemAt(selectTargetProc.getSelectedIndex());
			}
			selectTarget.removeItemAt(selectTarget.getSelectedIndex());
		}
	}
	
	/**
	 * A packet of an existing name is overwritten. Reselecting the folder in both combos fires
	 * their listeners, refreshing both packet lists and also switching the Procedure tab to this
	 * folder.
	 */
	void addJsonPacket(String packet, String value) {
		if(packet != null && value != null && !packet.equals("") && !value.equals("")) {
			JSONObject jo = (JSONObject)jsonObjectMain.get(selectTarget.getSelectedItem());
			jo.put(packet, value);
			JsonHandling.storeJson(jsonObjectMain, "udpTestPackets.json");
			selectTarget.setSelectedItem(selectTarget.getSelectedItem());
			selectTargetProc.setSelectedItem(selectTarget.getSelectedItem());
		}
	}
	
	/**
	 * Removes the selected packet from the selected folder, saves, and refreshes both lists
	 * through the combo listeners.
	 */
	void removeJsonPacket() {
		if(list.getSelectedValue() != null) {
			JSONObject jo = (JSONObject)jsonObjectMain.get(selectTarget.getSelectedItem());
		    jo.remove(list.getSelectedValue());
			JsonHandling.storeJson(jsonObjectMain, "udpTestPackets.json");
			selectTarget.setSelectedItem(selectTarget.getSelectedItem());
			selectTargetProc.setSelectedItem(selectTarget.getSelectedItem());
		}
	}
	
	/**
	 * Overwrites the value of the packet selected in the list, within the selected folder, and
	 * saves the file; the lists are unchanged, since no name changes.
	 */
	void changeJsonPacket(String value) {
		if(value != null && !value.equals("")) {
			JSONObject jo = (JSONObject)jsonObjectMain.get(selectTarget.getSelectedItem());
			jo.put(list.getSelectedValue(), value);
			JsonHandling.storeJson(jsonObjectMain, "udpTestPackets.json");
		}
	}
	
	/**
	 * Writes the widgets' current state, not the local fields, plus one object per procedure row,
	 * to udpTestConfig.json. The check boxes go in as JSON booleans, which loadUdpSendConfig casts
	 * back to Boolean.
	 */
	void storeUdpSendConfig() {	
		JSONObject jsonObjectConfigAll = new JSONObject();
		jsonObjectConfigAll.put("lookAndFeel", localLookAndFeelDesighn);
		jsonObjectConfigAll.put("sendPort",  inputPortSend.getText());
		jsonObjectConfigAll.put("receivePort",  inputPortReceive.getText());
		jsonObjectConfigAll.put("ip",  inputip.getText());
		jsonObjectConfigAll.put("lastSendPacket",  inputData.getText());
		jsonObjectConfigAll.put("sendPermanetDelayEnable", sendPermanentCheckBox.isSelected());
		jsonObjectConfigAll.put("sendPermanetDelayValue", sendPermanentDelay.getText());
		jsonObjectConfigAll.put("sendPermanetResponseEnable", sendPermanentRespCheckBox.isSelected());
		jsonObjectConfigAll.put("sendPermanetResponseConsoleEnable", disableConsoleCheckBox.isSelected());
		jsonObjectConfigAll.put("sendPermanetResponseValue", sendPermanentExpectResp.getText());
	
		JSONArray jsonArrayProcedureConfig = new JSONArray();
		List<ProcedureTable.tableValueHelper> values = ProcedureTable.getValuesFromTable();
		for(int i = 0; i < values.size(); i++) {
			JSONObject jsonObjectSingleRowConfig = new JSONObject();
			jsonObjectSingleRowConfig.put("packet",  values.get(i).packet);
			jsonObjectSingleRowConfig.put("value1",  values.get(i).value1);
			jsonObjectSingleRowConfig.put("value2",  values.get(i).value2);
			jsonArrayProcedureConfig.add(jsonObjectSingleRowConfig);
		}
		jsonObjectConfigAll.put("procedure", jsonArrayProcedureConfig);
		JsonHandling.storeJson(jsonObjectConfigAll, "udpTestConfig.json");
	}
	
	/**
	 * Every key that is missing keeps its default value; text values are taken with toString and
	 * flags are cast to Boolean.
	 */
	void loadUdpSendConfig() {
		JSONObject jsonObjectConfigAll = JsonHandling.readJson("udpTestConfig.json");
		if(jsonObjectConfigAll != null) {
			if(jsonObjectConfigAll.get("lookAndFeel") != null) {
				localLookAndFeelDesighn = jsonObjectConfigAll.get("lookAndFeel").toString();
			}
			if(jsonObjectConfigAll.get("sendPort") != null) {
				localSendPort = jsonObjectConfigAll.get("sendPort").toString();
			}
			if(jsonObjectConfigAll.get("receivePort") != null) {
				localReceivePort = jsonObjectConfigAll.get("receivePort").toString();
			}
			if(jsonObjectConfigAll.get("ip") != null) {
				localIp = jsonObjectConfigAll.get("ip").toString();
			}
			if(jsonObjectConfigAll.get("lastSendPacket") != null) {
				localLastSendPacket = jsonObjectConfigAll.get("lastSendPacket").toString();
			}
			if(jsonObjectConfigAll.get("sendPermanetDelayEnable") != null) {
				localSendPermanetDelayEnable = (Boolean)jsonObjectConfigAll.get("sendPermanetDelayEnable");
			}
			if(jsonObjectConfigAll.get("sendPermanetDelayValue") != null) {
				localSendPermanetDelayValue = jsonObjectConfigAll.get("sendPermanetDelayValue").toString();
			}
			if(jsonObjectConfigAll.get("sendPermanetResponseEnable") != null) {
				localSendPermanetResponseEnable = (Boolean)jsonObjectConfigAll.get("sendPermanetResponseEnable");
			}
			if(jsonObjectConfigAll.get("sendPermanetResponseConsoleEnable") != null) {
				localSendPermanetResponseConsoleEnable = (Boolean)jsonObjectConfigAll.get("sendPermanetResponseConsoleEnable");
			}
			if(jsonObjectConfigAll.get("sendPermanetResponseValue") != null) {
				localSendPermanetResponseValue = jsonObjectConfigAll.get("sendPermanetResponseValue").toString();
			}
		}
	}
	
	/**
	 * Reads the config file again, once the procedure table exists; any row field that is missing
	 * reaches addRowToTable as null.
	 */
	void loadUdpSendConfigProcedure() {
		JSONObject jsonObjectConfigAll = JsonHandling.readJson("udpTestConfig.json");
		if(jsonObjectConfigAll != null) {
			JSONArray joProcedure = (JSONArray)jsonObjectConfigAll.get("procedure");
			for(int i = 0; i < joProcedure.size(); i++) {
				JSONObject jsonObjectConfigSingle = (JSONObject)joProcedure.get(i);
				String packetName = null;
				String value1 = null;
				String value2 = null;
				if(jsonObjectConfigSingle.get("packet") != null) {
					packetName = jsonObjectConfigSingle.get("packet").toString();
				}
				if(jsonObjectConfigSingle.get("value1") != null) {
					value1 = jsonObjectConfigSingle.get("value1").toString();
				}
				if(jsonObjectConfigSingle.get("value2") != null) {
					value2 = jsonObjectConfigSingle.get("value2").toString();
				}
				ProcedureTable.addRowToTable(packetName, value1, value2);
			}	
		}
	}
	
	/**
	 * Puts the defaults back into the widgets and clears the procedure table; nothing is saved
	 * here.
	 */
	void revertUdpSendConfig() {
		MenuBar.setLookAndFeel(localDefaultLookAndFeelDesighn);
		SwingUtilities.updateComponentTreeUI(this);
		inputPortSend.setText(localDefaultSendPort);
		inputPortReceive.setText(localDefaultReceivePort);
		inputip.setText(localDefaultIp);
		inputData.setText(localDefaultLastSendPacket);
		sendPermanentCheckBox.setSelected(localDefaultSendPermanetDelayEnable);
		sendPermanentDelay.setText(localDefaultSendPermanetDelayValue);
		sendPermanentRespCheckBox.setSelected(localDefaultSendPermanetResponseEnable);
		disableConsoleCheckBox.setSelected(localDefaultSendPermanetResponseConsoleEnable);
		sendPermanentExpectResp.setText(localDefaultSendPermanetResponseValue);
		ProcedureTable.delete();
	}
	
	/**
	 * After each key release, removes every non-hex character, including spaces and line breaks,
	 * from the source field; e.g. "12 zz34" becomes "1234". Pasted text is cleaned at the next key
	 * release.
	 */
	class KeyAdapterHexOnly extends KeyAdapter{
	    private String notAllowedRegex = "[^0-9a-fA-F]";
	    private String allowedRegexCheck = "[0-9a-fA-F]+";

	    public void keyReleased(KeyEvent e) {
	        String curText = ((JTextComponent)e.getSource()).getText();
	        if (!curText.matches(allowedRegexCheck)) {
	            curText = curText.replaceAll(notAllowedRegex, "");
	            ((JTextComponent)e.getSource()).setText(curText);    
	        }
	     }
	}
	
	/**
	 * Same as KeyAdapterHexOnly but keeps only decimal digits, so "1a0" becomes "10"; used for the
	 * port and delay fields.
	 */
	class KeyAdapterNumbersOnly extends KeyAdapter{
	    private String notAllowedRegex = "[^0-9]";
	    private String allowedRegexCheck = "[0-9]+";

	    public void keyReleased(KeyEvent e) {
	        String curText = ((JTextComponent)e.getSource()).getText();
	        if (!curText.matches(allowedRegexCheck)) {
	            curText = curText.replaceAll(notAllowedRegex, "");
	            ((JTextComponent)e.getSource()).setText(curText);    
	        }
	     }
	}
}
