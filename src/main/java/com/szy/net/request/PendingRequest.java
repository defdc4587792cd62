package com.szy.net.request;

/**
 * A request waiting for the server's answer, queued by the session; it carries no state of its own yet.
 */
public class PendingRequest {
}
