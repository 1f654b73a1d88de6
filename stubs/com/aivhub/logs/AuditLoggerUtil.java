package com.aivhub.logs;

/**
 * Stand-in for the host platform's audit logger, which the host supplies at run time. It prints
 * one line a call, and the stack trace when there is an exception.
 */
public class AuditLoggerUtil {
	public static void log(int first, int second, Class<?> source, String message, String traceid,
			String deptCode, Exception e) {
		System.out.println(first + " " + second + " " + source.getName() + " dept=" + deptCode + " trace=" + traceid
				+ ": " + message);
		if (e != null)
			e.printStackTrace();
	}
}
