package com.jalterix;

import org.apache.catalina.LifecycleException;

class FsshResourceManagerServerClosure2 extends Thread
/**
 * This thread is used to stop the ResourceManager on a stop signal
 * @ingroup sshrm
 */
{
    final FsshResourceManagerServer server;

  FsshResourceManagerServerClosure2(FsshResourceManagerServer server)
  {
      this.server= server;
  }

  public void run()
  {
    FsshResourceManagerServer.log.info("Received stop signal. Server is going to shutdown.");
    
    try {
        this.sleep(2000);
    } catch (InterruptedException e1) {
    }

    try {
        FsshResourceManagerServer.access$000(server).stop();
    } catch (LifecycleException e1) {
        e1.printStackTrace();
        FsshResourceManagerServer.log.error("Failed to stop the servlet...");
    }

    try {
        FsshResourceManagerServer.access$100(server).stop();
    } catch (LifecycleException e) {
        e.printStackTrace();
        FsshResourceManagerServer.log.error("Failed to stop the server...");
    }

  }
}
