/*
 * One static ReentrantLock, shared by every caller that locks through this class.
 */
package de.landevex.apps.confluence.ium.job;

import java.util.concurrent.locks.ReentrantLock;

public class Mutex {
    public static final ReentrantLock MUTEX = new ReentrantLock();
}
