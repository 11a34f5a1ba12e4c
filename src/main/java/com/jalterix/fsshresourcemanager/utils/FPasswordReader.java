package com.jalterix.fsshresourcemanager.utils;

import com.jalterix.fsshresourcemanager.FLogger;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

/**
 * This is a POWER TOOL. Use it with great care.
 */
public class FPasswordReader {
	
	/**
	 * Reads a password or passphrase from the console with
	 * echoing disabled
	 *
	 * @param in a Stream, usually System.in
	 * @param firstTime If the passphrase is new to the system
	 * @param prompt the text printed before reading
	 * @return the password as a char array
	 * @throws IOException
	 *
	 */
	public static char[] readPassword(InputStream in, boolean firstTime, String prompt)
        throws IOException {
		
		/*
	      * If we're being called from a main() method and
	      * System.in is the input, then it's probably okay
	      * to use the console for user-entered passwords
	      *
	      */

		if ((in == System.in) && (System.console() != null)) {
	         /*
	          * We present a much more difficult password entry
	          * scheme in this case. We require users to enter
	          * their passwords twice.
	          *
	          */

			if (! firstTime) {
				
				System.out.println(prompt);
				System.out.println("$p>");

				/*
				 * This is the easy case
				 *
				 */
				return System.console().readPassword();
			}

			// A new passphrase must be typed twice, and the loop repeats until both entries match.
			char[] pass = null;
			boolean confirmed = false;

			/*
			 * Loop until we can determine that the user
			 * has entered the same password twice.
			 *
			 */

			while (! confirmed) {
				pass = null;

				System.out.println(prompt);
				System.out.println("$p>");
				pass = System.console().readPassword();

				System.out.println("\nPlease confirm the passphrase: ");
				System.out.println("$p>");
				char[] passConfirm = System.console().readPassword();

				/*
				 * Let's check the two passwords. If they
				 * match, then we're done. If they don't,
				 * then negate the confirmed state so that
				 * we can do it again.
				 *
				 */
				if (pass.length == passConfirm.length) {
					// Equal lengths are assumed to match until the first differing character.
					confirmed = true;

					for (int i = 0; i < pass.length; i++) {
					 	if (pass[i] != passConfirm[i]) {
							confirmed = false;

							break;
						}
					}

					if (! confirmed) {
						System.out.print("\nThe password does not match the confirmation");
					}
				} else {
					System.out.print("\nThe password does not match the confirmation");
				}
			}

			// The first of the two matching entries is returned.
			return pass;
		}

		/*
	      * We're reading from something else. So, we need to
	      * read from the stream specified by the caller.
	      *
	      */
		
		FLogger.warn("Your system does not support java.io.Console. Your password may be echoed!", FPasswordReader.class);
	
		// firstTime is not used on this path, so no confirmation is asked for.
		return passwordFallback (in, firstTime, prompt);
	}
	
	
	private static char[] passwordFallback (InputStream in, boolean firstTime, String prompt) throws IOException {
		
		System.out.println(prompt);
		System.out.println("$pf>");
		
		/*
	   	 * Read and don't worry about echoing
	   	 *
	   	 */

		final char[] EOL = AccessController.doPrivileged(
				new PrivilegedAction<char[]>() {
					public char[] run() {
						// The input must end with exactly this sequence. On Windows that is the
						// two characters "\r\n".
						String s = System.getProperty("line.separator");
						if (s == null) {
							throw new RuntimeException("line.separator not defined");
						}

						return s.toCharArray();
					}
				});
		

		// Starts at 128 characters and grows by 128. The old buffer is blanked before it is
		// dropped.
		char[] buffer = new char[128];

		try {
			int len = 0;
			int b;
			boolean done = false;

			while (! done) {
				if (len >= buffer.length) {
					char[] newbuffer = new char[len + 128];

					System.arraycopy(buffer, 0, newbuffer, 0, len);
					Arrays.fill(buffer, ' ');

					buffer = newbuffer;
				}

				// the launcher answers each "$>" line with one byte of its own console
				System.out.println("$>");
				System.out.flush();
				// One byte per character, with no charset decoding, so bytes above 127 become
				// chars 128 to 255.
				if ((b = in.read()) != -1) {
					buffer[len++] = (char) b;

					// The end of the buffer is compared with the line separator after each byte.
					if (len >= EOL.length) {
						int i = 0;
						for (i = 0; i < EOL.length; i++) {
							if (buffer[len - EOL.length + i] != EOL[i]) {
								break;
							}
						}

						done = (i == EOL.length);
					}
				} else {
					if (len == 0) {
						// Null only when the stream ends before any byte. A bare line separator
						// gives an empty array.
						return null;
					}

					break;
				}
			}

			// Example: "abc\r\n" gives len 5 and a 3-character result. If the stream ends without
			// a separator, all bytes are kept.
			char[] result = new char[done ? len - EOL.length : len];

			System.arraycopy(buffer, 0, result, 0, result.length);

			return result;
		} finally {
			if (buffer != null) {
				// The working buffer is blanked on every exit, including when an IOException is
				// thrown.
				Arrays.fill(buffer, ' ');
			}
		}
	}
}
