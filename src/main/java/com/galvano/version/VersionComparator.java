/*
 * Compares two dotted version strings segment by segment as numbers and returns -1, 0 or 1,
 * ordering the way a comparator does.
 */
package com.galvano.version;

import android.text.TextUtils;

public class VersionComparator {
     public static int compareVersions(String localVersion, String remoteVersion) {
          boolean localIsEmpty = TextUtils.isEmpty(localVersion);
          boolean remoteIsEmpty = TextUtils.isEmpty(remoteVersion);
          if (localIsEmpty && remoteIsEmpty) return 0;
          // An empty or null version sorts below any non-empty one.
          if (localIsEmpty) return -1;
          if (remoteIsEmpty) return 1;
          int ret = 0;
          String[] localVerAry = localVersion.split("\\.");
          String[] remoteVerAry = remoteVersion.split("\\.");
          for (int i = 0; (i < localVerAry.length && i < remoteVerAry.length); ++i) {
               String localV = localVerAry[i];
               String remoteV = remoteVerAry[i];
               long locint = 0L;
               try {
                    // A segment that does not parse as a long, such as "2b", counts as 0.
                    locint = Long.parseLong(localV);
               } catch (NumberFormatException e) { }
               long remoteint = 0L;
               try {
                    remoteint = Long.parseLong(remoteV);
               } catch (NumberFormatException e) { }
               // The first differing segment decides: "1.10" against "1.9" compares 10 with 9 and
               // returns 1.
               if (locint < remoteint) return -1;
               else if (locint > remoteint) return 1;
          }
          // When the shared segments are equal, the version with more segments is greater, so
          // "1.2" against "1.2.0" returns -1.
          if (localVerAry.length < remoteVerAry.length) return -1;
          else if (localVerAry.length > remoteVerAry.length) return 1;
          return ret;
     }
}
