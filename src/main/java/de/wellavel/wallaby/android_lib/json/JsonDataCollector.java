package de.wellavel.wallaby.android_lib.json;

import com.samskivert.mustache.DefaultCollector;
import com.samskivert.mustache.Mustache;

public class JsonDataCollector extends DefaultCollector
{
  /**
   * Resolves every name as a JsonData path, and missing values render empty. Contexts must be
   * JsonData or the cast fails.
   */
  protected static final Mustache.VariableFetcher JSONDATA_FETCHER = new Mustache.VariableFetcher() {
    @Override public Object get (Object ctx, String name) throws Exception {
      Object obj = ((JsonData)ctx).obtainObjectWithPath(name);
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
