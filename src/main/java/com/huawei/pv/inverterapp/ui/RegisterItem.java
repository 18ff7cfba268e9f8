/*
 * Holds per-register metadata and keeps static maps of items, access levels and home register ids
 * keyed by a device model name. The itemsFor... methods lazily create an empty map per model that
 * callers fill in place, and later calls get the same map until clearItems empties all of them.
 * The two check methods find an item, compare its access level with a level derived from the user
 * name, then map flag bits to 0 (read/write), 1 (write-only or level too low) or 2 (read-only or
 * unknown).
 */
package com.huawei.pv.inverterapp.ui;

import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *  Register definition with unit, range, description and access level.
 *  Items are kept per device model.
 */
public class RegisterItem {
    /**
     * Static, so all instances and subclasses share one model -> (key -> item) map.
     */
    private static Map<String,Map<Integer,RegisterItem>> itemsByModel = null;
    private static Map<String, Map<Integer, Integer>> homeRegisterIds;

    private final String modelName = "FusionHomeInverter";
    private int registerAddress;
    private int registerCount;
    private String unit;
    /**
     * Records which setters ran: 1 register, 2 unit, 4 range, 64 description; 16 and 32 can only
     * come from addFlags and are read as the access mode.
     */
    private int flags;
    private String range;
    private String description;
    private int accessLevel;
    private static Map<String, Map<Integer, Integer>> accessMapByModel = null;

    /**
     * With level 4 only a user level containing bit 4, that is Admin, passes the level check.
     */
    public RegisterItem() {
        // default access level: admin
        accessLevel =4;
    }

    /**
     * Keyed by the current device type name, so a different device gets a different map; never
     * returns null.
     */
    public Map<Integer,RegisterItem> itemsForCurrentModel() {
        if (itemsByModel == null) {
            itemsByModel = new HashMap<String, Map<Integer, RegisterItem>>();
        }

        String model = MyApplication.getDeviceTypeName(); 

        Map<Integer,RegisterItem>map = itemsByModel.get(model);
        if (map == null) {
            map = new HashMap<>();

            itemsByModel.put(model, map);
        }
        return map;
    }

    /**
     * Empties all models' item maps; the next lookup creates an empty map again, so loaders that
     * skip a non-empty map, such as V3ModelFilter.loadV3ModelItems, fill it anew.
     */
    public static void clearItems() {
        if (itemsByModel != null) {
            itemsByModel.clear();
        }
    }

    public Map<Integer,RegisterItem> itemsForModel(String model) {
        if (itemsByModel == null) {
            itemsByModel = new HashMap<String, Map<Integer, RegisterItem>>();
        }

        Map<Integer,RegisterItem>map = itemsByModel.get(model);
        if (map == null) {
            map = new HashMap<>();

            itemsByModel.put(model, map);
        }
        return map;
    }

    /**
     * Same lazy per-model creation, but for a separate register -> level map that clearItems
     * leaves untouched.
     */
    public Map<Integer,Integer> accessMapForCurrentModel() {
        if (accessMapByModel == null) {
            accessMapByModel = new HashMap<String,Map<Integer,Integer>>();
        }

        String model = MyApplication.getDeviceTypeName();
        
        Map<Integer,Integer>map = accessMapByModel.get(model);
        if (map == null) {
            map = new HashMap<>();
            accessMapByModel.put(model, map);
        }
        return map;
    }

    public void setAccessLevel(int level) {
        accessLevel = level;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    /**
     * Bits are only ORed in, so no method of this class can clear one.
     */
    public void addFlags(int val) {
        flags |= val;
    }

    public int getFlags() {
        return flags;
    }

    public void setRegister(int registerAddress,
                            int registerCount) {
        flags |= 1;
        this.registerAddress = registerAddress;
        this.registerCount = registerCount;
    }

    public int getRegisterAddress() {
        return registerAddress;
    }

    public void setRange(String range) {
        flags |= 4;
        this.range = range;
    }

    public String getRange() {
        return range;
    }

    public void setDescription(String description) {
        flags |= 64;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setUnit(String unit) {
        flags |= 2;
        this.unit = unit;
    }

    public String getUnit() {
        return unit;
    }

    /**
     *
     * @param register The register address
     * @return Permission for that register address
     */
    //get current userlevel
    public int checkAccessLevel(int register) {
        // Looks the item up by map key, which need not equal its stored register address; an
        // unknown key gives 2 before the user level is considered.
        Map<Integer,RegisterItem>items = itemsForCurrentModel();
        if (items == null) {
            return 2;
        }

        RegisterItem item = items.get(register);
        if (item == null) {
            return 2;
        }

        int compareLevel =1;
        // Names other than the three listed fall back to level 1, the same as Operator.
        if(MyApplication.getOrLoadUserName().equals("Operator")) {
            compareLevel =1;
        }
        else if(MyApplication.getOrLoadUserName().equals("Engineer")) {
            compareLevel =2;
        }
        else if(MyApplication.getOrLoadUserName().equals("Admin")) {
            compareLevel =4;
        }
        else {
            compareLevel =1;
        }
        // Passes only when every bit of the item's level is also set in the user's level: Engineer
        // (2) against the default 4 gives 2|4 = 6, not 2, so 1 is returned; Admin (4) against 4
        // gives 4 and passes.
        if (compareLevel != (compareLevel | item.getAccessLevel())) {
            // user level not enough return 1.
            return 1;
        }

        int val = item.getFlags();
        // 16 is tested before 32, so an item with both bits is reported as read/write.
        if (16 == (val & 16)) {
            // read/writable, return 0
            return 0;
        }

        if (32 == (val & 32)) {
            // writable, return 1
            return 1;
        }

        // readonly, return 2
        return 2;
    }

    /**
     *
     * @param register The register address
     * @return Permission for that register address
     */
    //get current userlevel
    public int checkAccessByAddress(int register) {
        // Unlike checkAccessLevel, scans every item and matches getRegisterAddress(); items never
        // given setRegister hold address 0, and HashMap order decides which item wins when
        // addresses repeat.
        Map<Integer,RegisterItem>items = itemsForCurrentModel();
        if (items == null) {
            // 接口无权限定义
            return 2;
        }
        int compareLevel =1;
        Iterator<Map.Entry<Integer, RegisterItem>> it = items.entrySet().iterator();
        RegisterItem item = null;
        boolean findDst = false;
        while(it.hasNext()){
            Map.Entry<Integer, RegisterItem> entry = it.next();
            item = entry.getValue();
            int tmpRegAddress = item.getRegisterAddress();
            if (register == tmpRegAddress) {
                findDst = true;
                LogUtils.logInfo("found dst register: " +register);
                break;
            }
        }

        // 查不到相关寄存器地址
        if (null == item || false == findDst) {
            // Reached when no address matched; item alone cannot tell, since it still holds the
            // last entry scanned.
            return 2;
        }
        if(MyApplication.getOrLoadUserName().equals("Operator")) {
            compareLevel =1;
        }
        else if(MyApplication.getOrLoadUserName().equals("Engineer")) {
            compareLevel =2;
        }
        else if(MyApplication.getOrLoadUserName().equals("Admin")) {
            compareLevel =4;
        }
        else {
            compareLevel =1;
        }
        if (compareLevel != (compareLevel | item.getAccessLevel())) {
            // user level not enough return 1.
            return 1;
        }
        int val = item.getFlags();
        if (16 == (val & 16)) {
            // read/writable, return 0
            return 0;
        }
        if (32 == (val & 32)) {
            // writable, return 1
            return 1;
        }
        // readonly, return 2
        return 2;
    }



    /**
     * Fills the map under the fixed modelName, not the connected device type, with each id mapped
     * to itself; a second call re-puts the same pairs and changes nothing.
     */
    public void initHomeRegisters() {
        if (homeRegisterIds == null) {
            homeRegisterIds = new HashMap<>();
        }

        String model = modelName;
        Map<Integer,Integer>map = homeRegisterIds.get(model);
        if (map == null) {
            map = new HashMap<>();
            homeRegisterIds.put(model, map);
        }

        map.put(2001,2001);
        map.put(2002,2002);
        map.put(2011,2011);
        map.put(2021,2021);
        map.put(2061,2061);
        map.put(2067,2067);
        map.put(2068,2068);
        map.put(2069,2069);
        map.put(2070,2070);
        map.put(2071,2071);
        map.put(2072,2072);
        map.put(2075,2075);
        map.put(2077,2077);
        map.put(2080,2080);
        map.put(2081,2081);
        map.put(2085,2085);
    }
}
