package com.szy.settings;

/**
 * The session's settings, reached through SessionManager.getSettings; it carries no state of its own yet.
 */
public class SettingsStore {
}
