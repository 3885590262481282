/*
 * Integer error codes carried by BsaException and reported to session notifications. SUCCESS is
 * zero, and the other codes fall into three blocks written in hexadecimal.
 */
package com.welrotec.teecompatibility.bsa;

/**
 * BSA error codes.
 */
public final class BsaErrorCodes {

  public static final int SUCCESS = 0x0000000;

  public static final int SESSION_STOPPED = 0x00013ED;

  /**
   * The number in each ERROR_ name equals the constant's decimal value; for example, 0x0001389 is
   * 5001.
   */
  public static final int ERROR_5001 = 0x0001389;
  public static final int ERROR_5002 = 0x000138A;
  public static final int ERROR_5003 = 0x000138B;
  public static final int ERROR_5004 = 0x000138C;
  public static final int ERROR_5005 = 0x000138D;
  public static final int ERROR_5006 = 0x000138E;
  public static final int ERROR_5007 = 0x000138F;
  public static final int ERROR_5102 = 0x00013EE;
  public static final int ERROR_5103 = 0x00013EF;
  public static final int DELAY_INTERRUPTED = 0x00013F0;
  public static final int ERROR_5105 = 0x00013F1;
  public static final int BOOTSTRAP_RESPONSE_ERROR = 0x00013F2;
  public static final int BUSY = 0x00013F3;
  public static final int TSM_REQUEST_NULL = 0x00013F4;

  /**
   * NOT_CONNECTED opens the 5201 block and is what runBootstrap throws when no connection is
   * flagged.
   */
  public static final int NOT_CONNECTED = 0x0001451;
  public static final int ERROR_5202 = 0x0001452;
  public static final int ERROR_5203 = 0x0001453;
  public static final int ERROR_5204 = 0x0001454;
}
