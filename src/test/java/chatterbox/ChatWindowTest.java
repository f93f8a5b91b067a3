/*
 * Drives the Swing chat window end to end against a real chat server started through
 * ChatServerTest. start runs a program's main on a daemon thread, waits for the first showing
 * frame, and finds its text area and text field. enter and waitFor then type lines and poll the
 * area's text, and close ends the server, its sessions and the window.
 */
package chatterbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayInputStream;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ChatWindowTest {

	JFrame frame;
	JTextArea chatArea;
	JTextField inputArea;

	/**
	 * Runs the program's main on the given thread, as it runs on the main thread, and finds its window
	 */
	void start(Thread main) throws Exception {
		// A daemon thread cannot keep the JVM alive if main never returns.
		main.setDaemon(true);
		main.start();
		// Polls up to 500 times at 10 ms, about five seconds.
		for (int i = 0; i < 500 && frame == null; i++) {
			Frame[] frames = Frame.getFrames();
			for (int j = 0; j < frames.length; j++)
				if (frames[j].isShowing())
					frame = (JFrame) frames[j];
			Thread.sleep(10);
		}
		chatArea = (JTextArea) find(frame, JTextArea.class);
		inputArea = (JTextField) find(frame, JTextField.class);
	}

	static Component find(Container container, Class type) {
		// Searches depth first and returns the first match in component order, or null when none
		// is found.
		Component[] children = container.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i]))
				return children[i];
			Component found = find((Container) children[i], type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Types the text into the window and presses Enter */
	void enter(final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				inputArea.setText(text);
				// Fires the field's action listeners as Enter would; invokeAndWait runs this on
				// the event thread and returns after the listeners finish.
				inputArea.postActionEvent();
			}
		});
	}

	void waitFor(String text) throws InterruptedException {
		// Matches anywhere in the area, so earlier output also counts.
		for (int i = 0; i < 500 && chatArea.getText().indexOf(text) < 0; i++)
			Thread.sleep(10);
		assertTrue("no " + text + " in " + chatArea.getText(), chatArea.getText().indexOf(text) >= 0);
	}

	void close() throws Exception {
		ChatServerTest.stopServer();
		ChatServerTest.closeClients();
		frame.dispose();
	}

	@Test
	public void windowClient() throws Exception {
		chatwindow.port = ChatServerTest.startServer();
		start(new Thread() {
			public void run() {
				Main.main(new String[0]);
			}
		});
		waitFor("Enter the address to connect to: ");
		enter("localhost");
		waitFor("Enter your name: ");
		enter("cat");
		waitFor("Welcome cat");
		enter("hello");
		waitFor("cat> hello");
		close();
	}

	@Test
	public void consoleClientHandsItsConnectionToTheWindow() throws Exception {
		int port = ChatServerTest.startServer();
		chatclient.port = port;
		// Answers the console client's address prompt with one line.
		System.setIn(new ByteArrayInputStream("localhost\n".getBytes()));
		start(new Thread() {
			public void run() {
				chatclient.main(new String[0]);
			}
		});
		waitFor("Enter your name: ");
		enter("eve");
		waitFor("Welcome eve");
		// A single serving thread shows the window reused the console client's connection.
		assertEquals(1, ChatServerTest.clientThreads().size());

		// Eve must be registered before fay joins so that the window receives the join notice.
		ChatServerTest.waitForClients(1);
		ChatServerTest.Client fay = new ChatServerTest.Client(port, "fay");
		waitFor("fay cometh.");
		enter("hi fay");
		fay.readUntil("eve> hi fay");
		close();
	}
}
