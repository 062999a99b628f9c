package com.meltario.freeway.android.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;

public class CrashReportHandler implements UncaughtExceptionHandler {

	private final static String LOG_TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "CustomExceptionHandler");
	private Context context;
	private final UncaughtExceptionHandler defaultHandler;

	public CrashReportHandler(final Context context, final UncaughtExceptionHandler defaultExceptionHandler) {
		this.context = context;
		defaultHandler = defaultExceptionHandler;

	}

	/**
	 * Logs a report, schedules a crash dialog at +200 ms and a timer service at +300 ms, then ends
	 * the process with status 2. defaultHandler is called only if that fails.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		FileLogger.logError(LOG_TAG, "Exception catch block called");
		try {
			StringBuilder builder = new StringBuilder();
			Date date = new Date();
			builder.append("Error Report collected on : ").append(date.toString()).append('\n').append('\n');
			builder.append("Informations :").append('\n');
			builder.append('\n').append('\n');
			builder.append("Stack:\n");
			final Writer stringWriter = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			String stacktrace = stringWriter.toString();
			builder.append(stacktrace);
			printWriter.close();
			builder.append('\n');
			builder.append("**** End of current Report ***");
			// The report goes only to logcat.
			Log.e(CrashReportHandler.class.getName(), "Error" + builder);
			// open the crash dialog 200 ms from now
			Intent crashDialogIntent = new Intent();
			crashDialogIntent.setAction("com.meltario.smb.backgroundtask.crash.dialog.roamfree");
			// The alarm holds its PendingIntent outside this process, which is why both are
			// scheduled before System.exit.
			PendingIntent crashDialogPending = PendingIntent.getActivity(context.getApplicationContext(), 0, crashDialogIntent,
					crashDialogIntent.getFlags());
			AlarmManager crashDialogAlarm = (AlarmManager) context.getApplicationContext().getSystemService(
					Context.ALARM_SERVICE);
			crashDialogAlarm.set(AlarmManager.RTC, System.currentTimeMillis() + 200, crashDialogPending);

			// start the timer service 300 ms from now
			Intent timerServiceIntent = new Intent();
			timerServiceIntent.setAction("com.meltario.smb.android.smb.open.ManageTimerService.roamfree");
			PendingIntent timerServicePending = PendingIntent.getService(context.getApplicationContext(), 0, timerServiceIntent,
					timerServiceIntent.getFlags());
			AlarmManager timerServiceAlarm = (AlarmManager) context.getApplicationContext().getSystemService(
					Context.ALARM_SERVICE);
			timerServiceAlarm.set(AlarmManager.RTC, System.currentTimeMillis() + 300, timerServicePending);

			// Must stay last: once it runs, nothing after it executes.
			System.exit(2);
		} catch (Throwable reportFailure) {
			// If building the report, scheduling or the exit fails, the error is logged and the
			// default handler, if there is one, takes over.
			Log.e(CrashReportHandler.class.getName(), "Error while sending error e-mail", reportFailure);
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(t, e);
			}
		}
	}

}
