/*
 * Maps a numeric device result code to display text: known codes pick a string resource through
 * the application instance, and any other code falls back to the code written as a signed byte.
 */
package com.huawei.pv.inverterapp.util;

import com.huawei.pv.inverterapp.R;

public class ErrorCodeText {
    /**
     * Codes 2, 3, 4 and 6 and the listed negative codes each select one resource string, with -96
     * and -91 sharing lic_sn_unmatch. Resources are read through MyApplication.getInstance(), so
     * that instance must exist before this is called.
     */
    public static String getErrorMessage(int errorCode) {
        String errorMsg = "";
        switch (errorCode) {
            case 2:
                errorMsg = MyApplication.getInstance().getResources().getString(R.string.runing_broken);
                break;
            case 3:
                errorMsg = MyApplication.getInstance().getResources().getString(R.string.runing_all_broken);
                break;
            case 4:
                errorMsg = MyApplication.getInstance().getResources()
                        .getString(R.string.fail_not_enemgry);
                break;
            case 6:
                errorMsg = MyApplication.getInstance().getResources()
                        .getString(R.string.fail_device_busy);
                break;
            case -128:
                errorMsg = MyApplication.getInstance().getResources()
                        .getString(R.string.fail_not_author);
                break;
            case -86:
                errorMsg = MyApplication.getInstance().getResources()
                        .getString(R.string.lic_not_exit);
                break;
            case -93:
                errorMsg = MyApplication.getInstance().getResources()
                        .getString(R.string.lic_not_effective);
                break;
            case -92:
                errorMsg = MyApplication.getInstance().getResources()
                        .getString(R.string.lic_fail_cancle);
                break;
            case -95:
                errorMsg = MyApplication.getInstance().getResources()
                        .getString(R.string.lic_over_date);
                break;
            case -94:
                errorMsg = MyApplication.getInstance().getResources()
                        .getString(R.string.lic_file_exception);
                break;
            case -96:
            case -91:
                errorMsg = MyApplication.getInstance().getResources()
                        .getString(R.string.lic_sn_unmatch);
                break;
            default:
                // The cast keeps only the low eight bits and reads them as signed, so 200 becomes
                // "-56", 256 becomes "0" and 5 stays "5".
                errorMsg = "" + ((byte) errorCode);
        }
        return errorMsg;
    }
}
