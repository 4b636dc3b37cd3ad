/*
 * Immutable value for one release as returned by the update check. Equality and hashing cover all
 * five fields, so two instances are equal only when every field matches.
 */
package app.alnelix.login;

import java.util.Objects;

/** One release: version, version code, download URL, checksum and size. */
public final class UpdateInfo {
    public final String version;
    public final int    code;
    public final String url;
    public final String sha256;
    public final long   size;

    public UpdateInfo(String version, int code, String url, String sha256, long size) {
        this.version = version; this.code = code; this.url = url; this.sha256 = sha256; this.size = size;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UpdateInfo)) {
            return false;
        }
        UpdateInfo other = (UpdateInfo) o;
        return Objects.equals(version, other.version)
            && code == other.code
            && Objects.equals(url, other.url)
            && Objects.equals(sha256, other.sha256)
            && size == other.size;
    }

    @Override
    public final int hashCode() {
        // Each field is folded in with the multiply-by-31 chain in field order, so code and size
        // affect the hash as well as the strings.
        int h = version.hashCode() * 31;
        h = (Integer.hashCode(code) + h) * 31;
        h = (url.hashCode() + h) * 31;
        h = (sha256.hashCode() + h) * 31;
        return Long.hashCode(size) + h;
    }

    @Override
    public final String toString() {
        return "Info(version=" + version + ", code=" + code + ", url=" + url + ", sha256=" + sha256 + ", size=" + size + ")";
    }
}
