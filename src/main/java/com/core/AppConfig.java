/*
 * Holds process-wide mutable static values: a table of two-int size pairs, four server host
 * strings, client type strings, a service class name, and running and connected flags.
 */
package com.core;

public class AppConfig {

	public static int[][] RESOLUTIONS = new int[][]{
        { 160, 120 },
        { 176, 144 },
        { 320, 240 },
        { 352, 288 },
        { 640, 480 },
        { 720, 288 },
        { 720, 576 },
        { 704, 576 },
        { 704, 288 },
        { 352, 576 },

        { 800, 600 },
        { 1024, 768 },
        { 1280, 720 },
        { 1600, 1200 },
        { 1920, 1080 },
        
        { 432, 240 }
    };
	public static String[] SERVER_HOSTS = new String[] { "primary.example","secondary.example","backup.example", "203.0.113.10" };
  public static String CLIENT_TYPE = "1";
  /**
   * Takes CLIENT_TYPE's value once at class initialization, so reassigning CLIENT_TYPE later does
   * not change this one.
   */
  public static String DEFAULT_CLIENT_TYPE = CLIENT_TYPE;
  public static String ALARM_SERVICE_CLASS = "com.shenzhouying.AlarmService";
  public static boolean sIsRunning = false;
  public static boolean sIsConnected = false;
}
