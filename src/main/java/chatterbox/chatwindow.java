package chatterbox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class chatwindow implements ActionListener {

	// GUI Declaration and definition
	JFrame frame;
	JTextArea chatArea;
	JTextField inputArea;
	JScrollPane scroller;

	// These need initialising
	PrintWriter toServer;
	BufferedReader fromServer;

	/**
	 * The port number to connect to when connecting to the chat server 
	 */
	protected static int port = 9020;
	protected String ipAddress;
	/**
	 * Cleared by actionPerformed on the event thread and polled by initGUI, so the two threads
	 * share it; volatile, so initGUI sees the change.
	 */
	protected volatile boolean gettingIP = true;
	private Socket socket;

	public chatwindow() {
	}

	public chatwindow(PrintWriter writer, BufferedReader reader) {
		toServer = writer;
		fromServer = reader;
		this.initGUI();
	}

	public static void main(String[] args) {
		chatwindow window = new chatwindow();
		window.initGUI();
	}

	/**
	 * Initialise the Chat Window at startup
	 */
	public void initGUI() {
		JFrame.setDefaultLookAndFeelDecorated(true);
		frame = new JFrame("Chatter Box");
		JPanel topPane = new JPanel();
		JPanel bottomPane = new JPanel();

		chatArea = new JTextArea(33, 37);
		inputArea = new JTextField();
		JButton button = new JButton("Send");
		JScrollPane inputscroller;

		// Define and Add components
		chatArea.setWrapStyleWord(true);
		chatArea.setLineWrap(true);
		chatArea.setEditable(false);
		button.addActionListener(this);
		inputArea.addActionListener(this);
		scroller = new JScrollPane(chatArea);
		inputscroller = new JScrollPane(inputArea);
		inputscroller.setPreferredSize(new Dimension(340, 45));
		topPane.add(scroller);
		bottomPane.add(inputscroller);
		bottomPane.add(button);

		// Add panels to main frame and display GUI
		frame.getContentPane().add(topPane, BorderLayout.CENTER);
		frame.getContentPane().add(bottomPane, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setBounds(200, 40, 440, 630);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		inputArea.requestFocus();

		// a window handed its connection by chatclient does not ask for an address
		gettingIP = (fromServer == null);
		chatArea.append("Welcome to ChatClient 2005 v.0.2\n");
		if (gettingIP)
			chatArea.append("Enter the address to connect to: ");
		// wait until the address has been entered
		while (gettingIP) {
			try {
				Thread.sleep(20);
			} catch (Exception e) {
				System.out.println("not sleeping...");
			}
		}
		try {
			if (fromServer == null) {
				// ipAddress is exactly what was typed, with no trimming or checks.
				socket = new Socket(ipAddress, port);
				fromServer = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				toServer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
			}
			chatArea.append("Connected.\n");

			// Listen for Text from Server, until "bye" or the connection ends.
			String fromServerLine = fromServer.readLine(); 
			// The loop stops when the server closes the stream or sends a line starting with "bye"
			// in any case.
			while(fromServerLine != null && !fromServerLine.toLowerCase().startsWith("bye")) {
				chatArea.append(fromServerLine + "\n");
				// Moving the caret to the end makes the scroll pane follow the newest line.
				chatArea.setCaretPosition(chatArea.getText().length());
				fromServerLine = fromServer.readLine();
			} // end of while.
		} catch (SocketException se) {
			System.out.println("Socket closed.");
		} catch (Exception e) {
			System.out.println("Error: ");
			e.printStackTrace();
		} finally {
			// release the window's own connection; chatclient closes the one it handed over
			try {
				if (socket != null)
					socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Method that is used to write to the chat window<br>
	 * This can be from the client, or the server...
	 * 
	 * @param myText String that is sent to append to the chat window
	 */
	public void write(String myText) {
		chatArea.append(myText + "\n");
	}

	public void actionPerformed(ActionEvent e) {

		try {
			// The first Enter or Send supplies the address. Every later one sends the field's text
			// to the server.
			if (gettingIP) {
				chatArea.append(inputArea.getText() + "\n");
				ipAddress = inputArea.getText();
				inputArea.setText("");
				chatArea.append("Connecting...\n");
				gettingIP = false;
			} else {
				toServer.println(inputArea.getText());
				toServer.flush();
				// Typing a line starting with "bye" ends the session on both sides: the server
				// stops relaying on the same prefix, and this process exits.
				if (inputArea.getText().toLowerCase().startsWith("bye")) {
					toServer.close();
					fromServer.close();
					// a window handed its connection by chatclient holds no socket of its own
					if (socket != null)
						socket.close();
					frame.dispose();
					System.exit(0);
				} else {
					inputArea.setText("");
					
				}
			}
		} catch (Exception anotherException) {
			chatArea.append("Some random exception was thrown.\n");
			anotherException.printStackTrace();
		}
	}
}
