package com.jalterix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

class FsshResourceManagerServerClosure3 implements Runnable
/** Service discovery for the SshResourceManager
 * 
 * Send a datagram starting with
 * "FSSHRMSD "
 * to 239.255.43.21
 * and answer to query comes as unicast from the server.
 */
{
    final FsshResourceManagerServer server;
    final boolean debug;
    final String serviceName;
    final String ip;
    final int sshrmPort;
    final String descriptor;
    
    FsshResourceManagerServerClosure3(FsshResourceManagerServer server, boolean debug, String serviceName, String ip, int sshrmPort, String descriptor) {
        this.server = server;
        this.debug = debug;
        this.serviceName = serviceName;
        this.ip = ip;
        this.sshrmPort = sshrmPort;
        this.descriptor = descriptor;
    }
    
    private void dumpPacket(DatagramPacket packet) throws IOException{
        InetAddress addr = packet.getAddress();
        System.out.println("Response from: " + addr + ":" + packet.getPort());
        ByteArrayInputStream in = new ByteArrayInputStream(packet.getData(), 0, packet.getLength());
        copyStream(in, System.out);
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        BufferedInputStream bin = new BufferedInputStream(in);
        BufferedOutputStream bout = new BufferedOutputStream(out);
        int c = bin.read();
        while(c != -1) {
            out.write((char)c);
            c = bin.read();
        }
        bout.flush();
    }

    public void run() {
        String address= "239.255.43.21";
        try {
            InetAddress add = null;
            MulticastSocket socket = null;
            int[] possiblePorts = new int[] {49152, 52128, 55123, 61254};
            for(int i=0; i<possiblePorts.length; ++i) {
                try {
                    socket = new MulticastSocket(possiblePorts[i]);
                    break;
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            if(socket == null) {
                FsshResourceManagerServer.log.error("Failed to find available port for service discovery. Service discovery is disabled");
                return;
            }
            add = InetAddress.getByName(address);
            socket.joinGroup(add);
            
            FsshResourceManagerServer.log.info("Started discovery service on port "+socket.getLocalPort());
            while(true) {
                byte[] rxbuf = new byte[8192];
                DatagramPacket packet = new DatagramPacket(rxbuf, rxbuf.length);
                socket.receive(packet);
                if(debug)
                    dumpPacket(packet);

                InetAddress client = packet.getAddress();
                int client_port = packet.getPort();
                ByteArrayInputStream in = new ByteArrayInputStream(packet.getData(), 0, packet.getLength());
                BufferedInputStream bin = new BufferedInputStream(in);
                bin.read(rxbuf);
                String str = new String(rxbuf);
                if(str.startsWith("FSSHRMSD "))
                {
                    String answer = "FSSHRMSD ";
                    if(!serviceName.isEmpty())
                    {
                        answer += serviceName+" bound ";
                    } else
                    if(!ip.isEmpty())
                    {
                        answer += ip+" bound ";
                    } else
                    {
                        answer += InetAddress.getLocalHost().getHostName()+" unbound ";
                    }
                    answer += ""+sshrmPort;
                    if(!descriptor.isEmpty())
                        answer += " "+descriptor;
                    packet = new DatagramPacket(answer.getBytes(), answer.getBytes().length, client, client_port);
                    if(debug)
                            FsshResourceManagerServer.log.info("Sending service discovery answer \""+answer+"\" to "+client.toString()+":"+client_port);
                    socket.send(packet);
                }
            }

        } 
        catch (IOException e) {
            e.printStackTrace();
        }
        FsshResourceManagerServer.log.info("Discovery service ended");
    }
}
