package com.szy.history;

/**
 * One item of the session's history list; it carries no state of its own yet.
 */
public class HistoryItem {
}
