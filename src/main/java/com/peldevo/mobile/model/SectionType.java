/*
 * Section kinds, each with the int code stored in the section_type column and an optional display
 * name. getSectionType maps a code back to its kind, and any unknown code to BEINGS. isWeibo is
 * true for four kinds: PELDEVO, SINA, QQ and SOHU.
 */
package com.peldevo.mobile.model;

/**
 * Codes are not ordinals, because the declaration order differs: SINA has code 4 but ordinal 3.
 * Storage must therefore use value, not ordinal().
 */
public enum SectionType {
  BEINGS(0, null), 
  PELDEVO(3, "鲜果社区"),  
  QQ(5, "腾讯微博"), 
  SINA(4, "新浪微博"), 
  SOHU(6, "搜狐微博"),
  SOCIAL_GROUP(30, null),
  BEINGS_GROUP(31, null),
  FAVORITE(41, "收藏夹");
  
  public int value;
  public String name;
  
  SectionType(int value, String name) {
    this.value = value;
    this.name = name;
  }
  
  /**
   * A code is mapped by checking each kind in turn: 4 gives SINA, while both 0 and an unknown code
   * such as 99 give BEINGS.
   */
  public static SectionType getSectionType(int type) {
    if(PELDEVO.value == type) {
      return PELDEVO;
    } else if(QQ.value == type) {
      return QQ;
    } else if(SINA.value == type) {
      return SINA;
    } else if (SOHU.value == type) {
      return SOHU;
    } else if (SOCIAL_GROUP.value == type) {
      return SOCIAL_GROUP;
    } else if (BEINGS_GROUP.value == type) {
      return BEINGS_GROUP;
    } else if (FAVORITE.value == type) {
      return FAVORITE;
    }
    return BEINGS;
  }
  
  public boolean isWeibo() {
    return this == PELDEVO || this == SINA || this == QQ || this == SOHU;
  }
}
