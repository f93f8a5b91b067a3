package chatterbox;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class chatclient {
	
	/**
	 * Port number to connect to. 
	 */
	protected static int port = 9020;
	
	private Socket s;
	chatwindow chatwin;
	public chatclient(){
		
	}
	
	public chatclient(chatwindow chatwindow) {
		chatwin = chatwindow;
	}

	/**
	 * Main entry point
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// The no-argument constructor leaves chatwin unset until chatter() assigns it.
		chatclient client = new chatclient();
		client.chatter();
	}

	
	
	
	/**
	 * Start the Client application and connect to a Chat server
	 */
	public void chatter() {
		try {
			BufferedReader keyReader =
			new BufferedReader(new InputStreamReader(System.in));
			
			System.out.println("Welcome to ChatClient 2005 v.1");
			System.out.print("Enter the address to connect to: ");
			String ipAddress = keyReader.readLine();
			
			// The port is fixed at 9020, the same port the server listens on.
			s = new Socket(ipAddress, port);
			System.out.println("connected.");
			BufferedReader sockReader = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter sockWriter =
				new PrintWriter(new OutputStreamWriter(s.getOutputStream()));
			
			// Pass the socket writer and reader to the Chat Window
			chatwin = new chatwindow(sockWriter, sockReader);
			
			// Clean up.
			System.out.println("Connection Terminated.");
			s.close();
		} catch (Exception e) {
			System.out.println("The client died " + e);
			e.printStackTrace();
		}
	}
}
