package com.zalvafen.ui;

/**
 * Implement this interface to receive input results. 
 */
public interface ResultListener {

	/**
	 * <p>This callback is called to deliver result of the input operation.</p>
	 * 
	 * @param id The ID associated with the form when it was invoked. You may specify any ID
	 * you like to differentiate between Input Forms.
	 * @param result The result of the operation (1 for the OK button, 2 for the Cancel button).
	 * @param text The input text
	 */
	public void onResult(int id, int result, String text);
}
