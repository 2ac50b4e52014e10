/*
 * Plain holder for a session's name, last activity and message count.
 */
package com.melvoza.goclaw.model;

public class SessionInfo {
    public String session;

    public String lastActivity;

    public int messageCount;
}
