/*
 * An activity that shows one confirm-only alert, with text taken from its launching intent. The
 * text is either a fixed message picked by a numeric "diagId" extra or free text from the
 * "errorMsg" extra. When the intent also carries a login-error JSON string under
 * BUNDLE_LOGIN_ERROR_JSONSTRING, that string goes to JSONManager.invokeOnLoginFail once the
 * activity finishes. This happens whether the user taps confirm or presses back, so the failure
 * callback fires only after the alert has been dismissed.
 */
package com.brareno.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brareno.core.internal.util.PPLog;
import com.brareno.ui.R;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;

public class PPAlertDialog extends Activity {
    public static final int DIAG_TOKEN_EXPIRED_ERROR = 921;
    public static final int DIAG_PASSWD_ERROR = 922;
    public static final int DIAG_EMAIL_ERROR = 923;
    public static final int DIAG_BOTH_ERROR = 924;
    public static final int DIAG_NETWORK_ERROR = 911;
    public static final int DIAG_PROCESS_ERROR = 912;
    public static final int DIAG_DEFAULT_ERROR = 900;
    public static final int DIAG_PASSWD_CONFIRM_ERROR = 933;

    public static final int DIAG_LOGIN_ERROR = 931;


    public static final int DIAG_CAPTCHAR_ERROR = 932;
    public static final int DIAG_PMANG_EULA_NOT_CHECK = 941;

    public static final String BUNDLE_LOGIN_ERROR_JSONSTRING = "BUNDLE_LOGIN_ERROR_JSONSTRING";
    /**
     * Stays "" unless onCreate reads the extra. It becomes null when the intent lacks that extra,
     * which is why finish checks for null as well as length.
     */
    private String loginErrorJsonstring = "";
    /**
     * Maps a diag code to a string resource. PROCESS and DEFAULT share the generic failure text,
     * and an unlisted code such as 999 falls to the default branch and gets that same
     * pp_err_message_fail text instead of failing.
     */
    private int getErrorDiagMsgId(int diagId){
    	int resId = 0;
    	switch (diagId) {
    	case DIAG_TOKEN_EXPIRED_ERROR:
    		resId = R.string.pp_err_token_expired;
    		break;
    	case DIAG_EMAIL_ERROR:
    		resId = R.string.pp_login_blank_email;
    		break;
    	case DIAG_PASSWD_ERROR:
    		resId = R.string.pp_login_blank_password;
    		break;
    	case DIAG_BOTH_ERROR:
    		resId = R.string.pp_login_blank;
    		break;
    	case DIAG_NETWORK_ERROR:
    		resId = R.string.pp_error_network_diag;
    		break;
    	case DIAG_PROCESS_ERROR:
    	case DIAG_DEFAULT_ERROR:
    		resId = R.string.pp_err_message_fail;
    		break;
    	case DIAG_LOGIN_ERROR:
            resId = R.string.pp_login_fail;
            break;
            case DIAG_CAPTCHAR_ERROR:
            resId = R.string.pp_captchar_error;
            break;
        case DIAG_PMANG_EULA_NOT_CHECK:
            resId = R.string.pp_pmang_eula_not_check_msg;
            break;
        case DIAG_PASSWD_CONFIRM_ERROR:
    		resId = R.string.pp_error_reset_password_confirm;
    		break;
    	default:
    		resId = R.string.pp_err_message_fail;
    		break;
    	}
    	return resId;
    }
    
    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish, so the login-fail callback follows closing the activity. It is
        // skipped when the JSON string is null or empty.
        if(loginErrorJsonstring != null && loginErrorJsonstring.length() > 0) JSONManager.invokeOnLoginFail(loginErrorJsonstring);
    }
    
    /**
     * Activity's default back handling finishes the activity, which runs the finish override
     * above; the dialog created in onCreate is then dismissed explicitly.
     */
    public void onBackPressed() {
        super.onBackPressed();
        dialog.dismiss();
    }

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        PPLog.d("pplus_alert", "alert onCreate");

        String text = "";
        
        if(getIntent() != null){
            int diagId = getIntent().getIntExtra("diagId", 0);
            
            // A nonzero diagId wins. A missing extra reads as 0, and then the errorMsg extra is
            // used, which may itself be null.
            if(diagId != 0){
            	text = getString(getErrorDiagMsgId(diagId));
            }
            else{
                text = getIntent().getStringExtra("errorMsg");
            }
            loginErrorJsonstring = getIntent().getStringExtra(BUNDLE_LOGIN_ERROR_JSONSTRING);
        }else {
            text = getString(R.string.pp_pmang_error_msg_unknown_login_error);
        }

        // A single button labelled pp_confirm; tapping it dismisses the dialog and finishes the
        // activity, which triggers the callback in finish.
        dialog = UIHelper.makeConfirmDiag(this, text, false, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        }, R.string.pp_confirm);
        // Blocks dismissal by an outside touch, so only confirm or back closes the alert.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        
    }
}
