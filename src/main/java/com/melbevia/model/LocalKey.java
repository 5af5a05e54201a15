/*
 * Two-part identifier pairing cuid and uuid. Keys are equal when both parts match, and they are
 * written as "cuid:uuid", which fromString parses back.
 */
package com.melbevia.model;

import android.text.TextUtils;

import java.io.Serializable;

public class LocalKey implements Serializable {
    public long uuid;
    public long cuid;

    public LocalKey(long cuid, long uuid) {
        this.cuid = cuid;
        this.uuid = uuid;
    }

    public boolean equals(Object o) {
        if (!(o instanceof LocalKey)) {
            return false;
        }
        LocalKey obj = (LocalKey) o;
        return cuid == obj.cuid && uuid == obj.uuid;
    }

    public int hashCode() {
        // XOR of the two Long hashes, so equal keys hash equally. A key whose two parts are equal
        // hashes to 0.
        return new Long(cuid).hashCode() ^ new Long(uuid).hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(cuid);
        sb.append(":");
        sb.append(uuid);
        return sb.toString();
    }

    /**
     * Splits at the first colon, so "5:42" gives cuid 5 and uuid 42, while "5:42:7" returns null
     * because "42:7" is not a number. Empty input returns null. A string with no colon makes
     * indexOf return -1, and substring then throws an index exception, which this catch does not
     * handle.
     */
    public static LocalKey fromString(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        try {
            int index = s.indexOf(":");
            String cid = s.substring(0, index);
            String uid = s.substring(index + 1);
            long cu = Long.parseLong(cid);
            long uu = Long.parseLong(uid);
            return new LocalKey(cu, uu);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }
}
