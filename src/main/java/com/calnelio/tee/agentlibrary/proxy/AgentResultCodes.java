/*
 * Holds the agent's integer result codes as constants. Zero means success, and the other 19 values
 * fall in the ranges 5001–5007, 5101–5108 and 5201–5204, each named only by its number.
 */
package com.calnelio.tee.agentlibrary.proxy;

/**
 * Result codes reported by the agent.
 */
public final class AgentResultCodes {

    /**
     * Success.
     */
    public static final int SUCCESS = 0;

    /**
     * Every value is distinct, so the constants can serve together as switch labels; declaration
     * order does not follow numeric order.
     */
    public static final int STATUS_5007 = 5007;

    public static final int STATUS_5203 = 5203;

    public static final int STATUS_5103 = 5103;

    public static final int STATUS_5006 = 5006;

    public static final int STATUS_5004 = 5004;

    public static final int STATUS_5102 = 5102;

    public static final int STATUS_5002 = 5002;

    public static final int STATUS_5107 = 5107;

    public static final int STATUS_5005 = 5005;

    public static final int STATUS_5001 = 5001;

    public static final int STATUS_5105 = 5105;

    public static final int STATUS_5108 = 5108;

    public static final int STATUS_5003 = 5003;

    public static final int STATUS_5104 = 5104;

    public static final int STATUS_5106 = 5106;

    public static final int STATUS_5204 = 5204;

    public static final int STATUS_5202 = 5202;

    public static final int STATUS_5101 = 5101;

    public static final int STATUS_5201 = 5201;
}
