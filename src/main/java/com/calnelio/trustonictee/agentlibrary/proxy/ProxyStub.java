/*
 * Declares an empty public class in the proxy package, without members.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

public class ProxyStub
{
	
}
