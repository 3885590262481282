package com.calnelio.tee.agentlibrary;

/**
 * The TSM address a session talks to, moved on by every server answer;
 * {@link TeeServiceConfig} is the implementation.
 */
public interface TsmAgentConfig {

    String getTsmUrl();

    void setTsmUrl(String tsmUrl);
}
