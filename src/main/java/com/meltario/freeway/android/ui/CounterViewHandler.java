/*
 * Shows a data balance on a strip of ten digit views, five before a dot and five after it, and can
 * grow that balance over time at a configured running rate. bindViews must run first, since it
 * creates the Handler and loads the preferences that every later method uses. Each call to
 * startCounterThread for an eligible non-sponsored operator starts one CounterTickThread. That
 * thread adds the tick length to tickElapsedMs and, once 3000 ms have built up, stores new
 * earnings and posts a BalanceUpdateRunnable back through the Handler. updateBalanceDisplay sums
 * the stored balances, and displayBalance splits the formatted total into digits that are tagged
 * on each view and then applied in flushCounterTags.
 */
package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d.core.util.Injector;
import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.meltario.freeway.android.AppSettings;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.ConfigParams;
import com.meltario.freeway.android.EarnedBytesUploader;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.util.CaseFormatter;
import com.meltario.freeway.android.util.DataUnitConverter;
import com.meltario.freeway.customviews.CounterTextView;
import com.meltario.freeway.android.R;
import com.meltario.freewaysdk.android.OperatorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CounterViewHandler {
	private final static String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "CounterViewHandler");
	private TextView unitText = null;
	private RelativeLayout statusBarContainer = null;
	private View dotView = null;
	private Handler handler;
	/**
	 * Digit views tagged during the current displayBalance pass; flushCounterTags turns each tag
	 * into a digit and then empties the list.
	 */
	private List<CounterTextView> pendingCounterViews = Collections
			.synchronizedList(new ArrayList<CounterTextView>());
	/**
	 * Containers 0 to 4 hold the integer digits, leftmost first, and 5 to 9 hold the decimal
	 * digits; hiding a container hides its digit.
	 */
	private RelativeLayout counterContainer0, counterContainer1, counterContainer2, counterContainer3, counterContainer4,
			counterContainer5, counterContainer6, counterContainer7, counterContainer8, counterContainer9;
	/**
	 * Digit views matching the containers by index; each gets its digit first as a string tag and
	 * later as a number.
	 */
	private CounterTextView counterTextView0, counterTextView1, counterTextView2, counterTextView3, counterTextView4,
			counterTextView5, counterTextView6, counterTextView7, counterTextView8, counterTextView9;
	// set update interval for showing Counter.
	final int updateIntervalMs = 3000;
	private RelativeLayout counterLayout = null;
	/**
	 * Set as a side effect of formatBalanceUnit and shown by displayBalance, so it always reflects
	 * the last formatted total.
	 */
	private String unitLabel = "";
	private PreferenceStore preferences = null;
	private EarnedBytesUploader earnedBytesUploader = Injector.get(EarnedBytesUploader.class);
	private Activity activity;
	private ConfigParams configManager = Injector.get(ConfigParams.class);
	private final int updateSteps = 3;

	public CounterViewHandler(final Activity activity) {
		this.activity = activity;
	}

	/**
	 * Milliseconds of ticks counted since the last credit; CounterTickThread adds to it, and it is
	 * reset to 0 after each credit or when the operator is not eligible.
	 */
	int tickElapsedMs = 0;

	/**
	 * Must be called before any other method: it creates the Handler on the calling thread's
	 * looper, loads the preference store the counter methods read, and then draws the first state.
	 */
	public void bindViews(View contentView) {
		handler = new Handler();
		preferences = Injector.get(PreferenceStore.class);
		dotView = contentView.findViewById(R.id.dot);
		unitText = (TextView) contentView.findViewById(R.id.unit);
		unitText.setTypeface(Fonts.fontCondensed);
		counterLayout = (RelativeLayout) contentView.findViewById(R.id.counter_container);
		statusBarContainer = (RelativeLayout) contentView.findViewById(R.id.status_bar_container);

		counterContainer0 = (RelativeLayout) contentView.findViewById(R.id.counter_tv0_container);
		counterContainer1 = (RelativeLayout) contentView.findViewById(R.id.counter_tv1_container);
		counterContainer2 = (RelativeLayout) contentView.findViewById(R.id.counter_tv2_container);
		counterContainer3 = (RelativeLayout) contentView.findViewById(R.id.counter_tv3_container);
		counterContainer4 = (RelativeLayout) contentView.findViewById(R.id.counter_tv4_container);
		counterContainer5 = (RelativeLayout) contentView.findViewById(R.id.counter_tv5_container);
		counterContainer6 = (RelativeLayout) contentView.findViewById(R.id.counter_tv6_container);
		counterContainer7 = (RelativeLayout) contentView.findViewById(R.id.counter_tv7_container);
		counterContainer8 = (RelativeLayout) contentView.findViewById(R.id.counter_tv8_container);
		counterContainer9 = (RelativeLayout) contentView.findViewById(R.id.counter_tv9_container);

		counterTextView0 = (CounterTextView) contentView.findViewById(R.id.counter_tv0);
		counterTextView1 = (CounterTextView) contentView.findViewById(R.id.counter_tv1);
		counterTextView2 = (CounterTextView) contentView.findViewById(R.id.counter_tv2);
		counterTextView3 = (CounterTextView) contentView.findViewById(R.id.counter_tv3);
		counterTextView4 = (CounterTextView) contentView.findViewById(R.id.counter_tv4);
		counterTextView5 = (CounterTextView) contentView.findViewById(R.id.counter_tv5);
		counterTextView6 = (CounterTextView) contentView.findViewById(R.id.counter_tv6);
		counterTextView7 = (CounterTextView) contentView.findViewById(R.id.counter_tv7);
		counterTextView8 = (CounterTextView) contentView.findViewById(R.id.counter_tv8);
		counterTextView9 = (CounterTextView) contentView.findViewById(R.id.counter_tv9);
		// The operator type name is compared against NON_SPONSORED, ignoring case.
		boolean isNonSponsored = AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.NON_SPONSORED.name());
		// Same eligibility test as in startCounterThread; the counter is drawn only for an
		// eligible non-sponsored operator, otherwise the counter layout is hidden.
		boolean isEligibile = preferences.getBoolean(PreferenceKey.IS_APP_FORCE_ELIGIBLE, true)
				|| !preferences.getBoolean(PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true)
				|| preferences.getBoolean(PreferenceKey.ATLEAST_ONCE_DETECTED_WWAN, true);
		// Runs directly rather than through the Handler, using the same rate that the tick thread
		// reads.
		updateBalanceDisplay((isNonSponsored && isEligibile), getRunningRate());
	}

	/**
	 * Reads runningCounterRate from the config as a double, which accumulateEarnings treats as MB
	 * per day. An empty, missing or unparsable value yields 0, which stops earnings and limits the
	 * display to 2 decimals. For example, "1.5" gives 1.5.
	 */
	final double getRunningRate() {
		double runningRate = 0;
		String rateStr = configManager.getParam(ConfigParams.ParamKey.runningCounterRate);
		if (!TextUtils.isEmpty(rateStr)) {
			try {
				runningRate = Double.parseDouble(rateStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return runningRate;
	}

	/**
	 * Meant to be called once per tick, with the tick length in ms. For an eligible non-sponsored
	 * operator it starts one CounterTickThread and returns. For an ineligible one it resets the
	 * elapsed time, posts a hide if the counter is not gone, and starts the upload timer when
	 * earned bytes are stored. Other operator types cause no action.
	 */
	public void startCounterThread(final int assemblerTickMs) {
		boolean isNonSponsored = AppUtils.getOperatorTypeName().equalsIgnoreCase(OperatorType.NON_SPONSORED.name());

		if (isNonSponsored) {
			boolean isAppForceEligible = preferences.getBoolean(PreferenceKey.IS_APP_FORCE_ELIGIBLE, true);
			// eligible when forced, when no eligibility logic type is available, or once WWAN was detected
			boolean isEligibile = isAppForceEligible
					|| !preferences.getBoolean(PreferenceKey.IS_ELIGIBILITY_LOGIC_TYPE_AVAILABLE, true)
					|| preferences.getBoolean(PreferenceKey.ATLEAST_ONCE_DETECTED_WWAN, true);
			// isNonSponsored is already true inside this block, so only eligibility decides here.
			if (isNonSponsored && isEligibile) {
				CounterTickThread counterThread = new CounterTickThread(this, assemblerTickMs);
				counterThread.start();
				return;
			}

			// Drops partial tick time so that crediting restarts from zero if eligibility returns.
			tickElapsedMs = 0;
			if (counterLayout.getVisibility() != View.GONE) {
				// With show false, the counter layout is hidden whatever the balance, and the -1
				// rate is never read on that path.
				postBalanceUpdate(false, -1);
			}

			// The uploader's timer starts only when at least 1 earned byte is stored.
			if (preferences.getLong(PreferenceKey.EARNED_COUNTER_BALANCE_IN_BYTES, true) >= 1) {
				earnedBytesUploader.startUploadTimer();
			}
		}
	}

	/**
	 * Credits elapsedMs of earning at runningRate MB per day to the stored earned balance, in
	 * whole bytes. Example: a rate of 1.5 over 3000 ms gives 3 s and 1572864 bytes per day.
	 * Integer division turns that into 18 bytes per second, so 54 bytes are added.
	 */
	void accumulateEarnings(final double runningRate, final long elapsedMs) {
		// Counts whole seconds only, so any remainder below 1000 ms is lost; the caller resets
		// tickElapsedMs right after this.
		int elapsedSeconds = (int) (elapsedMs / 1000);
		long runningRateInBytePerDay = (long) (runningRate * 1048576.0); // 1 MB = 1048576 bytes
		FileLogger.logInfo(TAG, "runningCounterRateInBytePerDay: " + runningRateInBytePerDay);
		// seconds in one day
		long runningCounterRateInByteForOneSecond = runningRateInBytePerDay / 86400L;

		FileLogger.logInfo(TAG, "runningCounterRateInByteForOneSecond: " + runningCounterRateInByteForOneSecond);
		// The int is widened to long. A rate below 86400 bytes per day truncates to 0 bytes per
		// second, so nothing is credited.
		long earnAmountForIntervalInByte = elapsedSeconds * runningCounterRateInByteForOneSecond;
		FileLogger.logInfo(TAG, "earnAmountForIntervalInByte: " + earnAmountForIntervalInByte);
		// The new total replaces the stored value, and updateBalanceDisplay reads this same key.
		long counterSeedBalanceInByte = preferences
				.getLong(PreferenceKey.EARNED_COUNTER_BALANCE_IN_BYTES, true);
		long earnedCounterBalanceInByte = counterSeedBalanceInByte + earnAmountForIntervalInByte;
		preferences.putLong(PreferenceKey.EARNED_COUNTER_BALANCE_IN_BYTES,
				earnedCounterBalanceInByte, true);
	}

	/**
	 * Lets the tick thread change views: the work is queued on the Handler made in bindViews, so
	 * it runs on that Handler's thread.
	 */
	void postBalanceUpdate(final boolean show, final double runningRate) {
		handler.post(new BalanceUpdateRunnable(this, show, runningRate));
	}

	/**
	 * With show true, the total is the BALANCE and DATA_RATE strings turned into bytes by
	 * AppUtils.unitToBytes, plus earned counter bytes, plus bytes still in upload.
	 * AppSettings.retryCount becomes 1 whenever the counter is shown and 0 whenever it is hidden.
	 */
	void updateBalanceDisplay(final boolean show, final double runningRate) {
		if (show) {
			long currentBalanceInByte = AppUtils.unitToBytes(
					preferences.getString(PreferenceKey.DATA_RATE,
							true),
					preferences.getString(PreferenceKey.BALANCE, true));
			FileLogger.logInfo(TAG, "Current balance In Byte: " + currentBalanceInByte);
			long earnedCounterBalanceInByte = preferences.getLong(
					PreferenceKey.EARNED_COUNTER_BALANCE_IN_BYTES, true);
			FileLogger.logInfo(TAG, "earnedCounterBalanceInByte: " + earnedCounterBalanceInByte);
			long earnedUploadInProccessInByte = preferences.getLong(
					PreferenceKey.EARNED_BYTES_UPLOAD_IN_PROCCESS, true);
			long totalBalanceInBytes = currentBalanceInByte + earnedCounterBalanceInByte + earnedUploadInProccessInByte;
			FileLogger.logInfo(TAG, "totalBalanceInBytes: " + totalBalanceInBytes);
			// A positive rate keeps the counter visible even when the total is 0.
			if (runningRate > 0 || totalBalanceInBytes > 0) {

				statusBarContainer.setVisibility(View.VISIBLE);
				counterLayout.setVisibility(View.VISIBLE);
				displayBalance(totalBalanceInBytes, runningRate);
				AppSettings.retryCount = 1;

			} else {
				// Here both the status bar and the counter are hidden.
				statusBarContainer.setVisibility(View.GONE);
				counterLayout.setVisibility(View.GONE);
				AppSettings.retryCount = 0;
			}
		} else {
			// The status bar keeps whatever visibility it already had on this path.
			counterLayout.setVisibility(View.GONE);
			AppSettings.retryCount = 0;
		}
	}

	/**
	 * Formats the total in its unit, splits it at the dot and fills up to five integer and five
	 * decimal slots. At most 2 decimals are shown when the rate is not positive; otherwise the
	 * decimalSupport config value is used, capped at 5. Neither case shows more decimals than the
	 * formatted text has. Example: a formatted text of 1234567.891 at rate 0 shows 34567 and 89.
	 */
	private void displayBalance(long totalBalanceInBytes, double runningRate) {

		String totalBalanceInString = AppUtils.formatNumberWithDigits(8, 8, false,
				formatBalanceUnit(totalBalanceInBytes));
		FileLogger.logInfo(TAG, "totalBalanceInString: " + totalBalanceInString);
		// split takes a regex, so the dot is escaped; text without a dot gives one element and an
		// empty decimal part.
		String[] values = totalBalanceInString.split("\\.");
		String balance = "", decimalPart = "";
		int balanceLenth = 0, decimalLenth = 0;

		if (values != null && values.length > 0) {
			balance = values[0];
			if (values.length > 1) {
				decimalPart = values[1]; // decimal part

			}
			balanceLenth = balance.length();
			decimalLenth = decimalPart.length();
			// Keeps only the last five integer digits because there are only five integer slots;
			// 1234567 becomes 34567.
			if (balanceLenth > 5) {
				int charToRemove = balanceLenth - 5;
				balance = balance.substring(charToRemove);
				balanceLenth = balance.length(); // update length for integer
			}

			// An empty or unparsable decimalSupport config becomes 0, which shows no decimals
			// while the counter is running.
			String getDecimalSupport = configManager.getParam(ConfigParams.ParamKey.decimalSupport);
			int decimalSupport = 0;
			if (!TextUtils.isEmpty(getDecimalSupport)) {
				try {
					decimalSupport = Integer.parseInt(getDecimalSupport);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			// Each branch ends with decimalSupport equal to the number of decimal characters kept,
			// which showDecimalDigits then uses as a count.
			if (runningRate <= 0) {
				decimalSupport = 2;
				if (decimalLenth > decimalSupport) {
					decimalPart = decimalPart.substring(0, decimalSupport);
				} else {
					decimalSupport = decimalLenth;
				}
			} else if (decimalSupport > 5) {
				decimalSupport = 5;
				if (decimalLenth > decimalSupport) {
					decimalPart = decimalPart.substring(0, decimalSupport);
				} else {
					decimalSupport = decimalLenth;
				}
			} else {
				if (decimalLenth > decimalSupport) {
					decimalPart = decimalPart.substring(0, decimalSupport);
				} else {
					decimalSupport = decimalLenth;
				}

			}

			// Slot visibility and tags are set first, then the unit text; flushCounterTags applies
			// every tagged digit in one pass at the end.
			showIntegerDigits(balanceLenth, balance);
			showDecimalDigits(decimalSupport, decimalPart);
			unitText.setText(unitLabel);
			flushCounterTags();
		}
	}

	/**
	 * Parses each queued view's tag as an int and passes it to setDigit. A null tag is skipped,
	 * and a non-numeric tag has its stack trace printed and is skipped. Clearing the list
	 * afterwards makes the next pass start empty.
	 */
	private void flushCounterTags() {

		int length = pendingCounterViews.size();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				Object tag = pendingCounterViews.get(i).getTag();
				if (tag != null) {
					try {
						pendingCounterViews.get(i).setDigit((Integer.parseInt(tag.toString())));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

			}
			pendingCounterViews.clear();
		}
	}

	/**
	 * Shows the first decimalSupport characters of decimalPart in slots 5 onward and hides the
	 * rest; with a count of 0 the dot is hidden as well. displayBalance ensures decimalPart has
	 * exactly decimalSupport characters, so the default case reads exactly five.
	 */
	private void showDecimalDigits(int decimalSupport, String decimalPart) {
		switch (decimalSupport) {
		case 0:
			dotView.setVisibility(View.GONE);
			setDecimalDigitSlot(false, counterTextView5, counterContainer5, null);
			setDecimalDigitSlot(false, counterTextView6, counterContainer6, null);
			setDecimalDigitSlot(false, counterTextView7, counterContainer7, null);
			setDecimalDigitSlot(false, counterTextView8, counterContainer8, null);
			setDecimalDigitSlot(false, counterTextView9, counterContainer9, null);
			break;
		case 1:
			dotView.setVisibility(View.VISIBLE);
			setDecimalDigitSlot(true, counterTextView5, counterContainer5, String.valueOf(decimalPart.charAt(0)));
			setDecimalDigitSlot(false, counterTextView6, counterContainer6, null);
			setDecimalDigitSlot(false, counterTextView7, counterContainer7, null);
			setDecimalDigitSlot(false, counterTextView8, counterContainer8, null);
			setDecimalDigitSlot(false, counterTextView9, counterContainer9, null);
			break;
		case 2:
			dotView.setVisibility(View.VISIBLE);
			setDecimalDigitSlot(true, counterTextView5, counterContainer5, String.valueOf(decimalPart.charAt(0)));
			setDecimalDigitSlot(true, counterTextView6, counterContainer6, String.valueOf(decimalPart.charAt(1)));
			setDecimalDigitSlot(false, counterTextView7, counterContainer7, null);
			setDecimalDigitSlot(false, counterTextView8, counterContainer8, null);
			setDecimalDigitSlot(false, counterTextView9, counterContainer9, null);
			break;
		case 3:
			dotView.setVisibility(View.VISIBLE);
			setDecimalDigitSlot(true, counterTextView5, counterContainer5, String.valueOf(decimalPart.charAt(0)));
			setDecimalDigitSlot(true, counterTextView6, counterContainer6, String.valueOf(decimalPart.charAt(1)));
			setDecimalDigitSlot(true, counterTextView7, counterContainer7, String.valueOf(decimalPart.charAt(2)));
			setDecimalDigitSlot(false, counterTextView8, counterContainer8, null);
			setDecimalDigitSlot(false, counterTextView9, counterContainer9, null);
			break;
		case 4:
			dotView.setVisibility(View.VISIBLE);
			setDecimalDigitSlot(true, counterTextView5, counterContainer5, String.valueOf(decimalPart.charAt(0)));
			setDecimalDigitSlot(true, counterTextView6, counterContainer6, String.valueOf(decimalPart.charAt(1)));
			setDecimalDigitSlot(true, counterTextView7, counterContainer7, String.valueOf(decimalPart.charAt(2)));
			setDecimalDigitSlot(true, counterTextView8, counterContainer8, String.valueOf(decimalPart.charAt(3)));
			setDecimalDigitSlot(false, counterTextView9, counterContainer9, null);
			break;
		default:
			dotView.setVisibility(View.VISIBLE);
			setDecimalDigitSlot(true, counterTextView5, counterContainer5, String.valueOf(decimalPart.charAt(0)));
			setDecimalDigitSlot(true, counterTextView6, counterContainer6, String.valueOf(decimalPart.charAt(1)));
			setDecimalDigitSlot(true, counterTextView7, counterContainer7, String.valueOf(decimalPart.charAt(2)));
			setDecimalDigitSlot(true, counterTextView8, counterContainer8, String.valueOf(decimalPart.charAt(3)));
			setDecimalDigitSlot(true, counterTextView9, counterContainer9, String.valueOf(decimalPart.charAt(4)));
			break;
		}

	}

	/**
	 * Hidden slots are not queued and keep their old tag; only visible slots join
	 * pendingCounterViews with their digit.
	 */
	private void setDecimalDigitSlot(boolean visibilty, CounterTextView textView, RelativeLayout container,
			String tagValue) {
		container.setVisibility(visibilty ? View.VISIBLE : View.GONE);
		if (visibilty) {
			pendingCounterViews.add(textView);
			textView.setTag(tagValue);
		}
	}

	/**
	 * Right-aligns the integer part, so its last digit always goes into slot 4 and unused leading
	 * slots are hidden. Example: "42" fills slots 3 and 4 and hides slots 0 to 2. An empty part
	 * shows a single 0, and the default case sees exactly five digits because displayBalance has
	 * already trimmed the part.
	 */
	private void showIntegerDigits(int length, String balance) {
		switch (length) {
		case 0:
			setIntegerDigitSlot(false, counterTextView0, counterContainer0, null);
			setIntegerDigitSlot(false, counterTextView1, counterContainer1, null);
			setIntegerDigitSlot(false, counterTextView2, counterContainer2, null);
			setIntegerDigitSlot(false, counterTextView3, counterContainer3, null);
			setIntegerDigitSlot(true, counterTextView4, counterContainer4, "0");
			break;
		case 1:
			setIntegerDigitSlot(false, counterTextView0, counterContainer0, null);
			setIntegerDigitSlot(false, counterTextView1, counterContainer1, null);
			setIntegerDigitSlot(false, counterTextView2, counterContainer2, null);
			setIntegerDigitSlot(false, counterTextView3, counterContainer3, null);
			setIntegerDigitSlot(true, counterTextView4, counterContainer4, String.valueOf(balance.charAt(0)));
			break;
		case 2:
			setIntegerDigitSlot(false, counterTextView0, counterContainer0, null);
			setIntegerDigitSlot(false, counterTextView1, counterContainer1, null);
			setIntegerDigitSlot(false, counterTextView2, counterContainer2, null);
			setIntegerDigitSlot(true, counterTextView3, counterContainer3, String.valueOf(balance.charAt(0)));
			setIntegerDigitSlot(true, counterTextView4, counterContainer4, String.valueOf(balance.charAt(1)));

			break;
		case 3:
			setIntegerDigitSlot(false, counterTextView0, counterContainer0, null);
			setIntegerDigitSlot(false, counterTextView1, counterContainer1, null);
			setIntegerDigitSlot(true, counterTextView2, counterContainer2, String.valueOf(balance.charAt(0)));
			setIntegerDigitSlot(true, counterTextView3, counterContainer3, String.valueOf(balance.charAt(1)));
			setIntegerDigitSlot(true, counterTextView4, counterContainer4, String.valueOf(balance.charAt(2)));

			break;
		case 4:
			setIntegerDigitSlot(false, counterTextView0, counterContainer0, null);
			setIntegerDigitSlot(true, counterTextView1, counterContainer1, String.valueOf(balance.charAt(0)));
			setIntegerDigitSlot(true, counterTextView2, counterContainer2, String.valueOf(balance.charAt(1)));
			setIntegerDigitSlot(true, counterTextView3, counterContainer3, String.valueOf(balance.charAt(2)));
			setIntegerDigitSlot(true, counterTextView4, counterContainer4, String.valueOf(balance.charAt(3)));
			break;
		default:
			setIntegerDigitSlot(true, counterTextView0, counterContainer0, String.valueOf(balance.charAt(0)));
			setIntegerDigitSlot(true, counterTextView1, counterContainer1, String.valueOf(balance.charAt(1)));
			setIntegerDigitSlot(true, counterTextView2, counterContainer2, String.valueOf(balance.charAt(2)));
			setIntegerDigitSlot(true, counterTextView3, counterContainer3, String.valueOf(balance.charAt(3)));
			setIntegerDigitSlot(true, counterTextView4, counterContainer4, String.valueOf(balance.charAt(4)));
			break;
		}
	}

	/**
	 * Works the same way as setDecimalDigitSlot, applied to the integer slots 0 to 4.
	 */
	private void setIntegerDigitSlot(boolean visibilty, CounterTextView textView, RelativeLayout container,
			String tagValue) {
		container.setVisibility(visibilty ? View.VISIBLE : View.GONE);
		if (visibilty) {
			pendingCounterViews.add(textView);
			textView.setTag(tagValue);
		}
	}

	/**
	 * Returns the number to show and sets unitLabel as a side effect. Example: 2147483648 bytes
	 * falls in the MB range and gives 2048.0. Sizes outside the range go through DataUnitConverter
	 * with 5 digits, and its value string is parsed back into a double.
	 */
	private double formatBalanceUnit(long totalBalanceBytes) {
		double balance = 0;
		// from 1 GiB up to this upper bound the balance is shown in MB
		if (totalBalanceBytes >= 1073741824L && totalBalanceBytes <= 104856551424L) {
			unitLabel = AppUtils.getStringResource(R.string.mb);
			balance = totalBalanceBytes / 1048576.0;
		} else {
			DataUnitConverter.FormattedSize formattedSize = DataUnitConverter.toReadableSizeWithDigits(
					totalBalanceBytes, null, false, false, CaseFormatter.CaseMode.NO_FORMATTING, 5, false);
			balance = Double.parseDouble(formattedSize.getValue());
			unitLabel = DataUnitConverter.getUnitLabel(formattedSize.getUnit(), false,
					CaseFormatter.CaseMode.NO_FORMATTING);
		}
		return balance;
	}

}
