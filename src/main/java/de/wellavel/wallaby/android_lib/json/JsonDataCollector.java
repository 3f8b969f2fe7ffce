package de.wellavel.wallaby.android_lib.json;

import com.samskivert.mustache.DefaultCollector;
import com.samskivert.mustache.Mustache;

import org.json.JSONObject;

public class JsonDataCollector extends DefaultCollector
{
  /**
   * Resolves every name as a JsonData path, and missing values render empty. A raw JSONObject
   * context, as an array section yields, is wrapped.
   */
  protected static final Mustache.VariableFetcher JSONDATA_FETCHER = new Mustache.VariableFetcher() {
    @Override public Object get (Object ctx, String name) throws Exception {
      JsonData data = ctx instanceof JSONObject ? new JsonData((JSONObject) ctx) : (JsonData) ctx;
      Object obj = data.obtainObjectWithPath(name);
      return (obj == null) ? "" : obj;
    }
    @Override public String toString () {
      return "JSONDATA_FETCHER";
    }
  };

  @Override public Mustache.VariableFetcher createFetcher (Object ctx, String name) {
    return JSONDATA_FETCHER;
  }
}
