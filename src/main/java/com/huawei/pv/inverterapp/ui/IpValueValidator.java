/*
 * Checks a numeric value typed for one attribute against the current value of a related attribute
 * in the same list. It returns a formatted error message or an empty string. validate looks up the
 * rule group, findAttrValues fetches the related row, and checkBound compares the values and
 * formats the message.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Context;

import com.huawei.pv.inverterapp.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IpValueValidator {

    /**
     * Attribute id maps to rules keyed by the related id, each rule being [comparison type,
     * message flag, string resource]. Type 1 rejects values at or above the related value and type
     * 3 rejects values at or below it, so 0x3139 must stay below 0x313A.
     */
    private static Map<Integer,Map<Integer,List<Integer>>> attrRules=new HashMap<Integer, Map<Integer,List<Integer>>>(){{
        put(0x3139, new HashMap<Integer, List<Integer>>() {{
            put(0x313A, Arrays.asList(1, 1, R.string.less_than));
        }});
        put(0x313A, new HashMap<Integer, List<Integer>>() {{
            put(0x3139, Arrays.asList(3, 1, R.string.greater_than));
        }});
    };};

    private Context context = null;
    private List<HashMap<String, String>> attrList;

    public IpValueValidator( Context context ){
        this.context=context;
    }

    /**
     * attr_id is matched against the decimal form of the id, so 0x313A is looked up as "12602".
     * Returns [value, name], or null when no row matches.
     */
    private List<String> findAttrValues(String attrId){
        for( int idx=0;idx<attrList.size();idx++){
            HashMap<String, String> attrRow = attrList.get(idx);
            if( attrRow.get("attr_id").equals( attrId ))
                return Arrays.asList(attrRow.get("attr_value"),attrRow.get("attr_name"));
        }
        return null;
    }

    /**
     * Text is formatted only when the rule's flag is 1, using the typed value and the related
     * attribute's name.
     */
    private String buildMessage(List<Integer> aRule,List<String> attrValues,String originValue){
        String errorMsg="";
        if( aRule.get(1)==1 ){
            errorMsg=context.getResources().getString(aRule.get(2),originValue,attrValues.get(1));
        }        
        return errorMsg;
    }

    private String checkBound(List<Integer> rule,List<String> attrValues,String editText,String originValue){
    	String errorMsg="";
        switch( rule.get(0) ){
        case 1:
                if(  Double.parseDouble( editText )>=Double.parseDouble( attrValues.get(0) )){
                	errorMsg=buildMessage( rule,attrValues,originValue );
                };
                break;
        case 3:
                if( Double.parseDouble( editText )<=Double.parseDouble( attrValues.get(0) )){
                	errorMsg=buildMessage( rule,attrValues,originValue );
                }
                break;
        }        
        return errorMsg;
    }
  
    /**
     * Stores attrList for findAttrValues. Returns empty when there is no rule or no related row.
     * For example, entering 10 for 0x3139 while row 12602 holds 8 fails because 10 >= 8.
     */
    public String validate( List<HashMap<String, String>> attrList,int attrId,String editText,String originValue){
        this.attrList=attrList;
        Map<Integer,List<Integer>> aRuleGroup=attrRules.get( attrId );        
        if( aRuleGroup==null)
                return "";
        for ( Map.Entry<Integer,List<Integer>> item : aRuleGroup.entrySet() ){
        	int otherAttrId=item.getKey();
            List<Integer> aRule=item.getValue();
            List<String> attrValues=findAttrValues( String.valueOf(otherAttrId) );
            if( attrValues==null)
                    return "";
            return checkBound(aRule,attrValues,editText,originValue);
        }
        return "";
    }

}
