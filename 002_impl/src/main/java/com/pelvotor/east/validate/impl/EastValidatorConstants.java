/*
 * Holds the shared constants for EAST validation. They are field names with "$"-prefixed context
 * references, table-name templates and filter fragments for the PM_EAST and EAST_FILE table
 * families, the set of supported entity names, integer priorities per entity, and the fields
 * listed per entity. The class is abstract and has only static final members, so it is used
 * without an instance and its collections are immutable Guava types.
 */
package com.pelvotor.east.validate.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

/**
 * Abstract only so that it is not instantiated; every member is a static constant.
 */
public abstract class EastValidatorConstants {
  public static final String RULE_SET_ID_PREFIX = "CBRC-";
  // 字段名
  public static final String CJRQ_DATE = "CJRQ_DATE";
  public static final String CORP_ID = "CORP_ID";
  public static final String ORG_ID = "ORG_ID";
  public static final String DATA_ID = "DATA_ID";
  // 上下文中的引用形式
  public static final String CONTEXT_CJRQ_DATE = "$" + CJRQ_DATE;
  public static final String CONTEXT_CORP_ID = "$" + CORP_ID;
  public static final String CONTEXT_ORG_ID = "$" + ORG_ID;
  public static final String EAST_TABLE_FORMAT = "__EAST_TABLE_FORMAT";
  public static final String EAST_EXTRA_CONDITION = "__EAST_EXTRA_CONDITION";
  public static final String ABBR_FOR_PM = "PM_EAST";
  /**
   * Used as a String.format template; for example, formatting with "DGKH" yields "PM_EAST_DGKH".
   */
  public static final String TABLE_FORMAT_FOR_PM = "PM_EAST_%s";
  /**
   * Concatenation gives "CJRQ_DATE = :$CJRQ_DATE and DATA_FLAG <> 'D'", so rows whose DATA_FLAG is
   * 'D' are excluded.
   */
  public static final String CONDITION_FOR_PM = "CJRQ_DATE = :" + CONTEXT_CJRQ_DATE + " and DATA_FLAG <> 'D'";
  public static final String ABBR_FOR_FILE = "EAST_FILE";
  public static final String TABLE_FORMAT_FOR_FILE = "EAST_FILE_%s";
  /**
   * Concatenation gives "ORG_ID = :$ORG_ID", filtering EAST_FILE tables by a single ORG_ID value.
   */
  public static final String CONDITION_FOR_FILE = "ORG_ID = :" + CONTEXT_ORG_ID;

  /** 支持的表名列表 */
  public static final ImmutableSet<String> SUPPORTED_ENTITIES = ImmutableSet
    .<String>builder()
    .add(
      "CKRDQSXQKB",
      "CKRFQYWQKB",
      "CKRJCQKB",
      "CZXX",
      "DBGX",
      "DGBWSXYW",
      "DGDQCKFHZ",
      "DGDQCKFHZMXJL",
      "DGHQCKFHZ",
      "DGHQCKFHZMXJL",
      "DGKH",
      "DGXDFHZ",
      "DGXDFHZMXJL",
      "DGXDYWJJ",
      "DKHX",
      "DKWJXTBD",
      "DKZQ",
      "GDXX",
      "GLGX",
      "GRDQCKFHZ",
      "GRDQCKFHZMXJL",
      "GRHQCKFHZ",
      "GRHQCKFHZMXJL",
      "GRJCXX",
      "GRKHGXXX",
      "GRXDFHZ",
      "GRXDFHZMXJL",
      "GRXDYWJJ",
      "GWXXB",
      "GYB",
      "HLXXB",
      "JGGXB",
      "JGXXB",
      "JJKXX",
      "JRGJXXB",
      "MYRZYWXXB",
      "NBFHZ",
      "NBFHZMXJL",
      "NBKMDZB",
      "PJPMXXB",
      "SXXX",
      "WTDK",
      "XDHTB",
      "XDYWDBHT",
      "XDYWZHDYW",
      "XDZCZR",
      "XMDKXXB",
      "XYKXX",
      "XYKZHJYMXB",
      "XYZHTB",
      "XYZMXB",
      "YGB",
      "YTDK",
      "ZCFZKMTJB",
      "ZCZRGXB",
      "ZJJYXXB",
      "ZYZJJYXXB",
      "ZYZJYWYEB"
    )
    .build();

  /**
   * 实体优先级。
   */
  public static final ImmutableMap<String, Integer> ENTITY_PRIORITY = ImmutableMap
    .<String, Integer>builder()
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

  /**
   * A SetMultimap lets one entity carry several fields, for example JGXXB with four, while a
   * repeated entity-field pair is kept only once.
   */
  public static final ImmutableSetMultimap<String, String> CACHED_ENTITY_FIELDS = ImmutableSetMultimap
    .<String, String>builder()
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
}
