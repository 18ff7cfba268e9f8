/*
 * Holds a lookup table of integer register groups keyed by name, and an enum of protocol feature
 * flags. The table is filled once when the class loads, using anonymous-subclass initializers for
 * the map and for each list.
 */
package com.huawei.pv.inverterapp.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RegisterIdMap {
    /**
     * The final modifier fixes only the reference. The map and its lists are ordinary mutable
     * collections, so a put or add by any caller changes them for every other user.
     */
    public static final Map<String, ArrayList<Integer>> registerGroups = new HashMap<String, ArrayList<Integer>>() {
        {
            // The "register" and "attr_id" lists each hold five values in the listed order, and
            // ArrayList keeps that order for index-based reads.
            put("register", new ArrayList<Integer>() {
                {
                    add(0xA1F4);
                    add(0xA174);
                    add(0xA378);
                    add(0xA3A0);
                    add(0xB97A);
                }
            });
            put("attr_id", new ArrayList<Integer>() {
                {
                    add(0x375E);
                    add(0x17A2);
                    add(0x17AD);
                    add(0x3769);
                    add(0xEADC);
                }
            });
            // This key is the decimal text of 0xB97A, the last value in the "register" list. A
            // lookup by String.valueOf of that register finds these two values, while a lookup
            // with the hex text would miss them.
            put(String.valueOf(0xB97A), new ArrayList<Integer>() {
                {
                    add(0x9265);
                    add(0x9264);
                }
            });
        }
    };

    /**
     * Declaration order sets each constant's ordinal(), so inserting or reordering constants
     * shifts the ordinal of every constant after the change. valueOf needs the names exactly as
     * written.
     */
    public enum ProtocolFeature {
        REG_SUBSCRIB_AND_PUSH,
        REMOTE_EQUIP_MANAGER,
        INVERTER_PATROL,
        INVERTER_BROADCAST,
        SECOND_CHALLENGE,
        SUPPOORT_TRACK_SYSTEM,
        AJUST_PERFORMANCE_PERIOD,
        EQUIP_LIST_CHANGE_PUSH_SERIAL_NUM,
        MUL_REG_EQUIP_READ_ALARM_EQUIP_LIST_OPT,
        INVET_IV_CHART_SCAN,
        NEW_REG_CO2_PLC_ELC_DOMIN_NAME,// 行业字段改变：label name空间
        SNED_MUL_EUIQP_ID_IN_SINGLE_UPGRADE,// 升级逆变器的时候可以同时发送多个逆变器ID
        STATIS_TIME_OF_ELECTRIC,// 是否支持显示统计时间的功能
        SETTING_IEC_103_104, // 是否支持集中监控协议设置
        TIME_SYNC_SETTING, // 是否支持时令设置
        SEL_UPGRADE, // 是否支持特殊升级包通信

        BATCH_FILE_LOADING,
        FTP_UPGRADE,
        CHAIN_BREAK_TIME_RANGE,//断链时间段
        DISTANCE_CONTROL,

        EMI_REG_DAILY_RADIAT_DOSE, // 日辐射值由档案寄存器上报
        NORTH_FILE_GET_LOGGER_PERFORMANCE_DATA,// 北向串口文件获取获取电站性能数据
        NORTH_FILE_GET_INVERT_PERFORMANCE_DATA,// 北向串口文件获取获取逆变器性能数据
        CLEAR_INVERT_ALARM,// 逆变器告警清除
        TYPECODE1_BIT24_DISCARD,// 裸压板
        METER_SETTING,// 北向485口设置功能寄存器
        SETTING_BLUTOOTH_NAME,// 修改蓝牙延时寄存器
        NEW_SCHEDULING_MOD_SCHEDUL_MOD_DISPLAY,// 设置P17有功调度调节方式；
        // 显示有功调度调节方式P19
        NEW_REGISTRATION_CODED,// OBD_USB解析，00000XXX_00000XXX_XXXXXXXX_00000000_00000000_00000000
        NETECO_NET_TEST,// netEco网络测试寄存器支持
        REDUCE_TRAFFIC_PROTOCOL,// 批量文件读取04协议
        SWITCH_NET_MANAGE_BY_DOMAIN,// 通过域名切换到网管模式
        RECORD_PORT_MESSAGE,// 是否能记录端口日志(报文)
        ONE_KEY_UPGRADE,// 是否支持一键升级
        TYPECODE2_BIT2_DISCARD,// 通用短路后重起次数
        TYPECODE2_BIT3_NA,// 接地电阻功能
        TYPECODE2_BIT4_NA,// 模块级梯度功率调节
        REMOTE_SHUTDOWN_BY_DI_DO,//DIDO远程关机
        REACTIVE_POWER_CONTROL,//无功控制

        CUSTOM_EQUIP_FILE_TYPE_0x9E,// 逆变器可以获取用户自定义类型为0x9E的文件
        NET_MANAGER_CER_IMPORT,// 仅对4G模块可配,模块是否支持北向登录认证文件可以下发
        TYPECODE2_BIT9_DISCARD,//无线频点
        TYPECODE2_BIT10_DISCARD,//IPV6地址

        METER_3_PHASE_6_ELC, // 3项表6路电量寄存器
        OFFLINE_CONFIG, // 逆变器功率调节;逆变器运行状态设置
        MOVE_LOGGRT_CONFIG_FILE,// 是否可以将CachedConfig目录下的配置文件ac_adj移动到config目录下(存到用户目录)
        LICENSE_AUTH_CHECK,// license增加防篡改校验 目前针对户用项目，标识所存路径局限定为unicon目录下
        SDS,// 通讯协议校验增加sds校验配置， 新增优化器增加寿命重置
        ATUO_CONTRO_MOD_IEC104,// 当设置了地区后添加新增一个配置项：给逆变器下发控制命令时的获取优先级
        PREVENT_ANARRHEA,// 防逆流相关配置包括功率调节
        FACTOR,// 每路因子
        POVERTY_ALLEVIATION_MONITOR_CENTER, //是否支持管理扶贫上报监测中心档案参数设置
        LOGGER_4G_MOD
    }
}
