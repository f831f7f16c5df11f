/*
 * Holds shared constants: context keys, parameter names, default column and table-prefix strings,
 * the factory cache size, and two lookup tables keyed by table name. The class is abstract and has
 * only static members, so it is used only through them.
 */
package com.pelvotor.east.validate.impl.value;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;

import java.util.Map;

public abstract class ValidatorConstants {

    public static final String TIMED_CONTEXT = "TIMED_CONTEXT";
    public static final String VALIDATOR_WRAPPER = "VALIDATOR_WRAPPER";
    /**
     * LengthValidatorFactory uses this size directly; EnumValidatorFactory uses half of it.
     */
    public static final int FACTORY_CACHE_SIZE = 64;
    public static final String DEFAULT_TABLE_PREFIX = "EAST_FILE_";

    public static final String DEFAULT_BATCH_ID = "CJRQ_DATE";
    public static final String DEFAULT_PARTITION_ID = "ORG_ID";
    public static final String PARAM_VALUE = "value";
    public static final String PARAM_BATCH_ID = "batchId";
    public static final String PARAM_PARTITION_ID = "partitionId";


    /**
     * Multimap from table name to one or more column names, kept in insertion order per key; for
     * example JGXXB maps to four columns, and one column name can appear under several tables.
     */
    public static final ListMultimap<String, String> CACHED_TABLE_COLUMN = ImmutableListMultimap.<String, String>builder()
            .put("DGDQCKFHZ", "DQCKZH")
            .put("DGHQCKFHZ", "HQCKZH")
            .put("DGKH", "KHTYBH")
            .put("DGXDFHZ", "DKFHZH")
            .put("DGXDYWJJ", "XDJJH")
            .put("GRDQCKFHZ", "DQCKZH")
            .put("GRHQCKFHZ", "HQCKZH")
            .put("GRJCXX", "KHTYBH")
            .put("GRXDYWJJ", "XDJJH")
            .put("HLXXB", "WB")
            .putAll("JGGXB", "JRXKZH", "NBJGH")
            .putAll("JGXXB", "JRXKZH", "NBJGH", "YXJGDM", "YXJGMC")
            .put("NBKMDZB", "KMBH")
            .put("XDHTB", "XDHTB")
            .put("XYKXX", "KH")
            .put("YGB", "SFZH")
            .build();

    /**
     * Priority per table name, from 0 to 150 in steps of 10; the builder throws at build time on a
     * repeated key. ZZHJQKMB appears here but not in CACHED_TABLE_COLUMN.
     */
    public static final Map<String, Integer> TABLE_PRIORITY = ImmutableMap.<String, Integer>builder()
            .put("JGXXB", 0)
            .put("GRJCXX", 10)
            .put("XYKXX", 20)
            .put("NBKMDZB", 30)
            .put("GRHQCKFHZ", 40)
            .put("XDHTB", 50)
            .put("DGKH", 60)
            .put("DGDQCKFHZ", 70)
            .put("DGHQCKFHZ", 80)
            .put("DGXDYWJJ", 90)
            .put("DGXDFHZ", 100)
            .put("JGGXB", 110)
            .put("GRDQCKFHZ", 120)
            .put("YGB", 130)
            .put("HLXXB", 140)
            .put("ZZHJQKMB", 150)
            .build();

}
