package util;

import java.util.ArrayList;

/**
 * The context's messages in the order they were added, each a {type, text} pair.
 */
public class ContextBuffer {
	private ArrayList<String[]> messages = new ArrayList<String[]>();
	
	synchronized void add(String type, String msg){
		messages.add(new String[]{type, msg});
	}
	
	/**
	 * Returns the messages added since the last call.
	 */
	public synchronized ArrayList<String[]> takeMessages(){
		// Swapping in a new list hands the caller the old one whole, so later adds never reach a
		// list already returned.
		ArrayList<String[]> taken = messages;
		messages = new ArrayList<String[]>();
		return taken;
	}
}
