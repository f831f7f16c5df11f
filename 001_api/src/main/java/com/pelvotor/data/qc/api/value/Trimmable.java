package com.pelvotor.data.qc.api.value;

/**
 * 名称：Trimmable.java<br>
 * 描述：校验前对字段值的去空格方式
 */
public enum Trimmable {

    /**
     * 不去空格
     */
    NONE

}
