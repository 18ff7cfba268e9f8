/*
 * Turns a numeric device error code into a localized message from the app resources. The code
 * passes down a chain of private switch methods, each of which answers a few codes and hands every
 * other code to the next. The chain starts with the negative license codes and ends in
 * errorCodeToMsg, which prints the code itself as a number. Many codes pick a different string
 * when MyApplication reports the equipment version "v3", and that version is read again on every
 * lookup. Code 4 on other equipment also queries the device status before choosing its text.
 */
package com.huawei.pv.inverterapp.protocol.model2;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.LogUtils;

/**
 * maps device error codes to messages
 */
public class ErrorCodeMessages {
    /**
     * Returns the localized message for a device error code; unknown codes are
     * returned as their signed byte value.
     *
     * @param errorCode the error code
     * @return error message
     */
    public static String getErrorMessage(int errorCode) {
        // Stays empty for codes -91, -86 and -85 when the equipment version is not "v3", because
        // those cases assign nothing otherwise. Callers then get "" rather than the numeric
        // fallback.
        String message = "";
        switch (errorCode) {
            case -96:
                // Each license code from -96 to -92 has one string for "v3" equipment and a
                // different one for all other versions.
                if ("v3".equals(MyApplication.getEquipVersion())) {
                    message = MyApplication.getInstance().getResources().getString(R.string.lic_sn_unmatch);
                } else {
                    message = MyApplication.getInstance().getResources().getString(R.string.sn_unmatch);
                }
                break;
            case -95:
                if ("v3".equals(MyApplication.getEquipVersion())) {
                    message = MyApplication.getInstance().getResources().getString(R.string.lic_over_date);
                } else {
                    message = MyApplication.getInstance().getResources().getString(R.string.license_past);
                }
                break;
            case -94:
                if ("v3".equals(MyApplication.getEquipVersion())) {
                    message = MyApplication.getInstance().getResources().getString(R.string.lic_file_exception);
                } else {
                    message = MyApplication.getInstance().getResources().getString(R.string.fail_licence);
                }
                break;
            case -93:
                if ("v3".equals(MyApplication.getEquipVersion())) {
                    message = MyApplication.getInstance().getResources().getString(R.string.lic_not_effective);
                } else {
                    message = MyApplication.getInstance().getResources().getString(R.string.invaild_des);
                }
                break;
            case -92:
                if ("v3".equals(MyApplication.getEquipVersion())) {
                    message = MyApplication.getInstance().getResources().getString(R.string.lic_fail_cancle);
                } else {
                    message = MyApplication.getInstance().getResources().getString(R.string.has_cancle_licence);
                }
                break;
            case -91:
                if ("v3".equals(MyApplication.getEquipVersion())) {
                    // On "v3" equipment this shows the same serial-mismatch text as -96.
                    message = MyApplication.getInstance().getResources().getString(R.string.lic_sn_unmatch);
                }
                break;
            case -86:
                if ("v3".equals(MyApplication.getEquipVersion())) {
                    message = MyApplication.getInstance().getResources().getString(R.string.lic_not_exit);
                }
                break;
            case -85:
                if ("v3".equals(MyApplication.getEquipVersion())) {
                    message = MyApplication.getInstance().getResources().getString(R.string.device_unauthor);
                }
                break;
            // Any code not listed above goes down the chain, including -128 and every non-negative
            // code. Only codes named in one of the later switches get a worded message.
            default:
                message = errorCodeToMessage(errorCode);
                break;
        }
        return message;
    }

    private static String errorCodeToMessage(int errorCode) {
        switch (errorCode) {
            case 0:
                // Code 0 is the response timeout. A code such as 256 never arrives here as 0,
                // because the byte cast happens only at the end of the chain.
                return MyApplication.getInstance().getResources().getString(R.string.response_timeout_msg);
            case 1:
                return MyApplication.getInstance().getResources().getString(R.string.setting);
            case 2:
                if ("v3".equals(MyApplication.getEquipVersion())) {
                    return MyApplication.getInstance().getResources().getString(R.string.fail_not_support);
                }
                return MyApplication.getInstance().getResources().getString(R.string.illegal_address_msg);
            case 3:
                return errorCode3ToMsg();
            case 4:
                // Code 4 can trigger a device status query and can produce an empty string; see
                // errorCode4ToMsg.
                return errorCode4ToMsg();

            case 5:
                return MyApplication.getInstance().getResources().getString(R.string.internal_empty_msg);
            case 6:
                if ("v3".equals(MyApplication.getEquipVersion())) {
                    return MyApplication.getInstance().getResources().getString(R.string.fail_device_busy);
                }
                return MyApplication.getInstance().getResources().getString(R.string.internal_code_error_msg);

            default:
                return errorCodeToError(errorCode);
        }
    }


    /**
     * Handles codes 7 to 11. Codes 12 to 14 are not listed in any later switch, so they end as
     * plain numeric text.
     */
    private static String errorCodeToError(int errorCode) {
        String string = null;
        switch (errorCode) {
            case 7:
                string = MyApplication.getInstance().getResources().getString(R.string.failed_internal_msg);
                break;
            case 8:
                string = MyApplication.getInstance().getResources().getString(R.string.failure_space_app_msg);
                break;
            case 9:
                string = MyApplication.getInstance().getResources().getString(R.string.failed_allocate_memory_msg);
                break;
            case 10:
                string = MyApplication.getInstance().getResources().getString(R.string.register_mapping_failed_msg);
                break;
            case 11:
                string = MyApplication.getInstance().getResources().getString(R.string.internal_error_msg_number_msg);
                break;
            default:
                string = errorCodeToTimeOut(errorCode);
                break;
        }
        return string;
    }


    /**
     * Handles codes 15 to 18 and passes every other code to errorCodeToTis.
     */
    private static String errorCodeToTimeOut(int errorCode) {
        String string = "";
        switch (errorCode) {
            case 15:
                string = MyApplication.getInstance().getResources().getString(R.string.send_fail);
                break;
            case 16:
                string = MyApplication.getInstance().getResources().getString(R.string.device_address_error_msg);
                break;
            case 17:
                string = MyApplication.getInstance().getResources().getString(R.string.faile_get_data_msg);
                break;
            case 18:
                string = MyApplication.getInstance().getResources().getString(R.string.faile_write_data_msg);
                break;
            default:
                string = errorCodeToTis(errorCode);
                break;
        }
        return string;
    }

    /**
     * Handles 34, 50 and 51. The other upload codes 30, 32, 33, 48 and 49 are listed in
     * errorCodeToEt, so a new code must go into some switch that is reached before errorCodeToMsg.
     */
    private static String errorCodeToTis(int errorCode) {
        String str = "";
        switch (errorCode) {
            case 34:
                str = MyApplication.getInstance().getResources().getString(R.string.frame_number_upload_erro_msg);
                break;
            case 50:
                str = MyApplication.getInstance().getResources().getString(R.string.wait_some_time_to_upgrade_msg);
                break;
            case 51:
                str = MyApplication.getInstance().getResources().getString(R.string.upgrade_failed);
                break;
            default:
                str = errorCodeToEt(errorCode);
                break;
        }
        return str;
    }

    private static String errorCodeToMsg(int errorCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        // The byte cast keeps only the low 8 bits as a signed value. For example, 200 becomes
        // "-56", 300 becomes "44" and 128 becomes "-128".
        sb.append((int) ((byte) errorCode));
        return sb.toString();
    }

    private static String errorCode3ToMsg() {
        String string;
        if ("v3".equals(MyApplication.getEquipVersion())) {
            string = MyApplication.getInstance().getResources().getString(R.string.fail_confirm_parame);
        } else {
            string = MyApplication.getInstance().getResources().getString(R.string.illegal_value_msg);
        }
        return string;
    }

    /**
     * deal with error code 4
     *
     * @return error message
     */
    private static String errorCode4ToMsg() {
        // On non-v3 equipment the result stays empty unless the status read succeeds and reports
        // updateStatus "0". A failed read or any other status leaves the caller with an empty
        // message.
        String string = "";
        if ("v3".equals(MyApplication.getEquipVersion())) {
            string = MyApplication.getInstance().getResources().getString(R.string.fail_not_enemgry);
        } else {
            // Queries DeviceCapabilityService with the current activity every time code 4 is
            // looked up, so the text depends on the device state at that moment.
            RegisterData result = DeviceCapabilityService.getSlStatusResult(InverterConfig.getCurrentActivity());
            if (result.isSuccess()) {
                String updateStatus = result.getCompoundReadsData().get("updateStatus");
                if ("0".equals(updateStatus)) {
                    LogUtils.logInfo("sl updateStatus is busy :" + updateStatus);
                    string = MyApplication.getInstance().getResources().getString(R.string.from_node_failure_msg);
                }
            }
        }

        return string;
    }

    private static String errorCodeToEt(int errorCode) {
        String string = "";
        switch (errorCode) {
            case 65:
                string = MyApplication.getInstance().getResources().getString(R.string.from_device_fail);
                break;
            case 66:
                string = MyApplication.getInstance().getResources().getString(R.string.from_the_device_not_exist_msg);
                break;
            case 68:
                string = MyApplication.getInstance().getResources().getString(R.string.get_error_msg);
                break;
            case 30:
                string = MyApplication.getInstance().getResources().getString(R.string.get_form_error_hint);
                break;
            case 32:
                string = MyApplication.getInstance().getResources().getString(R.string.file_upload_type_error_msg);
                break;
            case 33:
                string = MyApplication.getInstance().getResources().getString(R.string.upload_file_data_prepared_msg);
                break;
            case 49:
                // Code 49 shares the prepared-data message with code 33.
                string = MyApplication.getInstance().getResources().getString(R.string.upload_file_data_prepared_msg);
                break;
            case 48:
                string = MyApplication.getInstance().getResources().getString(R.string.upgrade_not_need);
                break;
            case 64:
                string = MyApplication.getInstance().getResources().getString(R.string.get_timeout_from_device_msg);
                break;
            default:
                string = errorCodeToGts(errorCode);
                break;
        }
        return string;
    }

    private static String errorCodeToGts(int errorCode) {
        String string;
        // -128 reaches this method only through the chain, because the switch in getErrorMessage
        // lists no code below -96.
        if (errorCode == -128) {
            if ("v3".equals(MyApplication.getEquipVersion())) {
                string = MyApplication.getInstance().getResources().getString(R.string.fail_not_author);
            } else {
                string = MyApplication.getInstance().getResources().getString(R.string.power_msg);
            }
        } else if (errorCode == 52 || errorCode == 60) {
            // Codes 52 and 60 both map to the file-import failure text.
            string = MyApplication.getInstance().getResources().getString(R.string.file_import_fail);
        } else {
            // Every code not matched anywhere in the chain ends here and becomes its signed byte
            // value as text.
            string = errorCodeToMsg(errorCode);
        }
        return string;
    }
}
