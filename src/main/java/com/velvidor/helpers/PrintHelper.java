/*
 * Sends a caller-supplied PrintDocumentAdapter to the system print service under the given job
 * name.
 */
package com.velvidor.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

public class PrintHelper {

	/**
	 * PrintManager exists only from API 19, and the lint check is suppressed, so callers must
	 * invoke this only on such devices.
	 */
	@SuppressLint("NewApi")
	public static void print(Activity activity, PrintDocumentAdapter pda, String jobName)
	{
		PrintManager printManager = (PrintManager) activity
				.getSystemService(Context.PRINT_SERVICE);

		// Null attributes let the system print dialog choose its default settings.
		printManager.print(jobName, pda,
				null);
	}

}
