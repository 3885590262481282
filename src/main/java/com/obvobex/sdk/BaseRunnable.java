package com.obvobex.sdk;

/**
 * Base of the SDK's posted tasks.
 */
public abstract class BaseRunnable implements Runnable {
}
