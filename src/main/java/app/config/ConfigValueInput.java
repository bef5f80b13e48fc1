/*
 * Holds the parts of one configuration value, with every setter turning an empty string into null
 * so that empty and absent inputs end up the same.
 */
package app.config;

import util.StringUtils;

public class ConfigValueInput 
{
  String orgUnit;
  String overrideUser;
  String userId;
  String value;
  String environment;
  
  public void setEnvironment(String environment)
  {
    this.environment=StringUtils.isEmpty(environment)?null:environment;
  }
  public void setOrgUnit(String orgUnit)
  {
    this.orgUnit=StringUtils.isEmpty(orgUnit)? null:orgUnit;
  }
  public void setOverrideUser(String overrideUser)
  {
    this.overrideUser= StringUtils.isEmpty(overrideUser)?null:overrideUser;
  }

  public void setUserId(String userId)
  {
    this.userId=StringUtils.isEmpty(userId)? null:userId;
  }
  public void setValue(String value)
  {
    this.value=StringUtils.isEmpty(value)?null:value;
  }
}
