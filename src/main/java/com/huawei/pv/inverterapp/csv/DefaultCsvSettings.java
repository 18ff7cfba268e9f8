package com.huawei.pv.inverterapp.csv;

/**
 * Csv默认配置
 *
 */
public class DefaultCsvSettings implements CsvSettings {
}
