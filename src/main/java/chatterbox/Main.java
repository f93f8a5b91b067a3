package chatterbox;

public class Main {

	/**
	 * Application entry point
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		// initGUI runs on the main thread and does not return until the server connection ends.
		chatwindow chatter = new chatwindow();
		chatter.initGUI();
	}
}
