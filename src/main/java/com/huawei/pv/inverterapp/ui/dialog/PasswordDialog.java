/*
 * Collects a role and a password typed twice, checks them, and on success sends the role's account
 * name and the encrypted password to the caller's Handler as a message with what 12. Two text
 * watchers keep pwdMatch and the check icon in step with whether both fields hold the same
 * non-empty text, and the yes button relies on that flag instead of comparing the texts again.
 * needConfirm and limitLength change both the accepted lengths and the account name that is sent.
 * cancelable decides whether Back and the no button can close the dialog.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.PasswordRules;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;

public class PasswordDialog extends Dialog implements View.OnClickListener {
    /**
     * Both password fields accept only ASCII digits and letters; the key listener drops any other
     * typed character.
     */
    private static final NumberKeyListener alnumKeyListener = new NumberKeyListener() {
        @Override
        protected char[] getAcceptedChars() {
            return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        }

        @Override
        public int getInputType() {
            return 12288;
        }
    };
    private Button yesButton;
    private Button noButton;
    private TextView splitView;
    private RelativeLayout userNameLayout;
    private TextView userNameView;
    private EditText pwdEdit;
    private EditText pwdAgainEdit;
    private ImageView checkIcon;
    private Context context;
    private boolean cancelable;
    private Activity activity;
    private Handler handler;
    private ScreenAdapter helper = ScreenAdapter.getLandscape();
    private LinearLayout mainLayout;
    private String yesText = "";
    private String noText = "";
    /**
     * Index into userNames: 0 selects the engineer account names and any other value the admin
     * ones. It starts at 0 until the user picks a role.
     */
    private int roleIndex = 0;
    /**
     * Length of the confirm field, refreshed by the first field's watcher on every change.
     */
    private int againLength = 0;
    /**
     * Length of the first field, refreshed by the confirm field's watcher on every change.
     */
    private int pwdLength = 0;
    private boolean needConfirm;
    private boolean limitLength;
    /**
     * True only when both fields are non-empty and hold equal text. The watchers set it and the
     * yes button reads it.
     */
    private boolean pwdMatch = false;
    private String[] userNames;
    private SelectSpinnerDialog userPicker;

    public PasswordDialog(Context context, Activity activity, Handler handler, boolean cancelable, boolean needConfirm, boolean limitLength) {
        super(context, R.style.loaddialog);
        this.context = context;
        this.cancelable = cancelable;
        this.activity = activity;
        this.handler = handler;
        this.needConfirm = needConfirm;
        this.limitLength = limitLength;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is Back. A non-cancelable dialog consumes it. A cancelable one dismisses and
        // then still passes the event to Dialog.
        if (keyCode == 4) {
            if (!this.cancelable) {
                return true;
            }

            this.dismiss();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.inverter_cmd_dialog);
        this.initViews(this.context);
        this.mainLayout = (LinearLayout)this.findViewById(R.id.mm_layout);
        this.mainLayout.setOnClickListener(this);
        this.helper.adjustView(this.mainLayout);
    }

    private void initViews(Context context) {
        // The order must match roleIndex: position 0 is the engineer, position 1 the admin.
        this.userNames = new String[]{context.getResources().getString(R.string.engineer), context.getResources().getString(R.string.admin)};
        this.yesButton = (Button)this.findViewById(R.id.yes_button);
        this.noButton = (Button)this.findViewById(R.id.no_button);
        this.splitView = (TextView)this.findViewById(R.id.gray_split_tv);
        this.userNameLayout = (RelativeLayout)this.findViewById(R.id.user_name_layout);
        this.userNameView = (TextView)this.findViewById(R.id.user_name_txt);
        this.userNameLayout.setOnClickListener(this);
        this.pwdEdit = (EditText)this.findViewById(R.id.str2_pd_et);
        this.pwdAgainEdit = (EditText)this.findViewById(R.id.str2_pd_again);
        if (this.limitLength) {
            // With limitLength, each field accepts at most 20 characters.
            this.pwdEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            this.pwdAgainEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        }

        this.pwdEdit.setKeyListener(alnumKeyListener);
        this.pwdAgainEdit.setKeyListener(alnumKeyListener);
        this.checkIcon = (ImageView)this.findViewById(R.id.pwd_check);
        // Empty yesText and noText keep the labels defined in the layout.
        if (!TextUtils.isEmpty(this.yesText)) {
            this.yesButton.setText(this.yesText);
        }

        if (!TextUtils.isEmpty(this.noText)) {
            this.noButton.setText(this.noText);
        }

        this.yesButton.setOnClickListener(this);
        this.noButton.setOnClickListener(this);
        // A non-cancelable dialog hides the no button and its divider, so the user has no button
        // that closes it.
        if (!this.cancelable) {
            this.splitView.setVisibility(View.GONE);
            this.noButton.setVisibility(View.GONE);
        }

        this.pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Compares against the confirm field. Example: "abc123" here with "abc124" there
                // has equal length, so the icon shows check_fail. With "abc12" there the lengths
                // differ, and updateCheckIcon(5) also shows check_fail.
                PasswordDialog.this.againLength = PasswordDialog.this.pwdAgainEdit.length();
                String input;
                if (text != null && !"".equals(text.toString())) {
                    input = text.toString();
                    if (input.length() == PasswordDialog.this.againLength) {
                        PasswordDialog.this.checkIcon.setVisibility(View.VISIBLE);
                        String other = "";
                        if (PasswordDialog.this.pwdAgainEdit.getText() != null) {
                            other = PasswordDialog.this.pwdAgainEdit.getText().toString();
                        }

                        if (input.equals(other)) {
                            PasswordDialog.this.checkIcon.setBackgroundResource(R.drawable.check_pass);
                            PasswordDialog.this.pwdMatch = true;
                        } else {
                            PasswordDialog.this.checkIcon.setBackgroundResource(R.drawable.check_fail);
                            PasswordDialog.this.pwdMatch = false;
                        }
                    } else {
                        // When the lengths differ, the icon follows the confirm field's length:
                        // hidden while that field is empty, failed otherwise.
                        PasswordDialog.this.updateCheckIcon(PasswordDialog.this.againLength);
                        PasswordDialog.this.pwdMatch = false;
                    }
                } else {
                    PasswordDialog.this.updateCheckIcon(PasswordDialog.this.againLength);
                    PasswordDialog.this.pwdMatch = false;
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        this.pwdAgainEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Mirrors the first watcher, except that when the lengths differ the icon follows
                // this field's own length, and an empty field always hides the icon.
                PasswordDialog.this.pwdLength = PasswordDialog.this.pwdEdit.length();
                String input;
                if (text != null && !"".equals(text.toString())) {
                    input = text.toString();
                    if (input.length() == PasswordDialog.this.pwdLength) {
                        PasswordDialog.this.checkIcon.setVisibility(View.VISIBLE);
                        String other = "";
                        if (PasswordDialog.this.pwdEdit.getText() != null) {
                            other = PasswordDialog.this.pwdEdit.getText().toString();
                        }

                        if (input.equals(other)) {
                            PasswordDialog.this.checkIcon.setBackgroundResource(R.drawable.check_pass);
                            PasswordDialog.this.pwdMatch = true;
                        } else {
                            PasswordDialog.this.checkIcon.setBackgroundResource(R.drawable.check_fail);
                            PasswordDialog.this.pwdMatch = false;
                        }
                    } else {
                        PasswordDialog.this.updateCheckIcon(input.length());
                        PasswordDialog.this.pwdMatch = false;
                    }
                } else {
                    PasswordDialog.this.updateCheckIcon(0);
                    PasswordDialog.this.pwdMatch = false;
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * A positive length shows the fail mark, and zero hides the icon while keeping its space in
     * the layout.
     */
    private void updateCheckIcon(int length) {
        if (length > 0) {
            this.checkIcon.setVisibility(View.VISIBLE);
            this.checkIcon.setBackgroundResource(R.drawable.check_fail);
        } else {
            this.checkIcon.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.user_name_layout) {
            // Each tap creates a new picker, which starts at the current roleIndex.
            this.userPicker = new SelectSpinnerDialog(this.context, this.userNames, this.roleIndex) {
                @Override
                public void onItemSelected(int position) {
                    PasswordDialog.this.roleIndex = position;
                    PasswordDialog.this.userNameView.setText(PasswordDialog.this.userNames[position]);
                    super.dismiss();
                }
            };
            this.userPicker.show();
        } else if (id == R.id.yes_button) {
            // The checks run in order. Each failure hides the global progress, shows a toast and
            // leaves the dialog open.
            String password = this.pwdEdit.getText().toString();
            if (password.equals("")) {
                ProgressUtil.hideProgress();
                ToastUtil.showToast(this.activity.getResources().getString(R.string.str_pd_empty_msg));
                return;
            }

            // Example: with needConfirm, only exactly 6 characters pass the length checks, so
            // "abc12" and "abc1234" both get input_again. With only limitLength, 6 to 20
            // characters pass. With neither flag, any non-empty length passes.
            if (password.length() < 6 && this.needConfirm) {
                ProgressUtil.hideProgress();
                ToastUtil.showToast(this.activity.getResources().getString(R.string.input_again));
                return;
            }

            if (password.length() < 6 && this.limitLength) {
                ProgressUtil.hideProgress();
                ToastUtil.showToast(this.activity.getResources().getString(R.string.input_slpd_hint));
                return;
            }

            if (password.length() > 6 && this.needConfirm) {
                ProgressUtil.hideProgress();
                ToastUtil.showToast(this.activity.getResources().getString(R.string.input_again));
                return;
            }

            // pwdMatch comes from the watchers, so the texts are not compared again here.
            if (!this.pwdMatch) {
                ProgressUtil.hideProgress();
                ToastUtil.showToast(this.activity.getResources().getString(R.string.no_same));
                return;
            }

            // Only the encrypted form leaves the dialog, and it is computed before the dialog
            // closes.
            String encrypted = PasswordRules.encrypt(password);
            this.dismiss();
            Message message = new Message();
            Bundle bundle = new Bundle();
            String userName;
            // Role 0 gives Engineer with needConfirm and AppEngineer without it. Role 1 gives
            // Admin or AppAdmin by the same rule.
            if (this.roleIndex == 0) {
                if (this.needConfirm) {
                    userName = "Engineer";
                } else {
                    userName = "AppEngineer";
                }
            } else if (this.needConfirm) {
                userName = "Admin";
            } else {
                userName = "AppAdmin";
            }

            // Receivers read "str1" for the account name and "str2" for the encrypted password.
            // The handler passed to the constructor must be non-null.
            bundle.putString("str1", userName);
            bundle.putString("str2", encrypted);
            message.setData(bundle);
            message.what = 12;
            this.handler.sendMessage(message);
        } else if (id == R.id.no_button) {
            this.closeDialog();
        }

    }

    public void closeDialog() {
        this.dismiss();
    }
}
