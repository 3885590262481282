package com.jallazo.inblue.communication.vehicle.sdk;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * <b>{@code class} <i>InBlueConnection</i></b>
 * <p>
 * The <i>InBlueConnection </i> class represents a connection between the phone
 * and the dongle.
 * </p><p>
 * A connection object is returned by the <i>connect</i> methods of the
 * InBlueComLib.
 * </p>
 *
 * @see InBlueComLib
 */
public final class InBlueConnection {
	
	/**
     *    This enum lists the possible events of the connection
     */
    public enum TransportProtocolEvent {
    	 /**  Connection is in progress  */
        CONNECTING((byte) 0x00),
        /**  Connection is established  */
        CONNECTED((byte) 0x01),
        /**  Connection is interrupted  */
        DISCONNECTED((byte) 0x02),
        /**  Dongle is paired  */
        PAIRED((byte) 0x03),
        /**  Dongle is unpaired  */
        UNPAIRED((byte) 0x04),
        /**  Operating system Bluetooth error  */
        OS_CONNECTION_ERROR((byte) 0x05),
        /**  A timeout occurred during packet reception  */
        RCV_PACKET_TIMEOUT((byte) 0x06);

        /**
         * The byte values match the declaration order, 0x00 to 0x06.
         */
        public final byte value;

        TransportProtocolEvent(byte value) {
            this.value = value;
        }

        public byte getValue() { return value;}
    }

    public static final String LOG_TAG = "InBlueC.Connection";

    /**
     * This is the only mutable field. It starts as DISCONNECTED and changes only through
     * setConnectionStatus.
     */
    public InBlueComLib.ConnectionStatus 		connectionStatus;
    public final InBlueComLib.CommunicationType 		communicationType;
    public final InBlueDevice							device;
    /**
     * A PublishSubject does not replay, so subscribers receive only events pushed after they
     * subscribe.
     */
    public final PublishSubject<TransportProtocolEvent> tpEventSubject;

    /**
     * Creates a new connection to be used for communication with the dongle.
     *
     * @param device the device to connect to
     * @param communicationType the type of connection to be used
     * @see InBlueDevice
     * @see InBlueComLib.CommunicationType
     */
    public InBlueConnection(InBlueDevice device, InBlueComLib.CommunicationType communicationType) {
        this.device = device;
        this.communicationType = communicationType;
        connectionStatus = InBlueComLib.ConnectionStatus.DISCONNECTED;
        tpEventSubject = PublishSubject.create();
    }

    /**
     * Retrieves the type of connection used for this connection object
     *
     * @return the type of connection used for this connection object
     */
    public InBlueComLib.CommunicationType getCommunicationType() {
        return this.communicationType;
    }

    /**
     * Retrieves the connection status of this connection object
     *
     * @return {@code DISCONNECTED} if the connection is disconnected or
     *         has not been initialized. {@code CONNECTING} if the connection is in
     *         the initialization phase. {@code CONNECTED} if the connection is
     *         established. {@code AUTHENTICATING} if the nearest authentication
     *         is in progress. {@code AUTHENTICATED} if the nearest authentication is complete.
     * @see InBlueComLib.ConnectionStatus
     */
    public InBlueComLib.ConnectionStatus getConnectionStatus() {
        return this.connectionStatus;
    }

    /**
     * Retrieves the device that this connection object uses to connect to
     *
     * @return The device that the connection connects to
     * @see InBlueComLib
     * @see InBlueDevice
     */
    public InBlueDevice getDevice() {
        return this.device;
    }

    public void setConnectionStatus(InBlueComLib.ConnectionStatus connectionStatus) { this.connectionStatus = connectionStatus; }

    /**
     * Returned as an Observable so callers of this method can only observe. Events enter through
     * updateEvent.
     */
    public Observable<TransportProtocolEvent> tpEvents(){
        return this.tpEventSubject;
    }

    /**
     * Delivery happens on the caller's thread, and every current subscriber receives the event
     * before this returns.
     */
    public void updateEvent(TransportProtocolEvent transportProtocolEvent) { this.tpEventSubject.onNext(transportProtocolEvent); }
}
