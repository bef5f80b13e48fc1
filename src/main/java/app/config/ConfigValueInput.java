package app.config;

import util.StringUtils;

public class ConfigValueInput 
{
  String appId;
  String configId;
  String orgUnit;
  String userId;
  String value;
  
  /**
   * Each setter stores null whenever StringUtils.isEmpty reports the input empty, so empty and
   * absent values are held the same way.
   */
  public void setValue(String value)
  {
    this.value=StringUtils.isEmpty(value)?null:value;
  }
  public void setAppId(String appId)
  {
    this.appId=StringUtils.isEmpty(appId)? null:appId;
  }
  public void setConfigId(String configId)
  {
    this.configId= StringUtils.isEmpty(configId)?null:configId;
  }

  public void setOrgUnit(String orgUnit)
  {
    this.orgUnit=StringUtils.isEmpty(orgUnit)? null:orgUnit;
  }
  public void setUserId(String userId)
  {
    this.userId=StringUtils.isEmpty(userId)?null:userId;
  }
}
