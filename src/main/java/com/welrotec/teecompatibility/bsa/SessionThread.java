/*
 * Runs one bootstrap session on its own thread: it gets the session for the given service and
 * calls performBootstrap with the endpoint's URI and timeout, passing the handler as the
 * notification.
 */
package com.welrotec.teecompatibility.bsa;

public class SessionThread extends Thread {

  public final BsaService2.ProgressHandler handler;
  public final Endpoint endpoint;
  public final BsaService2 service;

  public SessionThread(BsaService2 service,
      BsaService2.ProgressHandler handler,
      Endpoint endpoint) {
    this.service = service;
    this.handler = handler;
    this.endpoint = endpoint;
  }

  @Override public void run() {
    final BsaServiceContract session = BsaService2.getSession(service);
    session.performBootstrap(handler, endpoint.getNextUri(), endpoint.getTimeout());
  }
}
