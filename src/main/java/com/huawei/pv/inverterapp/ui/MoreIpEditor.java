/*
 * Shows one dialog for editing an IP address, a subnet mask and a gateway held in three
 * consecutive attribute rows, then writes all three to consecutive registers on a worker thread.
 * showIpEditDialog fills three rows of four octet fields from rows pageIndex to pageIndex+2. The
 * dialog's right button joins the three strings, checks them with AttrRangeService and calls
 * applySettings. In login mode 3, if the new address falls in the current connection's subnet
 * (isSameSubnet), a warning dialog appears first, and only its positive button starts the write.
 * After all three writes succeed, the handler receives successMsgWhat.
 */
package com.huawei.pv.inverterapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.PagedResult;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.wifi.ConnectService;

import java.util.HashMap;
import java.util.List;

public class MoreIpEditor {
    Activity activity = null;
    Context context = null;
    AttrRangeService service = null;
    Handler handler = null;
    /**
     * Message code sent to the handler once every write has succeeded; chosen by the caller.
     */
    int successMsgWhat=0;
    public MoreIpEditor(Activity activity, Context context,Handler handler,AttrRangeService service,int successMsg) {
        super();
        this.activity = activity;
        this.context = context;
        this.handler=handler;
        this.service=service;
        this.successMsgWhat=successMsg;
    }

    /**
     * Rows pageIndex, pageIndex+1 and pageIndex+2 are read as IP, mask and gateway, each with a
     * dotted attr_value, so a shorter list throws. pageSize is not used for paging here; it only
     * picks which row gets focus on open. totalCount serves as the first register address.
     */
    public void showIpEditDialog(final PagedResult ipPara) {
        if (ipPara == null) {
            LogUtils.logInfo("ip para is null");
            return;
        }
        final int pageIndex = ipPara.getPageIndex();
        final List<HashMap<String, String>> para = ipPara.getRows();
        final int pageSize=ipPara.getPageSize();

        // 根据布局生成View对象
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.dialog_more_ip_edit, null);
        // Fields et1 to et4, et21 to et24 and et31 to et34 hold the octets of the IP, mask and
        // gateway rows, in that order.
        final EditText ip1Edit = (EditText) contentView.findViewById(R.id.et1);
        final EditText ip2Edit = (EditText) contentView.findViewById(R.id.et2);
        final EditText ip3Edit = (EditText) contentView.findViewById(R.id.et3);
        final EditText ip4Edit = (EditText) contentView.findViewById(R.id.et4);

        final EditText ip21Edit = (EditText) contentView.findViewById(R.id.et21);
        final EditText ip22Edit = (EditText) contentView.findViewById(R.id.et22);
        final EditText ip23Edit = (EditText) contentView.findViewById(R.id.et23);
        final EditText ip24Edit = (EditText) contentView.findViewById(R.id.et24);

        final EditText ip31Edit = (EditText) contentView.findViewById(R.id.et31);
        final EditText ip32Edit = (EditText) contentView.findViewById(R.id.et32);
        final EditText ip33Edit = (EditText) contentView.findViewById(R.id.et33);
        final EditText ip34Edit = (EditText) contentView.findViewById(R.id.et34);
        
        // 绑定IP校验
        MyApplication.bindIpValidatorWithNext(context, ip1Edit, ip2Edit);
        MyApplication.bindIpValidatorWithNext(context, ip2Edit, ip3Edit);
        MyApplication.bindIpValidatorWithNext(context, ip3Edit, ip4Edit);
        // The last octet of each row has no following field, so it gets the plain validator
        // binding instead of the chained one.
        MyApplication.bindIpValidator(context, ip4Edit);
        
        MyApplication.bindIpValidatorWithNext(context, ip21Edit, ip22Edit);
        MyApplication.bindIpValidatorWithNext(context, ip22Edit, ip23Edit);
        MyApplication.bindIpValidatorWithNext(context, ip23Edit, ip24Edit);
        MyApplication.bindIpValidator(context, ip24Edit);
        
        MyApplication.bindIpValidatorWithNext(context, ip31Edit, ip32Edit);
        MyApplication.bindIpValidatorWithNext(context, ip32Edit, ip33Edit);
        MyApplication.bindIpValidatorWithNext(context, ip33Edit, ip34Edit);
        MyApplication.bindIpValidator(context, ip34Edit);

        LogUtils.logInfo("set id postion:" + pageIndex);

        String[] ipParts = para.get(pageIndex).get("attr_value")
                .split("\\.");
        String[] maskParts = para.get(pageIndex+1).get("attr_value")
                .split("\\.");
        String[] gatewayParts = para.get(pageIndex+2).get("attr_value")
                .split("\\.");
        MyApplication.fillEditTexts(ipParts, ip1Edit, ip2Edit, ip3Edit, ip4Edit);
        MyApplication.fillEditTexts(maskParts, ip21Edit, ip22Edit, ip23Edit, ip24Edit);
        MyApplication.fillEditTexts(gatewayParts, ip31Edit, ip32Edit, ip33Edit, ip34Edit);

        // 初始化屏幕样式
        MyApplication.applyOrientationStyle(contentView, activity);

        CustomViewDialog ipDialog = new CustomViewDialog(
                this.context,
                contentView.getResources().getString(R.string.set_ip_address),
                contentView,
                context.getResources().getString(R.string.cancel),
                context.getResources().getString(R.string.set_str), true, true) {
        	// Register address of the IP; the mask and gateway addresses are derived from it in
        	// applySettings. mod_length is read only from the IP row and reused for all three
        	// writes.
        	final int startAddress= ipPara.getTotalCount();
        	final int modLength=Integer.parseInt(para.get(pageIndex).get("mod_length"));
            @Override
            public void onRightClick() {
                super.onRightClick();
                final StringBuffer ipBuffer = new StringBuffer();
                final StringBuffer maskBuffer = new StringBuffer();
                final StringBuffer gatewayBuffer = new StringBuffer();
                MyApplication.appendIpParts(
                        ipBuffer,
                        ip1Edit.getText().toString(),
                        ip2Edit.getText().toString(),
                        ip3Edit.getText().toString(),
                        ip4Edit.getText().toString());
                MyApplication.appendIpParts(
                        maskBuffer,
                        ip21Edit.getText().toString(),
                        ip22Edit.getText().toString(),
                        ip23Edit.getText().toString(),
                        ip24Edit.getText().toString());
                MyApplication.appendIpParts(
                        gatewayBuffer,
                        ip31Edit.getText().toString(),
                        ip32Edit.getText().toString(),
                        ip33Edit.getText().toString(),
                        ip34Edit.getText().toString());
                
                LogUtils.logInfo("to set value:" + ipBuffer.toString()+"."+maskBuffer.toString()+"."+gatewayBuffer.toString());
                
                //范围校验
                if (!AttrRangeService.validateIpSettings(context,ipBuffer.toString(),maskBuffer.toString(),gatewayBuffer.toString())) {
                    // A failed range check returns without dismissing, so the dialog stays open
                    // with the user's input.
                    return;
                }
                // Kept in IP, mask, gateway order, which applySettings relies on to derive each
                // register address.
                final StringBuffer buffers[]={ipBuffer,maskBuffer,gatewayBuffer};
				// 隐藏软键盘
                hideAllInputs();

                // 登录方式为3且设置的IP与当前连接同网段时，给出提示信息
                if ((3 == MyApplication.getLoginMode()) && isSameSubnet(ipBuffer, maskBuffer)){
                    // The edit dialog closes before the warning appears, so only the warning's
                    // positive button leads to a write on this path.
                    dismiss();
                    TipDialog dialog = new TipDialog(context, context
                            .getResources().getString(
                                    R.string.set_dialog_warn), context
                            .getResources().getString(
                                    R.string.conflict_setting_ip), true, true) {
                        @Override
                        public void onPositiveClick() {
                            // Here dismiss resolves to the anonymous TipDialog's own method,
                            // closing the warning rather than the edit dialog.
                            dismiss();
                            applySettings(buffers,2);
                        }
                    };
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();

                    return;
                }

                // Normal path: the write starts first and the dialog then closes; the worker
                // thread does not depend on the dialog staying open.
                applySettings(buffers,2);
                this.dismiss();
                return;
            }

            private void hideAllInputs() {
                InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity().getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ip1Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip2Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip3Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip4Edit.getWindowToken(), 0);
                
                imm.hideSoftInputFromWindow(ip21Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip22Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip23Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip24Edit.getWindowToken(), 0);
                
                imm.hideSoftInputFromWindow(ip31Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip32Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip33Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip34Edit.getWindowToken(), 0);
            }

            // Each buffer is written to startAddress + addrLength * idx using addrLength
            // registers. With startAddress 100 and addrLength 2, the IP goes to 100, the mask to
            // 102 and the gateway to 104. The loop stops at the first null or unsuccessful result,
            // so earlier writes remain applied and later ones are skipped; success ends true only
            // if all three succeed.
            final void applySettings(final StringBuffer buffers[],final int addrLength) {
                ProgressUtil.showProgress(
                        context.getResources().getString(R.string.set_config_msg),
                        false);
                new Thread() {
                    @Override
                    public void run() {
                    	boolean success=false;
                        for(int idx=0;idx<buffers.length;idx++){
                        RegisterData data = service
                                .fetchRegisterValue(
                                        startAddress+(addrLength * idx),
                                        addrLength,
                                        buffers[idx].toString(),
                                        modLength);
                        // 设置是否成功
                        if (data == null || !data.isSuccess()) {
                            LogUtils.logInfo("set ethernet failed. "+buffers[idx].toString());
                            success=false;
                            break;
                        }
                        success=true;
                        }
                        // A toast reports the outcome either way; only success notifies the
                        // handler, and only when one was given.
                        if(success){
                            ToastUtil.showToast(context.getString(R.string.set_success));
                            if (handler != null) {
                                handler.sendEmptyMessage(successMsgWhat);
                            }                       	
                        }else{
                            ToastUtil.showToast(context.getString(R.string.set_fail));
                        }
                        // Clears the progress indicator after both outcomes.
                        ProgressUtil.hideProgress();
                    }
                }.start();
            }

            @Override
            public void onLeftClick() {
                // The keyboard is hidden before the base class handles the cancel.
                hideAllInputs();
                super.onLeftClick();
            }
        };

        // 绑定Show事件
        ipDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity().getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                // 根据pageSize选择获取焦点的输入框
                final EditText ctl;
                // pageSize 0, 1 or 2 targets the first octet of the IP, mask or gateway row; any
                // other value returns without focusing a field or showing the keyboard.
                if (pageSize == 0) {
                    ctl = ip1Edit;
                } else if (pageSize == 1) {
                    ctl = ip21Edit;
                    ctl.requestFocus();
                } else if (pageSize == 2) {
                    ctl = ip31Edit;
                    ctl.requestFocus();
                } else {
                    return;
                }
                ctl.setFocusable(true);
                ctl.findFocus();
                // Selects the field's whole text so typing replaces it, then forces the keyboard
                // open.
                ctl.setSelection(0, ctl.getText().length());
                imm.showSoftInput(ctl, InputMethodManager.SHOW_FORCED);
            }
        });

        // 绑定Dismiss事件，隐藏软键盘
        ipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // Runs however the dialog closes and hides the keyboard for all twelve octet
                // fields.
                InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity().getSystemService(
                                Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ip1Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip2Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip3Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip4Edit.getWindowToken(), 0);
                
                imm.hideSoftInputFromWindow(ip21Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip22Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip23Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip24Edit.getWindowToken(), 0);
                
                imm.hideSoftInputFromWindow(ip31Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip32Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip33Edit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(ip34Edit.getWindowToken(), 0);
            }
        });
        // 不能点击Dialog以外隐藏
        ipDialog.setCancelable(false);
        // 显示
        ipDialog.show();
    }

    /* 判断设置的两个地址按位与的结果是否与当前连接的IP和掩码按位与的结果相同 */
    final boolean isSameSubnet(StringBuffer ipaddr,StringBuffer netmask) {
        String socketIp = ConnectService
                .getLocalIp(MyApplication.getInstance()
                        .getApplicationContext());
        String socketSubnet = ConnectService.getSubnetMask();
        LogUtils.logInfo("socketIp=" + socketIp
                + ";socketNetmask=" + socketSubnet);
        if (((int) AttrRangeService.ipToLong(ipaddr.toString()) & (int) AttrRangeService
               .ipToLong(netmask.toString())) == ((int) AttrRangeService
                .ipToLong(socketIp) & (int) AttrRangeService
                .ipToLong(socketSubnet))) {
            return true;
        } else {
            return false;
        }
    }
}
