/*
 * Plain holder for a message reply's id, status and audio URL.
 */
package com.melvoza.goclaw.model;

public class MsgResponse {
    public String id;

    public String status;

    public String audioUrl;
}
