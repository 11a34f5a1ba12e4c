package com.jalterix.fsshresourcemanager;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Simple, optional window showing the port the server was started on.
 * Closing the window exits the application and thereby stops the server.
 */
class FSshResourceManagerGUI extends JFrame
{
	// ID
	private static final long serialVersionUID = 3695105125545784427L;

	// populated by constructor
	private int mPort = 0;

	// constructor
	FSshResourceManagerGUI(int port)
	{
		// Read only when the label is built, so later changes never reach a shown window.
		mPort = port;
	}

	/**
	 * Creates and displays the window.
	 */
	void createAndShowGUI()
	{

		// create the GUI
		JFrame frame = new JFrame("CAESES SSH ResourceManager");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// add a label
		JLabel label = new JLabel("Server started on port: " + mPort
		        + ". Close this window to stop the Server");
		frame.getContentPane().add(label);

		// display
		frame.pack();
		// Shown only after pack(), so the window opens already sized to fit the label text.
		frame.setVisible(true);

	}

}
