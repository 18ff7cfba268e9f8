/*
 * Decodes raw device reply bytes into lists of warning records, statistic entries and 20-character
 * text records. getActiveWarns screens a reply for error forms, then fillWarns cuts it into
 * fixed-size records, decodes each through buildWarnInfo or buildWarnInfoShort, and filters it
 * through addWarnIfValid against the application-wide equipment version and device map. The three
 * property parsers cut 16-byte records, keep only the last of entries sharing statistic time,
 * cycle type and property id, then fold matching entries into one result list. Their loops and
 * fillWarns stop when InverterConfig.isLoading() turns false, and the property parsers then return
 * null.
 */
package com.huawei.pv.inverterapp.protocol.model2;

import android.annotation.SuppressLint;

import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.update.PlcExportData;
import com.huawei.pv.inverterapp.update.PropertyData;
import com.huawei.pv.inverterapp.update.WarnInfo;
import com.huawei.pv.inverterapp.ui.EnergyChartActivity;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResponseParser {
  /**
   * A failed reply is reported as a single placeholder WarnInfo whose RegisterData is marked
   * unsuccessful, not as an empty list; a fully decoded reply can still give an empty list when no
   * whole record fits or every record is filtered out.
   */
  @SuppressLint("NewApi")
  public static List<WarnInfo> getActiveWarns(byte[] data, boolean isShortRecord) {
    List<WarnInfo> warns = new ArrayList<WarnInfo>();
	  
    // A missing or empty reply, or a cleared loading flag, gives the placeholder with the message
    // for code 68.
    if(data == null || data.length == 0 || !InverterConfig.isLoading()){
       WarnInfo warn= new WarnInfo();
       RegisterData registerData= new RegisterData();
       registerData.setErrMsg(ErrorCodeMessages.getErrorMessage(68));
       registerData.setSuccess(false);
       warn.setRegisterData(registerData);
      warns.add(warn);
      return warns;
    }
	
    // Tested before the one-byte check and before fillWarns, because a five-byte reply is shorter
    // than any record and would otherwise decode to nothing.
    if(5 == data.length) {
       return addErrorWarn(data,warns);
    }
	
    // Only the single byte 0x0B gets the no-data placeholder; any other single byte falls through
    // to fillWarns, which yields zero records and an empty list.
    if(1 == data.length && 0x0B == data[0]) {
      return addNoDataWarn(warns);
    }
	
    fillWarns(data,isShortRecord,warns);

    LogUtils.logInfo("getActiveWarn2###########" + warns.size());
    return warns;
  }
  
  private static void fillWarns(byte[] data, boolean isShortRecord, List<WarnInfo> warns){
   // Integer division drops trailing bytes: a 50-byte reply with 24-byte records gives 2 records
   // and ignores the last 2 bytes.
   int recordLength = getRecordLength(isShortRecord);
   int count = data.length / recordLength;
   // If loading is cleared mid-loop, the warnings decoded so far are still returned by
   // getActiveWarns.
   for(int i = 0; i < count && InverterConfig.isLoading(); ++i) {
      // Each record goes into a fresh ByteStream, so every field read starts at the beginning of
      // that record.
      byte[] record = Arrays.copyOfRange(data, i * recordLength, i * recordLength + recordLength);
      ByteStream bs = new ByteStream();
      bs.appendArray(record);
      // The warning number and device id are read first; the builders keep reading from the same
      // stream, so these two calls must stay ahead of them.
      String warnNo = DataCodec.formatFieldByLength(bs, 0, 4);
      String deviceId = DataCodec.formatFieldByLength(bs, 1, 2);
      WarnInfo warnInfo=isShortRecord?buildWarnInfoShort(bs,warnNo,deviceId):buildWarnInfo(bs,warnNo,deviceId);
      addWarnIfValid(isShortRecord, warns, warnInfo);
    }
  }
  
  private static void addWarnIfValid(boolean isShortRecord, List<WarnInfo> warns, WarnInfo warnInfo){
    int warnId;
	
    try {
        // An unparsable id becomes 0, which lies outside 2000–2199, so such warnings are always
        // kept.
        warnId = Integer.parseInt(warnInfo.getWarnId());
    } catch(NumberFormatException e) {
        warnId = 0;
        LogUtils.logInfo("" + e.toString());
    }
	
    // 2000~2199 的告警只对 v3 设备保留
    if(2000 > warnId || warnId > 2199) {
        warns.add(warnInfo);
    } else if(!"v3".equals(MyApplication.getEquipVersion())) {
      if(matchesV3Model(warnInfo.getDeviceId())){
	    warns.add(warnInfo);
      }
     } else {
      warns.add(warnInfo);
     }
  } 

  /**
   * Returns true at the first device whose trimmed number equals the trimmed id and whose type
   * reports protocol "v3"; an empty device map, or no such device, gives false.
   */
  private static boolean matchesV3Model(String deviceId){
   boolean matched = false;
   Iterator<Map.Entry<Integer, DeviceInfo>> iterator = MyApplication.getDeviceMap().entrySet().iterator();
		
  	while(iterator.hasNext()){
      DeviceInfo deviceInfo = iterator.next().getValue();
      if(deviceInfo.getDeviceNum().trim().equals(deviceId.trim())) {
          String version = InverterConfig.getProtocolVersion(deviceInfo.getDeviceTypeNo());
          if("v3".equals(version)){
            matched = true;
			break;
		  }
      }else{
	    matched = false;
	  } 
  	}
  	return matched;
  }
   
  /**
   * Reads the remaining fields strictly in record order: id, start time, end time, extra argument,
   * control text, reason id; reordering any call shifts every later field.
   */
  private static WarnInfo buildWarnInfo(ByteStream buf,String warnNo,String deviceId){
     String warnId = DataCodec.formatFieldByLength(buf, 1, 2);
     String startTime = DataCodec.formatRaw(buf, 1, 4);
     String endTime = DataCodec.formatRaw(buf, 1, 4);
     String extraArg = DataCodec.formatFieldByLength(buf, 1, 4);
     String controlInfo = DataCodec.readString(buf);
     String reasonId = DataCodec.formatValue(buf, 1, 2);
     String binary = "";
	 
     try {
        // A non-numeric control text throws here, leaving binary empty and warnName "".
        binary = HexConvertUtil.doubleToBinaryString(Double.parseDouble(controlInfo)).trim();
        //二进制转换之后，对字符串翻转
        binary = (new StringBuffer(binary)).reverse().toString();
     } catch(NumberFormatException e) {
        LogUtils.logMessage("ctrolInfoTwo parse fail: " + e.getMessage());
     }

     String warnName = "";
	 
     // Strings of three characters or fewer leave warnName "". Otherwise the first two characters
     // after reversal pick the name: "10" gives "1", "01" gives "2", "11" gives "3", anything else
     // "0". Example: "10110" reversed is "01101", so "2".
     if(binary.length() > 3) {
        String threeBit = binary.substring(0, 1);
        String fourthBit = binary.substring(1, 2);
        if("1".equalsIgnoreCase(threeBit) && "0".equalsIgnoreCase(fourthBit)) {
          warnName = "1";
        } else if("0".equalsIgnoreCase(threeBit) && "1".equalsIgnoreCase(fourthBit)) {
           warnName = "2";
        } else if("1".equalsIgnoreCase(threeBit) && "1".equalsIgnoreCase(fourthBit)) {
           warnName = "3";
        } else {
           warnName = "0";
        } 
     }

     // The setters also fill the fields the constructor does not take: name, control info, device
     // id, extra argument and warning number.
     WarnInfo warnInfo = new WarnInfo(reasonId, "" + warnId, startTime, endTime);
     warnInfo.setWarnName(warnName);
     warnInfo.setControlInfo(controlInfo);
     warnInfo.setDeviceId(deviceId);
     warnInfo.setExtraArg(extraArg);
     warnInfo.setWarnNo(warnNo);
     warnInfo.setWarnId(warnId);
     warnInfo.setStartTime(startTime);
     warnInfo.setEndTime(endTime);
     warnInfo.setReasonId(reasonId);
     return warnInfo;
  } 
  
  //处理20字节的报警
  private static WarnInfo buildWarnInfoShort(ByteStream buf,String warnNo, String deviceId){
     // The short record has no end time, and its control value is read as a formatted field rather
     // than as a string.
     String warnId = DataCodec.formatFieldByLength(buf, 1, 2);
     String startTime = DataCodec.formatRaw(buf, 1, 4);
     String extraArg = DataCodec.formatFieldByLength(buf, 1, 4);
     String controlInfo = DataCodec.formatFieldByLength(buf, 1, 2);
     String binary = "";
     try {
         binary = HexConvertUtil.doubleToBinaryString(Double.parseDouble(controlInfo)).trim();
         binary = (new StringBuffer(binary)).reverse().toString();
      } catch(NumberFormatException e) {
         LogUtils.logMessage(e.getMessage());
     }

     String warnName = "";
	 
     if(binary.length() > 3) {
        String firstBit = binary.substring(0, 1);
        String secondBit = binary.substring(1, 2);
        if("1".equalsIgnoreCase(firstBit) && "0".equalsIgnoreCase(secondBit)) {
          warnName = "1";
        } else if("0".equalsIgnoreCase(firstBit) && "1".equalsIgnoreCase(secondBit)) {
            warnName = "2";
        } else if("1".equalsIgnoreCase(firstBit) && "1".equalsIgnoreCase(secondBit)) {
            warnName = "3";
        } else {
            warnName = "0";
        } 
	 }
      
     // Read after the bit checks but still last from the stream, which keeps the stream order
     // equal to the record layout.
     String reasonId = DataCodec.formatValue(buf, 1, 2);
     // The three-argument constructor omits the end time.
     WarnInfo warnInfo = new WarnInfo(reasonId, "" + warnId, startTime);
     warnInfo.setWarnName(warnName);
     warnInfo.setControlInfo(controlInfo);
     warnInfo.setDeviceId(deviceId);
     warnInfo.setExtraArg(extraArg);
     warnInfo.setWarnNo(warnNo);
     warnInfo.setWarnId(warnId);
     warnInfo.setStartTime(startTime);
     warnInfo.setReasonId(reasonId);
     return warnInfo;
  }  
  
  /**
   * Builds the same placeholder as the empty-reply path, with the message for code 68.
   */
  private static List<WarnInfo> addNoDataWarn(List<WarnInfo> list) {
    WarnInfo warn = new WarnInfo();
    RegisterData registerData = new RegisterData();
    registerData.setErrMsg(ErrorCodeMessages.getErrorMessage(68));
    registerData.setSuccess(false);
    warn.setRegisterData(registerData);
    list.add(warn);
    return list; 
  } 
  
  private static List<WarnInfo> addErrorWarn(byte[] data, List<WarnInfo> list) {
    WarnInfo warn = new WarnInfo();
    RegisterData registerData = new RegisterData();
    // The third byte of the five-byte reply selects the message; as a Java byte, values of 0x80
    // and above are negative.
    registerData.setErrMsg(ErrorCodeMessages.getErrorMessage(data[2]));
    registerData.setSuccess(false);
    warn.setRegisterData(registerData);
    list.add(warn);
    return list;
  }  
  
  
  /**
   * 解析属性时返回的数据
   * 
   * @param requestType
   *          请求类型
   * @param data
   *          mBytes
   * @return 封装的功率信息类
   */
  @SuppressLint("NewApi")
  public static List<PropertyData> parsePropertyData(int requestType,byte[] data)
  {
	List<PropertyData> properties  = null;
    // Every statistic record is 16 bytes long.
    int each_len = 16;
    // For request type 1 the chart's refreshing flag is set, for type 4 its page-loading flag; any
    // other type only gets null.
    if((data == null || data.length == 0)){
      if(1 == requestType){
        EnergyChartActivity.setRefreshing(true);
      }
      else if(4 == requestType){
        EnergyChartActivity.setPageLoading(true);
      }
      return null;
    }
    
    // Only this exact five-byte form shows a toast; other five-byte replies fall through and
    // decode to zero records, because 5 / 16 is 0.
    if(5 == data.length && data[1] == -63 && data[2] == 0x1E){
        LogUtils.logInfo("getPropertyData 5 length error wantdata");
        ToastUtil.showToast(ErrorCodeMessages.getErrorMessage(0x1E));
        if(1 == requestType){
          EnergyChartActivity.setRefreshing(true);
        }
       else if(4 == requestType){
        EnergyChartActivity.setPageLoading(true);
       }
      return null;
    }

    // Trailing bytes are ignored: a 40-byte reply gives 2 records.
    int totalNum = (data.length / each_len);
    properties = new ArrayList<PropertyData>();
    for(int i=0;(i < totalNum && InverterConfig.isLoading());i++){
       int startPos = i * each_len;
       int endPos = startPos + each_len;
       byte[] srcByte = Arrays.copyOfRange(data, startPos, endPos);
       ByteStream bs = new ByteStream();
       bs.appendArray(srcByte);

       String propertyId = DataCodec.formatFieldByLength(bs, 1, 2);
       String propertyType = DataCodec.formatFieldByLength(bs, 1, 2);
       String cycletype = DataCodec.formatFieldByLength(bs, 1, 1);
       String index = DataCodec.formatFieldByLength(bs, 1, 1);
       // Discards the bytes between the index and the date, so the date read starts after them.
       bs.readBytes(2);

       String strDate = DataCodec.formatFieldByLength(bs, 1, 5);
       long powerVal = DataCodec.readUnsignedLong(bs, 4);
       // Negative readings are clamped to 0 before scaling.
       if(-1 == powerVal || powerVal < 0){
          powerVal = 0;
       }

       // Scaled by one hundredth: a raw reading of 12345 becomes "123.45".
       String power = powerVal/100.0 + "";
       PropertyData p =new PropertyData(index, strDate, power, propertyType, cycletype,propertyId);
       if(properties != null){
          properties.add(p);
       }
    }
    // 去掉时间、周期类型和属性ID相同的重复项
    if(properties != null){
       int j = 0;
       // Of entries sharing time, cycle type and property id, the last survives. Example: [A1, B,
       // A2] with A1 matching A2 removes A1, giving [B, A2]. After a removal j is not advanced and
       // py becomes the entry that slid into position j.
       for(j=0;j<properties.size();){
            int k=j+1;
            PropertyData py=properties.get(j);
            String propertyId;
            String cycleType;
            String time;
            boolean flag = false;
            while(k<properties.size()){
                 PropertyData py2=properties.get(k);
                 propertyId = py.getPropertyId();
                 cycleType = py.getCycleType();
                 time = py.getStatisticTime();
                 String time2 = py2.getStatisticTime();
                if(time.equals(time2) && cycleType.equals(py2.getCycleType())
                &&propertyId.equals(py2.getPropertyId())) {
                   properties.remove(j);
                   py = properties.get(j);
                   flag = true;
                }else{
                   k++;
                } 
            }
            if(!flag) {
               j++;
            } 
       }
    }

    // 相同项的值累加
    List<PropertyData> resultlist =new ArrayList<PropertyData>();
    if(properties != null){
      // Each entry is compared with the result list on time, cycle type and id; on a full match
      // its value is added to the stored one (1.5 + 2.25 gives "3.75"), otherwise it is appended.
      for(int i=0;i<properties.size();i++){
           boolean flag = false;
           PropertyData propertyData = properties.get(i);
           for(int k=0;k<resultlist.size();k++){
	          PropertyData propertyData2 = resultlist.get(k);
            if(!propertyData.getStatisticTime().equals(propertyData2.getStatisticTime())) {
               continue;
            }		
			
            if(!propertyData.getCycleType().equals(propertyData2.getCycleType())){
 	          continue;
			}else if(!propertyData.getPropertyId().equals(propertyData2.getPropertyId())) {
			  continue;
			}else{
			  flag = true;
			} 
            
            try{
	          Double olddata = Double.parseDouble(propertyData.getProperValue());
		      String olddata2 = propertyData2.getProperValue();
		      Double newDouble = Double.parseDouble(olddata2);
		      double sumdata = olddata + newDouble;
		      propertyData2.setProperValue(sumdata +"");
            } catch(NumberFormatException e){
	          // An unparsable value resets the stored total to "0.0" instead of aborting the
	          // merge.
	          propertyData2.setProperValue("0.0");
	          LogUtils.logInfo("mPropertyData get data NumberFormatException");
		    }
		    break;
          }
			
          if(!flag){
          	  resultlist.add(propertyData);
          }
		}
    }
			// A loading flag cleared during parsing discards everything decoded and returns null.
			if(InverterConfig.isLoading()){
				LogUtils.logInfo("resultlist:" + resultlist.size());
				return resultlist;
			} else{
				return null;
	    } 
  }

  /**
   * 解析属性时返回的数据
   * 
   * @param requestType
   *          请求类型
   * @param data
   *          mBytes
   * @param keepNegative
   *          为 true 时只把 32767 置为 0
   * @param unit
   *          单位
   * @return 封装的功率信息类
   */
  @SuppressLint("NewApi")
  public static List<PropertyData> parsePropertyDataWithUnit(int requestType,byte[] data, boolean keepNegative,String unit)
  {
	// Same flow as parsePropertyData, except that the date field is read with a different length,
	// the raw value is parsed from a formatted field and the scaling depends on the unit.
	List<PropertyData> properties = null;
    int each_len = 16;
    if((data == null || data.length == 0)) {
      if(1 == requestType){
        EnergyChartActivity.setRefreshing(true);
      }else if(4 == requestType){
        EnergyChartActivity.setPageLoading(true);
      }
      return null;
    }
     
    if(5 == data.length && data[1] == -63 && data[2] == 0x1E){
          LogUtils.logInfo("getPropertyData 5 length error wantdata");
          ToastUtil.showToast(ErrorCodeMessages.getErrorMessage(0x1E));
          if(1 == requestType){
          EnergyChartActivity.setRefreshing(true);
          }else if(4 == requestType){
          EnergyChartActivity.setPageLoading(true);
          }
          return null;
    }

    int totalNum = (data.length / each_len);
    // Logs the whole reply as signed byte values.
    LogUtils.logInfo("wantdata =" + Arrays.toString(data));
    properties = new ArrayList<PropertyData>();

    for(int i=0;i < totalNum && InverterConfig.isLoading();i++) {
      int startPos = i * each_len;
      int endPos = startPos + each_len;
      byte[] srcByte = Arrays.copyOfRange(data, startPos, endPos);
      ByteStream bs = new ByteStream();
      bs.appendArray(srcByte);
	   
      String propertyId = DataCodec.formatFieldByLength(bs, 1, 2);
           
      //PropertyType
      String propertyType = DataCodec.formatFieldByLength(bs, 1, 2);
      String cycleType = DataCodec.formatFieldByLength(bs, 1, 1);
      String index = DataCodec.formatFieldByLength(bs, 1, 1);   
      bs.readBytes(2);
           
      String strDate = DataCodec.formatFieldByLength(bs, 1, 4);
      // The value is taken as text and parsed as a long, so a negative reading keeps its sign
      // here.
      long rawValue = Long.parseLong(DataCodec.formatFieldByLength(bs, 1, 4));
		   
      // With keepNegative true only 32767 is zeroed and negatives pass; otherwise negatives and
      // 32767 both become 0.
      if(keepNegative) {
		 if(rawValue == 32767L){
		   rawValue = 0L;
		 }       			    	                                                           
	  } else if(-1L == rawValue || rawValue < 0L || rawValue == 32767L) {
		 rawValue = 0L;
	   }
	   // "mA" multiplies by ten (raw 25 gives 250.0); any other unit divides by one hundred (25
	   // gives 0.25).
	   double value = "mA".equals(unit) ? (double)rawValue * 10.0 : (double)rawValue / 100.0;
	   PropertyData propertyData = new PropertyData(index, strDate, value + "", propertyType, cycleType, propertyId);
	   properties.add(propertyData);
    }	
    // 去掉时间、周期类型和属性ID相同的重复项
    if(properties != null) {
		int j = 0;
		// Same last-occurrence-wins removal as in parsePropertyData.
		while(j < properties.size()) {
			  int k = j + 1;
			  PropertyData pData1 = properties.get(j);
			  boolean removed = false;
			  String cycleType;
			  String propertyId;
			  String statisticTime;
			  while(k < properties.size()) {
				  PropertyData pData2 = properties.get(k);
				  propertyId = pData1.getPropertyId();
				  cycleType = pData1.getCycleType();
				  statisticTime = pData1.getStatisticTime();
				  String statisticTime2 = pData2.getStatisticTime();
				  if(statisticTime.equals(statisticTime2) && cycleType.equals(pData2.getCycleType())
				  &&propertyId.equals(pData2.getPropertyId())){
					 properties.remove(j);
					 pData1 = properties.get(j);
					 removed = true;
				  } else {
					 ++k;
				  }
				}

			  if(!removed) {
				 j = j + 1;
			  }
			}
    }
    // 相同项的值累加
    List<PropertyData> resultlist =new ArrayList<PropertyData>();
    if(properties != null) {
       for(int i = 0; i < properties.size(); ++i) {
		  PropertyData pData3 = properties.get(i);
	      boolean merged = false;
		  // Same merge as in parsePropertyData; merged is set before the sum, so even a failed
		  // parse counts as merged.
		  for(int k = 0; k < resultlist.size(); ++k) {
			 PropertyData pData4 = resultlist.get(k);
			 if(!pData3.getStatisticTime().equals(pData4.getStatisticTime())) {
			   continue;
			 } 
						
			 if(!pData3.getCycleType().equals(pData4.getCycleType())) {
			   continue;
			 }
			 
			 if(pData3.getPropertyId().equals(pData4.getPropertyId())){
			   merged = true;
			 }
			 else{
			   continue;
			 }

			 try{
			     Double newValue = Double.parseDouble(pData3.getProperValue());
			     String oldValueText = pData4.getProperValue();
			     Double oldValue = Double.parseDouble(oldValueText);
			     double sum = newValue + oldValue;
			     pData4.setProperValue(sum + "");
			  } catch(NumberFormatException e){
				 pData4.setProperValue("0.0");
				 LogUtils.logInfo("mPropertyData get data NumberFormatException");
			  }
			  
			  break;
		  }
		  if(!merged){
		   resultlist.add(pData3);
		  } 
	   }
    }
	
    // As elsewhere, a cleared loading flag makes the method return null.
    if(InverterConfig.isLoading()){
		LogUtils.logInfo("resultlist:" + resultlist.size());
        return resultlist;
    }else{
		return null;
	}
  }
  
  @SuppressLint("NewApi")
  public static List<PropertyData> parseEnergyData(int requestType,byte[] data)
  {
    // Same 16-byte records, but they follow an 8-byte lead-in that is never decoded.
    int each_len = 16;
    List<PropertyData> resultlist =new ArrayList<PropertyData>();

    if(data == null || data.length == 0) {
      if (1 == requestType){
        EnergyChartActivity.setRefreshing(true);
      }else if (4 == requestType){
        EnergyChartActivity.setPageLoading(true);
      }
      return null;
    }
    if(5 == data.length && data[1] == -63 && data[2] == 0x1E){
        LogUtils.logInfo("getPropertyData 5 length error wantdata");
        ToastUtil.showToast(ErrorCodeMessages.getErrorMessage(0x1E));
        if(1 == requestType){
            EnergyChartActivity.setRefreshing(true);
        }else if (4 == requestType){
            EnergyChartActivity.setPageLoading(true);
        }
        return null;
    }
    // A reply shorter than the lead-in gets the same flag handling as an empty one and null.
    if(data.length < 8) {
        if(1 == requestType){
            EnergyChartActivity.setRefreshing(true);
        }else if (4 == requestType){
            EnergyChartActivity.setPageLoading(true);
        }
        return null;
    }
    // 跳过前 8 个字节
    byte[] xbyte = new byte[data.length-8];
    // A 40-byte reply leaves 32 bytes, giving 2 records.
    System.arraycopy(data, 8, xbyte, 0, xbyte.length);
    int totalNum = xbyte.length / each_len;		
    List<PropertyData> properties = new ArrayList<PropertyData>();
    for(int i=0;i<totalNum && InverterConfig.isLoading();i++){
        int startPos = i * each_len;
        int endPos = startPos + each_len;
        byte[] srcByte = Arrays.copyOfRange(xbyte, startPos, endPos);
        ByteStream bs = new ByteStream();
        bs.appendArray(srcByte);
        String propertyId = DataCodec.formatFieldByLength(bs, 1, 2);
        String propertyType = DataCodec.formatFieldByLength(bs, 1, 2);
        String cycleType = DataCodec.formatFieldByLength(bs, 1, 1);
        String index = DataCodec.formatFieldByLength(bs, 1, 1);
        bs.readBytes(2);
        String strDate = DataCodec.formatFieldByLength(bs, 1, 4);
        // Energy is read as a 4-byte unsigned value, clamped at 0 and divided by 100.
        long energyVal = DataCodec.readUnsignedLong(bs, 4);
        if(-1L == energyVal || energyVal < 0L) {
            energyVal = 0L;
        }

        String energe = energyVal / 100.0 + "";
        PropertyData propertyData = new PropertyData(index, strDate, energe, propertyType, cycleType,propertyId);
        properties.add(propertyData);
    }

    // 去掉时间、周期类型和属性ID相同的重复项
    int j = 0;
    int k = 0;
    PropertyData pData2;
    boolean flag;

    // Same last-occurrence-wins removal as the other parsers, here with j, k and flag shared with
    // the merge loop below.
    while(j < properties.size()){
        k=j+1;
        PropertyData pData1=properties.get(j);
        flag= false;
        while (k < properties.size()) {
            pData2 = properties.get(k);
            String propertyId = pData1.getPropertyId();
            String cycleType = pData1.getCycleType();
            String time = pData1.getStatisticTime();
            String time2 = pData2.getStatisticTime();
            if(time.equals(time2) && cycleType.equals(pData2.getCycleType())
            &&propertyId.equals(pData2.getPropertyId())) {
                properties.remove(j);
                pData1 = properties.get(j);
                flag= true;
            } else {
                ++k;
            }
        }

      if(!flag) {
        j = j+1;
      }
    }
	
    // 相同项的值累加
    for(j = 0; j < properties.size(); ++j) {
       PropertyData pData1 = properties.get(j);
       flag= false;
       for(k = 0; k < resultlist.size(); ++k) {
          pData2 = resultlist.get(k);
          if(!pData1.getStatisticTime().equals(pData2.getStatisticTime())) {
            continue;
          } 

          if(!pData1.getCycleType().equals(pData2.getCycleType())) {
			continue;  
          }else if(!pData1.getPropertyId().equals(pData2.getPropertyId())) {
             continue;
		  } 
          try {
            Double newValue = Double.parseDouble(pData1.getProperValue());
            String oldValueText = pData2.getProperValue();
            Double oldValue = Double.parseDouble(oldValueText);
            double sum = newValue + oldValue;
            pData2.setProperValue(sum + "");
          } catch(NumberFormatException e){
            pData2.setProperValue("0.0");
            LogUtils.logInfo("mPropertyData get data NumberFormatException");
          }
          // flag is set only after the sum, so only a full match on all three keys stops the entry
          // from being appended.
          flag= true;
          break;
        }
        if(!flag) {
            resultlist.add(pData1);
        }
    } 

    if(InverterConfig.isLoading()) {
      return resultlist;
    } 
	else {
      return null;
    } 
  } 

  /**
     * 将数据分段处理，每20个字符生成一条ESN码
     * @param data 原始数据
     * @return 解析后的ESN码列表
     */
    public static List<PlcExportData> parseTextRecords(byte[] data)
    {
        // 接受到的信息
        String text;
        List<PlcExportData> records = new ArrayList<PlcExportData>();

        try
        {
            // Decodes the reply as UTF-8 and trims surrounding whitespace before it is split.
            text = HexConvertUtil.bytesToUtf8(data).trim();
        }
        catch (UnsupportedEncodingException e)
        {
        	 // An unsupported encoding gives null rather than an empty list.
        	 return null;
        }
        String str = text;
        // 计算记录的总条数
        int count = 0;
        // The count rounds up: 45 characters give 3 records of 20, 20 and 5 characters; empty text
        // gives 0 records and an empty list.
        if ((str.length() % 20) == 0)
        {
            count = str.length() / 20;
        }
        else
        {
            count = (str.length() / 20) + 1;
        }

        for (int index = 0; index < count; index++)
        {
            int startOff = index * 20;
            int endOff = startOff + 20;
            // Clamps only the last slice, which can be shorter than 20 characters.
            if (endOff > str.length())
            {
                endOff = str.length();
            }
            PlcExportData record = new PlcExportData();
            // Slices count characters, not bytes, so multi-byte characters do not split a record.
            String esn = str.substring(startOff, endOff);
            record.setEsn(esn);
            records.add(record);
        }
        return records;
    }  
    
  /**
   * Short warning records are 20 bytes and full ones 24; fillWarns uses this to cut the reply.
   */
  private static int getRecordLength(boolean isShortRecord) {
    return isShortRecord?20:24;
  } 
  
}
