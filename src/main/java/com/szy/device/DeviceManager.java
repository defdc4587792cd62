package com.szy.device;

/**
 * The device manager that SessionManager holds for the process; it carries no state of its own yet.
 */
public class DeviceManager {
}
