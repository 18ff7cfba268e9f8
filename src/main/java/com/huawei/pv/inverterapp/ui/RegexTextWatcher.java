package com.huawei.pv.inverterapp.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.regex.Pattern;

/* Text watcher implementation for validations of 
 * certain characters on an editText
 */
public abstract class RegexTextWatcher implements TextWatcher {
    /**
     * One or more letters, digits, _, #, (, ), . or -; empty text does not match.
     */
    String pattern = "^[0-9a-zA-Z_#().-]+";
    private String lastValidText = "";
    private boolean changed = false;
    private Context context;

    public RegexTextWatcher(Context context) {
        this.context = context;
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
        // Keeps the text before the edit only if all of it matches, otherwise "". Validity resets
        // to true for every edit.
        lastValidText = Pattern.matches(pattern, s.toString()) ? s.toString()
                : "";
        changed = true;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the inserted span is checked. Deletions always pass, and a span containing any
        // space fails.
        if (count > 0) {
            String substr = s.toString().substring(start, start + count);
            if (!Pattern.matches(pattern, substr)) {
                ToastUtil.showToast(context.getString(R.string.sn_name_rule_msg));
                changed = false;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
         onTextValidated(changed,s,lastValidText);        
    }
    
    /**
     * Called after each text change with the validation result.
     * @param valid false if the inserted text does not match the pattern
     * @param s Editable text
     * @param lastValidText text before the change if it matched the pattern, else empty
     */
    public abstract void onTextValidated(boolean valid,Editable s,String lastValidText);
}
