package com.meltario.freeway.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BaseFreewayApplicationLib;
import com.meltario.freeway.android.CatalogManager;
import com.meltario.freeway.android.DenominationListener;
import com.meltario.freeway.android.PreferenceStore;
import com.meltario.freeway.android.R;
import com.meltario.freeway.android.TopUpDenominationManager;
import com.meltario.freeway.android.TopUpStatusManager;
import com.meltario.freeway.android.amounts.AmountFilter;
import com.meltario.freeway.android.catalog.TopUpManager;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.freeway.android.offers.OperatorItem;
import com.meltario.freeway.android.offers.OperatorSpinnerAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Top-up screen: the user picks an operator and an amount from the loaded denominations and
 * submits the top-up for the signed-in number. A submitted top-up stays pending (its id in
 * PENDING_TOPUP_ID) until its status is polled to a final state.
 */
public class TopUpActivity extends BaseActivity implements DenominationListener {

    static final String TAG = LogTags.formatMessage(LogTags.LogModule.COMMON_UI, "TopUpActivity");

    String phoneNumber;
    String voucherCode;
    String amount;
    String dataAmount;
    String dataSize;
    long dataBytes;
    String topupOption;
    List<OperatorItem> operators = new ArrayList<>();
    String operatorName;
    String operatorCode;
    int operatorType;
    List<AmountFilter.AmountItem> amounts;
    List<AmountFilter.AmountItem> filteredAmounts = new ArrayList<>();
    String selectedAmountCode;
    String denominationId;
    boolean submitting;

    final TopUpDenominationManager denominationStore = Injector.get(TopUpDenominationManager.class);
    final TopUpStatusManager dataRefresher = Injector.get(TopUpStatusManager.class);
    final CatalogManager catalogManager = Injector.get(CatalogManager.class);
    final MetricsTracker metricsTracker = Injector.get(MetricsTracker.class);

    Button submitButton;
    Button checkStatusButton;
    TextView errorText;
    TextView amountText;
    TextView dataText;
    TextView operatorNameText;
    TextView changeOperatorText;
    View operatorHintView;
    View resultLayout;
    View pendingLayout;
    private TextView balanceText;
    private TextView pinText;
    ListPopupWindow amountPopup;
    ListPopupWindow operatorPopup;
    private ArrayAdapter<AmountFilter.AmountItem> amountAdapter;
    private final TopUpAmountItemClickListener amountItemListener = new TopUpAmountItemClickListener(this);
    private final TopUpStateListener stateListener = new TopUpStateListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_up);
        View.OnClickListener clickListener = new TopUpClickListener(this);
        submitButton = (Button) findViewById(R.id.submit_btn);
        checkStatusButton = (Button) findViewById(R.id.checktopup_statusbtn);
        errorText = (TextView) findViewById(R.id.error_text);
        amountText = (TextView) findViewById(R.id.amount_text);
        dataText = (TextView) findViewById(R.id.data_text);
        operatorNameText = (TextView) findViewById(R.id.operator_name);
        changeOperatorText = (TextView) findViewById(R.id.change_operator);
        operatorHintView = findViewById(R.id.operator_hint);
        resultLayout = findViewById(R.id.result_layout);
        pendingLayout = findViewById(R.id.pending_layout);
        balanceText = (TextView) findViewById(R.id.balance_text);
        pinText = (TextView) findViewById(R.id.pin_text);
        submitButton.setOnClickListener(clickListener);
        checkStatusButton.setOnClickListener(clickListener);
        findViewById(R.id.finish_btn).setOnClickListener(clickListener);
        findViewById(R.id.back_btn).setOnClickListener(clickListener);

        phoneNumber = settings2.getString(PreferenceStore.PreferenceKey.PHONE_NUMBER, true);
        operatorPopup = new ListPopupWindow(this);
        operatorPopup.setAdapter(new OperatorSpinnerAdapter(this, operators));
        loadOperators();
        operatorPopup.setAnchorView(changeOperatorText);
        operatorPopup.setOnItemClickListener(new TopUpOperatorItemClickListener(this));
        changeOperatorText.setOnClickListener(new TopUpDialogClickListener(this));

        amountAdapter = new ArrayAdapter<>(this, R.layout.birthday_year_month, filteredAmounts);
        amountPopup = new ListPopupWindow(this);
        amountPopup.setAdapter(amountAdapter);
        amountPopup.setAnchorView(amountText);
        amountPopup.setOnItemClickListener(amountItemListener);
        amountText.setOnClickListener(new TopUpDropdownClickListener(this));

        resetForm();
        updateTopUpView();
    }

    @Override
    public void onResume() {
        super.onResume();
        catalogManager.stateHolder.addObserver(stateListener);
        denominationStore.setListener(this);
        denominationStore.refreshIfNeeded(false);
        onResumeExtra();
    }

    @Override
    protected void onPause() {
        super.onPause();
        catalogManager.stateHolder.removeObserver(stateListener);
        denominationStore.clearListener(this);
    }

    /** The operators of the loaded denominations. */
    void loadOperators() {
        operators.clear();
        for (TopUpManager.Operator operator : denominationStore.getDenominations()) {
            OperatorItem item = new OperatorItem();
            item.setName(operator.getName());
            item.setCode(operator.getId());
            item.setId(operator.getType());
            operators.add(item);
        }
    }

    /** The denominations loaded: their operators can be picked. */
    @Override
    public void onStatusChanged(boolean success) {
        if (success) {
            loadOperators();
        }
    }

    /** Shows the balance the server last reported. */
    void onResumeExtra() {
        balanceText.setText(AppUtils.concatCurrency(settings2.getString(PreferenceStore.PreferenceKey.CURRENCY, true),
                formatValue(com.meltario.freeway.android.util.UnitRates.parseRate(
                        settings2.getString(PreferenceStore.PreferenceKey.BALANCE, true)))));
    }

    /** The catalog changed, e.g. a polled top-up reached its final state. */
    void onCatalogUpdated() {
        com.meltario.smb.appsupport.FreewayUtils.setViewEnabled(checkStatusButton, true);
        checkStatusButton.setTextColor(getResources().getColor(R.color.black));
        onResumeExtra();
        updateTopUpView();
    }

    /** Clears the picked operator and amount. */
    void resetForm() {
        operatorName = null;
        operatorCode = null;
        operatorType = 0;
        amount = null;
        dataAmount = null;
        dataSize = null;
        dataBytes = 0L;
        topupOption = null;
        selectedAmountCode = null;
        denominationId = null;
        filteredAmounts.clear();
        amountAdapter.notifyDataSetChanged();
        operatorNameText.setText(null);
        amountText.setText(null);
        dataText.setVisibility(View.GONE);
        operatorHintView.setVisibility(View.VISIBLE);
        setPurchaseEnabled(false);
    }

    /** Two decimals, without trailing zeros: 5.0 gives "5", 2.5 gives "2.5". */
    String formatValue(double value) {
        return new DecimalFormat("0.##").format(value);
    }

    /** The voucher is the picked amount's denomination; without it there is nothing to buy. */
    void setPurchaseEnabled(boolean enabled) {
        voucherCode = enabled ? denominationId : null;
        submitButton.setEnabled(enabled);
    }

    /** Amounts above the maximum top-up the catalog sets are not offered. */
    int getAmountLimit() {
        int max = settings2.getInt(PreferenceStore.PreferenceKey.MAX_TOPUP, true);
        return max > 0 ? max : Integer.MAX_VALUE;
    }

    void updateAmountList() {
        amountAdapter.notifyDataSetChanged();
    }

    /** Picks the amount at the position, as a tap on its row does. */
    void selectAmount(int position) {
        ListView list = new ListView(this);
        list.setAdapter(amountAdapter);
        amountItemListener.onItemClick(list, null, position, position);
    }

    void startTopUp() {
        dataAmount = dataSize;
        topupOption = dataBytes > 0 ? denominationId : null;
        dialogManager.showProgressDialog(getResources().getString(R.string.dialog_header_alert),
                getResources().getString(R.string.dialog_laucher_activity_loading_message), 502);
        WebApiRequests.topup(new TopUpResponseHandler(this, handler, dialogManager, this, true),
                operatorCode, String.valueOf(operatorType), amount, topupOption,
                new WebApiRequests.RequestOptions(settings2, false, false), true);
    }

    /** Asks the server for the status of the given top-up ids. */
    static void checkTopUpStatus(Activity activity, String ids) {
        FileLogger.logInfo(TAG, "checkTopUpStatus " + ids);
        Injector.get(TopUpStatusManager.class).requestTopupStatus(Integer.parseInt(ids));
    }

    Map<String, Object> buildEventParams(boolean success, boolean attempted) {
        Map<String, Object> params = new HashMap<>();
        params.put(MetricsTracker.EventParam.successful.toString(), success);
        params.put(MetricsTracker.EventParam.automatic.toString(), !attempted);
        params.put(MetricsTracker.EventParam.operatorName.toString(), operatorName);
        params.put(MetricsTracker.EventParam.amount.toString(), amount);
        return params;
    }

    /** A pending top-up shows its result area (and its PIN, if any) instead of the form. */
    void updateTopUpView() {
        boolean pending = settings2.getInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID, true) > 0;
        String pin = settings2.getString(PreferenceStore.PreferenceKey.TOPUP_PIN_CODE, true);
        resultLayout.setVisibility(pending ? View.VISIBLE : View.GONE);
        pendingLayout.setVisibility(pending && !isCompleted() ? View.VISIBLE : View.GONE);
        submitButton.setVisibility(pending ? View.GONE : View.VISIBLE);
        pinText.setText(TextUtils.isEmpty(pin) ? null : pin + "\n"
                + settings2.getString(PreferenceStore.PreferenceKey.PIN_BASED_TOPUP_INSTRUCTION, true));
    }

    /** True when the pending top-up is marked completed in the catalog. */
    private boolean isCompleted() {
        int id = settings2.getInt(PreferenceStore.PreferenceKey.PENDING_TOPUP_ID, true);
        com.meltario.freeway.android.catalog.CatalogData.Content topup = catalogManager.findCampaignByIdAny(id);
        return topup != null && topup.isCompleted();
    }
}
