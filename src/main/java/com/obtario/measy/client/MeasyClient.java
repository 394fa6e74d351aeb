/*
 * Checks merchant and transaction parameters, then starts a payment gate activity for a result.
 * The price, product name, transaction number, production flag and the host app's label travel to
 * it as intent extras. The constructor stores the account, key, service code and calling activity,
 * and looks up the app label once. isRequireUI picks the UI or the non-UI gate, so it must be
 * called before executeTrx to affect that call. The reply reaches the calling activity's
 * onActivityResult under REQUESTCODE_EXECUTE_TRX. After release, executeTrx throws until a new
 * client is built.
 */
package com.obtario.measy.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.obtario.measy2app.GateActivity;
import com.obtario.measy2app.GateNonUIActivity;
import com.obtario.measy2app.util.DeviceChecker;

public class MeasyClient {

    private String account;
    private String appKey;
    private String serviceCode;

    private Activity activity;
    /**
     * Resolved once in the constructor, and sent with every transaction as PARAM_APPLICATIONNAME.
     */
    private String appLabel;
    /**
     * Defaults to true in the constructor, which selects GateActivity.
     */
    private boolean requireUi;
    private PackageManager packageManager;

    /**
     * Extra keys that executeTrx writes into the gate intent; each value is stored under exactly
     * one of these names.
     */
    public static final String PARAM_ACCOUNT = "param_account";
    public static final String PARAM_APPKEY = "param_appkey";
    public static final String PARAM_SERVICECODE = "param_servicecode";
    public static final String PARAM_PRICE = "param_price";
    public static final String PARAM_PRODUCTNAME = "param_productname";
    public static final String PARAM_TRXNO = "param_trxno";
    public static final String PARAM_PRODUCTION = "param_production";
    public static final String PARAM_APPLICATIONNAME = "param_applicationname";

    /**
     * Passed to startActivityForResult; callers compare the requestCode in onActivityResult
     * against it to recognise the gate's reply.
     */
    public static final int REQUESTCODE_EXECUTE_TRX = 55968;

    public static final int TRX_RESULT_STATUS_SUCCESS = 200;
    public static final int TRX_RESULT_STATUS_SYSTEM_UNAVAILABLE = 500;
    public static final int TRX_RESULT_STATUS_USER_CANCEL = 201;

    public static final int TRX_RESULT_ERROR_OP = 101;
    public static final int TRX_RESULT_ERROR_PAYMENT_NOT_SUPPORT = 102;
    public static final int TRX_RESULT_ERROR_OVER_CREDIT = 103;
    public static final int TRX_RESULT_ERROR_USER_AUTHORIZED = 104;
    public static final int TRX_RESULT_ERROR_USER_AUTHENTICATED = 105;
    public static final int TRX_RESULT_ERROR_USER_FEEDBACK = 106;
    public static final int TRX_RESULT_ERROR_USER_CONFIRM_IMSI = 107;
    public static final int TRX_RESULT_ERROR_USER_AUTHENTICATED_PASSWORD = 108;
    public static final int TRX_RESULT_ERROR_APPKEY_INVALID = 109;
    public static final int TRX_RESULT_ERROR_NONACTIVE = 110;
    public static final int TRX_RESULT_ERROR_TRX_EXPIRED = 100;

    public static final int TRX_RESULT_ERROR_PARAM_INVALID = 400;
    public static final int TRX_RESULT_ERROR_NON_SIM = 401;
    public static final int TRX_RESULT_ERROR_NETWORK = 402;
    public static final int TRX_RESULT_ERROR_MSISDN_CONFIRM = 403;
    public static final int TRX_RESULT_ERROR_EMULATOR = 404;
    public static final int TRX_RESULT_ERROR_COUNTRY = 405;
    public static final int TRX_RESULT_ERROR_INTERRUPT = 998;
    public static final int TRX_RESULT_ERROR_UNKNOWN = 999;

    /**
     * Keys of the extras in the result intent, one for the caller's transaction number and one for
     * the measy transaction number.
     */
    public static final String TRX_RESULT_PARAM_TRXNO = "trx_result_param_trxno";
    public static final String TRX_RESULT_PARAM_MEASY_TRXNO = "trx_result_param_measy_trxno";

    /**
     * The activity must be non-null here, because its application context is dereferenced at once;
     * executeTrx's own null check only covers a client cleared by release.
     */
    public MeasyClient(String account, String appkey, String serviceCode, Activity activity) {

        this.account = account;
        this.appKey = appkey;
        this.serviceCode = serviceCode;
        this.activity = activity;

        this.packageManager = activity.getApplicationContext().getPackageManager();

        this.requireUi = true;

        ApplicationInfo ai;
        try {
            // Flags of 0 are enough, since only the label is read from the ApplicationInfo.
            ai = packageManager.getApplicationInfo(activity.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // If the lookup fails, the literal "(unknown)" becomes the label instead.
        this.appLabel = (String) (ai != null ? packageManager.getApplicationLabel(ai) : "(unknown)");
    }

    public static String getVersion() {
        return "2.6";
    }

    public void executeTrx(final String trxNo, final double price, final String productName, final boolean production)
            throws MeasyException {

        // check params
        if (TextUtils.isEmpty(this.account) || TextUtils.isEmpty(this.appKey) || this.activity == null) {
            // throw exception cause the params not exist
            throw new MeasyException("executeTrx", "error_param_not_exist", "error_param_not_exist");
        }

        // Zero and negative prices are rejected; for example, price 0.0 throws
        // error_param_invalid, while 0.01 passes.
        if (TextUtils.isEmpty(trxNo) || price <= 0 || TextUtils.isEmpty(productName)) {
            // throw exception cause the params are invalid
            throw new MeasyException("executeTrx", "error_param_invalid", "error_param_invalid");
        }

        Intent intent;
        // The choice is read at call time, so an isRequireUI call made between two transactions
        // changes only the later one.
        if (this.requireUi) {
            intent = new Intent(this.activity, GateActivity.class);
        } else {
            intent = new Intent(this.activity, GateNonUIActivity.class);
        }
        intent.putExtra(PARAM_ACCOUNT, this.account);
        intent.putExtra(PARAM_APPKEY, this.appKey);
        intent.putExtra(PARAM_SERVICECODE, this.serviceCode);
        // Stored as a double extra, so the receiving side has to read it with getDoubleExtra.
        intent.putExtra(PARAM_PRICE, price);
        intent.putExtra(PARAM_PRODUCTNAME, productName);
        intent.putExtra(PARAM_TRXNO, trxNo);
        intent.putExtra(PARAM_PRODUCTION, production);
        intent.putExtra(PARAM_APPLICATIONNAME, this.appLabel);

        // The result is delivered to this activity's onActivityResult with requestCode 55968.
        this.activity.startActivityForResult(intent, REQUESTCODE_EXECUTE_TRX);
    }

    /**
     * Clears the credentials and the activity but keeps packageManager and appLabel, so a later
     * executeTrx fails its first check with error_param_not_exist.
     */
    public void release() {
        this.account = null;
        this.appKey = null;
        this.serviceCode = null;
        this.activity = null;
    }

    /**
     * Returns true only when three checks pass: the checker supports the device, the SIM mcc
     * equals "466", and the operator code is empty or starts with "466". For example, mcc "466"
     * with operator "46692" gives true, and operator "31026" gives false.
     */
    public boolean isValidEnv() {

        boolean b = false;

        final DeviceChecker checker = DeviceChecker.getInstance(this.activity);
        if (!checker.isSupported(this.activity)) {
            return b;
        }

        if (!"466".equals(checker.simInfo.mcc)) {
            return b;
        }

        final String ard = checker.simInfo.operatorCode;
        // An empty or null operator code is accepted, so only a non-empty code with a different
        // prefix fails.
        if (!TextUtils.isEmpty(ard) && !ard.startsWith("466")) {
            return b;
        }

        b = true;
        return b;
    }

    /**
     * Set false to start the gate without UI.
     *
     * @param b whether the UI gate is used
     */
    public void isRequireUI(final boolean b) {
        this.requireUi = b;
    }

}
