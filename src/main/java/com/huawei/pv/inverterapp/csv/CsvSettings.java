package com.huawei.pv.inverterapp.csv;

/**
 * Csv配置接口
 *
 */
public interface CsvSettings {
}
