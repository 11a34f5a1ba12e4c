/*
 * Reads a password either from the system console without echo or, as a fallback, as one line from
 * the given stream. When confirmation is requested on the console, it keeps prompting until two
 * entries match. The fallback logs a warning, reads raw bytes up to the platform line separator
 * and returns them without that separator.
 */
package com.jalterix;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

import org.apache.juli.logging.LogFactory;

public class FPasswordReader {
    public static char[] readPassword(InputStream in, boolean secondCheck, String Message) throws IOException {
        // The console path is taken only when the stream is exactly System.in and a console
        // exists; any other stream, such as a pipe or test input, goes to the fallback.
        if (in == System.in && System.console() != null) {
        	if(secondCheck == false){
	            System.out.println(Message);
	            System.out.println("$p>");
	            return System.console().readPassword();
        	}else{
        		// Ask twice until both entries match
        		boolean passwordConfirmed = false;
        		char [] tryPwd1 = null;
        		while(!passwordConfirmed) {
		            System.out.println(Message);
		            System.out.println("$p>");
		            tryPwd1 = System.console().readPassword();
		            System.out.println("\nPlease confirm the passphrase: ");
		            System.out.println("$p>");
		            char [] tryPwd2 = System.console().readPassword();
		            // A length mismatch fails at once; equal lengths are then compared char by
		            // char, and the loop only exits once both entries are identical.
		            if(tryPwd1.length == tryPwd2.length) {
			            passwordConfirmed = true;
			            for(int i = 0; i < tryPwd1.length; i++){
			            	if(tryPwd1[i] != tryPwd2[i]){
			            		passwordConfirmed = false;
			            		break;
			            	}
			            }
			            if(!passwordConfirmed) System.out.print("\nThe password does not match the confirmation");
		            }else{
		            	System.out.print("\nThe password does not match the confirmation");
		            }
	            }
	            return tryPwd1;
        	}
        } else {
            LogFactory.getLog(FPasswordReader.class).warn("Your system does not support java.io.Console. Your password may be echoed!");
            return passwordFallback(in,secondCheck,Message);
        }
    }
    
    private static char[] passwordFallback(final InputStream in, boolean secondCheck, final String Message) throws IOException {
        System.out.println(Message);
        System.out.println("$pf>");
        // The platform line separator becomes the terminator, so "\r\n" gives a two-char EOL that
        // must appear in order.
        final char[] EOL = AccessController.doPrivileged(new PrivilegedAction<char[]>() {
            @Override
            public char[] run() {
                String s = System.getProperty("line.separator");
                if (s == null) throw new RuntimeException("line.separator not defined");
                return s.toCharArray();
            }
        });
        char[] buffer = new char[128];
        try {
            // Read byte by byte until the line separator or end of stream
            int len = 0, b = 0;
            boolean end = false;
            while (!end) {
                // When full, the buffer grows by 128 chars and the old one is blanked with spaces
                // after copying, so no stale copy of the input is left behind.
                if (len >= buffer.length) {
                    char[] newb = new char[len + 128];
                    System.arraycopy(buffer, 0, newb, 0, len);
                    Arrays.fill(buffer, ' ');
                    buffer = newb;
                }
                // Each byte is cast directly to a char, so multi-byte encodings are not decoded.
                if ((b = in.read()) != -1) {
                    buffer[len++] = ((char) b);
                    // After each char the tail is compared with EOL; for input "ab\r\n", len
                    // reaches 4, positions 2 and 3 match, and end becomes true.
                    if (len >= EOL.length) {
                        int i = 0;
                        for (i = 0; i < EOL.length; i++) {
                            if (buffer[len - EOL.length + i] != EOL[i]) break;
                        }
                        end = i == EOL.length;
                    }
                } else {
                    // Null is returned only when the stream ends before any byte; otherwise the
                    // partial line read so far is returned.
                    if (len == 0) return null;
                    break;
                }
            }
            // The separator is dropped only if it was found, so "ab\r\n" yields a two-char result.
            char[] result = end ? new char[len - EOL.length] : new char[len];
            System.arraycopy(buffer, 0, result, 0, result.length);
            return result;
        } finally {
        	if(buffer != null){
        		Arrays.fill(buffer, ' ');
        	}
        }
    }
}
