/*
 * Declares an empty public class in the proxy package, with no members.
 */
package com.calnelio.softtee.agentlibrary.proxy;

public class ProxyStub {
}
