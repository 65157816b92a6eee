package com.cysadex.analytics;

import com.cysadex.log.Logger;
import com.cysadex.pps.SipStore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * This is a simple class for holding the various pieces of environment data.
 *
 */
public class AnalyticsEnvironment
{
  private static final Logger log = new Logger(AnalyticsEnvironment.class);
  /**
   * Our product, always
   */
  public String product;
  /**
   * App version
   */
  public String version;
  /**
   * Whether this is a dev build
   */
  public int dev_build;
  /**
   * When this build was built
   */
  public long buildTime;
  /**
   * CommPortal host
   */
  public String host;
  /**
   * CommPortal customization
   */
  public String cust;
  /**
   * Whether using CP over SSL
   */
  public boolean sslEnabled;

  public String osVersion, model, device, manufacturer, carrierBrand;

  public String phoneType;

  public float timezone;

  public String language;

  public String os;

  /**
   * Whether the CDAP server is used
   */
  public boolean usingCDAP;

  /**
   * SIP User agent string
   */
  public String sipUserAgent;

  // Maps field names to short keys
  private static final HashMap<String, String> sMapping = new HashMap<>(15);

  /**
   * With short keys, only fields listed here are written. sslEnabled, language, usingCDAP and
   * sipUserAgent have no entry, so they are dropped.
   */
  static
  {
    sMapping.put("product", "prd");
    sMapping.put("version", "v");
    sMapping.put("dev_build", "dev");
    sMapping.put("buildTime", "bt");
    sMapping.put("host", "cpd");
    sMapping.put("cust", "cpc");
    sMapping.put("osVersion", "osv");
    sMapping.put("device", "dv");
    sMapping.put("manufacturer", "mf");
    sMapping.put("carrierBrand", "crb");
    sMapping.put("model", "mod");
    sMapping.put("timezone", "tz");
    sMapping.put("os", "os");
    sMapping.put("phoneType", "pt");
  }

  /**
   * Serializes every non-static field by reflection, after refreshing the fields that can change.
   * When includeDN is true, a "dn" entry is added as well.
   */
  public JSONObject toJsonObject(boolean includeDN, boolean useShortKey)
  {
    AnalyticsAgent.updateEnvironment(this);

    JSONObject result = new JSONObject();
    for (Field field : AnalyticsEnvironment.class.getDeclaredFields())
    {
      try
      {
        if (!Modifier.isStatic(field.getModifiers()))
        {
          String key = field.getName();
          if (useShortKey)
            key = sMapping.get(key);

          if (key == null)
            continue;

          Object value = field.get(this);
          // The "prd" key only exists with short keys. There "Android" is stripped from the
          // product; long keys keep the full value.
          if ("prd".equals(key))
            value = ((String) value).replace("Android", "");

          // Null fields are omitted rather than written as JSON null.
          if (value != null)
            result.put(key, value);
        }
      }
      catch (Exception e)
      {
        // A field that fails is logged and skipped, and the remaining fields are still written.
        log.e(e);
      }
    }
    if (includeDN)
    {
      try
      {
        log.d("Adding dn to output");
        SipStore sipStore = KoinJavaComponent.get(SipStore.class);
        String dn = sipStore.getCPUsername();
        if (dn != null)
        {
          result.put("dn", dn);
        }
      }
      catch (Exception e)
      {
        log.e(e);
      }
    }
    return result;
  }
}
