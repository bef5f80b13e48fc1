/*
 * Holds one set of device connection settings and can serialize them. Each new instance takes its
 * starting values from the controller's device handler: the device name and host IP go into name
 * and identifier, the ports into majorVersion and minorVersion, the timeouts into revision and
 * build, the HTTPS and TCP/IP flags into enabled and shared, and the license mode into kind.
 * saveTo writes the same values back to a ConfigStore under those setting names.
 */
package app.cache;

import com.brinetia.mobileclient.appmain.AppMain;

import app.license.ConnectionMode;

import java.io.Serializable;

public class AppRecord
  implements Serializable
{
  private String name = AppMain.controller.deviceHandler.getDeviceName();
  private String identifier = AppMain.controller.deviceHandler.getHostIp();
  private int majorVersion = AppMain.controller.deviceHandler.getHostPort();
  private int minorVersion = AppMain.controller.deviceHandler.getHostHttpPort();
  private int revision = AppMain.controller.deviceHandler.getCommTimeOut();
  private int build = AppMain.controller.deviceHandler.getCommTimeOutShort();
  private boolean enabled = AppMain.controller.deviceHandler.isHttps();
  private boolean shared = AppMain.controller.deviceHandler.isTcpIp();
  private ConnectionMode kind = AppMain.controller.deviceHandler.getDeviceLicenseMode();
  /**
   * flagged is the only field not read from the device handler, and saveTo does not write it out.
   */
  private boolean flagged = false;

  private static int parseIntOr(String text, int defaultValue)
  {
    try
    {
      // A null or non-numeric text throws here, and the caller's current value is returned
      // instead.
      return Integer.parseInt(text);
    }
    catch (Exception ex) {}

    return defaultValue;
  }

  public boolean isEnabled()
  {
    return this.enabled;
  }

  public String getName()
  {
    return this.name;
  }

  public String getIdentifier()
  {
    return this.identifier;
  }

  public int getMinorVersion()
  {
    return this.minorVersion;
  }

  public ConnectionMode getKind()
  {
    return this.kind;
  }

  public int getBuild()
  {
    return this.build;
  }

  @Override
  public boolean equals(Object o)
  {
    if ((o instanceof AppRecord))
    {
      AppRecord other = (AppRecord)o;

      // Compares eight fields; kind and flagged are left out.
      return (other.name.equals(this.name)) && (other.identifier.equals(this.identifier)) && (other.majorVersion == this.majorVersion) && (other.minorVersion == this.minorVersion) && (other.shared == this.shared) && (other.enabled == this.enabled) && (other.build == this.build) && (other.revision == this.revision);
    }

    return false;
  }

  public int getMajorVersion()
  {
    return this.majorVersion;
  }

  public int getRevision()
  {
    return this.revision;
  }

  public boolean isShared()
  {
    return this.shared;
  }

  public boolean isFlagged()
  {
    return this.flagged;
  }

  public void setShared(boolean shared)
  {
    this.shared = shared;
  }

  public void setName(String value)
  {
    this.name = value;
  }

  public void setIdentifier(String value)
  {
    this.identifier = value;
  }

  public void setMinorVersion(String value)
  {
    // An unparsable value leaves the field unchanged. For example, setMinorVersion("abc") keeps
    // the earlier port number.
    this.minorVersion = parseIntOr(value, this.minorVersion);
  }

  public void setKind(ConnectionMode value)
  {
    this.kind = value;
  }

  public void setKindByName(String value)
  {
    // The value is tried as a protocol name first, then as a label, and falls back to None, so
    // kind never ends up null here.
    this.kind = ConnectionMode.fromProtocolName(value, null);

    if (this.kind == null)
    {
      this.kind = ConnectionMode.fromLabel(value);
    }

    if (this.kind == null)
    {
      this.kind = ConnectionMode.None;
    }
  }

  public void setBuild(String value)
  {
    this.build = parseIntOr(value, this.build);
  }

  public void setMajorVersion(String value)
  {
    this.majorVersion = parseIntOr(value, this.majorVersion);
  }

  public void setRevision(String value)
  {
    this.revision = parseIntOr(value, this.revision);
  }

  public void setEnabled(boolean value)
  {
    this.enabled = value;
  }

  public void setFlagged(boolean value)
  {
    this.flagged = value;
  }

  public void saveTo(ConfigStore cfg)
  {
    cfg.setDeviceName(getName());
    // majorVersion is saved as the host port and minorVersion as the HTTP port, matching how the
    // fields were first filled.
    cfg.setHostPort(getMajorVersion());
    cfg.setHostIp(getIdentifier());
    cfg.setCommTimeOut(getRevision());
    cfg.setCommTimeOutShort(getBuild());
    cfg.setTcpIpCommType(isShared());
    cfg.setHttpsComm(isEnabled());
    cfg.setHostHttpPort(getMinorVersion());
    cfg.setDeviceLicenseMode(getKind());
  }
}
