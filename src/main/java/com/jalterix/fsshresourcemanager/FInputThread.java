package com.jalterix.fsshresourcemanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

/**
 * The FInputThread is a clone of the FResultThread but for incoming input-files.
 * It receives the input files of a job from the client.
 *
 */
class FInputThread extends FResultThread {

    /**
     * The socket, server and timeout are handed to FResultThread, which holds mSocket, mServer and
     * the waitForData calls used below.
     */
    FInputThread(Socket inSoc, FInputFileServer server, long mTimeout) {
        super(inSoc, server, mTimeout);
    }

    /**
     * Line protocol per job: client HELO / server HELO, job id echoed back, file count and block
     * size answered with GO. Then per file: name, OK, size, OK, raw bytes, DONENEXT, ACK. The
     * client's closing line is answered with THANX. Every path ends in exactly one threadDone
     * call.
     */
    @Override
    public void run() {
        FLogger.debug("Incoming input file connection", getClass());
        FJob job = null;
        int bufferSize = mServer.getBufferSize();
        try {
            InputStream rawInput = mSocket.getInputStream();
            // Protocol lines are read through this reader, while file content is read from
            // rawInput directly.
            BufferedReader in = new BufferedReader(new InputStreamReader(rawInput));
            PrintStream out = new PrintStream(mSocket.getOutputStream());
            String received = null;

            // waiting for HELO
            this.waitForData("89");
            received = in.readLine();
            // At end of stream readLine returns null, so equals throws a NullPointerException. The
            // RuntimeException handler below logs it as an input file error.
            if (!received.equals("HELO")) {
                FLogger.error("Protocol error during input file exchange", getClass());
                out.print("ERROR\n");
                mErrorOccured = true;
                mSocket.close();
                // Tell the server we are done
                mServer.threadDone(this, null);
                return;
            }
            out.print("HELO\n");
            out.flush();
            // wait for job id
            this.waitForData("103");
            received = in.readLine();
            // Get the job with this id
            FSshResourceManagerState state = mServer.getParent();
            // Only jobs the preparation queue has registered are found; any other id gets ERROR
            // and ends the connection.
            job = state.getPreparedJob(received);
            if (job == null) {
                FLogger.error("Received input request for unknown job id: " + received, getClass());
                out.print("ERROR\n");
                out.flush();
                mErrorOccured = true;
                mSocket.close();
                // Tell the server we are done
                mServer.threadDone(this, null);
                return;
            }
            // mJobId is set only once the id has matched a prepared job.
            mJobId = received;
            // Let the client know the id was ok
            out.print(received + "\n");
            out.flush();
            // This is the base directory provided by the preparation queue
            File f = job.getTempDir();
            // Get the numbers of following files
            this.waitForData("123");
            received = in.readLine();
            // A non-numeric count or block size throws NumberFormatException, which ends the whole
            // transfer through the RuntimeException handler.
            int fileCount = Integer.parseInt(received);
            // get buffer size
            received = in.readLine();
            int sendBufferSize = Integer.parseInt(received);
            // The block size is later used as a divisor for the MOREPLS check, so zero and
            // negative values are refused here.
            if (sendBufferSize <= 0) {
                FLogger.error("Protocol error during input file exchange", getClass());
                out.print("ERROR\n");
                out.flush();
                mErrorOccured = true;
                mSocket.close();
                // Tell the server we are done
                mServer.threadDone(this, job);
                return;
            }
            // Ready for action!
            out.print("GO\n");
            out.flush();

            String fileSeparator = System.getProperty("file.separator");

            for (int i = 0; i < fileCount; i++) {
                // waiting for file name
                this.waitForData("136");
                boolean emptyDirectory = false;
                String curFileName = in.readLine();
                // The ":DIR:" prefix (5 characters) marks an empty directory entry, e.g.
                // ":DIR:out/empty" becomes "out/empty".
                if (curFileName.startsWith(":DIR:")) {
                    curFileName = curFileName.substring(5);
                    emptyDirectory = true;
                }

                // reject names that would leave the job directory
                String basePath = f.getCanonicalPath() + fileSeparator;
                // Canonical paths resolve "..", e.g. base /tmp/j and "../x" give /tmp/x, which
                // fails the prefix test. The trailing separator keeps a sibling such as /tmp/j2
                // from matching /tmp/j. A rejected name still uses up one of the fileCount
                // entries.
                if (!new File(f, curFileName).getCanonicalPath().startsWith(basePath)) {
                    FLogger.warn("Rejected input file name outside the job directory: " + curFileName, getClass());
                    out.print("ERROR\n");
                    continue;
                }
                
                // if a folder is needed: create it
                if (curFileName.contains("/")) {
                    // Client names always use '/', e.g. "a/b/c.txt" creates the folder "a/b" below
                    // the job directory.
                    int sepIndex = curFileName.lastIndexOf((int) '/');
                    String tmp = curFileName.substring(0, sepIndex);
                    File inDir = new File(f.getAbsolutePath() + fileSeparator + tmp);
                    if (!inDir.exists() && !inDir.mkdirs()) {
                        FLogger.warn("Failed to create input folder: " + inDir.getAbsolutePath(), getClass());
                        out.print("ERROR\n");
                        continue;
                    }
                }
                
                // create target file
                File inFile = null;
                FileOutputStream fos = null;
                // Empty directory entries get no file and no stream, so fos stays null for them.
                if (!emptyDirectory) {
                    inFile = new File(f.getAbsolutePath() + "/" + curFileName);
                    try {
                        // createNewFile returns false when the file already exists, so a name sent
                        // twice in one transfer is refused the second time.
                        if (!inFile.createNewFile()) {
                            FLogger.warn("Failed to create input file: " + inFile.getAbsolutePath(), getClass());
                            out.print("ERROR\n");
                            continue;
                        }
                    } catch (IOException e) {
                        FLogger.warn("Failed to create input file: " + inFile.getAbsolutePath(), getClass());
                        e.printStackTrace();
                        out.print("ERROR\n");
                        continue;
                    }
                    try {
                        fos = new FileOutputStream(inFile);
                    } catch (FileNotFoundException e) {
                        FLogger.warn("Failed to write to input file: " + inFile.getAbsolutePath(), getClass());
                        e.printStackTrace();
                        out.print("ERROR\n");
                        mErrorOccured = true;
                        continue;
                    }
                } else {
                    // write to base dir of task, to allow task referencing it
                    inFile = new File(f.getAbsolutePath() + "/" + curFileName);
                }

                // Ok so far
                out.print("OK\n");

                // wait for filesize
                this.waitForData("188");
                received = in.readLine();
                // acknowledge the file size
                out.print("OK\n");
                out.flush();
                long fileSize = Long.parseLong(received);

                // in case the file is empty
                if (fileSize > 0) {
                    // read until all data is in the file
                    byte[] data = null;
                    // With no configured buffer size the array follows the socket receive buffer,
                    // capped by the file size and at least 1. For example, a 1000-byte file with a
                    // 65536-byte receive buffer gets a 1000-byte array.
                    if (bufferSize == 0) {
                        int receiveBufferSize = Math.max(1, mSocket.getReceiveBufferSize());
                        data = new byte[(int) Math.min(fileSize, (long) receiveBufferSize)];
                    } else {
                        data = new byte[bufferSize];
                    }
                    try {
                        // read loop
                        long totalRead = 0;
                        while (totalRead < fileSize) {
                            // The thread blocks in waitForData only when nothing is already
                            // buffered on the socket.
                            if (rawInput.available() == 0) {
                                this.waitForData("212");
                            }
                            long read = (long) rawInput.read(data);
                            // -1 means the client closed the stream before sending fileSize bytes.
                            if (read == -1) {
                                throw new IOException("Connection closed before the file was complete");
                            }
                            totalRead += read;
                            if (read == 0) {
                                // nothing!
                            } else {
                                fos.write(data, 0, (int) read);
                                fos.flush();
                            }
                            // The client pauses after each sendBufferSize block and needs MOREPLS
                            // to continue. With blocks of 4096 and a 10000-byte file, this is sent
                            // at 4096 and 8192 bytes, but only when totalRead lands exactly on a
                            // multiple.
                            if (totalRead < fileSize && ((totalRead % sendBufferSize) == 0)) {
                                // ask the client for the next block
                                out.print("MOREPLS\n");
                                out.flush();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        out.print("ERROR\n");
                        FLogger.debugStackTrace(e, getClass());
                        FLogger.error("Input file error: " + e.getMessage(), getClass());
                        mErrorOccured = true;
                        continue;
                    }
                }
                // close the stream
                if (fos != null) {
                    fos.close();
                }

                // file complete
                out.print("DONENEXT\n");
                out.flush();

                // add an FCopy task for the current input file
                FCopyTask task = new FCopyTask();
                //If we shall handle empty directories, remember that
                if (emptyDirectory) {
                    task.setIsEmptyInputDirectory(true);
                }

                //Source: inFile.getAbsolutePath
                task.setSource(inFile.getAbsolutePath());
                //Target: curFileName
                task.setTarget(curFileName);
                String relPath = inFile.getAbsolutePath();
                //fileName: inFile.getName
                String fileName = inFile.getName();
                //strip the temp dir from the path
                File tempDir = job.getTempDir();
                String tempPath = tempDir.getAbsolutePath();
                // Worked example: temp dir /tmp/j and file /tmp/j/a/b/c.txt. The replace gives
                // "/a/b/c.txt", the cut gives "/a/b/", and trimming gives "a/b". A top-level file
                // gives "".
                relPath = relPath.replace(tempPath, "");
                //cut off the file name
                int fileNameIndex = relPath.lastIndexOf(fileName);
                relPath = relPath.substring(0, fileNameIndex);
                while (relPath.startsWith(fileSeparator)) {
                    //Remove the starting File.sep
                    relPath = relPath.substring(1);
                }
                while (relPath.endsWith(fileSeparator)) {
                    //Remove the ending File.sep - as we want the relative path
                    relPath = relPath.substring(0, (relPath.length() - 1));
                }
                // Each copy task then goes to the front of the task list. Copy tasks therefore run
                // before every task already present, in reverse order of arrival.
                task.setRelPath(relPath);
                //add this task to be executed as the first task
                job.prependTask(task);

                // ok
                out.print("ACK\n");
                out.flush();
            }
            // client should tell us that we're done...
            this.waitForData("281");
            // The closing line's content is not checked; any line completes the exchange.
            received = in.readLine();
            out.print("THANX\n");
            out.flush();
            mSocket.close();
            FLogger.info("DONE receiving input files for job " + job.getJobId(), getClass());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            FLogger.debugStackTrace(e, getClass());
            FLogger.error("Input file error: " + e.getMessage(), getClass());
            mErrorOccured = true;
        } catch (FAbortion e) {
            // nothing
        }
        // Tell the server we are done
        mServer.threadDone(this, job);
    }
}
