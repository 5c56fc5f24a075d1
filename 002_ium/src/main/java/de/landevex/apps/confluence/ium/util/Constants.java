/*
 * Holds flags, thresholds, intervals and limits shared across the app. Changing a static final
 * primitive here takes effect only once the code that reads it is recompiled, because Java inlines
 * such constants. A check on a false constant, such as TESTING, is removed from the compiled code.
 */
package de.landevex.apps.confluence.ium.util;

public class Constants {

  public final static boolean DEBUGGER = true;
  public final static boolean TESTING = false;

  public final static boolean CRON_DAILY = true;
  public final static boolean CRON_SYNC = true;
  public final static boolean CRON_REMOVAL = true;

  public final static long DELAYED = 30000l; //30sec
  public final static long INACTVITY_MINUTE = 300000l; // 300 000  =  5 * 60 * 1000  = 5 Minutes
  public final static boolean ACTIVE_THRESHOLD = false;
  public final static int FILL_THRESHOLD = 75;  //75%
  public final static int GROUP_THRESHOLD = 95;  //95%
  public final static long DEFAULT_WATCHER_JOB_MIN_INTERVAL = 5L;

  /**
   * Declared as Integer rather than int, so unlike the primitive constants it is not a
   * compile-time constant and is read at run time.
   */
  public final static Integer SERVICE_SEATS = 150000;
  public final static int MIN_RESERVED = 3;

  /**
   * EPAM and EPAM_LICENSE are not final, so any code can change them at run time, and every reader
   * then sees the new shared value.
   */
  public static boolean EPAM = true;
  public static int EPAM_LICENSE = 100;

  public final static int ACCESS_DELAY_SEC = 5;
  public final static int MEMBERSHIP_REPEAT_INTERVAL = 5;

  public final static int MAX_USER_DISABLE_GROUP_TRIAL = 5;
  public final static int RESERVED_LICENSE_TRIAL = 3;
  public final static int EXPIRE_DAYS_TRIAL = 30;
  public final static long ANALYTICAL_INTERVAL = 1l;
  public final static long ANALYTICAL_PERIOD = 1l;
  public final static boolean USER_PEAK_FEATURE = false;


}
