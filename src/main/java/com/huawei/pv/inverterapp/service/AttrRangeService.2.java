package com.huawei.pv.inverterapp.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.MultiDeviceRegister;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AttrRangeService
{

    private Activity activity;

    private Context context;

    private String language;

    private String deviceListNum = "-1";

    private ArrayList<DeviceInfo> deviceListB;

    private ArrayList<DeviceInfo> deviceListC;

    private ArrayList<DeviceInfo> deviceListD;

    private ArrayList<DeviceInfo> deviceListE;

    private ArrayList<DeviceInfo> deviceListGroupQ;

    private ArrayList<DeviceInfo> deviceListGroupR;

    private ArrayList<DeviceInfo> deviceListGroupS;

    private ArrayList<DeviceInfo> deviceListGroupT;

    private ArrayList<DeviceInfo> deviceListGroupU;

    private ArrayList<DeviceInfo> deviceListGroupV;

    private ArrayList<DeviceInfo> deviceListGroupW;

    private ArrayList<DeviceInfo> deviceListGroupX;

    private ArrayList<DeviceInfo> deviceListH;

    private ArrayList<DeviceInfo> dataList;

    private ArrayList<DeviceInfo> dataItems;

    private ArrayList<DeviceInfo> deviceListGroupK;

    private ArrayList<DeviceInfo> batteryGroup;

    private ArrayList<DeviceInfo> chargerGroup;

    private ArrayList<DeviceInfo> dcCombinerGroup;

    private ArrayList<DeviceInfo> acCombinerGroup;

    private ArrayList<DeviceInfo> controllerGroup;

    private ArrayList<DeviceInfo> customDevices33537;

    private ArrayList<DeviceInfo> customDevices33538;

    private ArrayList<DeviceInfo> attrList;

    private ArrayList<DeviceInfo> customDevices33540;

    private ArrayList<DeviceInfo> attrList2;

    private ArrayList<DeviceInfo> groupList;

    private ArrayList<DeviceInfo> attrListCopy;

    private ArrayList<DeviceInfo> attrList3;

    private ArrayList<DeviceInfo> sun2000TotalGroup;

    private ArrayList<DeviceInfo> commonDeviceTotalGroup;

    private ArrayList<DeviceInfo> controllerCommonGroup;

    public Map<String, ArrayList<DeviceInfo>> getDeviceMountByGroup(boolean isUpdated, boolean isNeedGetParameter)
    {
        RegisterReader2 mRegisterReader = new RegisterReader2();
        
        String deviceListNumTemp = MyApplication.getInverterModel();

        RegisterData rd = mRegisterReader.readRegisterByAddress(activity, 65521, 1, 1, 1);
        Map<Integer, DeviceInfo> outputMap = new HashMap<Integer, DeviceInfo>();

        if (rd.isSuccess())
        {
            deviceListNum = rd.getData();
        }
        else
        {
            deviceListNum = "";
            LogUtils.logInfo("1 get deviceListNum error:" + rd.getErrMsg());
        }

        /** 获取缓存的设备 **/
        Map<Integer, DeviceInfo> storeMap = MyApplication.getDeviceMap();
        LogUtils.logInfo("getDeviceMountByGroup storeMap = " + storeMap);
        if (storeMap != null)
        {
            LogUtils.logInfo("getDeviceMountByGroup storeMap.size = " + storeMap.size());
        }
        // The cached map is used only when the list number was read, matches the stored model and
        // the cache has entries. A failed read leaves the number empty, so every such call
        // reloads.
        if (TextUtils.isEmpty(deviceListNum) || !deviceListNum.equals(deviceListNumTemp) || storeMap == null
                || storeMap.isEmpty())
        {
            LogUtils.logInfo("###### getDeviceMountByGroup deviceListNum is different as before! listNumTemp= "
                + deviceListNum + " ,deviceListNum= " + deviceListNumTemp);
            if (MyApplication.isUpdating())
            {
                 outputMap =  loadMountedDevices(true);
            }
            else
            {
                 outputMap =  loadDevices(true);
            }
            // The new number is stored before being cleared. A failed read stores an empty model,
            // which forces a reload on the next call as well.
            MyApplication.setInverterModel(deviceListNum);
            MyApplication.setDeviceMap(outputMap);
            deviceListNum = "";
        }
        else
        {
            // This is a new map holding the same DeviceInfo objects as the cache, so in-place
            // updates to devices below also change the cached devices.
            outputMap.putAll(storeMap);
        }

        if (outputMap != null && outputMap.size() > 0)
        {
            HashMap<String, ArrayList<DeviceInfo>> deviceGroup = groupDevices(outputMap);
            // An update pass that needs no parameters returns the grouping without any register
            // reads.
            if (isUpdated && !isNeedGetParameter)
            {
                LogUtils.logInfo("getDeviceMountByGroup 111111");
                return deviceGroup;
            }
            LogUtils.logInfo("get more para");
            // The isUpdated flag becomes isNeedGetCommonParam, so update passes also re-read the
            // common registers.
            return fetchGroupParameters(deviceGroup, 1, isUpdated);
        }
        else
        {
            // Callers get null, not an empty map, when no devices were found.
            return null;
        }

    }

    public HashMap<String, ArrayList<DeviceInfo>> fetchGroupParameters(HashMap<String, ArrayList<DeviceInfo>> deviceGroup,
            int queryType, boolean isNeedGetCommonParam)
    {
        if (deviceGroup == null || deviceGroup.size() <= 0)
        {
            LogUtils.logInfo("getDeviceMountParameter mountDeviceMap.size() is empty!");
            return deviceGroup;
        }

        LogUtils.logInfo("getDeviceMountByGroup 33333333");
        ArrayList<DeviceInfo> sun8000Result;
        ArrayList<DeviceInfo> smartLoggerArray;
        ArrayList<DeviceInfo> pidResult;

        Iterator<Map.Entry<String, ArrayList<DeviceInfo>>> iter = deviceGroup.entrySet().iterator();

        // The grouping lists are instance fields that the regroup helpers only append to. They are
        // set up here before any group is filled.
        initLists();
        while (iter.hasNext())
        {
            Map.Entry<String, ArrayList<DeviceInfo>> entry = iter.next();
            String key = entry.getKey();
            ArrayList<DeviceInfo> values = entry.getValue();
            if (values == null || values.size() <= 0)
            {
                LogUtils.logInfo("getDeviceMountParameter entry.getValue() is null!");
                continue;
            }
            
            /** 处理SMART LOGGER **/
            if (key.equalsIgnoreCase("0") || key.equalsIgnoreCase("33280"))
            {
                smartLoggerArray = fillSmartLoggerInfo(values);
                LogUtils.logInfo("add smartLoggerArray " + smartLoggerArray.size());
                regroupLoggerDevices(smartLoggerArray);
            }
            /** 处理SUN2000子设备 **/
            else if (key.equalsIgnoreCase("32771") || key.equalsIgnoreCase("32772")
                    || key.equalsIgnoreCase("32774") || key.equalsIgnoreCase("32778")
                    || key.equalsIgnoreCase("32779") || key.equalsIgnoreCase("32786")
                    || key.equalsIgnoreCase("32781") || key.equalsIgnoreCase("32788")
                    || key.equalsIgnoreCase("33856") || key.equalsIgnoreCase("34816"))
            {
               LogUtils.logInfo("add sun2000TotalGroup " + values.size());
               // These keys are only collected here. All of them are read in one batched pass
               // after the loop instead of once per key.
               sun2000TotalGroup.addAll(values);
             
            }
            else if (key.equalsIgnoreCase("32773"))
            {
                sun8000Result = fillGroupDeviceInfo(values, queryType, isNeedGetCommonParam, 2);
                // An empty result drops this whole group from the output; the failure is only
                // logged.
                if (sun8000Result != null && sun8000Result.size() > 0)
                {
                    LogUtils.logInfo("add sun8000Result " + sun8000Result.size());
                    deviceListGroupV.addAll(sun8000Result);
                }
                else
                {
                    LogUtils.logInfo("sun8000Group getParamter fail!");
                }
            }
            /* PID设备 */
            else if (key.equalsIgnoreCase("33037") || key.equalsIgnoreCase("36864"))
            {
                pidResult = fillGroupDeviceInfo(values, queryType, isNeedGetCommonParam, 3);
                if (pidResult != null && pidResult.size() > 0)
                {
                    LogUtils.logInfo("add pidResult " + pidResult.size());
                    regroupPidDevices(pidResult);
                }
                else
                {
                    LogUtils.logInfo("pidGroup getParamter fail!");
                }
            }
            else
            {
                LogUtils.logInfo("add commonDeviceTotalGroup " + values.size());
                commonDeviceTotalGroup.addAll(values);
            }
                
        }
        
        // Grouping uses the type number after the read, which a common-parameter read may have
        // replaced.
        if (sun2000TotalGroup != null && sun2000TotalGroup.size() > 0)
        {
            ArrayList<DeviceInfo> sun2000Result = fillGroupDeviceInfo(sun2000TotalGroup, queryType, isNeedGetCommonParam, 1);
            if (sun2000Result != null && sun2000Result.size() > 0)
            {
                regroupSun2000Devices(sun2000Result);
            }
            else
            {
                LogUtils.logInfo("sun2000TotalGroup getParamter fail!");
            }
        }
        
        if (commonDeviceTotalGroup != null && commonDeviceTotalGroup.size() > 0)
        {
            // Every key not matched above is read with type 4, which means common registers only.
            ArrayList<DeviceInfo> commonResult = fetchGroupInverterInfo(commonDeviceTotalGroup, queryType, isNeedGetCommonParam, 4);
            if (commonResult != null && commonResult.size() > 0)
            {
                regroupCommonDevices(commonResult);
            }
            else
            {
                LogUtils.logInfo("sun2000TotalGroup getParamter fail!");
            }
        }

        HashMap<String, ArrayList<DeviceInfo>> parameterResult = gatherDeviceList2();

        LogUtils.logInfo("getDeviceMountByGroup 4444444 parameterResult.size= " + parameterResult.size());
        return parameterResult;
    }
    
    /**
     * 按设备类型号将通用设备分组
     * @param deviceArray 设备列表
     */
    private void regroupCommonDevices(ArrayList<DeviceInfo> deviceArray)
    {
        // A type number with no branch below lands in no list.
        for (int i = 0; i < deviceArray.size(); i++)
        {
            DeviceInfo deviceInfo = deviceArray.get(i);
            if (deviceInfo == null)
            {
                LogUtils.logInfo("reGroupedCommonDevice deviceInfo is null! i= " + i);
                continue;
            }
            String deviceTypeNo = deviceInfo.getDeviceTypeNo();
            if (!TextUtils.isEmpty(deviceTypeNo))
            {
                if (deviceTypeNo.equalsIgnoreCase("33036"))
                {
                    controllerCommonGroup.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33031"))
                {
                    deviceListB.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33035"))
                {
                    dataList.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33571"))
                {
                    batteryGroup.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33033"))
                {
                    deviceListH.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33569"))
                {
                    chargerGroup.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33552"))
                {
                    deviceListC.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33553"))
                {
                    deviceListD.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33554"))
                {
                    deviceListE.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33555"))
                {
                    dcCombinerGroup.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33556"))
                {
                    acCombinerGroup.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33536"))
                {
                    controllerGroup.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33537"))
                {
                    customDevices33537.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33538"))
                {
                    customDevices33538.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33539"))
                {
                    attrList.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33540"))
                {
                    customDevices33540.add(deviceInfo);
                }
            }
            else
            {
                LogUtils.logInfo("reGroupedCommonDevice deviceTypeNo is empty! i= " + i);
                continue;
            }
        }
    }
    
    /**
     * A type number with no branch below, such as 32786, lands in no list, even though it is read
     * with the group.
     */
    private void regroupSun2000Devices(ArrayList<DeviceInfo> deviceArray)
    {
        for (int i = 0; i < deviceArray.size(); i++)
        {
            DeviceInfo deviceInfo = deviceArray.get(i);
            if (deviceInfo == null)
            {
                LogUtils.logInfo("reGroupedSun2000 deviceInfo is null! i= " + i);
                continue;
            }
            String deviceTypeNo = deviceInfo.getDeviceTypeNo();
            if (!TextUtils.isEmpty(deviceTypeNo))
            {
                if (deviceTypeNo.equalsIgnoreCase("32771"))
                {
                    attrList2.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("32772"))
                {
                    groupList.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("32774"))
                {
                    attrListCopy.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("32778"))
                {
                    attrList3.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("32779"))
                {
                    deviceListGroupT.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("32781"))
                {
                    deviceListGroupQ.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("32788"))
                {
                    deviceListGroupR.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("33856"))
                {
                    deviceListGroupS.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("34816"))
                {
                    deviceListGroupU.add(deviceInfo);
                }
            }
            else
            {
                LogUtils.logInfo("reGroupedSun2000 deviceTypeNo is empty! i= " + i);
                continue;
            }
        }
    }

    private void regroupLoggerDevices(ArrayList<DeviceInfo> deviceArray)
    {
        for (int i = 0; i < deviceArray.size(); i++)
        {
            DeviceInfo deviceInfo = deviceArray.get(i);
            if (deviceInfo == null)
            {
                LogUtils.logInfo("reGroupedLogger deviceInfo is null! i= " + i);
                continue;
            }
            String deviceTypeNo = deviceInfo.getDeviceTypeNo();
            if (!TextUtils.isEmpty(deviceTypeNo))
            {
                // Unlike the other regroup helpers, devices with an empty type number are kept
                // here, in deviceListGroupK.
                dataItems.add(deviceInfo);
            }
            else
            {
                deviceListGroupK.add(deviceInfo);
            }
        }
    }
    
    private void regroupPidDevices(ArrayList<DeviceInfo> deviceArray)
    {
        for (int i = 0; i < deviceArray.size(); i++)
        {
            DeviceInfo deviceInfo = deviceArray.get(i);
            LogUtils.logInfo("deviceArray.size()= " + deviceArray.size());
            if (deviceInfo == null)
            {
                LogUtils.logInfo("reGroupedPid deviceInfo is null! i= " + i);
                continue;
            }
            String deviceTypeNo = deviceInfo.getDeviceTypeNo();
            if (!TextUtils.isEmpty(deviceTypeNo))
            {
                if (deviceTypeNo.equalsIgnoreCase("33037"))
                {
                    LogUtils.logInfo("pidGroup add " + deviceInfo);
                    deviceListGroupW.add(deviceInfo);
                }
                else if (deviceTypeNo.equalsIgnoreCase("36864"))
                {
                    LogUtils.logInfo("pid2000Group add " + deviceInfo);
                    deviceListGroupX.add(deviceInfo);
                }
            }
            else
            {
                LogUtils.logInfo("reGroupedPid deviceTypeNo is empty! i= " + i);
                continue;
            }

        }

    }


    /**
     * When an update is running, the whole list is read in batches. Otherwise each device gets its
     * own common-info read.
     */
    private ArrayList<DeviceInfo> fetchGroupInverterInfo(ArrayList<DeviceInfo> deviceArray, int queryType,
            boolean isNeedGetCommonParam, int inverterType)
    {
        
        ArrayList<DeviceInfo> value = new ArrayList<DeviceInfo>();
        if (MyApplication.isUpdating())
        {
            value = getInverterMultiInfo2(deviceArray, inverterType, isNeedGetCommonParam);
        }
        else
        {
            for (int i = 0; i < deviceArray.size(); i++)
            {
                value.add(fetchDeviceCommonInfo(deviceArray.get(i)));
            }
        }
        
        return value;
    }
    
    /**
     * 读取单个设备的公共信息
     * @param deviceInfoBefore deviceInfoBefore
     * @return DeviceInfo
     */
    private DeviceInfo fetchDeviceCommonInfo(DeviceInfo deviceInfoBefore)
    {
        // The passed object itself is updated and returned. It is not copied.
        DeviceInfo deviceInfo = deviceInfoBefore;
        String deviceNum = deviceInfo.getLogicAddress();
        Map<String, String> regAddrMap = new HashMap<String, String>();

        try
        {
            // The logic address is cast to a byte, so values above 127 wrap; 200 becomes -56. A
            // null or non-numeric address is caught here and also skips the reads below.
            FrameHead.setHead((byte) Integer.parseInt(deviceNum));
        }
        catch (NumberFormatException e)
        {
            LogUtils.logInfo("get deviceNum NumberFormatException");
        }

        // Address "0" gets no register reads and comes back unchanged.
        if (deviceNum != null && !deviceNum.equals("0"))
        {
            RegisterReader2 mReader = new RegisterReader2();
            RegisterData rdd = mReader.readRegisterByAddress(activity, 30110, 1, 1, 1);
            if (rdd != null && rdd.isSuccess())
            {
                deviceInfo.setSoftOnlyId(Integer.parseInt(rdd.getData()));
                LogUtils.logInfo("getCommonInfo getSoftOnlyId type:" + Integer.parseInt(rdd.getData()));
            }

            List<RegisterReadData> compountRegisters = new ArrayList<RegisterReadData>();
            compountRegisters.add(new RegisterReadData("deviceTypeNo", 1, 1, 1, ""));
            compountRegisters.add(new RegisterReadData("deviceListNo", 1, 1, 1, ""));
            compountRegisters.add(new RegisterReadData("portNum", 1, 1, 1, ""));
            compountRegisters.add(new RegisterReadData("physicalAddress", 1, 1, 1, ""));
            compountRegisters.add(new RegisterReadData("deviceNickName", 10, 12, 1, ""));
            compountRegisters.add(new RegisterReadData("deviceConnectStatus", 1, 1, 1, ""));
            // Entries are read in order starting at 65520. Their lengths 1+1+1+1+10+1 = 15 must
            // equal the count passed here.
            RegisterData rd = new RegisterReader().readRegisters(activity, 65520, 15, compountRegisters);

            if (rd.isSuccess())
            {
                regAddrMap.putAll(rd.getCompoundReadsData());

                deviceInfo.setPortNum(regAddrMap.get("portNum"));
                deviceInfo.setPhysicalAddress(regAddrMap.get("physicalAddress"));
                // An empty nickname is replaced by name, port and physical address. For example,
                // name "X", port 1 and address 5 give "X(COM1-5)".
                String nickName = regAddrMap.get("deviceNickName").trim();
                if (TextUtils.isEmpty(nickName))
                {
                    nickName = new StringBuffer().append(deviceInfo.getDeviceName()).append("(COM")
                            .append(deviceInfo.getPortNum()).append("-").append(deviceInfo.getPhysicalAddress())
                            .append(")").toString();
                }
                deviceInfo.setDeviceNickName(nickName);
                // The same register value sets both the device status and the connect status.
                deviceInfo.setDeviceStatus(regAddrMap.get("deviceConnectStatus"));
                deviceInfo.setConnectStatus(regAddrMap.get("deviceConnectStatus"));
                String devTp = regAddrMap.get("deviceTypeNo");
                deviceInfo.setDeviceTypeNo(devTp);
            }
            else
            {
                try
                {
                    FrameHead.setHead((byte) Integer.parseInt(deviceNum));
                }
                catch (NumberFormatException e)
                {
                    LogUtils.logInfo("get deviceNum NumberFormatException");
                }
                LogUtils.logInfo("SLDeviceManage###deviceNum:" + deviceNum + ",head" + (int) FrameHead.getHead());
            }
        }
        return deviceInfo;
    }

    /**
     * Same split as fetchGroupInverterInfo, but the per-device path uses fillDeviceInfo with the
     * inverter type.
     */
    private ArrayList<DeviceInfo> fillGroupDeviceInfo(ArrayList<DeviceInfo> deviceArray, int queryType,
            boolean isNeedGetCommonParam, int inverterType)
    {
        ArrayList<DeviceInfo> value = new ArrayList<DeviceInfo>();
        if (MyApplication.isUpdating())
        {
            value = getInverterMultiInfo2(deviceArray, inverterType, isNeedGetCommonParam);
        }
        else
        {
            for (int i = 0; i < deviceArray.size(); i++)
            {
                value.add(fillDeviceInfo(deviceArray.get(i), inverterType));
            }
        }
        return value;
    }

    /**
     * 获得多个设备信息，分批读取
     * 
     * @param deviceArray
     *            设备列表
     * @return ArrayList<DeviceInfo>
     */
    private ArrayList<DeviceInfo> getInverterMultiInfo2(ArrayList<DeviceInfo> deviceArray, int queryType,
            boolean isNeedGetCommonParam)
    {
        // Reads registers for many devices in rounds and fills the same DeviceInfo objects in
        // place. Callers pass their inverterType here, so the value 1 to 4 in queryType picks the
        // register set. Any failure returns the input list.
        ArrayList<DeviceInfo> devices = deviceArray;
        ArrayList<DeviceInfo> result = null;
        LogUtils.logInfo("getInverterMultiInfo() caseNum = " + queryType + " ,isNeedGetCommonParam= "
            + isNeedGetCommonParam);
        if (devices == null || devices.size() <= 0)
        {
            return devices;
        }
        int totalDeviceSize = devices.size();

        List<RegisterReadData> crds = new ArrayList<RegisterReadData>();
        RegisterReadData firstRegister;
        int logicAddr;
        try
        {
            for (int i = 0; i < devices.size(); i++)
            {
                DeviceInfo device = devices.get(i);

                // A logic address that is not numeric throws here. The outer catch then returns
                // the original list.
                logicAddr = Integer.parseInt(device.getLogicAddress());

                if (isNeedGetCommonParam)
                {
                    // Every value is keyed by name plus logic address, for example "portNum12" for
                    // address 12. Two devices with the same logic address write to the same keys.
                    firstRegister = new RegisterReadData(65520, "deviceTypeNo" + logicAddr, 1, 1, 1, "", logicAddr);
                    crds.add(firstRegister);
                    crds.add(new RegisterReadData(65522, "portNum" + logicAddr, 1, 1, 1, "", logicAddr));
                    crds.add(new RegisterReadData(65523, "physicalAddress" + logicAddr, 1, 1, 1, "", logicAddr));
                    // The nickname takes 10 registers from 65524 to 65533, so the status read
                    // continues at 65534.
                    crds.add(new RegisterReadData(65524, "deviceNickName" + logicAddr, 10, 12, 1, "", logicAddr));
                    crds.add(new RegisterReadData(65534, "deviceStatus" + logicAddr, 1, 1, 1, "", logicAddr));
                }

                if (queryType == 1)
                {
                    crds.add(new RegisterReadData(DeviceUtil.getInverterStatusAddress(device), "inverterStatus"
                            + logicAddr, 1, 1, 1, "", logicAddr));
                    crds.add(new RegisterReadData(DeviceUtil.getDayPowerAddress(device), "dayPower" + logicAddr, 2, 2,
                            100, "", logicAddr));
                }
                else if (queryType == 2)
                {
                    crds.add(new RegisterReadData(40939, "sun8000Status" + logicAddr, 1, 1, 1, "", logicAddr));
                    crds.add(new RegisterReadData(40562, "sun8000DayPower" + logicAddr, 2, 2, 10, "", logicAddr));
                }
                else if (queryType == 3)
                {
                    crds.add(new RegisterReadData(35066, "pidStatus" + logicAddr, 1, 1, 1, "", logicAddr));
                }
            }

            // Type 4 without common parameters adds no registers at all. It ends here and returns
            // the list unchanged, before any batch sizes are used.
            if (crds.size() == 0)
            {
                LogUtils.logInfo("getInverterMultiInfo crds.size() == 0");
                return devices;
            }
            int deviceNumPerRound;
            int operationNumPerDevice;
            int everyRoundDeviceSize;
            if (!isNeedGetCommonParam)
            {
                deviceNumPerRound = 15;
                if (queryType == 3)
                {
                    operationNumPerDevice = 1;
                }
                else
                {
                    operationNumPerDevice = 2;

                }
            }
            else
            {
                if (queryType == 3)
                {
                    deviceNumPerRound = 4;
                    operationNumPerDevice = 6;
                }
                else
                {
                    deviceNumPerRound = 3;
                    operationNumPerDevice = 7;
                }
                // This check comes after the 3/other branch on purpose. Type 4 adds only the 5
                // common registers per device, so it replaces the 3-per-round, 7-per-device
                // default with 4 devices of 5 entries each.
                if (queryType == 4)
                {
                    deviceNumPerRound = 4;
                    operationNumPerDevice = 5;
                }
            }
            LogUtils.logInfo("batchDeviceSize = " + deviceNumPerRound + " ,searchParamSize= " + operationNumPerDevice);

            // 每批读取的寄存器个数
            everyRoundDeviceSize = deviceNumPerRound * operationNumPerDevice;
            // With fewer devices than one round holds, a single round reads them all. For example,
            // 2 devices at 7 entries give one round of 14.
            if (totalDeviceSize < deviceNumPerRound)
            {
                everyRoundDeviceSize = operationNumPerDevice * totalDeviceSize;
                deviceNumPerRound = totalDeviceSize;
            }

            LogUtils.logInfo("####### getInverterMultiInfo loopSize = " + deviceNumPerRound);

            int loopNum = 1;
            if (totalDeviceSize % deviceNumPerRound == 0)
            {
                // 如果不带余数则是loopSize个
                loopNum = totalDeviceSize / deviceNumPerRound;
            }
            else
            {
                loopNum = totalDeviceSize / deviceNumPerRound + 1;
            }

            LogUtils.logInfo("####### getInverterMultiInfo loopNum = " + loopNum);

            int crdsCount = everyRoundDeviceSize;
            Map<String, String> mulInverterInfo = new HashMap<String, String>();

            try
            {
                // The batched read starts with the frame head at 0 rather than at one device's
                // address.
                FrameHead.setHead((byte)0);
            }
            catch (NumberFormatException e)
            {
                LogUtils.logInfo("get deviceNum NumberFormatException");
            }

            boolean bool = true;
            for (int i = 0; i < loopNum; i++)
            {
                List<RegisterReadData> crdsLoop = new ArrayList<RegisterReadData>();

                if (i == loopNum - 1)
                {
                    // 最后一组，除去前面所有组外的剩余量
                    crdsCount = totalDeviceSize * operationNumPerDevice - (loopNum - 1) * everyRoundDeviceSize;
                }

                for (int j = 0; j < crdsCount; j++)
                {
                    // This indexing assumes crds holds exactly operationNumPerDevice entries for
                    // each device, in device order. Adding or removing a register above without
                    // updating the counts here shifts every later batch.
                    crdsLoop.add(crds.get(j + i * everyRoundDeviceSize));
                }

                RegisterData rd = new MultiDeviceRegister().getService(activity, crdsLoop, i, false);
                if (rd.isSuccess())
                {
                    mulInverterInfo.putAll(rd.getCompoundReadsData());
                }
                else
                {
                    bool = false;
                }
            }

            // If one round fails, everything read in the other rounds is dropped and the unchanged
            // input list is returned.
            if (mulInverterInfo.size() <= 0 || !bool)
            {
                return devices;
            }

            result = new ArrayList<DeviceInfo>();
            String devIp = "";
            LogUtils.logInfo("getInverterMultiInfo isNeedGetCommonParam = " + isNeedGetCommonParam);
            ArrayList<DeviceInfo> gatewayList = new ArrayList<DeviceInfo>();
            for (int i = 0; i < devices.size(); i++)
            {
                DeviceInfo device = devices.get(i);
                logicAddr = Integer.parseInt(device.getLogicAddress());

                LogUtils.logInfo(i + "= device = " + device + ",logicAddr = " + logicAddr);

                if (isNeedGetCommonParam)
                {
                    device.setPortNum(mulInverterInfo.get("portNum" + logicAddr));
                    device.setPhysicalAddress(mulInverterInfo.get("physicalAddress" + logicAddr));
                    // A nickname key missing from the map throws here. The catch below then
                    // returns the whole list, and devices earlier in the loop keep the values
                    // already set on them.
                    String nickName = mulInverterInfo.get("deviceNickName" + logicAddr).trim();
                    if (TextUtils.isEmpty(nickName))
                    {
                        // A special-model device with an empty nickname keeps the empty name and
                        // is collected for fillDeviceCaptions instead of getting the "(COM...)"
                        // default.
                        if (DeviceCapabilityService.isSpecialModel(device.getDeviceTypeNo()))
                        {
                            gatewayList.add(device);
                        }
                        else
                        {
                            nickName = new StringBuffer().append(device.getDeviceName()).append("(COM")
                                .append(device.getPortNum()).append("-").append(device.getPhysicalAddress())
                                .append(")").toString();
                        }
                    }

                    // 95KTL-H0 显示为 100KTL-H1
                    if (nickName.contains("95KTL-H0"))
                    {
                        // Only the first matching text is checked; every occurrence in the name is
                        // replaced.
                        nickName = new String(nickName.replace("95KTL-H0", "100KTL-H1"));
                    }

                    device.setDeviceNickName(nickName);
                    device.setDeviceStatus(mulInverterInfo.get("deviceStatus" + logicAddr));
                    device.setConnectStatus(mulInverterInfo.get("deviceStatus" + logicAddr));
                    devIp = mulInverterInfo.get("deviceTypeNo" + logicAddr);
                    device.setDeviceTypeNo(devIp);
                }

                if (queryType == 1)
                {
                    // setInverterStatus returns the device to use from here on, so it is
                    // reassigned before the day power is set.
                    device = MyApplication.setInverterStatus(device, mulInverterInfo.get("inverterStatus" + logicAddr));
                    device.setDayPower(mulInverterInfo.get("dayPower" + logicAddr));
                }
                else if (queryType == 2)
                {
                    device = MyApplication.setSun8000Status(device, mulInverterInfo.get("sun8000Status" + logicAddr));
                    device.setDayPower(mulInverterInfo.get("sun8000DayPower" + logicAddr));
                }
                else if (queryType == 3)
                {
                    device.setConnectStatus(mulInverterInfo.get("pidStatus" + logicAddr));
                }

                // A special-model device with an empty inverter status is left out of result.
                if (!DeviceCapabilityService.isSpecialModel(device.getDeviceTypeNo()) || !TextUtils.isEmpty(device.getInverterStatus()))
                {
                    result.add(device);
                }
            }
            // When no gateway needed a caption, only the filtered result is returned.
            if (gatewayList.size() <= 0)
            {
                return result;
            }
            devices = fillDeviceCaptions(devices);
        }
        catch (Exception e)
        {
            LogUtils.logInfo("getInverterMultiInfo fail: " + e.getMessage());
            return devices;
        }

        try
        {
            // When fillDeviceCaptions ran, the returned list is result followed by everything
            // fillDeviceCaptions returned.
            result.addAll(devices);
            return result;
        }
        catch (Exception e)
        {
            LogUtils.logInfo("getInverterMultiInfo fail: " + e.getMessage());
            return devices;
        }
    }

}
