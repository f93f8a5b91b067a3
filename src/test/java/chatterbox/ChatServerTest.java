package chatterbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

public class ChatServerTest {

	/** The server user's console, as the server reads it */
	static PipedOutputStream console;
	/** The thread running chatserver.main */
	static Thread server;

	/**
	 * Starts chatserver.main on a free port, with its console on a pipe
	 * 
	 * @return the port the server listens on
	 */
	static int startServer() throws Exception {
		// Binding port 0 lets the system pick a free port. It is closed again so that the server
		// can bind it.
		ServerSocket free = new ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		console = new PipedOutputStream();
		// Must be set before main starts, so that the server reads its console from the pipe that
		// stopServer writes "n" into.
		System.setIn(new PipedInputStream(console));
		chatserver.port = port;
		server = new Thread() {
			public void run() {
				try {
					chatserver.main(new String[0]);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		server.start();
		// Waits up to 500 × 10 ms = 5 s for the socket to be bound on this port. The port check
		// matters because serverSocket is static and may still hold an earlier test's socket.
		for (int i = 0; i < 500 && (chatserver.serverSocket == null || chatserver.serverSocket.getLocalPort() != port); i++)
			Thread.sleep(10);
		return port;
	}

	/**
	 * Answers "n" at the server's console and waits for the listener to return
	 */
	static void stopServer() throws Exception {
		console.write("n\n".getBytes());
		console.flush();
		server.join(5000);
		assertFalse("the listener goes on", server.isAlive());
	}

	/**
	 * @return the server's threads that are serving a client
	 */
	static Vector clientThreads() {
		Vector clients = new Vector();
		// The ten spare slots cover threads that start between the count and the enumerate call.
		// Threads that do not fit the array are dropped.
		Thread[] threads = new Thread[Thread.activeCount() + 10];
		for (int i = Thread.enumerate(threads) - 1; i >= 0; i--)
			if (threads[i] instanceof chatserver)
				clients.add(threads[i]);
		return clients;
	}

	/**
	 * Ends every client session from the server's side
	 */
	static void closeClients() throws Exception {
		Vector clients = clientThreads();
		for (int i = 0; i < clients.size(); i++) {
			((chatserver) clients.get(i)).socket.close();
			((Thread) clients.get(i)).join(5000);
		}
	}

	/**
	 * Waits until n clients are in the server's client list
	 */
	static void waitForClients(int n) throws InterruptedException {
		for (int i = 0; i < 500 && chatserver.clientList.size() < n; i++)
			Thread.sleep(10);
		assertEquals(n, chatserver.clientList.size());
	}

	/** A client on a plain socket, that gives its name and reads the greeting */
	static class Client {
		BufferedReader in;
		PrintWriter out;
		/** The history and the user list that the server sent after the welcome */
		Vector history, users;

		Client(int port, String name) throws IOException {
			Socket socket = new Socket("localhost", port);
			// A line that never comes fails the test after 5 s instead of hanging it.
			socket.setSoTimeout(5000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream(), true);
			assertEquals("Enter your name: ", in.readLine());
			out.println(name);
			assertEquals("Welcome " + name, in.readLine());
			history = readUntil("The following users are connected: ");
			users = readUntil("");
		}

		/**
		 * @return the lines read before the given line
		 */
		Vector readUntil(String line) throws IOException {
			Vector lines = new Vector();
			// A null read means the stream ended before the line came.
			for (String read = in.readLine(); !line.equals(read); read = in.readLine()) {
				assertNotNull("no line " + line, read);
				lines.add(read);
			}
			return lines;
		}
	}

	@Test
	public void chatSession() throws Exception {
		int port = startServer();
		Client ann = new Client(port, "ann");
		// Ann must be in the list before bob connects. Otherwise she gets no "bob cometh." and
		// bob's user list lacks her.
		waitForClients(1);
		Client bob = new Client(port, "bob");
		ann.readUntil("bob cometh.");
		assertTrue(bob.history.contains("bob cometh."));
		// Each user in the list is sent with a leading tab.
		assertEquals("[\tann]", bob.users.toString());

		bob.out.println("hi all");
		ann.readUntil("bob> hi all");
		bob.readUntil("bob> hi all");

		bob.out.println("BYE now");
		ann.readUntil("bob goeth.");
		assertNull(bob.in.readLine());
		stopServer();
		// Ends the client threads so they are not counted by a later test's clientThreads.
		closeClients();
	}

	@Test
	public void historyKeepsTheNewest100() {
		String expected = "";
		for (int i = 0; i <= 100; i++) {
			chatserver.broadcast("line " + i);
			if (i > 0)
				expected = expected + "line " + i + "\n";
		}
		assertEquals(expected, chatserver.getHistory());
	}

	@Test
	public void serverUserStopsListening() throws Exception {
		int port = startServer();
		// A "y" answer keeps the listener accepting, and stopServer's "n" then ends it.
		console.write("y\n".getBytes());
		console.flush();
		Client ann = new Client(port, "ann");
		stopServer();
		try {
			new Socket("localhost", port);
			fail("the port still accepts");
		} catch (ConnectException e) {
		}
		// a client already connected goes on chatting
		waitForClients(1);
		ann.out.println("still here");
		ann.readUntil("ann> still here");
		closeClients();
	}
}
