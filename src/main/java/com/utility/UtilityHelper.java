package com.utility;

/**
 * The session's helper, reached through SessionManager.getHelper; it carries no state of its own yet.
 */
public class UtilityHelper {
}
